/*
 * Runs the ECR side of the gate on one background thread with a non-blocking NIO selector, either
 * listening on the configured port (server mode) or dialing the configured IP and port (client
 * mode). Incoming bytes are decoded with MessageParser; registration requests are answered here,
 * and other requests go to the DataAppender set by the caller. Replies pushed in through
 * appendData are queued per ECR number and written when that channel is writable. An accepted
 * connection that does not register within RegistrationTimeout is closed from a timer thread.
 * setConfiguration and setDataAppender must be called before startMonitoring.
 */
package org.ixvezo.lan_4gate.Managers.ECRManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import org.ixvezo.lan_4gate.Configuration.ECR;
import org.ixvezo.lan_4gate.Managers.DataAppender;
import org.ixvezo.lan_4gate.Message.MessageBuilder;
import org.ixvezo.lan_4gate.Message.MessageFields.MessageType;
import org.ixvezo.lan_4gate.Message.MessageFields.OperationCodes;
import org.ixvezo.lan_4gate.Message.MessageFields.StatusValues;
import org.ixvezo.lan_4gate.Message.MessageParser;
import org.ixvezo.lan_4gate.Message.ParsingResult;

public class ECRManager implements DataAppender {

    public void setConfiguration(ECR configuration)
    {
        this.m_Configuration = configuration;
    }

    /**
     * Queues a reply for one ECR. In client mode every reply goes to queue 0, the number the
     * single outgoing connection is added under; in server mode the number parsed from the message
     * picks the queue. Data for a number with no queue, because it never registered or was already
     * closed, is dropped without notice.
     */
    @Override
    public void appendData(ParsingResult result, ByteBuffer data) {
// if single ecr - uses this, else - only get from ecrNumber
        Integer number = 0;
        if (m_Configuration.getServerMode())
        {
            number = result.ecrNumber;
        }
        if (m_DataForSend.containsKey(number)) {
            ConcurrentLinkedQueue<ByteBuffer> dataBuffer = m_DataForSend.get(number);
            if (dataBuffer != null) {
                dataBuffer.offer(data);
            }
        }
    }

    public void setDataAppender(DataAppender dataAppender)
    {
        this.m_DataAppender = dataAppender;
    }

