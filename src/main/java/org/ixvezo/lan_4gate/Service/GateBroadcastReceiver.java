/*
 * Starts GateService in response to a broadcast when the stored configuration can be read and its
 * service section asks for start on boot.
 */
package org.ixvezo.lan_4gate.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.ixvezo.lan_4gate.Configuration.Configuration;
import org.ixvezo.lan_4gate.Configuration.ConfigurationProcessor;

public class GateBroadcastReceiver extends BroadcastReceiver {

    // Starts the gate service if configured to start on boot
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent's action is never inspected. The configuration is reloaded through the
        // singleton on every broadcast, and if that read fails nothing is started.
        if (ConfigurationProcessor.getInstance().readConfig(context))
        {
            Configuration cfg = ConfigurationProcessor.getInstance().getConfiguration();
            if (cfg.getService().getStartServiceOnBoot())
            {
                Intent service = new Intent();
                service.setClass(context, GateService.class);
                context.startService(service);
            }
        }
    }
}
