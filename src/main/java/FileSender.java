import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

// FileSender sends each file that has aged in a folder to the collection server, or by mail.
public class FileSender
{
    /**
     * With no -dir, this folder is used; setDirPath replaces it only when the new path is a
     * directory.
     */
    String dir_path = "/var/opt/meter";
    long min_age_mins = 1;
    boolean debug_on = false;
    String protocol = null;
    MeterConfig config = null;
    MeterLog log = new MeterLog("sender");
    StatusNotifier notifier = new StatusNotifier();

    // turn progress lines on or off, the status notifier's too
    public void setDebug(boolean flag)
    {
        debug_on = flag;
        notifier.setDebug(flag);
    }

    // progress lines, only when debug is on
    public void Debug(String msg)
    {
        if (debug_on)
        {
            Sender.Debug("FileSender: " + msg);
        }
    }

    // read the config file; answers how many values that sending needs are missing
    public int loadConfigInfo()
    {
        int errors = 0;
        // This stays empty for an unknown protocol, so that case counts exactly one error and no
        // key is checked.
        String[] needed = {};

        config = new MeterConfig();
        protocol = config.getValue("transportor_protocol");
        if ("http".equals(protocol))
        {
            needed = new String[] {"meter_id", "dest_url"};
        }
        else if ("smtp".equals(protocol))
        {
            needed = new String[] {"meter_id", "smtp_host", "smtp_address", "smtp_sender"};
        }
        else
        {
            Sender.Error("unknown transportor_protocol: " + protocol);
            ++errors;
        }
        for (int i = 0; i < needed.length; ++i)
        {
            if (config.getValue(needed[i]) == null)
            {
                Sender.Error("missing " + needed[i] + " for " + protocol + " in the config file");
                ++errors;
            }
        }
        return(errors);
    }

    // set the folder whose files are sent, if it is one
    public boolean setDirPath(String path)
    {
        // The null test comes first because new File(null) throws. In that case the message reads
        // "null is not a directory".
        if (path == null || !new File(path).isDirectory())
        {
            Sender.Error(path + " is not a directory");
            return(false);
        }
        dir_path = path;
        return(true);
    }

    // set how many minutes old a file must be before it is sent
    public boolean setMinFileAgeMins(String mins)
    {
        boolean status = false;

        try
        {
            // On bad input min_age_mins keeps its old value. A negative number parses too, and
            // then every file counts as aged.
            min_age_mins = Long.parseLong(mins);
            status = true;
        }
        catch (NumberFormatException ex)
        {
        }
        return(status);
    }

    // set the seconds to sleep between passes; the status file is touched as often
    public boolean setSleepSecs(String secs)
    {
        return notifier.setSleepSecs(secs);
    }

