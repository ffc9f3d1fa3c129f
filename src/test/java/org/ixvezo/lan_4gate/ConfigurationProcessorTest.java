/*
 * Checks how ConfigurationProcessor reads and saves Lan4GateConfiguration.json in the app's files
 * dir. A first read copies the shipped configuration there, a stored file wins over it and must
 * parse, and a save works even before any read. Each test first clears the processor singleton's
 * files dir, file and configuration, so nothing held in memory carries over from an earlier test.
 */
package org.ixvezo.lan_4gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.ixvezo.lan_4gate.Configuration.Configuration;
import org.ixvezo.lan_4gate.Configuration.ConfigurationProcessor;
import org.ixvezo.lan_4gate.Configuration.ECR;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationProcessorTest {

    private final ConfigurationProcessor m_Processor = ConfigurationProcessor.getInstance();
    private File m_File;

    @Before
    public void start() throws Exception {
        Gate.freshStart();
        // This is the file name and place the processor is expected to use; the tests write and
        // inspect it directly.
        m_File = new File(Gate.context().getFilesDir(), "Lan4GateConfiguration.json");
    }

    private void store(String json) throws Exception {
        Files.write(m_File.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstReadCopiesTheShippedConfiguration() {
        // The test relies on the files dir starting without the file, so the read below is what
        // creates it.
        assertFalse(m_File.exists());
        assertTrue(m_Processor.readConfig(Gate.context()));
        assertTrue(m_File.exists());
        // 20500 and Castles are the shipped values, the same ones the settings screen shows on its
        // first open.
        assertEquals(20500, (int) m_Processor.getConfiguration().getECR().getPort());
        assertEquals("Castles", m_Processor.getConfiguration().getTerminal().getDevice());
    }

    @Test
    public void storedConfigurationComesFirstAndMustParse() throws Exception {
        // A file holding only part of the sections still parses; the asserts check only the fields
        // it sets.
        store("{\"ECR\":{\"Port\":1234,\"ServerMode\":true}}");
        assertTrue(m_Processor.readConfig(Gate.context()));
        assertEquals(1234, (int) m_Processor.getConfiguration().getECR().getPort());
        assertTrue(m_Processor.getConfiguration().getECR().getServerMode());

        // Truncated JSON makes readConfig return false instead of falling back to the shipped
        // file.
        store("{\"ECR\":");
        assertFalse(m_Processor.readConfig(Gate.context()));
    }

    @Test
    public void saveWritesAlsoBeforeARead() throws Exception {
        Configuration configuration = new Configuration();
        configuration.setECR(new ECR());
        configuration.getECR().setPort(4321);
        m_Processor.setConfiguration(configuration);
        assertTrue(m_Processor.saveConfig(Gate.context()));

        // Clearing the singleton drops the configuration held in memory, so the read that follows
        // can only get port 4321 from the saved file.
        Gate.freshStart();
        assertTrue(m_Processor.readConfig(Gate.context()));
        assertEquals(4321, (int) m_Processor.getConfiguration().getECR().getPort());
    }
}
