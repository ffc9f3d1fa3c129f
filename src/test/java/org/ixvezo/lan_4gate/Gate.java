package org.ixvezo.lan_4gate;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.ixvezo.lan_4gate.Configuration.ConfigurationProcessor;
import org.ixvezo.lan_4gate.Configuration.ECR;
import org.ixvezo.lan_4gate.Service.GateService;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Test helpers: a fresh app start, a stored configuration, the gate service, and an ECR or a host
 * as TCP peers on loopback.
 */
final class Gate {

    static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * How long a test waits for the gate at most; a slow or busy machine needs seconds.
     */
    static final int WAIT_MS = 20000;

    /**
     * The configuration singleton outlives a test in Robolectric's sandbox, and keeps the files dir
     * of the test that first read it; a new process starts without them.
     */
    static void freshStart() throws ReflectiveOperationException {
        for (String name : new String[] {"m_ConfigDir", "m_ConfigurationFile", "m_CurrentConfiguration"}) {
            java.lang.reflect.Field field = ConfigurationProcessor.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(ConfigurationProcessor.getInstance(), null);
        }
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the shipped configuration, with its 2 s registration timeout, and these ECR settings.
     */
    static void storeEcr(boolean serverMode, int port) {
        ConfigurationProcessor processor = ConfigurationProcessor.getInstance();
        assertTrue(processor.readConfig(context()));
        ECR ecr = processor.getConfiguration().getECR();
        ecr.setServerMode(serverMode);
        ecr.setIp(LOOPBACK);
        ecr.setPort(port);
        assertTrue(processor.saveConfig(context()));
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static ServiceController<GateService> startService() {
        return Robolectric.buildService(GateService.class).create().startCommand(0, 1);
    }

    static String message(String messageClass, Object... fields) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            object.put((String) fields[i], fields[i + 1]);
        }
        return new JSONObject().put("__class", messageClass).put("__object", object).toString();
    }

    static String request(int operationCode, int ecrNumber) throws JSONException {
        return message("IXVEZO::Request", "OperationCode", operationCode, "EcrNumber", ecrNumber);
    }

    /**
     * A TCP peer that sends and reads the gate's JSON messages.
     */
    static final class Peer implements Closeable {
        private final Socket m_Socket;

        Peer(Socket socket) throws IOException {
            m_Socket = socket;
            m_Socket.setSoTimeout(WAIT_MS);
        }

        /**
         * Connects to the gate, waiting for it to listen.
         */
        static Peer connect(int port) throws Exception {
            for (int i = 0; ; i++) {
                try {
                    return new Peer(new Socket(LOOPBACK, port));
                } catch (IOException e) {
                    if (i == WAIT_MS / 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }

        void send(String text) throws IOException {
            m_Socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Reads one whole JSON object.
         */
        JSONObject next() throws IOException, JSONException {
            InputStream in = m_Socket.getInputStream();
            StringBuilder text = new StringBuilder();
            int depth = 0;
            do {
                int c = in.read();
                if (c < 0) {
                    throw new IOException("closed by the gate");
                }
                depth += c == '{' ? 1 : c == '}' ? -1 : 0;
                text.append((char) c);
            } while (depth > 0);
            return new JSONObject(text.toString());
        }

        /**
         * Sends a request and reads the reply's __object.
         */
        JSONObject ask(int operationCode, int ecrNumber) throws Exception {
            send(request(operationCode, ecrNumber));
            return next().getJSONObject("__object");
        }

        /**
         * Drops the link with a reset, as when an ECR's host goes down.
         */
        void reset() throws IOException {
            m_Socket.setSoLinger(true, 0);
            m_Socket.close();
        }

        boolean closedByGate() throws IOException {
            return m_Socket.getInputStream().read() == -1;
        }

        @Override
        public void close() throws IOException {
            m_Socket.close();
        }
    }
}
