/*
 * Appends time-stamped messages to a file in dir_path whose name is the current date in
 * file_name_fmt, then "." and log_name. Each Log call opens that file in append mode through
 * openStream, which writes the time stamp first; Log then writes the message and closes the
 * stream, so no handle is held between calls. setMonthlyLog and setDailyLog switch both date
 * patterns together, so the file name carries the coarser part of the date and each stamp the
 * rest.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

// MeterLog is a utility class for writing a log file.
public class MeterLog
{
    // default to use with bat meters
    String dir_path = "/var/opt/meter/log/";
    String file_name_fmt = "";
    String time_stamp_fmt = "";
    String log_name = "";
    boolean daily_log = false;
    
    /**
     * Starts with monthly files; setName's false result for a null or empty name is ignored here.
     */
    public MeterLog(String name)
    {
        setName(name);
        
        setMonthlyLog();
    }
    
    public void setMonthlyLog()
    {
        daily_log = false;
        // Month goes in the file name and day plus time in each stamp, so one file holds a whole
        // month's entries.
        file_name_fmt = "yyyy_MM";
        time_stamp_fmt = "dd_HH.mm.ss:";
    }

    public void setDailyLog()
    {
        daily_log = true;
        file_name_fmt = "yyyy_MM_dd";
        time_stamp_fmt = "HH.mm.ss:";
    }
    
    // set the log name: log file name will be <datestamp>.<name>
    public boolean setName(String name)
    {
        boolean status = false;
        
        if (name != null && name.length() >= 1)
        {
            log_name = name;
            status = true;
        }
        return(status);
    }

    /**
     * A trailing slash is added before the directory test, and dir_path changes only when the test
     * passes. On failure the message goes through Error, so it is written to a log file under the
     * previous dir_path.
     */
    public boolean setDirPath(String dirString)
    {
        boolean status = false;
        
        if (dirString != null && dirString.length() >= 1)
        {
            String dirStringCopy = dirString;         
            
            if (dirStringCopy.length() < 1)
            {
                Error("directory cannot be null\n");
                return status;
            }
            
            // Add the trailing delimiter
            if (!dirStringCopy.endsWith("/"))
            {
                dirStringCopy += "/";
            }
    
            if (!new File(dirStringCopy).isDirectory())
            {
                Error(dirStringCopy + " is not a directory!");
                return status;
            }
            else
            {
                // Copy  string
                dir_path = dirStringCopy;         
                status = true;
            }
        }
        return(status);
    }

    // private method to open up an output stream to the log file.
    // It is the responsibility of the method that called this one to
    // close the stream.
    private FileOutputStream openStream()
    {
        // One Date feeds both formats so the chosen file and the stamp agree; because the name is
        // recomputed on every call, logging moves to a new file as soon as the month or day
        // changes.
        Date date = new Date();
    
        SimpleDateFormat sdf = new SimpleDateFormat(file_name_fmt);
        SimpleDateFormat sdf1 = new SimpleDateFormat(time_stamp_fmt);
        
        String fname = sdf.format(date) + "." + log_name;

        String dirPath = dir_path;
        String dirPathDelimiter = "/";

        if(!dirPath.endsWith(dirPathDelimiter))
            dirPath += dirPathDelimiter;
        fname = dirPath + fname;

        String timeStamp = sdf1.format(date);
        FileOutputStream out = null;
        
        try
        {
            // true opens in append mode. If opening fails, the exception is printed and null is
            // returned; Log's write on that null lands in its own catch, so the message is lost
            // but nothing is thrown to the caller.
            out = new FileOutputStream(fname, true);
            byte[] bytes = timeStamp.getBytes();
            // The stamp ends with ':' and no newline, so the caller's text continues on the same
            // line.
            out.write(bytes, 0, bytes.length);
        }
        catch (IOException ex)
        {
            System.err.println("IOException: ");
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            System.err.println("Exception: ");
            ex.printStackTrace();
        }
        
        return(out);
    }
    
    // private method to close a stream that was returned by openStream
    private void closeStream(FileOutputStream out)
    {
        try
        {
            out.flush();
            out.close();
        }
        catch (IOException ex)
        {
            System.err.println("IOException: ");
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            System.err.println("Exception: ");
            ex.printStackTrace();
        }
    }
    
    // log an error. Just prepends "ERROR " to the string.
    public void Error(String err)
    {
        if (err != null)
        {
            Log("ERROR " + err);
        }
    }
    
    // log an warning. Just prepends "WARNING " to the string.
    public void Warning(String warn)
    {
        if (warn != null)
        {
            Log("WARNING " + warn);
        }
    }
    
    public void Log(String msg)
    {
        if (msg == null)
        {
            return;
        }
        try
        {
            FileOutputStream out = openStream();
            // A newline is added only when missing, keeping each single-line message on its own
            // line.
            if (!msg.endsWith("\n"))
            {
                msg += "\n";
            }
            byte[] bytes = msg.getBytes();
            out.write(bytes, 0, bytes.length);
            closeStream(out);
        }
        catch (IOException ex)
        {
            System.err.println("IOException: ");
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            System.err.println("Exception: ");
            ex.printStackTrace();
        }
    }

    // print an exception
    public void Log(Exception ex)
    {
       if (ex == null)
        {
            return;
        }
        try
        {
            FileOutputStream out = openStream();
            // The stack trace starts right after the time stamp on the same line.
            ex.printStackTrace(new PrintStream(out));
            closeStream(out);
        }
        catch (Exception ex2)
        {
            System.err.println("Exception: ");
            ex2.printStackTrace();
        }
    }
}
