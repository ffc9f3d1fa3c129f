/*
 * Runs the gate with an ECR on loopback and a USB terminal given by the TerminalStandIn shadow. It
 * checks ECR requests forwarded to the terminal, status 2 when no terminal is open, the USB
 * permission flow with detach and reattach, the stub activity for USB attach, and Com links from
 * the terminal proxied to TCP hosts. Before each test the server-mode ECR settings are stored on a
 * free port, the service starts and ECR 1 gets status 1 for operation 800. Afterwards the ECR link
 * is closed and the service destroyed.
 */
package org.ixvezo.lan_4gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import org.ixvezo.lan_4gate.Service.GateService;
import org.ixvezo.lan_4gate.UserInterface.PermissionStubActivity;
import org.ixvezo.lan_4gate.stubs.TerminalStandIn;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TerminalStandIn.class)
public class TerminalTest {

    private ServiceController<GateService> m_Service;
    private Gate.Peer m_Ecr;

    @Before
    public void start() throws Exception {
        Gate.freshStart();
        int port = Gate.freePort();
        // The settings are stored before the service starts, as the tests expect the started gate
        // to listen on this port.
        Gate.storeEcr(true, port);
        m_Service = Gate.startService();
        m_Ecr = Gate.Peer.connect(port);
        assertEquals(1, m_Ecr.ask(800, 1).getInt("Status"));
    }

    @After
    public void stop() throws Exception {
        m_Ecr.close();
        m_Service.destroy();
    }

    /**
     * Asks for a SALE until the answer has the given status, as the terminal attaches in the
     * background.
     */
    private JSONObject saleUntil(int status) throws Exception {
        // A single deadline covers all tries, so the loop gives up after WAIT_MS overall.
        long end = System.currentTimeMillis() + Gate.WAIT_MS;
        while (true) {
            // Lets anything queued on the main looper, such as broadcasts, run before each try.
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject answer = m_Ecr.ask(1, 1);
            // Past the deadline the last answer is returned anyway, so the caller's assert reports
            // the status actually seen.
            if (answer.getInt("Status") == status || System.currentTimeMillis() > end) {
                return answer;
            }
            Thread.sleep(100);
        }
    }

    /**
     * Plugs the terminal in and waits until the gate has it open, so that what the terminal sends
     * next is answered to it.
     */
    private void attachTerminal() throws Exception {
        TerminalStandIn.attach(Gate.context(), true);
        assertEquals(1, saleUntil(1).getInt("Status"));
        // The forwarded SALE is taken off here, so fromGate later gets the gate's answers to what
        // the terminal sends.
        assertNotNull(TerminalStandIn.received(0));
    }

    private static JSONObject fromGate() throws Exception {
        // Waits up to WAIT_MS for the gate's next message to the terminal.
        String message = TerminalStandIn.received(Gate.WAIT_MS);
        assertNotNull(message);
        return new JSONObject(message).getJSONObject("__object");
    }

    private static void com(Object... fields) throws Exception {
        TerminalStandIn.send(Gate.message("Com", fields));
    }

    @Test
    public void requestGoesToTerminalAndItsResponseBack() throws Exception {
        TerminalStandIn.attach(Gate.context(), true);
        JSONObject response = saleUntil(1);
        assertEquals(1, response.getInt("OperationCode"));
        assertEquals(1, response.getInt("EcrNumber"));
        assertEquals(1, response.getInt("Status"));
        // The terminal gets the ECR's request exactly as the ECR sent it.
        assertEquals(Gate.request(1, 1), TerminalStandIn.received(0));
    }

    @Test
    public void withoutTerminalEcrGetsStatus2AtOnce() throws Exception {
        long start = System.currentTimeMillis();
        JSONObject response = m_Ecr.ask(1, 1);
        // With no terminal, the status 2 answer comes within a second rather than after a timeout.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(1, response.getInt("OperationCode"));
        assertEquals(1, response.getInt("EcrNumber"));
        assertEquals(2, response.getInt("Status"));
    }

