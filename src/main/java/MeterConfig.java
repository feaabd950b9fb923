/*
 * Holds meter settings from two sources: getValue answers a fixed set of keys by asking a
 * MeterConfigFileHandler built once in the constructor, while loadFile parses a NAME = VALUE text
 * file into a hash of upper-cased names and two ordered sets of NSD and BSTO device names.
 * getValue never consults the file hash; only dump reads it back. Error and Warning bump counters
 * that callers read through getErrorCount and getWarningCount, and show_errors decides only
 * whether messages also go to stderr. Call loadFile, or use the path constructor, before reading
 * devices, since both sets start empty.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

import xmlFileHandler.MeterConfigFileHandler;

public class MeterConfig
{
    String cvsid = "@(#) $Header: /cvsroot/utility/collector/transporter/MeterConfig.java,v 1.9.28.2 2006/08/04 19:07:25 jdoe Exp $";

    // change this to the new delimiter to use in the config file
    String delimiter = "=";

    // install local values into the hash.
    Hashtable hash = new Hashtable();

    // keep track of nsd and bsto devices in separate sets
    Set nsd_devices = new LinkedHashSet();
    Set bsto_devices = new LinkedHashSet();

    // various counters
    int total_errors = 0;
    int total_warnings = 0;
    
    // defaults
    boolean show_errors = true;

    /**
     * Stays null if construction in the no-arg constructor throws; getValue then catches the
     * resulting exception on each lookup and returns null.
     */
    MeterConfigFileHandler meterConfigFileHandler;

    public MeterConfig()
    {
        try
        {
            meterConfigFileHandler = new MeterConfigFileHandler("prod");
        }
        catch (Exception ex)
        {
            System.out.println("Exception: " +ex);
        }
   }

    public void initialize()
    {
        // nop
    }

    /**
     * Runs the no-arg constructor first so the handler exists, then loads the file; loadFile's
     * error count is discarded here and must be read with getErrorCount.
     */
    public MeterConfig(String path)
    {
        this();
        loadFile(path);
    }

    public void enableErrorOutput()
    {
        show_errors = true;
    }

    public void disableErrorOutput()
    {
        show_errors = false;
    }
   
    public int getErrorCount()
    {
        return total_errors;
    }

    public int getWarningCount()
    {
        return total_warnings;
    }

    // convert the set to an array and return it
    public String[] getNsdDevices()
    {
        return getDevices(nsd_devices);
    }

    // convert the set to an array and return it
    public String[] getBstoDevices()
    {
        return getDevices(bsto_devices);
    }

    // retrieve a value from the config file handler; null if unknown or on failure
    public String getValue(String key)
    {
        // Each key is tested in its own if rather than an else chain, but the names are distinct,
        // so at most one lookup runs and an unrecognized key returns null. key must be non-null
        // because equals is called on it directly.
        String valueStr = null;

        if (key.equals("proxy_host"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getHttpProxyHost(); 
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }

        if (key.equals("proxy_port"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getHttpProxyPort(); 
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }
        if (key.equals("proxy_login"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getHttpProxyLogin(); 
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }
        if (key.equals("proxy_passwd"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getHttpProxyPasswd(); 
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }
        if (key.equals("meter_id"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getMeterId(); 
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }

        if (key.equals("dest_url"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getDestUrl();
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }
        if (key.equals("transportor_protocol"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getTransportor_protocol();
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }


        if (key.equals("smtp_subject"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getEmailSubject();
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }


        if (key.equals("smtp_host"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getEmailHost();
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }



        if (key.equals("smtp_address"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getEmailAddress();
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }

        if (key.equals("smtp_mx_domain"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getEmailDomain();
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }

        if (key.equals("smtp_sender"))
        {
            try
            {
                valueStr = meterConfigFileHandler.getEmailSender();
            }
            catch(Exception ex)
            {
                valueStr = null;
            }
        }
        return valueStr;
    }

    // load a file into the hash
    public int loadFile(String path)
    {

        BufferedReader buff = null;
        // Only the error count is reset; total_warnings keeps growing across loads, so
        // duplicate-device warnings from earlier files still count.
        total_errors = 0;

        File file = new File(path);
      
        // These three checks return before the clears below, so a failed check leaves the
        // previously loaded hash and device sets in place, with total_errors at 1.
        if (!file.exists())
        {
            Error("file not found: " + file.getName());
            return total_errors;
        }
        if (!file.canRead())
        {
            Error("can't read: " + file.getName());
            return total_errors;
        }
        if (!file.isFile())
        {
            Error("not a file: " + file.getName());
            return total_errors;
        }
        try
        {
            FileInputStream in = new FileInputStream(file);
            InputStreamReader istr = new InputStreamReader(in);
            buff = new BufferedReader(istr);
            String thisLine;
            int lineNum = 0;
            
            // clear out any stuff from previous loads
            hash.clear();
            nsd_devices.clear();
            bsto_devices.clear();

            while ((thisLine = buff.readLine()) != null)
            {
                ++lineNum;
                String line = thisLine.trim();
                
                // skip past comments
                int index = line.indexOf("#");
                // '#' is cut first, then '--' from what remains, and both cut inside values too,
                // so a value cannot contain either. Example: "nsd = dev1 # main" becomes "nsd =
                // dev1 ".
                if (index > -1)
                    line = line.substring(0, index);
                int dashIdx = line.indexOf("--");
                if (dashIdx > -1)
                    line = line.substring(0, dashIdx);

                // don't process empty lines
                if (line.length() < 1)
                    continue;

                if (line.indexOf(delimiter) < 0)
                {
                    Error("**ERROR no " + delimiter + " found on line: " + lineNum + "\n" + thisLine);
                    continue;
                }
                // StringTokenizer merges runs of delimiters and ignores leading or trailing ones,
                // so "a==b" still yields two tokens, while "=b" yields one and "a=b=c" three, both
                // reported as invalid.
                StringTokenizer tok = new StringTokenizer(line, delimiter);
                
                // we should have 2 tokens
                if (tok.countTokens() == 2)
                {
                    // Names are upper-cased so "nsd" and "NSD" both match the device checks and
                    // share one hash key; values keep their case. Continuing the example, tokens
                    // "nsd " and " dev1" give name NSD and value dev1.
                    String name = tok.nextToken().trim().toUpperCase();
                    String value = tok.nextToken().trim();
                    
                    // Catches tokens that were only whitespace: "a = #x" is stripped to "a = ",
                    // whose second token " " trims to an empty value.
                    if (name.length() < 1 || value.length() < 1)
                    {
                        Error("**INVALID FORMAT on line: " + lineNum +  ".  Should be NAME " + delimiter + " VALUE\n" + thisLine);
                        continue;
                    }
                    if (name.equals("NSD"))
                    {
                        addNsdDevice(value, lineNum);
                    }
                    else if (name.equals("BSTO"))
                    {
                        addBstoDevice(value, lineNum);
                    }
                    else
                    {
                        // NOTE: if the same name appears twice, it will overwrite itself.
                        hash.put(name, value);
                    }
                }
                else
                {
                    Error("**INVALID FORMAT on line: " + lineNum +  ".  Should be NAME " + delimiter + " VALUE\n" + thisLine);
                }
            }
            // close runs only when reading completes; if an exception leaves the loop, the reader
            // stays open and the catch blocks just count one error.
            buff.close();
        }
        catch (IOException ex)
        {
            Error("readFile: got an IO exception");
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            Error("readFile: got an exception");
            ex.printStackTrace();
        }
        return total_errors;
    }
    
    // dump() just writes the values and devices to stdout.  Mainly for debugging.
    public void dump()
    {
        String name;
        String value;
        
        System.out.println("Values:");
        // Hashtable enumeration does not follow file order, so values print in no defined
        // sequence, while devices print in the order first seen.
        for (Enumeration e = hash.keys(); e.hasMoreElements();)
        {
            name = e.nextElement().toString();
            value = hash.get(name).toString();
            System.out.println(name + ": " + value); 
        }
        
        // dump nsd devices
        String[] devs = getNsdDevices();
        if (devs.length > 0)
        {
            System.out.println();
            System.out.println("NSD Devices:");
            for (int i = 0; i < devs.length; ++i)
                System.out.println(devs[i]);
        }
        
        // dump bsto devices
        devs = getBstoDevices();
        if (devs.length > 0)
        {
            System.out.println();
            System.out.println("BSTO Devices:");
            for (int i = 0; i < devs.length; ++i)
                System.out.println(devs[i]);
        }
    }
    
    private String[] getDevices(Set s)
    {
        // The array is sized to the set and filled in iteration order, which for the LinkedHashSet
        // fields is insertion order; an empty set gives a zero-length array, which dump uses to
        // skip a header.
        String devs[] = new String[s.size()];
        Iterator iter = s.iterator();
        int index = 0;
        while (iter.hasNext())
        {
            devs[index++] = iter.next().toString();
        }
        return devs;
    }
    
    private void Error(String s)
    {
        // show_errors only silences output; the counter below is incremented either way, so
        // getErrorCount stays accurate while output is disabled.
        if (show_errors)
        {
            System.err.println("MeterConfig: " + s);
            System.err.println("");
        }
        ++total_errors;
    }

    private void Warning(String s)
    {
        if (show_errors)
        {
            System.err.println("MeterConfig: " + s);
            System.err.println("");
        }
        ++total_warnings;
    }
    
    // add an nsd device to the set
    private int addNsdDevice(String dev, int line_num)
    {
        // A repeated device is a warning, not an error, so it does not change loadFile's return
        // value; the first occurrence keeps its position. loadFile ignores the 1 or 0 returned.
        if (nsd_devices.contains(dev))
        {
            Warning("**DUPLICATE device(" + dev + ") on line: " + line_num);
            return(1);
        }
        nsd_devices.add(dev);
        return(0);
    }

    // add a bsto device to the set
    private int addBstoDevice(String dev, int line_num)
    {
        if (bsto_devices.contains(dev))
        {
            Warning("**DUPLICATE device(" + dev + ") on line: " + line_num);
            // This extra blank line goes to stderr even when show_errors is false.
            System.err.println("");
            return(1);
        }
        bsto_devices.add(dev);
        return(0);
    }

}
