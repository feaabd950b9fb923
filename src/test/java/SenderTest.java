/*
 * Runs Sender in a child JVM made from java.home and this class path, so its exit status and
 * stderr can be checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SenderTest
{
    @Test
    public void anUnknownFlagPrintsTheUsage() throws Exception
    {
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                                             "-cp", System.getProperty("java.class.path"), "Sender", "-bogus").start();
        // Reads stderr fully before waitFor, so the child cannot block on a full pipe.
        String err = new String(process.getErrorStream().readAllBytes());
        assertEquals(1, process.waitFor());
        assertTrue(err.contains("unknown argument: -bogus\nusage: java Sender -dir dir_path"));
    }
}
