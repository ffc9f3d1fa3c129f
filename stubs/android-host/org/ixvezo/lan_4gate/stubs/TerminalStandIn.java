/*
 * Stand-in for the Castles payment terminal (a USB CDC-ACM device), for the Robolectric host.
 * attach() puts the device into Robolectric's UsbManager; as the shadow of UsbDeviceConnection it
 * takes what the gate writes and serves what the gate reads. It answers each Request with a
 * Response of the same OperationCode and EcrNumber and Status 1; send() hands it other messages.
 */
package org.ixvezo.lan_4gate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class TerminalStandIn extends ShadowUsbDeviceConnection {

    private static final BlockingQueue<byte[]> s_ToGate = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> s_FromGate = new LinkedBlockingQueue<>();
    private static UsbDevice s_Device;

    private volatile boolean m_Closed;

    /**
     * Plugs the terminal in; with permitted false the app has to ask for USB permission first.
     */
    public static UsbDevice attach(Context context, boolean permitted) {
        s_ToGate.clear();
        s_FromGate.clear();
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        s_Device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0CA6, 0xA050, 2, 0, 0, "Castles",
                "Payment terminal", "1.00", new UsbConfiguration[] {configuration}, "1", false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(s_Device, permitted);
        return s_Device;
    }

    /**
     * Unplugs the terminal, as the system does: the device leaves the list and a broadcast tells it.
     */
    public static void detach(Context context) {
        shadowOf(usbManager(context)).removeUsbDevice(s_Device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, s_Device));
    }

    /**
     * Queues a message that the terminal sends to the gate in one transfer.
     */
    public static void send(String message) {
        s_ToGate.add(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The next message that the gate wrote to the terminal, or null when none came in time.
     */
    public static String received(long timeoutMs) throws InterruptedException {
        return s_FromGate.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            String message = new String(buffer, offset, length, StandardCharsets.UTF_8);
            s_FromGate.add(message);
            answer(message);
            return length;
        }
        long deadline = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        try {
            while (!m_Closed && System.currentTimeMillis() < deadline) {
                byte[] data = s_ToGate.poll(20, TimeUnit.MILLISECONDS);
                if (data != null) {
                    int count = Math.min(length, data.length);
                    System.arraycopy(data, 0, buffer, offset, count);
                    return count;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    @Implementation
    protected void close() {
        m_Closed = true;
    }

    private static void answer(String message) {
        try {
            JSONObject request = new JSONObject(message);
            if ("IXVEZO::Request".equals(request.optString("__class"))) {
                JSONObject fields = request.getJSONObject("__object");
                JSONObject response = new JSONObject()
                        .put("OperationCode", fields.getInt("OperationCode"))
                        .put("EcrNumber", fields.getInt("EcrNumber"))
                        .put("Status", 1);
                send(new JSONObject().put("__class", "IXVEZO::Response").put("__object", response).toString());
            }
        } catch (JSONException e) {
            // Not a message this terminal answers.
        }
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