    /**
     * A second call while a thread exists is ignored. The thread creates the selector, opens the
     * listening or outgoing channel, loops until interrupted, and closes every channel on exit or
     * when setup or selection throws IOException.
     */
    public void startMonitoring() {
        if (m_MonitoringThread == null)
        {
            m_MonitoringThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        createSelector();
                        if (m_Configuration.getServerMode()) {
                            createTcpServer();
                            runServer();
                        } else {
                            runClient();
                        }
                        runSelector();
                        stopSelector();
                    } catch (IOException e) {
                        stopSelector();
                    }
                }
            });
            m_MonitoringThread.start();
        }
    }

    /**
     * Only sets the interrupt flag; runSelector sees it on its next pass and stopSelector then
     * runs on the monitoring thread. Must follow startMonitoring, since the thread reference is
     * used directly.
     */
    public void stopMonitoring()
    {
        m_MonitoringThread.interrupt();
        m_MonitoringThread = null;
    }

    private void createSelector() throws IOException {
        if (m_ConnectionSelector == null) {
            m_ConnectionSelector = Selector.open();
        }
    }

    /**
     * The server channel is created once and registered for accepts before runServer binds it.
     */
    private void createTcpServer() throws IOException
    {
        if (checkConfiguration())
        {
            if (m_ServerChannel == null) {
                m_ServerChannel = ServerSocketChannel.open();
                m_ServerChannel.configureBlocking(false);
                m_ServerChannel.register(m_ConnectionSelector, SelectionKey.OP_ACCEPT);
            }
        }
    }

    private void runServer() throws IOException
    {
        // Binds to every local address at the configured port; a bind failure throws IOException,
        // which ends the monitoring thread.
        m_ServerChannel.socket().bind(new InetSocketAddress(m_Configuration.getPort()));
    }

    /**
     * Each call opens a fresh channel registered only for connect readiness; the connect call
     * itself is issued from runSelector when the key reports connectable.
     */
    private void runClient() throws IOException
    {
        SocketChannel channel = SocketChannel.open();
        registerChannel(channel);
    }

    /**
     * Closes all socket and server channels and cancels their keys, then the selector; errors are
     * swallowed so shutdown always reaches the selector close.
     */
    private void stopSelector()
    {
        try {
            Iterator<SelectionKey> it = m_ConnectionSelector.keys().iterator();
            while (it.hasNext()) {
                try {
                    SelectionKey next = it.next();
                    SelectableChannel channel = next.channel();
                    if (channel instanceof SocketChannel || channel instanceof ServerSocketChannel)
                    {
                        channel.close();
                        next.cancel();
                    }
                }
                catch(IOException e)
                {

                }
            }
            m_ConnectionSelector.close();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Polls with selectNow, which returns at once, so the loop does not block while idle. One key
     * may be handled for several readiness bits in a single pass, and exceptions are caught per
     * key so one broken connection does not stop the loop.
     */
    private void runSelector() throws IOException
    {
        while (!Thread.currentThread().isInterrupted()) {
            int c = m_ConnectionSelector.selectNow();
            if (c == 0) {
            } else {
                Set<SelectionKey> keys = m_ConnectionSelector.selectedKeys();
                Iterator<SelectionKey> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    SelectionKey key = iterator.next();
                    try {
                        // A new socket is registered for read and write and its registration
                        // timeout starts immediately.
                        if (key.isAcceptable()) {
                            startRegistration(registerChannelFromServer(getClientChannel(key)));
                        }
                        if (key.isReadable()) {
                            parseData(key);
                        }
                        if (key.isWritable()) {
                            // Writes at most the head buffer of that ECR's queue; after a partial
                            // write the buffer keeps its position and the rest goes out on a later
                            // writable pass.
                            sendData(key, extractData(key));
                        }
                        if (key.isConnectable()) {
                            final SocketChannel channel = (SocketChannel) key.channel();
                            // The first connectable pass starts a non-blocking connect; a later
                            // pass completes it. m_isConnected makes finishConnect and
                            // addConnection run once per attempt.
                            if (!channel.isConnected() && !channel.isConnectionPending()) {
                                channel.connect(new InetSocketAddress(m_Configuration.getIp(), m_Configuration.getPort()));
                            } else {
                                if (!m_isConnected) {
                                    m_isConnected = true;
                                    channel.finishConnect();
                                    addWorkingInterests(key);
                                    addConnection(key, 0);//because single, need always 0 to get data
                                }
                            }
                        }
                    }
                    catch(NotYetConnectedException e)
                    {
                        // Reading or writing before the connection finished: the key goes back to
                        // waiting for connect readiness.
                        addConnectionInterests(key);
                    }
                    catch(ConnectException e)
                    {
                        // Connection refused or failed: in client mode a new channel is opened and
                        // registered, restarting the connect cycle; in server mode nothing is
                        // done.
                        if (!m_Configuration.getServerMode()) {
                            m_isConnected = false;
                            runClient();
                        }
                    }
                    catch(CancelledKeyException e)
                    {
                        // The key was cancelled, for example by closeClientConnection; client mode
                        // dials again.
                        if (!m_Configuration.getServerMode()) {
                            m_isConnected = false;
                            runClient();
                        }
                    }
                    catch(IOException e)
                    {
                        // A reset or broken ECR link; the listening channel is kept.
                        if (key.channel() instanceof SocketChannel) {
                            closeClientConnection(key);
                            if (!m_Configuration.getServerMode()) {
                                m_isConnected = false;
                                runClient();
                            }
                        }
                    }
                    catch(Exception e)
                    {

                    }
                    // Removes the handled key from the selected set; otherwise later passes would
                    // see it as selected again.
                    iterator.remove();
                }
            }
        }
    }

    private boolean checkConfiguration()
    {
        if (m_Configuration != null)
            return true;
        return false;
    }

    /**
     * Cancels the key and closes the channel; when the attachment is an ECR number its queue and
     * registry entry are removed too. A timer attachment is left running here, so callers stop it
     * separately.
     */
    private void closeClientConnection(SelectionKey connection) throws IOException
    {
        if (connection.channel().isRegistered())
            connection.cancel();
        connection.channel().close();
        if (connection.attachment() != null && Integer.class.isInstance(connection.attachment())) {
            m_DataForSend.remove(connection.attachment());
            m_RegisteredConnections.remove(connection.attachment());
        }
    }

    private void stopTimer(Object timer)
    {
        if (timer != null && Timer.class.isInstance(timer))
        {
            ((Timer) timer).cancel();
        }
    }

    /**
     * Attaches a daemon Timer to the key; if no registration arrives first, the task closes the
     * socket after the timeout. With the default 2000, an accepted socket that sends nothing is
     * closed about 2 s later.
     */
    private void startRegistration(final SelectionKey key)
    {
        if (key != null) {
            Timer registrationTimer = new Timer(true);

            key.attach(registrationTimer);
            final SelectionKey currentConnection = key;
            TimerTask closeConnectionTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        closeClientConnection(currentConnection);
                    } catch (Exception e) {
                    }
                    stopTimer(currentConnection.attachment());
                }
            };
            registrationTimer.schedule(closeConnectionTask, m_Configuration.getRegistrationTimeout());
        }
    }

    /**
     * Replaces the timer attachment with the ECR number, which extractData, closeClientConnection
     * and the registry lookups rely on; putIfAbsent keeps any data already queued for that number.
     */
    private void addConnection(SelectionKey connection, int ecrNumber)
    {
        m_RegisteredConnections.put(ecrNumber, connection);
        connection.attach(ecrNumber);
        m_DataForSend.putIfAbsent(ecrNumber, new ConcurrentLinkedQueue<ByteBuffer>());
    }

    /**
     * The timer is stopped first so the timeout cannot close a connection being registered. A
     * connection already in the registry gets SUCCESS again; otherwise a free slot and an unused
     * number add it. With the limit of 1, a second connection while one is registered gets
     * CONNECTION_LIMIT_REACHED and is closed after the reply.
     */
    private void finishRegistration(SelectionKey connection, ParsingResult result)throws IOException
    {
        stopTimer(connection.attachment());

        int code;
        if (result.parsingSuccessed)
        {
            if (m_RegisteredConnections.containsValue(connection))
            {
                code = StatusValues.SUCCESS;
            }
            else if (m_RegisteredConnections.size() < m_MaxConnectionsCount)
            {
                // check if ECR already registered with that number
                if (m_RegisteredConnections.containsKey(result.ecrNumber))
                {
                    code = StatusValues.IS_ALREADY_REGISTERED;
                }
                else {
                    addConnection(connection, result.ecrNumber);
                    code = StatusValues.SUCCESS;
                }
            }
            else
            {
                code = StatusValues.CONNECTION_LIMIT_REACHED;
            }

            sendData(connection, getResultMessage(result, code));
            if (code != StatusValues.SUCCESS)// send data for exclude error, but after - close connection
            {
                closeClientConnection(connection);
            }
        }
        else {
            closeClientConnection(connection);
        }
    }

    /**
     * A single non-blocking write may send only part of the buffer; the unsent rest stays in it.
     */
    private void sendData(SelectionKey key, ByteBuffer data) throws IOException
    {
        if (data != null && key != null) {
            SocketChannel channel = (SocketChannel) key.channel();
            channel.write(data);
        }
    }
    /**
     * Returns null while the key has no ECR number attached, so nothing queued is written to a
     * connection that has not registered.
     */
    private ByteBuffer extractData(SelectionKey key) throws IOException {
        if (key.attachment() != null && Integer.class.isInstance(key.attachment())) {
            Integer numberECR = (Integer) key.attachment();
            if (m_DataForSend.containsKey(numberECR)) {
                ConcurrentLinkedQueue<ByteBuffer> dataBuffer = m_DataForSend.get(numberECR);
                // The head stays queued until it has been written in full.
                ByteBuffer result = dataBuffer.peek();
                if (result != null && !result.hasRemaining()) {
                    dataBuffer.poll();
                    result = dataBuffer.peek();
                }
                return result;
            }
        }
        return null;
    }

    private ByteBuffer getResultMessage(ParsingResult result, int code)
    {
        // The message text is turned into bytes with the platform default charset.
        return ByteBuffer.wrap(MessageBuilder.buildMessage(result, code).getBytes());
    }

    /**
     * Accepted sockets get read and write interest at once, so the key reports writable whenever
     * the socket has room and extractData returns null until something is queued.
     */
    private SelectionKey registerChannelFromServer(SocketChannel channel) throws IOException
    {
        if (channel != null) {
            channel.configureBlocking(false);
            return channel.register(m_ConnectionSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
        return null;
    }

    private SelectionKey registerChannel(SocketChannel channel) throws IOException
    {
        if (channel != null) {
            channel.configureBlocking(false);
            return channel.register(m_ConnectionSelector, SelectionKey.OP_CONNECT);
        }
        return null;
    }

    private void addWorkingInterests(SelectionKey key)
    {
        // Switches a connected client channel from connect interest to read and write.
        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }

    private void addConnectionInterests(SelectionKey key)
    {
        // Resets the flag so the next connectable event runs finishConnect and addConnection
        // again.
        m_isConnected = false;
        key.interestOps(SelectionKey.OP_CONNECT);
    }

    /**
     * Only successfully parsed Request messages are acted on; anything else is dropped. Other
     * requests go to the appender with the received text; with no appender an ERROR reply is
     * queued for the sender's number.
     */
    private void parseData(SelectionKey key) throws IOException
    {
        final String result = readData(key);
        if (result != null && !result.isEmpty()) {
            ParsingResult parseResult = MessageParser.parse(result);
            if (parseResult.parsingSuccessed && parseResult.type == MessageType.Request)
            switch (parseResult.code)
            {
                case OperationCodes.REGISTRATION://start registration
                    finishRegistration(key, parseResult);
                    break;
                default:
                    if (m_DataAppender != null)
                        m_DataAppender.appendData(parseResult, ByteBuffer.wrap(result.getBytes()));
                    else
                        appendData(parseResult, getResultMessage(parseResult,StatusValues.ERROR));//other - error data
                    break;
            }
        }
    }

    /**
     * Drains the bytes available now in 2048-byte chunks until read returns 0 or -1. End of stream
     * closes the connection and returns an empty string, which parseData ignores; otherwise the
     * bytes are decoded as UTF-8.
     */
    private String readData(SelectionKey key) throws IOException {
        SocketChannel ch = (SocketChannel) key.channel();
        ByteBuffer buf = ByteBuffer.allocate(2048);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int read = 0;
        while ((read = ch.read(buf)) > 0) {
            bytes.write(buf.array(), 0, read);
            buf.clear();
        }
        if (read == -1) {
            closeClientConnection(key);
            return "";
        } else {
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * On a non-blocking server channel accept returns null when no connection is pending, and the
     * register and registration steps then do nothing.
     */
    private SocketChannel getClientChannel(SelectionKey key) throws IOException {
        if (key != null && ServerSocketChannel.class.isInstance(key.channel())) {
            return ((ServerSocketChannel) key.channel()).accept();
        }
        return null;
    }

    private ECR m_Configuration;
    private DataAppender m_DataAppender;
    private Selector m_ConnectionSelector;
    /**
     * Maps ECR number to the key of its registered connection; it is changed on the selector
     * thread and by the timeout task on the timer thread.
     */
    private Map<Integer, SelectionKey> m_RegisteredConnections = new HashMap<>();
    /**
     * One outgoing queue per ECR number; concurrent types let appendData be called from outside
     * the selector thread.
     */
    private ConcurrentMap<Integer, ConcurrentLinkedQueue<ByteBuffer>> m_DataForSend = new ConcurrentHashMap<>();
    private ServerSocketChannel m_ServerChannel;
    private Thread m_MonitoringThread;

    /**
     * Registry capacity checked in finishRegistration; at 1 only one ECR can be registered at a
     * time.
     */
    private int m_MaxConnectionsCount = 1;
    /**
     * Used only in client mode to mark that the current connect attempt has completed.
     */
    private boolean m_isConnected;
}