    @Test
    public void terminalIsAskedForPermissionOpenedDetachedAndAttachedAgain() throws Exception {
        Context context = Gate.context();
        UsbDevice device = TerminalStandIn.attach(context, false);
        // Polling with FLAG_NO_CREATE only looks up the permission PendingIntent for this action,
        // so the loop finds when the gate has asked for permission without creating one itself.
        String grant = context.getPackageName() + ".GRANT_USB";
        for (int i = 0; PendingIntent.getBroadcast(context, 0, new Intent(grant), PendingIntent.FLAG_NO_CREATE) == null; i++) {
            assertTrue(i < Gate.WAIT_MS / 100);
            Thread.sleep(100);
        }
        // While permission is pending the terminal is not open, so a SALE gets status 2.
        assertEquals(2, m_Ecr.ask(1, 1).getInt("Status"));

        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device);
        // The permission is granted on the USB manager, then the grant broadcast is sent to the
        // gate.
        context.sendBroadcast(new Intent(grant).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(1, saleUntil(1).getInt("Status"));

        TerminalStandIn.detach(context);
        shadowOf(Looper.getMainLooper()).idle();
        // A request that comes while the gate's reader notices the closed port gets no answer.
        Thread.sleep(1000);
        // Once detached, a SALE gets status 2 again until the terminal is attached once more.
        assertEquals(2, m_Ecr.ask(1, 1).getInt("Status"));

        TerminalStandIn.attach(context, true);
        assertEquals(1, saleUntil(1).getInt("Status"));
    }

    @Test
    public void usbAttachOpensPermissionStubThatClosesAtOnce() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        ResolveInfo stub = Gate.context().getPackageManager().queryIntentActivities(attached, 0).get(0);
        assertEquals(PermissionStubActivity.class.getName(), stub.activityInfo.name);
        // The stub activity is already finishing at the end of its own setup.
        assertTrue(Robolectric.buildActivity(PermissionStubActivity.class, attached).setup().get().isFinishing());
    }

    @Test
    public void terminalLinksAreProxiedToHosts() throws Exception {
        attachTerminal();
        // An ephemeral loopback port with backlog 1; accept and reads time out after WAIT_MS, so a
        // missing link fails the test instead of hanging.
        try (ServerSocket hostServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            hostServer.setSoTimeout(Gate.WAIT_MS);
            // Cmd 1 asks the gate to open link 5 to the host; once connected, the terminal gets
            // Cmd 1, Lnk 5 and status 1.
            com("Cmd", 1, "IP", Gate.LOOPBACK, "Port", hostServer.getLocalPort(), "Lnk", 5);
            try (Socket host = hostServer.accept()) {
                host.setSoTimeout(Gate.WAIT_MS);
                JSONObject opened = fromGate();
                assertEquals(1, opened.getInt("Cmd"));
                assertEquals(5, opened.getInt("Lnk"));
                assertEquals(1, opened.getInt("Status"));

                // Cmd 3 carries Base64 data for link 5, and the host receives the four decoded
                // bytes.
                com("Cmd", 3, "Lnk", 5, "Dt", Base64.encodeToString("ping".getBytes(), Base64.NO_WRAP));
                byte[] data = new byte[4];
                InputStream in = host.getInputStream();
                assertEquals(4, in.read(data));
                assertEquals("ping", new String(data, StandardCharsets.UTF_8));

                // Bytes the host sends come back to the terminal as Cmd 3 with Base64 in Dt.
                host.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
                JSONObject reply = fromGate();
                assertEquals(3, reply.getInt("Cmd"));
                assertEquals("pong", new String(Base64.decode(reply.getString("Dt"), Base64.NO_WRAP), StandardCharsets.UTF_8));

                // Cmd 4 on an open link is answered with status 1.
                com("Cmd", 4, "Lnk", 5);
                assertEquals(1, fromGate().getInt("Status"));

                // Cmd 2 closes the link: the terminal gets Cmd 2 with status 1, and the host reads
                // end of stream.
                com("Cmd", 2, "Lnk", 5);
                JSONObject closed = fromGate();
                assertEquals(2, closed.getInt("Cmd"));
                assertEquals(1, closed.getInt("Status"));
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void unknownAndRefusedLinksAreAnsweredWithStatus2() throws Exception {
        attachTerminal();
        // Link 9 was never opened, so Cmd 3 gets status 2 and no Dt.
        com("Cmd", 3, "Lnk", 9, "Dt", "eA==");
        JSONObject data = fromGate();
        assertEquals(3, data.getInt("Cmd"));
        assertEquals(9, data.getInt("Lnk"));
        assertEquals(2, data.getInt("Status"));
        assertFalse(data.has("Dt"));

        com("Cmd", 4, "Lnk", 9);
        JSONObject status = fromGate();
        assertEquals(4, status.getInt("Cmd"));
        assertEquals(2, status.getInt("Status"));

        // freePort closes its socket before returning, so nothing listens there and the connection
        // for link 7 is refused, giving status 2.
        com("Cmd", 1, "IP", Gate.LOOPBACK, "Port", Gate.freePort(), "Lnk", 7);
        JSONObject refused = fromGate();
        assertEquals(1, refused.getInt("Cmd"));
        assertEquals(7, refused.getInt("Lnk"));
        assertEquals(2, refused.getInt("Status"));
    }
}
