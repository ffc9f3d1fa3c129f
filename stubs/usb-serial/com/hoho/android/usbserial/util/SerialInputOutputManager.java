/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: written from this
 * app's calls. Reads a port until stopped and hands each chunk read to the listener.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    /**
     * Large enough that a message that the device sends in one transfer is read in one chunk.
     */
    private static final int READ_BUFFER_SIZE = 16 * 1024;

    private final UsbSerialPort m_Port;
    private volatile Listener m_Listener;
    private int m_ReadTimeout;
    private int m_WriteTimeout;
    private volatile boolean m_Stopped;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        m_Port = port;
        m_Listener = listener;
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    public void setReadTimeout(int timeout) {
        m_ReadTimeout = timeout;
    }

    public void setWriteTimeout(int timeout) {
        m_WriteTimeout = timeout;
    }

    /**
     * The run ends after the read in progress; an error that stopping causes is not reported.
     */
    public void stop() {
        m_Stopped = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            while (!m_Stopped) {
                int count = m_Port.read(buffer, m_ReadTimeout);
                Listener listener = m_Listener;
                if (count > 0 && listener != null) {
                    listener.onNewData(Arrays.copyOf(buffer, count));
                }
            }
        } catch (Exception e) {
            Listener listener = m_Listener;
            if (!m_Stopped && listener != null) {
                listener.onRunError(e);
            }
        }
    }
}
