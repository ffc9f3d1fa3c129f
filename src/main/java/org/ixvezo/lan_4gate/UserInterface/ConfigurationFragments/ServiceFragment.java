/*
 * Shows the start-on-boot switch of the service section and offers buttons that start, stop or
 * restart GateService from the hosting activity. As in the other configuration fragments,
 * setConfiguration stores the Service object and displayConfigValues copies it to the switch once
 * the widget exists. getConfiguration reads the switch back into that same object. The service
 * buttons act on the running service directly and leave the stored configuration untouched.
 */
package org.ixvezo.lan_4gate.UserInterface.ConfigurationFragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import org.ixvezo.lan_4gate.Configuration.Service;
import org.ixvezo.lan_4gate.R;
import org.ixvezo.lan_4gate.Service.GateService;

public class ServiceFragment extends Fragment {

    // Controls and values
    private Switch m_SwitchStartOnBoot;

    // Configuration
    private Service m_Configuration;

    /**
     * Set only after the switch has received its value, so a display attempted before the view
     * exists is retried from onActivityCreated.
     */
    boolean m_ConfigurationDisplayed = false;

    public ServiceFragment() {
        // Required empty public constructor
    }

    public void setConfiguration(Service configuration)
    {
        // 1. Store configuration values
        m_Configuration = configuration;

        // 2. Clear configuration displayed flag
        m_ConfigurationDisplayed = false;

        // 3. Display configuration values
        displayConfigValues();
    }

    public Service getConfiguration()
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
        return inflater.inflate(R.layout.fragment_service, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getWidgets();

        displayConfigValues();
    }

    private void checkConfig()
    {
        if (m_Configuration == null)
            m_Configuration = new Service();
    }

    private void displayConfigValues()
    {
        // checkConfig runs before the flag test, so m_Configuration is non-null for any later
        // readConfigValues, even when no configuration was ever supplied.
        checkConfig();

        if (!m_ConfigurationDisplayed)
        {
            if (m_SwitchStartOnBoot != null) {
                m_SwitchStartOnBoot.setChecked(m_Configuration.getStartServiceOnBoot());
                m_ConfigurationDisplayed = true;
            }
        }
    }

    private void readConfigValues()
    {
        // Without the switch, the Service object is returned unchanged.
        if (m_SwitchStartOnBoot != null)
        {
            m_Configuration.setStartServiceOnBoot(m_SwitchStartOnBoot.isChecked());
        }
    }

    /**
     * Finds the switch and attaches the button listeners. It runs from onActivityCreated, so it
     * repeats each time that callback runs with a new view.
     */
    private void getWidgets()
    {
        View controls = getView();
        if (controls != null)
        {
            // 1. Start on boot switch
            m_SwitchStartOnBoot = controls.findViewById(R.id.serviceStartOnBootSwitch);

            // 2. Start service button
            Button buttonStartService = controls.findViewById(R.id.serviceStartButton);
            if (buttonStartService != null)
            {
                buttonStartService.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startService();
                    }
                });
            }

            // 3. Stop service button
            Button buttonStopService = controls.findViewById(R.id.serviceStopButton);
            if (buttonStopService != null)
            {
                buttonStopService.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopService();
                    }
                });
            }

            // 4. Restart service button
            Button buttonRestartService = controls.findViewById(R.id.serviceRestartButton);
            if (buttonRestartService != null)
            {
                buttonRestartService.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The restart blocks the calling UI thread for 50 ms between stop and
                        // start and ignores an interruption of that sleep. If
                        // GateService.getService still returns non-null afterwards, startService
                        // does nothing.
                        stopService();
                        // Wait some time until service would be completely stopped
                        try {
                            Thread.currentThread().sleep(50);
                        }
                        catch (Exception exc) {
                            // Ok
                        }
                        startService();
                    }
                });
            }
        }
    }

    /**
     * Both helpers do nothing when the fragment is detached and getActivity returns null.
     */
    void startService()
    {
        Activity parentActivity = getActivity();
        if (parentActivity != null)
        {
            // A start intent is sent only when GateService.getService returns null for
            // GateService.class; otherwise the call has no effect.
            if (GateService.getService(GateService.class, parentActivity) == null)
            {
                Intent intent = new Intent(parentActivity, GateService.class);
                parentActivity.startService(intent);
            }
        }
    }

    void stopService()
    {
        Activity parentActivity = getActivity();
        if (parentActivity != null)
        {
            // Context.stopService returns false when no instance is running, and that result is
            // not checked here.
            Intent intent = new Intent(parentActivity, GateService.class);
            parentActivity.stopService(intent);
        }
    }
}
