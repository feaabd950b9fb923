/**
 * Command-line entry point: main parses -dir, -min_age, -sleep and -debug into strings, hands them
 * to a FileSender whose setters report validity, and starts it. Configuration is loaded first, and
 * an error count above zero ends the process with status 1; a rejected setting or bad option
 * prints usage, which also exits with status 1. The static Error and Debug helpers print whenever
 * the message is non-null, regardless of any debug flag.
 */
public class Sender
{
    // send an error message through to stderr
    public static void Error(String err)
    {
        if (err != null)
        {
            System.err.println(err);
        }
    }
    
    // send a message to stdout
    public static void Debug(String msg)
    {
        if (msg != null)
        {
            System.out.println(msg);
        }
    }
    
    // dump out how to args
    public static void usage()
    {
            // usage never returns: System.exit(1) ends the JVM, so parsing stops at the first bad
            // option.
            System.err.println("usage: java Sender -dir dir_path");
            System.err.println("                   -min_age minutes");
            System.err.println("                   -sleep seconds");
            System.err.println("                   -debug");
            System.exit(1);
    }
    
    public static void main(String[] args)
    {
        // Defaults stay as strings and are parsed only by the FileSender setters, so an option
        // like -sleep abc is accepted here and rejected there.
        String dir="/var/opt/meter";
        String minAge="1";              // in minutes
        String sleepSecs="60";  // 1 minute
        boolean debug = false;
        
        // parse the command line
        for (int i = 0; i < args.length; ++i)
        {
            if (args[i].equals("-dir"))
            {
                if (i + 1 < args.length)
                {
                    // Pre-incrementing i consumes the value so the loop does not read it as an
                    // option; the bounds check above catches a flag given last with no value.
                    dir = args[++i];
                }
                else
                {
                    System.err.println("missing argument for dir");
                    usage();
                }
            }
            else if (args[i].equals("-min_age"))
            {
                if (i + 1 < args.length)
                {
                    minAge = args[++i];
                }
                else
                {
                    System.err.println("missing argument for min_age");
                    usage();
                }
            }
            else if (args[i].equals("-sleep"))
            {
                if (i + 1 < args.length)
                {
                    sleepSecs = args[++i];
                }
                else
                {
                    System.err.println("missing argument for sleep");
                    usage();
                }
            }
            else if (args[i].equals("-debug"))
            {
                debug = true;
            }
            else
            {
                System.err.println("unknown argument: " + args[i]);
                usage();
            }
        }
        
        // create a FileSender object and pass the parameters to it.
        FileSender sender = new FileSender();
        sender.setDebug(debug);
        // load the config info before anything else
        int count = sender.loadConfigInfo();
        // Checked before the other settings, so a bad config ends the process before the directory
        // or numbers are examined.
        if (count > 0)
        {
            System.exit(1);
        }
        
        if (!sender.setDirPath(dir))
        {
            usage();
        }
        if (!sender.setMinFileAgeMins(minAge))
        {
            System.err.println("bad number for -min_age: " + minAge);
            usage();
        }
        if (!sender.setSleepSecs(sleepSecs))
        {
            System.err.println("bad number for -sleep: " + sleepSecs);
            usage();
        }
        // Debug prints here whether or not -debug was given; the flag only reaches the FileSender.
        Debug("starting the sender ...\n");
        if (!sender.startUp())
        {
            Debug("could not start up sender");
            System.exit(1);
        }
    }
}
