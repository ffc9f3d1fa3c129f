/*
 * Runs GateService under Robolectric with real loopback sockets and checks the boot broadcast, the
 * service's lifetime, and the ECR link in server and client mode. Each test clears the
 * configuration singleton and picks a free port; stop destroys any service a test left running so
 * its sockets do not reach the next test. Peers send requests with Gate.Peer.ask, and only the
 * Status field of each reply is checked.
 */
package org.ixvezo.lan_4gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.ixvezo.lan_4gate.Configuration.ConfigurationProcessor;
import org.ixvezo.lan_4gate.Service.GateService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class GateServiceTest {

    private ServiceController<GateService> m_Service;
    private int m_Port;

    @Before
    public void start() throws Exception {
        Gate.freshStart();
        m_Port = Gate.freePort();
    }

    @After
    public void stop() {
        // Tests that destroy the service themselves set the field to null so it is not destroyed
        // twice.
        if (m_Service != null) {
            m_Service.destroy();
        }
    }

    @Test
    public void bootStartsServiceOnlyWhenStartOnBootIsStored() throws Exception {
        ConfigurationProcessor processor = ConfigurationProcessor.getInstance();
        // Both passes share one test; getNextStartedService takes the recorded start off, so the
        // true pass leaves nothing behind for the false pass, which expects none.
        for (boolean startOnBoot : new boolean[] {true, false}) {
            processor.readConfig(Gate.context());
            processor.getConfiguration().getService().setStartServiceOnBoot(startOnBoot);
            processor.saveConfig(Gate.context());

            Gate.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // The boot broadcast is delivered on the main looper, so it must be idled before
            // looking for a started service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(Gate.context()).getNextStartedService();
            if (startOnBoot) {
                assertEquals(new ComponentName(Gate.context(), GateService.class), started.getComponent());
            } else {
                assertNull(started);
            }
        }
    }

    @Test
    public void serviceRunsTheGateUntilDestroyed() throws Exception {
        Gate.storeEcr(true, m_Port);
        m_Service = Gate.startService();
        try (Gate.Peer ecr = Gate.Peer.connect(m_Port)) {
            assertEquals(1, ecr.ask(800, 1).getInt("Status"));
            m_Service.destroy();
            m_Service = null;
            // Destroying the service must close the ECR link; the read then returns end of stream
            // instead of timing out.
            assertTrue(ecr.closedByGate());
        }
        // Binding the same port again, every 100 ms for up to WAIT_MS, shows that the gate also
        // released its listening socket, not only the accepted link.
        for (int i = 0; ; i++) {
            try (ServerSocket freed = new ServerSocket(m_Port, 1, InetAddress.getLoopbackAddress())) {
                break;
            } catch (IOException stillBound) {
                assertTrue(i < Gate.WAIT_MS / 100);
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void serverModeRegistrationRules() throws Exception {
        Gate.storeEcr(true, m_Port);
        m_Service = Gate.startService();
        // Both peers connect before either asks, so the second link is accepted while the first
        // ECR holds the slot.
        try (Gate.Peer first = Gate.Peer.connect(m_Port); Gate.Peer second = Gate.Peer.connect(m_Port)) {
            assertEquals(1, first.ask(800, 1).getInt("Status"));
            // A repeated operation 800 from ECR 1 on the same link gets status 1 again, while ECR
            // 2 on a second link gets status 7 and is disconnected.
            assertEquals(1, first.ask(800, 1).getInt("Status"));
            assertEquals(7, second.ask(800, 2).getInt("Status"));
            assertTrue(second.closedByGate());
        }
        // The slot is free again once the registered ECR has gone.
        try (Gate.Peer next = Gate.Peer.connect(m_Port)) {
            assertEquals(1, next.ask(800, 3).getInt("Status"));
            next.reset();
        }
        // Also when its link was reset.
        try (Gate.Peer next = Gate.Peer.connect(m_Port)) {
            assertEquals(1, next.ask(800, 4).getInt("Status"));
        }
        // A peer that never sends is closed by the gate; 1900 ms leaves 100 ms of slack below the
        // 2 s registration timeout that storeEcr keeps from the shipped configuration.
        try (Gate.Peer silent = Gate.Peer.connect(m_Port)) {
            long start = System.currentTimeMillis();
            assertTrue(silent.closedByGate());
            assertTrue(System.currentTimeMillis() - start >= 1900);
        }
    }

    @Test
    public void clientModeConnectsOutAndReconnects() throws Exception {
        // In client mode the test is the ECR's server: backlog 1 on loopback, and each accept
        // waits at most WAIT_MS for the gate to connect out.
        try (ServerSocket ecrServer = new ServerSocket(m_Port, 1, InetAddress.getLoopbackAddress())) {
            ecrServer.setSoTimeout(Gate.WAIT_MS);
            Gate.storeEcr(false, m_Port);
            m_Service = Gate.startService();
            try (Gate.Peer ecr = new Gate.Peer(ecrServer.accept())) {
                assertEquals(1, ecr.ask(800, 1).getInt("Status"));
                // Operation code 1 is answered with status 2 here, as no terminal is attached.
                assertEquals(2, ecr.ask(1, 1).getInt("Status"));
            }
            // After the first link closes the gate connects again, and the third accept shows it
            // also reconnects after a reset.
            try (Gate.Peer ecr = new Gate.Peer(ecrServer.accept())) {
                assertEquals(1, ecr.ask(800, 1).getInt("Status"));
                ecr.reset();
            }
            try (Gate.Peer ecr = new Gate.Peer(ecrServer.accept())) {
                assertEquals(1, ecr.ask(800, 1).getInt("Status"));
            }
        }
    }
}
