package org.ixvezo.lan_4gate.Service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.ixvezo.lan_4gate.Managers.GateManager;

/**
 * Runs the gate while the service lives: started on create, stopped on destroy.
 */
public class GateService extends Service {

    private GateManager m_GateManager;

    /**
     * Returns the running service of the given class in this app, or null when none runs.
     */
    public static ActivityManager.RunningServiceInfo getService(Class<?> serviceClass, Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return service;
        }
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        m_GateManager = new GateManager(this);
        m_GateManager.startGate();
    }

    @Override
    public void onDestroy()
    {
        m_GateManager.stopGate();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
