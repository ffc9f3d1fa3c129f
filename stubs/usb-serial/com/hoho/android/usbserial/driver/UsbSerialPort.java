/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: written from this
 * app's calls. One serial port of a USB device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Returns the count of bytes read, 0 when a timeout ran out; a timeout of 0 waits for data.
     */
    int read(byte[] destination, int timeout) throws IOException;

    void write(byte[] source, int timeout) throws IOException;

    void close() throws IOException;
}
