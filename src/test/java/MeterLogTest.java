/*
 * Checks MeterLog's file names and line format. The monthly file yyyy_MM.test holds lines
 * "dd_HH.mm.ss:text". After setDailyLog, the file is yyyy_MM_dd.test, with lines "HH.mm.ss:ERROR
 * text".
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MeterLogTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String read(String datePattern) throws Exception
    {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), new SimpleDateFormat(datePattern).format(new Date()) + ".test").toPath()));
    }

    @Test
    public void monthlyAndDailyLogs() throws Exception
    {
        MeterLog log = new MeterLog("test");
        assertTrue(log.setDirPath(tmp.getRoot().getPath()));
        String hour = new SimpleDateFormat("dd_HH.").format(new Date());
        log.Log("hello");
        assertTrue(read("yyyy_MM").matches(hour + "\\d\\d\\.\\d\\d:hello\n"));
        log.setDailyLog();
        log.Error("bad");
        assertTrue(read("yyyy_MM_dd").matches("\\d\\d\\.\\d\\d\\.\\d\\d:ERROR bad\n"));
        // A path naming a regular file is rejected.
        assertFalse(log.setDirPath(tmp.newFile().getPath()));
    }
}
