/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: written from this
 * app's calls. Makes a driver for each attached device that the probe table knows.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private final ProbeTable m_ProbeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        m_ProbeTable = probeTable;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = m_ProbeTable.findDriver(device.getVendorId(), device.getProductId());
            if (driverClass != null) {
                try {
                    drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Driver cannot be made for " + device.getDeviceName(), e);
                }
            }
        }
        return drivers;
    }
}