    // start the log and the status file, then send files until the program is stopped
    public boolean startUp()
    {
        // The log and tmp folders sit inside the folder being sent. sendFiles skips them because
        // they are not regular files.
        new File(dir_path, "log").mkdirs();
        new File(dir_path, "tmp").mkdirs();
        if (!log.setDirPath(dir_path + "/log") || !notifier.setStatusFile(dir_path + "/tmp/sender_status"))
        {
            return(false);
        }
        // The hook disables the notifier on a normal exit or a signal, and that removes the status
        // file.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                notifier.disable();
            }
        });
        notifier.enable();
        while (true)
        {
            sendFiles();
            try
            {
                Debug("sleeping for " + notifier.sleep_secs + " seconds.");
                Thread.sleep(notifier.sleep_secs * 1000);
            }
            catch (InterruptedException ex)
            {
                // An interrupt during the sleep is the only way this loop returns.
                return(true);
            }
        }
    }

    // one pass: send each regular file in the folder that is at least min_age minutes old
    public void sendFiles()
    {
        File[] files = new File(dir_path).listFiles();
        // This is the cut-off time. With min_age_mins 1, a file must be unchanged for at least
        // 60000 ms, so files written within the last minute wait for a later pass.
        long newest = System.currentTimeMillis() - min_age_mins * 60 * 1000;

        // listFiles gives null when the folder is gone or unreadable, and the pass then does
        // nothing.
        for (int i = 0; files != null && i < files.length; ++i)
        {
            if (files[i].isFile() && files[i].lastModified() <= newest)
            {
                Debug("sending " + files[i].getName());
                // Any protocol other than smtp goes over HTTP.
                boolean sent = "smtp".equals(protocol) ? sendMail(files[i]) : sendHttp(files[i]);
                // A file is deleted only after it was sent, so a failed send leaves it for the
                // next pass.
                if (sent && files[i].delete())
                {
                    log.Log("sent " + files[i].getName());
                }
                else if (sent)
                {
                    log.Error("sent " + files[i].getName() + " but could not delete it, so it goes again next pass");
                }
            }
        }
    }

    // POST a file to dest_url, through the proxy where one is set; true on a 2xx answer
    private boolean sendHttp(File file)
    {
        try
        {
            // URLEncoder turns a space into +, so meter_id "m 1" goes as meter_id=m+1.
            URL url = new URL(config.getValue("dest_url") + "?meter_id=" + URLEncoder.encode(config.getValue("meter_id"), "UTF-8")
                              + "&file=" + URLEncoder.encode(file.getName(), "UTF-8"));
            String proxyHost = config.getValue("proxy_host");
            String login = config.getValue("proxy_login");
            HttpURLConnection conn;
            if (proxyHost == null)
            {
                conn = (HttpURLConnection) url.openConnection();
            }
            else
            {
                // A missing or non-numeric proxy_port throws here and ends in the catch below, so
                // the file stays.
                int port = Integer.parseInt(config.getValue("proxy_port"));
                conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port)));
                if (login != null)
                {
                    String auth = login + ":" + config.getValue("proxy_passwd");
                    // This is Basic proxy auth: the Base64 of login:passwd in UTF-8.
                    conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
                }
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(Files.readAllBytes(file.toPath()));
            out.close();
            // getResponseCode sends the request and waits for the answer. An answer that is not
            // valid HTTP gives -1, which also fails the 2xx test.
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code / 100 == 2)
            {
                return(true);
            }
            log.Error("could not send " + file.getName() + ": HTTP " + code);
        }
        catch (Exception ex)
        {
            log.Error("could not send " + file.getName() + ": " + ex);
        }
        return(false);
    }

    // mail a file as an attachment to smtp_address; true once the server has taken it
    private boolean sendMail(File file)
    {
        try
        {
            // a copy of the system properties, so that -Dmail.smtp.port points at a server
            Properties props = (Properties) System.getProperties().clone();
            props.put("mail.smtp.host", config.getValue("smtp_host"));
            String domain = config.getValue("smtp_mx_domain");
            if (domain != null)
            {
                // mail.smtp.localhost is the name given in the HELO/EHLO greeting.
                props.put("mail.smtp.localhost", domain);
            }
            String subject = config.getValue("smtp_subject");
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(config.getValue("smtp_sender")));
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(config.getValue("smtp_address")));
            // With smtp_subject "meter file", meter_id "m 1" and a.dat, the subject is "meter file
            // m 1 a.dat". Without smtp_subject it is "m 1 a.dat".
            msg.setSubject((subject == null ? "" : subject + " ") + config.getValue("meter_id") + " " + file.getName());
            MimeBodyPart part = new MimeBodyPart();
            part.attachFile(file);
            msg.setContent(new MimeMultipart(part));
            // Transport.send throws on a refused or unreachable server, and the catch turns that
            // into false.
            Transport.send(msg);
            return(true);
        }
        catch (Exception ex)
        {
            log.Error("could not mail " + file.getName() + ": " + ex);
        }
        return(false);
    }
}
