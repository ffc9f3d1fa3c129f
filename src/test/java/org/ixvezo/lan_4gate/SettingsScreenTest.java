/*
 * Drives ConfigurationActivity under Robolectric. It checks the tabs and version label, the fields
 * loaded from the shipped configuration, the ECR input filters, saving and then showing the saved
 * values in a new activity, and the service tab's switch and buttons. Each test clears the
 * configuration singleton and opens a fresh activity. The saved helper clicks save and reads one
 * section straight from the file on disk, so the checks see what was written rather than what is
 * held in memory.
 */
package org.ixvezo.lan_4gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.ixvezo.lan_4gate.Service.GateService;
import org.ixvezo.lan_4gate.UserInterface.ConfigurationActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private ConfigurationActivity m_Activity;

    @Before
    public void start() throws Exception {
        Gate.freshStart();
        m_Activity = open();
    }

    private static ConfigurationActivity open() {
        // setup takes the activity through create, start and resume to visible, so its views are
        // filled before a test reads them.
        return Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) m_Activity.findViewById(id)).getText().toString();
    }

    /**
     * Appending one character at a time runs the field's input filters on every key, as typing
     * would, so a filter that rejects a key drops only that key instead of the whole text.
     */
    private void type(int id, String keys) {
        Editable text = ((EditText) m_Activity.findViewById(id)).getText();
        text.clear();
        for (char key : keys.toCharArray()) {
            text.append(key);
        }
    }

    private JSONObject saved(String section) throws Exception {
        // Clicking save writes the file; reading it back shows that the change reached disk.
        m_Activity.findViewById(R.id.buttonSaveConfig).performClick();
        File file = new File(Gate.context().getFilesDir(), "Lan4GateConfiguration.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject(section);
    }

    /**
     * A ViewPager keeps only pages near the current one, so the service page may have no views
     * until the pager is moved there and the main looper is idled.
     */
    private void showTab(int position) {
        ((ViewPager) m_Activity.findViewById(R.id.ConfigurationPager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTabsVersionAndShippedConfiguration() {
        TabLayout tabs = m_Activity.findViewById(R.id.ConfigurationTabLayout);
        // The tabs come in the order the pages were added to the pager adapter: ECR, terminal,
        // service.
        assertEquals(3, tabs.getTabCount());
        assertEquals(m_Activity.getString(R.string.ecr_fragment_name), tabs.getTabAt(0).getText());
        assertEquals(m_Activity.getString(R.string.terminal_fragment_name), tabs.getTabAt(1).getText());
        assertEquals(m_Activity.getString(R.string.service_fragment_name), tabs.getTabAt(2).getText());
        assertEquals("Version 1.0", text(R.id.VersionTextView));

        // Opening the activity alone created the file, from the shipped configuration.
        assertTrue(new File(Gate.context().getFilesDir(), "Lan4GateConfiguration.json").exists());
        assertEquals("127.0.0.1", text(R.id.ecrIPEditText));
        assertEquals("20500", text(R.id.ecrPortEditText));
        assertEquals("2000", text(R.id.ecrTimeoutEditText));
        assertTrue(((RadioButton) m_Activity.findViewById(R.id.ecrClientMode)).isChecked());
        assertEquals("Castles", ((Spinner) m_Activity.findViewById(R.id.terminalTypeSpinner)).getSelectedItem());
        assertEquals("350", text(R.id.terminalUSBPeriodEditText));
    }

    @Test
    public void ecrSettingsAreFilteredSavedAndShownOnNextStart() throws Exception {
        // After 7000 the fifth key is rejected, so the field keeps 7000 instead of becoming empty.
        type(R.id.ecrPortEditText, "70000");
        assertEquals("7000", text(R.id.ecrPortEditText));
        // The last key would make the fourth part 300, above 255, so only that key is dropped,
        // leaving 10.0.0.30.
        type(R.id.ecrIPEditText, "10.0.0.300");
        assertEquals("10.0.0.30", text(R.id.ecrIPEditText));
        // Server mode disables the IP field and client mode enables it again; the test ends in
        // server mode, so that is what gets saved.
        m_Activity.findViewById(R.id.ecrServerMode).performClick();
        assertFalse(m_Activity.findViewById(R.id.ecrIPEditText).isEnabled());
        m_Activity.findViewById(R.id.ecrClientMode).performClick();
        assertTrue(m_Activity.findViewById(R.id.ecrIPEditText).isEnabled());
        m_Activity.findViewById(R.id.ecrServerMode).performClick();
        type(R.id.ecrTimeoutEditText, "3000");

        JSONObject ecr = saved("ECR");
        assertEquals("10.0.0.30", ecr.getString("IP"));
        assertEquals(7000, ecr.getInt("Port"));
        assertEquals(3000, ecr.getInt("RegistrationTimeout"));
        assertTrue(ecr.getBoolean("ServerMode"));

        // A new activity reads the stored file, so server mode and its disabled IP field come
        // back.
        m_Activity = open();
        assertEquals("7000", text(R.id.ecrPortEditText));
        assertTrue(((RadioButton) m_Activity.findViewById(R.id.ecrServerMode)).isChecked());
        assertFalse(m_Activity.findViewById(R.id.ecrIPEditText).isEnabled());
    }

    @Test
    public void terminalSettingsAreSavedAndShownOnNextStart() throws Exception {
        type(R.id.terminalTimeoutEditText, "2500");
        type(R.id.terminalUSBPeriodEditText, "200");

        JSONObject terminal = saved("Terminal");
        assertEquals("Castles", terminal.getString("Device"));
        assertEquals(2500, terminal.getInt("RegistrationTimeout"));
        assertEquals(200, terminal.getInt("USBPeriod"));

        m_Activity = open();
        assertEquals("200", text(R.id.terminalUSBPeriodEditText));
    }

    @Test
    public void unsupportedStoredDeviceIsShownAndSavedAsASupportedOne() throws Exception {
        File file = new File(Gate.context().getFilesDir(), "Lan4GateConfiguration.json");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // The file is edited on disk and the singleton cleared, so the next activity reads the
        // unsupported device from the file.
        stored.getJSONObject("Terminal").put("Device", "Other");
        Files.write(file.toPath(), stored.toString().getBytes());
        Gate.freshStart();
        m_Activity = open();

        // The spinner shows Castles in place of Other, and saving writes Castles back over it.
        assertEquals("Castles", ((Spinner) m_Activity.findViewById(R.id.terminalTypeSpinner)).getSelectedItem());
        assertEquals("Castles", saved("Terminal").getString("Device"));
    }

    @Test
    public void serviceTabSavesSwitchAndStartsStopsAndRestartsService() throws Exception {
        showTab(2);
        ((Switch) m_Activity.findViewById(R.id.serviceStartOnBootSwitch)).setChecked(false);
        // Unchecking the switch is saved as false with no other step.
        assertFalse(saved("Service").getBoolean("StartServiceOnBoot"));

        ComponentName gate = new ComponentName(m_Activity, GateService.class);
        m_Activity.findViewById(R.id.serviceStartButton).performClick();
        // Robolectric records each start and stop; each getNext call takes one off, so restart
        // must record a stop and then a start.
        assertEquals(gate, shadowOf(m_Activity).getNextStartedService().getComponent());
        m_Activity.findViewById(R.id.serviceStopButton).performClick();
        assertEquals(gate, shadowOf(m_Activity).getNextStoppedService().getComponent());
        m_Activity.findViewById(R.id.serviceRestartButton).performClick();
        assertEquals(gate, shadowOf(m_Activity).getNextStoppedService().getComponent());
        assertEquals(gate, shadowOf(m_Activity).getNextStartedService().getComponent());

        // Start does nothing while the service already runs.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Only the component is set; listing GateService among the running services makes the
        // start button record no start.
        running.service = gate;
        shadowOf((ActivityManager) m_Activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        m_Activity.findViewById(R.id.serviceStartButton).performClick();
        assertNull(shadowOf(m_Activity).getNextStartedService());
    }
}
