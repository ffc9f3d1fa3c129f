/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: written from this
 * app's calls. A driver for one USB device and its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
