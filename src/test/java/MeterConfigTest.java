/*
 * Checks MeterConfig through config files written by FileSenderTest.writeConfig, which also sets
 * the shared meter.config property.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MeterConfigTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String[] keys = {"proxy_host", "proxy_port", "proxy_login", "proxy_passwd", "meter_id", "dest_url", "transportor_protocol",
                     "smtp_subject", "smtp_host", "smtp_address", "smtp_mx_domain", "smtp_sender"};

    @Test
    public void getValueReadsTheProdSection() throws Exception
    {
        String elements = "";
        for (int i = 0; i < keys.length; ++i)
        {
            // Each key gets its own index as its value, so reading one key in place of another
            // fails the check.
            elements += "<" + keys[i] + ">" + i + "</" + keys[i] + ">";
        }
        FileSenderTest.writeConfig(tmp.newFile(), elements);
        MeterConfig config = new MeterConfig();
        for (int i = 0; i < keys.length; ++i)
        {
            assertEquals("" + i, config.getValue(keys[i]));
        }
        assertNull(config.getValue("unknown"));

        // With meter.config naming a file that does not exist, the test expects null back rather
        // than an exception.
        System.setProperty("meter.config", new File(tmp.getRoot(), "missing.xml").getPath());
        assertNull(new MeterConfig().getValue("dest_url"));
    }

    @Test
    public void loadFileReadsNamesAndDevices() throws Exception
    {
        File file = tmp.newFile();
        // The file mixes a comment line, a duplicate NSD line, a value followed by a "-- second"
        // remark, a line without "=" and an empty value. The expected arrays keep the first-seen
        // order, drop the repeated n2 and strip the remark.
        Files.write(file.toPath(), ("# devices\nNSD = n2\nBSTO = b1\nNSD = n1 -- second\nNSD = n2\nname = value\n"
                                    + "no delimiter\nname = \n").getBytes());
        // The XML config is written too, so this constructor's meter_id still comes from it.
        FileSenderTest.writeConfig(tmp.newFile(), "<meter_id>m1</meter_id>");
        MeterConfig config = new MeterConfig(file.getPath());
        assertEquals("m1", config.getValue("meter_id"));
        assertArrayEquals(new String[] {"n2", "n1"}, config.getNsdDevices());
        assertArrayEquals(new String[] {"b1"}, config.getBstoDevices());
        assertEquals(1, config.getWarningCount());
        assertEquals(2, config.getErrorCount());
        // Loading a path that does not exist gives 1.
        assertEquals(1, config.loadFile(new File(tmp.getRoot(), "missing").getPath()));
    }
}
