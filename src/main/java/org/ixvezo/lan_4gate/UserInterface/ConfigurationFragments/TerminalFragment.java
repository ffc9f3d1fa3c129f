/*
 * Edits the terminal section: a device chosen from the names SupportedTerminals provides, a
 * registration timeout and a USB period. setConfiguration stores the Terminal object, and
 * displayConfigValues fills the spinner and edits once onActivityCreated has found all three
 * widgets. getConfiguration writes the widget values back into that object and returns it.
 */
package org.ixvezo.lan_4gate.UserInterface.ConfigurationFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.ixvezo.lan_4gate.Configuration.Terminal;
import org.ixvezo.lan_4gate.Managers.TerminalManager.SupportedTerminals;
import org.ixvezo.lan_4gate.R;

public class TerminalFragment extends Fragment {

    // Controls and values
    private Spinner m_Spinner;
    private EditText m_TimeoutEdit;
    private EditText m_USBPeriodEdit;

    // Configuration
    private Terminal m_Configuration;

    /**
     * setConfiguration resets this flag, but displayConfigValues never sets it. So every call with
     * the widgets present rebuilds the spinner and rewrites both edits.
     */
    boolean m_ConfigurationDisplayed = false;

    public TerminalFragment() {
        // Required empty public constructor
    }

    public void setConfiguration(Terminal configuration)
    {
        // 1. Store configuration values
        m_Configuration = configuration;

        // 2. Clear configuration displayed flag
        m_ConfigurationDisplayed = false;

        // 3. Display configuration values
        displayConfigValues();
    }

    public Terminal getConfiguration()
    {
        // 1. Read configuration value from UI
        readConfigValues();

        // 2. Return configuration
        return m_Configuration;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_terminal, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 1. Get widgets references for furter work
        getEdits();

        // 2. Display current configuration
        displayConfigValues();
    }

    private void checkConfig()
    {
        if (m_Configuration == null)
            m_Configuration = new Terminal();
    }

    private void displayConfigValues()
    {
        boolean widgetsExists = ((m_Spinner != null)
                && (m_TimeoutEdit != null)
                && (m_USBPeriodEdit != null));

        // Hardware settings
        if (!m_ConfigurationDisplayed && widgetsExists)
        {
            checkConfig();

            // The spinner list is fetched from SupportedTerminals on each display and uses the
            // platform's simple spinner layouts for both the closed view and the drop-down view.
            List<String> termList = SupportedTerminals.getInstance().getSupportedTerminalsNames();

            ArrayAdapter<?> adapter = new ArrayAdapter <String> (getContext(), android.R.layout.simple_spinner_item, termList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            m_Spinner.setAdapter(adapter);
            // The selection is the stored device name's position in that list; indexOf returns -1
            // when the name is not present.
            m_Spinner.setSelection( termList.indexOf(m_Configuration.getDevice()) );

            m_TimeoutEdit.setText(m_Configuration.getRegistrationTimeout().toString());

            m_USBPeriodEdit.setText(m_Configuration.getUSBPeriod().toString());
        }

    }

    /**
     * Writes into m_Configuration directly, so it relies on setConfiguration or checkConfig having
     * set it first.
     */
    private void readConfigValues()
    {
        // The device is the spinner's selected item. The timeout and period text must parse as
        // integers, or Integer.parseInt throws NumberFormatException.
        if (m_Spinner != null) m_Configuration.setDevice(m_Spinner.getSelectedItem().toString());
        if (m_TimeoutEdit != null) m_Configuration.setRegistrationTimeout(Integer.parseInt(m_TimeoutEdit.getText().toString()));
        if (m_USBPeriodEdit != null) m_Configuration.setUsbPeriod(Integer.parseInt(m_USBPeriodEdit.getText().toString()));
    }

    private void getEdits()
    {
        // When getView is null, all three fields stay null, and both display and read skip them.
        View controls = getView();
        if (controls != null) {
            m_Spinner = controls.findViewById(R.id.terminalTypeSpinner);
            m_TimeoutEdit = controls.findViewById(R.id.terminalTimeoutEditText);
            m_USBPeriodEdit = controls.findViewById(R.id.terminalUSBPeriodEditText);
        }
    }
}
