/*
 * Drives FileSender against two local servers: an HttpServer peer on a free port and, in the mail
 * test, a GreenMail SMTP server. Each test writes an XML config and points the process-wide
 * meter.config property at it, so every MeterConfig built afterwards reads that file. It then
 * makes files two minutes old, runs sendFiles or startUp, and checks which files are left, what
 * the servers received and what the log says. The requests list and the answer field are shared
 * between the peer thread and the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class FileSenderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    HttpServer peer;
    /**
     * The HTTP status the peer sends back for every request. A test changes it before sending to
     * make FileSender see a refusal.
     */
    int answer = 200;
    /**
     * Each entry is "URI header body". A request without Proxy-Authorization shows the word null
     * there, because getFirst gives null and string concatenation prints it.
     */
    List<String> requests = new ArrayList<String>();
    File dir;

    // a peer that notes each request's URI, Proxy-Authorization and body, and answers with answer
    @Before
    public void setUp() throws IOException
    {
        dir = tmp.newFolder("meter");
        // Port 0 lets the system pick a free port. http() and the proxy test read it back through
        // getAddress().getPort().
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization")
                             + " " + new String(exchange.getRequestBody().readAllBytes()));
                // A length of -1 sends the status with no response body, which is all sendHttp
                // looks at.
                exchange.sendResponseHeaders(answer, -1);
                exchange.close();
            }
        });
        peer.start();
    }

    @After
    public void tearDown()
    {
        // Stops the peer at once, so the next test's setUp can bind its own peer.
        peer.stop(0);
    }

    // write a config file with these elements in its prod section, and point meter.config at it
    static void writeConfig(File file, String elements) throws IOException
    {
        // The given elements go inside meter_config/prod, and the file is written before the
        // property points at it.
        Files.write(file.toPath(), ("<meter_config><prod>" + elements + "</prod></meter_config>").getBytes());
        // MeterConfigFileHandler takes meter.config when it is created, so this must run before
        // the sender's loadConfigInfo builds its MeterConfig.
        System.setProperty("meter.config", file.getPath());
    }

    // a file in the folder, two minutes old
    File oldFile(String name) throws IOException
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes());
        // The file is dated 120000 ms, or two minutes, back. With a minimum age of 1, sendFiles'
        // cutoff is now minus 60000 ms, so this file passes, while a file written just now does
        // not.
        file.setLastModified(System.currentTimeMillis() - 120000);
        return file;
    }

    // a sender on the folder with this config, logging into the temporary folder
    FileSender sender(String elements) throws IOException
    {
        // The space in "m 1" checks encoding: URLEncoder turns it into "+", giving meter_id=m+1 in
        // URLs, while the mail subject keeps "m 1".
        writeConfig(tmp.newFile(), "<meter_id>m 1</meter_id>" + elements);
        FileSender sender = new FileSender();
        // Zero means every key the chosen protocol needs is present. A test config missing one
        // fails here instead of later.
        assertEquals(0, sender.loadConfigInfo());
        assertTrue(sender.setDirPath(dir.getPath()));
        assertTrue(sender.setMinFileAgeMins("1"));
        assertTrue(sender.setSleepSecs("1"));
        // This sends the log of direct sendFiles calls into the temporary root. startUp moves it
        // to dir/log, which is why the startUp test reads there.
        sender.log.setDirPath(tmp.getRoot().getPath());
        return sender;
    }

    String http()
    {
        return "<transportor_protocol>http</transportor_protocol><dest_url>http://127.0.0.1:" + peer.getAddress().getPort() + "/collect</dest_url>";
    }

    String log(File logDir) throws IOException
    {
        // This is the monthly log file, named from the current year and month plus ".sender".
        return new String(Files.readAllBytes(new File(logDir, new SimpleDateFormat("yyyy_MM").format(new Date()) + ".sender").toPath()));
    }

    @Test
    public void startUpSendsTheOldFilesAndKeepsTheStatusFile() throws Exception
    {
        final FileSender sender = sender(http());
        File a = oldFile("a.dat");
        File b = oldFile("b.dat");
        Files.write(new File(dir, "fresh.dat").toPath(), "new".getBytes());
        Thread thread = new Thread()
        {
            public void run()
            {
                sender.startUp();
            }
        };
        // startUp never returns, so it runs on a daemon thread that cannot keep the test JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
        // Polls up to 100 times at 100 ms, about ten seconds in all, until both old files are
        // gone.
        for (int i = 0; i < 100 && (a.exists() || b.exists()); ++i)
        {
            Thread.sleep(100);
        }
        assertFalse(a.exists() || b.exists());
        assertTrue(new File(dir, "fresh.dat").exists());
        assertTrue(new File(dir, "tmp/sender_status").exists());
        // Only two requests arrive, because fresh.dat is newer than the one-minute cutoff.
        assertEquals(2, requests.size());
        assertTrue(requests.contains("/collect?meter_id=m+1&file=a.dat null a.dat"));
        assertTrue(log(new File(dir, "log")).contains(":sent a.dat\n"));
        // Stops the notifier startUp enabled; the sender thread itself is left to end with the
        // JVM.
        sender.notifier.disable();
    }

    @Test
    public void aRefusedFileStaysAndIsLogged() throws Exception
    {
        // With 500, the code/100 == 2 check in sendHttp fails, so the file is not deleted and an
        // HTTP 500 error is logged.
        answer = 500;
        FileSender sender = sender(http());
        File a = oldFile("a.dat");
        sender.sendFiles();
        assertTrue(a.exists());
        assertTrue(log(tmp.getRoot()).contains(":ERROR could not send a.dat: HTTP 500\n"));
    }

    @Test
    public void theProxyGetsTheAbsoluteUrlAndTheLogin() throws Exception
    {
        // The dest_url host never resolves, so only the peer, acting as the proxy, can answer.
        FileSender sender = sender("<transportor_protocol>http</transportor_protocol><dest_url>http://collector.invalid/collect</dest_url>"
                                   + "<proxy_host>127.0.0.1</proxy_host><proxy_port>" + peer.getAddress().getPort() + "</proxy_port>"
                                   + "<proxy_login>meter</proxy_login><proxy_passwd>secret</proxy_passwd>");
        oldFile("a.dat");
        sender.sendFiles();
        // A request sent through an HTTP proxy carries the absolute URL, so the peer records the
        // full address. The header is the Basic value sendHttp builds from proxy_login and
        // proxy_passwd.
        assertEquals("http://collector.invalid/collect?meter_id=m+1&file=a.dat Basic bWV0ZXI6c2VjcmV0 a.dat", requests.get(0));
    }

    @Test
    public void loadConfigInfoCountsWhatIsMissing() throws Exception
    {
        // With http, dest_url is missing: one error.
        writeConfig(tmp.newFile(), "<transportor_protocol>http</transportor_protocol><meter_id>1</meter_id>");
        assertEquals(1, new FileSender().loadConfigInfo());
        // An unknown protocol counts one error, and because needed stays empty, no key is checked
        // after it.
        writeConfig(tmp.newFile(), "<transportor_protocol>ftp</transportor_protocol>");
        assertEquals(1, new FileSender().loadConfigInfo());
        // With smtp, only smtp_host is missing.
        writeConfig(tmp.newFile(), "<transportor_protocol>smtp</transportor_protocol><meter_id>1</meter_id>"
                    + "<smtp_address>to@localhost</smtp_address><smtp_sender>from@localhost</smtp_sender>");
        assertEquals(1, new FileSender().loadConfigInfo());
    }

    @Test
    public void eachFileGoesAsOneMail() throws Exception
    {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        // sendMail clones the system properties, so this port reaches its mail session.
        System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
        FileSender sender = sender("<transportor_protocol>smtp</transportor_protocol><smtp_host>127.0.0.1</smtp_host>"
                                   + "<smtp_subject>meter file</smtp_subject><smtp_address>to@localhost</smtp_address>"
                                   + "<smtp_sender>from@localhost</smtp_sender><smtp_mx_domain>meter.local</smtp_mx_domain>");
        File a = oldFile("a.dat");
        oldFile("b.dat");
        sender.sendFiles();
        MimeMessage[] got = mail.getReceivedMessages();
        // The server stops before the second half, so the next send finds nothing listening.
        mail.stop();
        assertEquals(2, got.length);
        assertFalse(a.exists());
        assertEquals("from@localhost", got[0].getFrom()[0].toString());
        assertEquals("to@localhost", got[0].getAllRecipients()[0].toString());
        MimeBodyPart part = (MimeBodyPart) ((MimeMultipart) got[0].getContent()).getBodyPart(0);
        // The subject is smtp_subject, meter_id and the file name joined by spaces. It is checked
        // through the attachment's name because the order of the two mails is not fixed.
        assertEquals("meter file m 1 " + part.getFileName(), got[0].getSubject());
        // oldFile writes each file's name as its content.
        assertEquals(part.getFileName(), new String(part.getInputStream().readAllBytes()));

        // with no server listening, the file stays
        File c = oldFile("c.dat");
        // mail.smtp.port still names the stopped server, so Transport.send throws, and sendMail
        // logs the error and returns false.
        sender.sendFiles();
        assertTrue(c.exists());
        assertTrue(log(tmp.getRoot()).contains(":ERROR could not mail c.dat: "));
    }
}
