/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: written from this
 * app's calls. Maps a device's vendor and product ids to the driver class that serves it.
 */
package com.hoho.android.usbserial.driver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeTable {

    private final Map<List<Integer>, Class<? extends UsbSerialDriver>> m_Drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        m_Drivers.put(Arrays.asList(vendorId, productId), driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return m_Drivers.get(Arrays.asList(vendorId, productId));
    }
}
