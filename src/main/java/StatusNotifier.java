import java.io.File;
import java.io.IOException;

// StatusNotifier runs in it's own thread and "touches" a file every so often.
public class StatusNotifier extends Thread
{
    /**
     * Runs as its own thread, recreating the status file every sleep_secs seconds until disabled.
     */
    String status_path = "/var/opt/meter/tmp/sender_status";
    long sleep_secs = 60;
    boolean keep_going = true;
    boolean debug_on = false;

    public void setDebug(boolean flag)
    {
      debug_on = flag;
    }

    public void Debug(String msg)
    {
      if (debug_on)
      {
        System.out.println("StatusNotifier: " + msg);
      }
    }

    // set the number of seconds to sleep in between each creation of a status file.
    public boolean setSleepSecs(String secs)
    {
        boolean status=false;

        if (secs != null)
        {
            try
            {
                // Any value that parses as a long is accepted. No range check is applied, so 0 or
                // a negative number gets through.
                sleep_secs = Long.parseLong(secs);
                status=true;
            }
            catch (NumberFormatException ex)
            {
            }
        }
        return(status);
    }
    // set the path to the status file if it passes the sanity check.
    public boolean setStatusFile(String path)
    {
        if (isGoodPath(path))
        {
            status_path = path;
            return(true);
        }
        return(false);
    }

    // start up the status_file "toucher"
    public void enable()
    {
        keep_going = true;
        // A Thread can only be started once, so calling enable a second time on the same object
        // throws IllegalThreadStateException.
        start();
    }

    // shut down the status_file "toucher"
    public void disable()
    {
        // The loop sees the flag only when it next wakes, up to sleep_secs later.
        keep_going = false;
        removeStatusFile();
    }

    // perform a basic sanity check on the status path
    private boolean isGoodPath(String path)
    {
        boolean status = false;

        // Needs at least two characters, so a one-character path is rejected.
        if (path != null && path.length() > 1)
        {
            try
            {
                File new_file = new File(path);
                if (new_file.exists())
                {
                    // don't accept directory names
                    if (new_file.isDirectory())
                    {
                        status = false;
                    }
                    else
                    {
                        // see if we can read and write it
                        if (!new_file.canRead() || !new_file.canWrite())
                        {
                           status=false;
                        }
                        else
                        {
                            status = true;
                        }
                    }
                }
                else
                {
                    // ok, can't check the read/write perms, but what can
                    // we do if it doesn't exist yet.
                    status = true;
                }
            }
            catch (NullPointerException ex)
            {
            }
            catch (SecurityException ex)
            {
            }
            catch (Exception ex)
            {
            }
        }
        return(status);
    }

    // create the status file
    public boolean putStatusFile()
    {
        boolean status = false;

        try
        {
            File new_file = new File(status_path);
            // Deleting and recreating refreshes the file's timestamps. createNewFile returns false
            // if the file still exists.
            if (new_file.exists())
            {
                new_file.delete();
            }
            status = new_file.createNewFile();
            Debug("creating status file: " +status);
        }
        catch (NullPointerException ex)
        {
        }
        catch (IOException ex)
        {
        }
        catch (SecurityException ex)
        {
        }
        catch (Exception ex)
        {
        }
        return(status);
    }

    // remove the status file
    public boolean removeStatusFile()
    {
        boolean status = false;

        try
        {
            File new_file = new File(status_path);
            if (new_file.exists())
            {
                status = new_file.delete();
            }
        }
        catch (NullPointerException ex)
        {
        }
        catch (SecurityException ex)
        {
        }
        catch (Exception ex)
        {
        }
        return(status);
    }

    // run the thread
    @Override
    public void run()
    {
        while (keep_going)
        {
            try
            {
                // The thread sleeps whether or not the file was created.
                if (putStatusFile())
                {
                    Debug("sleeping for " + sleep_secs +  " seconds.");
                }
                // Seconds are converted to milliseconds: 60 gives 60000. An interrupt only
                // restarts the loop, so stopping requires keep_going to be false.
                sleep (sleep_secs*1000);
            }
            catch (InterruptedException ex)
            {
            }
        }
    }
}
