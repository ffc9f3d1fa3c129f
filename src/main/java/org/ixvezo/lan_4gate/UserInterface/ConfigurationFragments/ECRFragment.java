/*
 * Edits the ECR connection section: IP address, port, registration timeout and a server/client
 * mode radio pair. Settings passed in through setConfiguration reach the widgets once
 * onActivityCreated has found them, and m_ConfigurationDisplayed keeps them from being written
 * more than once per setConfiguration. Listeners attached in onStart disable the IP field in
 * server mode and write the mode straight into m_Configuration. getConfiguration copies the
 * remaining widget values back into that same ECR object and returns it.
 */
package org.ixvezo.lan_4gate.UserInterface.ConfigurationFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import org.ixvezo.lan_4gate.Configuration.ECR;
import org.ixvezo.lan_4gate.R;
import org.ixvezo.lan_4gate.UserInterface.Validators.IpAddressValidator;
import org.ixvezo.lan_4gate.UserInterface.Validators.IpPortValidator;

public class ECRFragment extends Fragment {

    // Controls and values
    private EditText m_PortEdit;
    private EditText m_IPEdit;
    private EditText m_TimeoutEdit;
    private RadioButton m_ServerMode;
    private RadioButton m_ClientMode;

    // Configuration
    private ECR m_Configuration;

    /**
     * Stays false until values have reached the widgets. setConfiguration resets it so that a
     * newly supplied ECR is displayed.
     */
    boolean m_ConfigurationDisplayed = false;


    public ECRFragment() {
        // Required empty public constructor
    }

    /**
     * May be called before the view exists. In that case displayConfigValues does nothing, and
     * onActivityCreated shows the stored values later.
     */
    public void setConfiguration(ECR configuration)
    {
        // 1. Store configuration values
        m_Configuration = configuration;

        // 2. Clear configuration displayed flag
        m_ConfigurationDisplayed = false;

        // 3. Display configuration values
        displayConfigValues();
    }

    /**
     * Returns the object that was supplied, updated in place. m_Configuration must already be set,
     * either by setConfiguration or by checkConfig during display, because readConfigValues writes
     * into it directly.
     */
    public ECR getConfiguration()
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
        return inflater.inflate(R.layout.fragment_ecr, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 1. Get widgets references for furter work
        getEdits();

        // 2. Display current configuration
        displayConfigValues();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set handlers for widgets
        setHandlers();
    }

    private void checkConfig()
    {
        if (m_Configuration == null)
            m_Configuration = new ECR();
    }

    private void displayConfigValues()
    {
        // Display waits until both edits and both radio buttons are found. If any is missing,
        // nothing is shown and the flag stays false, so a later call tries again.
        boolean widgetsExists = ((m_IPEdit != null) && (m_PortEdit != null)
        && (m_ClientMode != null) && (m_ServerMode != null));
        if (!m_ConfigurationDisplayed && widgetsExists)
        {
            checkConfig();

            m_IPEdit.setText(m_Configuration.getIp());
            m_PortEdit.setText(m_Configuration.getPort().toString());
            m_TimeoutEdit.setText(m_Configuration.getRegistrationTimeout().toString());

            // IP address is editable in client mode only
            if (m_Configuration.getServerMode())
            {
                // callOnClick runs whatever listener the button has at that moment. Before onStart
                // there is none; after onStart the listener enables or disables the IP edit and
                // stores the mode. setChecked then updates the radio state.
                m_ServerMode.callOnClick();
                m_ServerMode.setChecked(true);
            }
            else
            {
                m_ClientMode.callOnClick();
                m_ClientMode.setChecked(true);
            }

            m_ConfigurationDisplayed = true;
        }
    }

    private void readConfigValues()
    {
        if (m_IPEdit != null) m_Configuration.setIp(m_IPEdit.getText().toString());
        // Port and timeout text must parse as decimal integers; empty or non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        if (m_PortEdit != null) m_Configuration.setPort(Integer.parseInt(m_PortEdit.getText().toString()));
        if (m_TimeoutEdit != null) m_Configuration.setRegistrationTimeout(Integer.parseInt(m_TimeoutEdit.getText().toString()));
        // The mode is taken from the radio buttons at read time, overwriting whatever the click
        // listeners stored.
        m_Configuration.setServerMode(getServerMode());
    }

    private void getEdits()
    {
        // getView is non-null only after onCreateView has returned the inflated layout, which is
        // the case when this runs from onActivityCreated.
        View controls = getView();
        if (controls != null) {
            m_IPEdit = controls.findViewById(R.id.ecrIPEditText);
            m_PortEdit = controls.findViewById(R.id.ecrPortEditText);
            m_TimeoutEdit = controls.findViewById(R.id.ecrTimeoutEditText);

            m_ServerMode = controls.findViewById(R.id.ecrServerMode);
            m_ClientMode = controls.findViewById(R.id.ecrClientMode);
        }
    }

    /**
     * Runs from onStart, after onActivityCreated has shown the values. setFilters replaces any
     * existing filters, leaving each edit with just its one validator.
     */
    private void setHandlers()
    {
        // Use IP address validator for IP address
        if (m_IPEdit != null) m_IPEdit.setFilters(new InputFilter[] { new IpAddressValidator()} );

        // Use port validator for port
        if (m_PortEdit != null) m_PortEdit.setFilters(new InputFilter[] { new IpPortValidator()} );

        if (m_ServerMode != null)
        {
            m_ServerMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_IPEdit != null) m_IPEdit.setEnabled(false);
                    m_Configuration.setServerMode(true);
                }
            }
            );

            // No listener existed when displayConfigValues clicked the checked button, so it is
            // clicked again here to apply the IP field state and the mode.
            if (m_ServerMode.isChecked()) m_ServerMode.callOnClick();
        }
        if (m_ClientMode != null)
        {
            m_ClientMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_IPEdit != null) m_IPEdit.setEnabled(true);
                    m_Configuration.setServerMode(false);
                }
            }
            );
            if (m_ClientMode.isChecked()) m_ClientMode.callOnClick();
        }
    }

    /**
     * Client mode wins if both buttons report checked. With neither checked, or with a radio
     * button missing, the result is false, which means client mode.
     */
    private boolean getServerMode()
    {
        if ((m_ClientMode != null) && (m_ServerMode != null)) {
            if (m_ClientMode.isChecked())
                return  false;
            else if (m_ServerMode.isChecked())
                return true;
        }

        return false;
    }

}
