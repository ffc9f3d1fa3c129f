/*
 * Stand-in for usb-serial-for-android, which no registry reachable here serves: written from this
 * app's calls. A CDC-ACM device: one port over the bulk endpoints of its data interface, with the
 * line coding set by a control transfer.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int SET_LINE_CODING_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice m_Device;
    private final UsbSerialPort m_Port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        m_Device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return m_Device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(m_Port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private volatile UsbDeviceConnection m_Connection;
        private int m_ControlIndex;
        private UsbInterface m_DataInterface;
        private UsbEndpoint m_ReadEndpoint;
        private UsbEndpoint m_WriteEndpoint;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (m_Connection != null) {
                throw new IOException("Port already open");
            }
            for (int i = 0; i < m_Device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = m_Device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    m_ControlIndex = usbInterface.getId();
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    m_DataInterface = usbInterface;
                }
            }
            if (m_DataInterface == null || !connection.claimInterface(m_DataInterface, true)) {
                throw new IOException("No CDC data interface to claim");
            }
            for (int i = 0; i < m_DataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = m_DataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        m_ReadEndpoint = endpoint;
                    } else {
                        m_WriteEndpoint = endpoint;
                    }
                }
            }
            if (m_ReadEndpoint == null || m_WriteEndpoint == null) {
                throw new IOException("No bulk endpoints on the CDC data interface");
            }
            m_Connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Other stop bits or parity throw here, whereas the library's CDC-ACM port also
            // accepts one and a half or two stop bits and odd, even, mark or space parity.
            if (stopBits != STOPBITS_1 || parity != PARITY_NONE) {
                throw new IllegalArgumentException("Only one stop bit and no parity are supported");
            }
            // Line coding: rate (4 bytes, little endian), stop bits (0: one), parity (0: none), data bits.
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), 0, 0, (byte) dataBits};
            // The rate and data bits go out unchecked, while the library rejects a rate of 0 or
            // less and data bits other than 5 to 8.
            if (openConnection().controlTransfer(SET_LINE_CODING_TYPE, SET_LINE_CODING, 0, m_ControlIndex,
                    lineCoding, lineCoding.length, CONTROL_TIMEOUT) < 0) {
                throw new IOException("Line coding not set");
            }
        }

        @Override
        public int read(byte[] destination, int timeout) throws IOException {
            int count = openConnection().bulkTransfer(m_ReadEndpoint, destination, destination.length, timeout);
            if (count < 0) {
                // Without a timeout a failed transfer means the device or the port is gone.
                if (timeout == 0 || m_Connection == null) {
                    throw new IOException("Read failed");
                }
                return 0;
            }
            return count;
        }

        @Override
        public void write(byte[] source, int timeout) throws IOException {
            if (openConnection().bulkTransfer(m_WriteEndpoint, source, source.length, timeout) < source.length) {
                throw new IOException("Write failed");
            }
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection connection = openConnection();
            m_Connection = null;
            connection.releaseInterface(m_DataInterface);
            connection.close();
        }

        private UsbDeviceConnection openConnection() throws IOException {
            UsbDeviceConnection connection = m_Connection;
            if (connection == null) {
                throw new IOException("Port not open");
            }
            return connection;
        }
    }
}
