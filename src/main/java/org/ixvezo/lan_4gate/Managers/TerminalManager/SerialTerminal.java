/*
 * Wraps one USB serial port found through usb-serial-for-android for the device that a
 * TerminalDescription names. The constructor builds a probe table for that vendor/product ID and
 * driver, and registers a receiver for the permission reply and for USB detach. A caller attaches
 * the single matching port, requests access, opens it, sets a listener and starts the reader
 * thread; stopIOManager stops that thread and forgets the port. The receiver and the public
 * methods share m_AttachedDevice, which the receiver clears on a denial or on any detach.
 */
package org.ixvezo.lan_4gate.Managers.TerminalManager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/*
 * Экземпляр класс представляет собой обертку над последовательным терминалом,
 * т.е. любым устройством, которое можно подключить через USB-USB/com,
 * является реализацией с помощью библиотеки usb-serial-for-android
 */

public class SerialTerminal {
        public SerialTerminal( TerminalDescription Description, Context CurrentContext ) {
        m_TerminalDescription = Description;
        m_CurrentContext = CurrentContext;
        getUsbManager( );
        createDevicesTable( );
        createDeviceProber( );
        // The action name must exist before the filters below are built from it, so this call has
        // to come before the receiver is registered.
        createGrantUsbRequest( );
        m_AccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A permission answer always clears the in-progress flag, so a new request can be
                // made after a grant or a denial.
                if (intent.getAction().equals( m_GrantUsbRequest )) {
                    if ( intent.getBooleanExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false ) ) {
                        m_AccessGranted = true;
                    } else {
                        removeAttachedDevice( );
                    }
                    m_AccessInProgress = false;
                } else
                    if (intent.getAction().equals( UsbManager.ACTION_USB_DEVICE_DETACHED )) {
                    removeAttachedDevice( );
                }
            }
        };
        IntentFilter filterAccess = new IntentFilter( m_GrantUsbRequest );
        IntentFilter filterDeviceDetached = new IntentFilter( UsbManager.ACTION_USB_DEVICE_DETACHED );
        // The same receiver is registered twice with separate filters; a single unregisterReceiver
        // call removes both.
        m_CurrentContext.registerReceiver( m_AccessReceiver, filterAccess );
        m_CurrentContext.registerReceiver(m_AccessReceiver, filterDeviceDetached);
    }

    /**
     * Returns true at once if a port is already held. Otherwise it probes: more than one matching
     * port throws, and no port at all returns false. Ports are counted rather than devices, so a
     * single device with two ports also throws.
     */
    public boolean attachDevice() throws TooManyTerminalsException, IOException {
        if ( m_AttachedDevice != null ) {
            return true;
        } else {
            List<UsbSerialPort> drivers = getTerminalPorts( );
            int driversCount = drivers.size( );
            if ( driversCount > 1 ) {
                throw new TooManyTerminalsException( "" );
            } else
                if ( driversCount == 1 ) {
                m_AttachedDevice = drivers.get( 0 );
            }
            return m_AttachedDevice != null;
        }
    }

    public void sendData( ByteBuffer message ) {
        try {
            // Sends the whole backing array with a 100 ms timeout. Every failure, including having
            // no attached port, is swallowed.
            m_AttachedDevice.write( message.array( ), 100 );
        } catch ( Exception ex ) {

        }
    }

    public void setListener( SerialInputOutputManager.Listener Listener ) {
        // Kept so that a reader created later by createIOManager gets it; it must be set before
        // startIOManager.
        m_Listener = Listener;
        if ( m_IOManager != null ) {
            m_IOManager.setListener( Listener );
        }
    }

    /**
     * Needs an attached and opened port, because the reader is built around m_AttachedDevice.
     */
    public void startIOManager() {
        createIOManager( );
        m_IOManagerThread = new Thread(m_IOManager);
        m_IOManagerThread.start();
    }

    public void stopIOManager( ) {
        try {
            m_IOManager.stop( );
        } catch ( Exception ex ) {

        } finally {
            // The finally block always drops the port, so attach, access and open have to be done
            // again before restarting.
            m_IOManagerThread = null;
            removeAttachedDevice( );
        }
    }

    /**
     * Stops the permission and detach broadcasts that the constructor registered.
     */
    public void unregisterReceiver( ) {
        m_CurrentContext.unregisterReceiver( m_AccessReceiver );
    }

    private void createIOManager() {
        m_IOManager = new SerialInputOutputManager( m_AttachedDevice, m_Listener );
        m_IOManager.setReadTimeout( 0 );
        m_IOManager.setWriteTimeout( 20 );
    }

    private List<UsbSerialPort> getTerminalPorts( ) {
        // Only drivers that match the probe table are found, so the result covers the one
        // configured device type.
        List<UsbSerialDriver> AvailableDrivers = m_DeviceProber.findAllDrivers(m_UsbManager);
        List<UsbSerialPort> Ports = new ArrayList<UsbSerialPort>( );
        for ( UsbSerialDriver driver : AvailableDrivers ) {
            Ports.addAll( driver.getPorts( ) );
        }
        return Ports;
    }

    public boolean open( ) throws IOException {
        return openPort( m_AttachedDevice );
    }

    private boolean openPort( UsbSerialPort Port ) throws IOException {
        boolean result = false;
        // Returns false when there is no port, no USB permission, or openDevice returns null.
        // Otherwise the line is fixed at 115200 baud, 8 data bits, 1 stop bit and no parity.
        if ( Port != null && m_UsbManager.hasPermission( Port.getDriver( ).getDevice( ) ) ) {
            UsbDeviceConnection AttachedDeviceConnection = m_UsbManager.openDevice( Port.getDriver( ).getDevice( ) );
            if (AttachedDeviceConnection != null) {
                Port.open(AttachedDeviceConnection);
                Port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                result = true;
            }
        }
        return result;
    }

    private void getUsbManager( ) {
        if ( m_UsbManager == null ) {
            m_UsbManager = ( UsbManager ) m_CurrentContext.getSystemService( Context.USB_SERVICE );
        }
    }

    private void createDevicesTable( ) {
        m_DevicesTable.addProduct(m_TerminalDescription.getVID(), m_TerminalDescription.getPID(),m_TerminalDescription.getDriverType());
    }

    private void createDeviceProber( ) {
        if ( m_DeviceProber == null ) {
            m_DeviceProber = new UsbSerialProber(m_DevicesTable);
        }
    }

    public void requestAccess( ) {
        if ( m_AttachedDevice != null ) {
            requestAccess( m_AttachedDevice.getDriver( ).getDevice( ) );
        }
    }

    private void requestAccess(UsbDevice AttachedDevice) {
        // No request is made while another is pending or when permission is already held, which
        // avoids a second system dialog.
        if ( AttachedDevice != null && !m_AccessInProgress && !m_UsbManager.hasPermission(AttachedDevice)) {
            Log.d( "LAN-4Gate", "Request devices access" );
            m_AccessInProgress = true;
            PendingIntent permissionIntent = PendingIntent.getBroadcast( m_CurrentContext, 0, new Intent( m_GrantUsbRequest ), 0 );
            m_UsbManager.requestPermission( AttachedDevice, permissionIntent );
        }
    }

    private void createGrantUsbRequest() {
        if ( ( m_GrantUsbRequest == null || m_GrantUsbRequest.isEmpty( ) ) && m_CurrentContext != null ) {
            // The action is built from the package name so that the PendingIntent and the
            // constructor's filter use the same string.
            m_GrantUsbRequest = m_CurrentContext.getPackageName() + ".GRANT_USB";
        }
    }

    private void removeAttachedDevice( ) {
        if ( m_AttachedDevice != null ) {
            try {
                m_AttachedDevice.close();
            } catch (Exception ex) {

            }
        }
        m_AttachedDevice = null;
        m_AccessGranted = false;
    }

    private boolean m_AccessGranted;
    /**
     * Set while a permission dialog is pending and cleared by the receiver.
     */
    private boolean m_AccessInProgress;
    private String m_GrantUsbRequest;
    private ProbeTable m_DevicesTable = new ProbeTable( );
    private SerialInputOutputManager.Listener m_Listener;
    private SerialInputOutputManager m_IOManager;
    private Thread m_IOManagerThread;
    private UsbSerialProber m_DeviceProber;
    private UsbManager m_UsbManager;
    private UsbSerialPort m_AttachedDevice;
    private TerminalDescription m_TerminalDescription;
    private Context m_CurrentContext;
    private BroadcastReceiver m_AccessReceiver;
}
