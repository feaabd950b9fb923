/*
 * Checks that StatusNotifier, a thread, creates its status file when enabled and removes it when
 * disabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatusNotifierTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void enableCreatesAndDisableRemovesTheStatusFile() throws Exception
    {
        StatusNotifier notifier = new StatusNotifier();
        // A directory is refused as the status file path.
        assertFalse(notifier.setStatusFile(tmp.getRoot().getPath()));
        File status = new File(tmp.getRoot(), "sender_status");
        assertTrue(notifier.setStatusFile(status.getPath()));
        notifier.enable();
        // Waits up to 50 times at 100 ms for the thread to make the file.
        for (int i = 0; i < 50 && !status.exists(); ++i)
        {
            Thread.sleep(100);
        }
        assertTrue(status.exists());
        notifier.disable();
        assertFalse(status.exists());
        assertTrue(notifier.putStatusFile() && notifier.removeStatusFile());

        // where the status file can't be made, the thread still sleeps between tries
        StatusNotifier failing = new StatusNotifier();
        // The parent folder does not exist, so the path is accepted but the file can never be
        // made.
        assertTrue(failing.setStatusFile(new File(tmp.getRoot(), "missing/sender_status").getPath()));
        failing.enable();
        Thread.sleep(500);
        // TIMED_WAITING shows the thread is sleeping between failed tries rather than looping
        // without pause.
        assertEquals(Thread.State.TIMED_WAITING, failing.getState());
        failing.disable();
        // interrupt wakes the thread from its sleep.
        failing.interrupt();
    }
}
