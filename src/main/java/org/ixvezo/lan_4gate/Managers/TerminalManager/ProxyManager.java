/*
 * Runs a non-blocking TCP proxy on one NIO Selector, whose links are keyed by an integer link ID.
 * Commands come in through newCommand: they open outbound socket channels, queue base64-decoded
 * payloads per link, close links or ask for a link's status. doProxy must be called over and over
 * to poll the selector without blocking; it finishes connects, turns socket input into base64
 * DATA_EXCHANGE messages and writes queued buffers out. Each reply goes out through the
 * DataAppender. startProxy must run first because it creates the selector that every other path
 * uses, and m_ConnectionMap and m_DataForSend hold the per-link state.
 */
package org.ixvezo.lan_4gate.Managers.TerminalManager;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.ixvezo.lan_4gate.Managers.DataAppender;
import org.ixvezo.lan_4gate.Message.MessageBuilder;
import org.ixvezo.lan_4gate.Message.MessageFields.CommunicationCommandCodes;
import org.ixvezo.lan_4gate.Message.MessageFields.MessageType;
import org.ixvezo.lan_4gate.Message.MessageFields.StatusValues;
import org.ixvezo.lan_4gate.Message.ParsingResult;

public class ProxyManager {
    public void startProxy() throws IOException {
        m_ConnectionSelector = Selector.open( );
    }

    /**
     * Closes every registered channel, also links whose connect is still pending. Errors per
     * channel are ignored so that one failure does not stop closing the rest.
     */
    public void stopProxy( ) {
        for (SelectionKey currentKey : m_ConnectionSelector.keys()) {
            try {
                currentKey.channel().close();
                currentKey.cancel();
            } catch (Exception ex) {
            }
        }
        try {
            m_ConnectionSelector.close( );
        } catch (Exception ex) {

        }
    }

    /**
     * Reserves room for the JSON envelope around a DATA_EXCHANGE message, then keeps three
     * quarters of what is left, since base64 turns every 3 raw bytes into 4 characters. If the
     * envelope were 100 characters, 1124 would leave 1024, and reads of 768 bytes would encode
     * back to 1024 characters. The buffer size must be larger than the envelope, because a
     * negative reading length makes ByteBuffer.allocate throw in readData.
     */
    public void setOutputBufferSize( int OutputBufferSize ) {
        OutputBufferSize -= m_DataJsonSize;
        m_ReadingLength = getRawDataSize(OutputBufferSize);
    }

    public void setDataAppender( DataAppender Appender ) {
        m_Appender = Appender;
    }

    public void doProxy( ) {
        try {
            // selectNow returns at once, so each call handles only the keys that are ready now and
            // never waits.
            int result = m_ConnectionSelector.selectNow( );
            if ( result == 0 ) {
                return;
            } else {
                Set<SelectionKey> keySet = m_ConnectionSelector.selectedKeys( );
                for ( Iterator<SelectionKey> keyIterator = keySet.iterator(); keyIterator.hasNext(); ) {
                    SelectionKey key = keyIterator.next();
                    try {
                        // One key can be readable and writable in the same pass; its input is read
                        // before its queued output is written.
                        if (key.isReadable()) {
                            readData(key);
                        }
                        if (key.isWritable()) {
                            // extractData returns null when nothing is queued, and sendData then
                            // does nothing.
                            sendData(key, extractData(key));
                        }
                        if (key.isConnectable()) {
                            Log.d("LAN-4Gate", "Connection");
                            SocketChannel socketChannel = (SocketChannel) key.channel();
                            // A new key from createClientKey is registered for OP_CONNECT without
                            // any connect call, so the connect is issued here the first time the
                            // key is reported, using the address in its attachment.
                            if (!socketChannel.isConnected( ) && !socketChannel.isConnectionPending( ) ) {
                                ProxyConfigurationInfo info = (ProxyConfigurationInfo)key.attachment( );
                                Log.d("LAN-4Gate", "Disconnected, Try to connect. IP =" + info.getIP() + " Port = " + info.getPort());
                                socketChannel.connect( new InetSocketAddress ( info.getIP( ), info.getPort( ) ) );
                                Log.d("LAN-4Gate", "Connection pending");
                            } else { //Канал уже Connected или Pending: завершаем подключение и регистрируем соединение
                                Log.d("LAN-4Gate", "Connection successfull");
                                // A refused connection makes finishConnect throw ConnectException,
                                // which the catch below turns into an open-error reply. Otherwise
                                // registerConnection switches the key to read/write.
                                socketChannel.finishConnect();
                                registerConnection(key);
                            }
                        }
                    } catch ( NotYetConnectedException exception ) {
                        Log.d("LAN-4Gate", "Not yet connected exception. " + exception.getMessage( ) );
                    } catch ( ConnectException exception ) {
                        Log.d("LAN-4Gate", "Connect exception. " + exception.getMessage( ) );
                        // A link that could not be opened is answered with code 1 and status 2.
                        ProxyConfigurationInfo info = (ProxyConfigurationInfo)key.attachment( );
                        // The error reply is sent only for links not yet registered, so a failed
                        // reconnect of an existing link does not produce an open-connection error.
                        if ( m_Appender != null && !m_ConnectionMap.containsKey( info.getLinkId( ) ) ) {
                            ParsingResult parsingResult = new ParsingResult( );
                            parsingResult.parsingSuccessed = true;
                            parsingResult.type = MessageType.Communication;
                            parsingResult.code = CommunicationCommandCodes.OPEN_CONNECTION;
                            parsingResult.linkID = info.getLinkId( );
                            m_Appender.appendData(parsingResult, ByteBuffer.wrap(MessageBuilder.buildMessage(parsingResult, StatusValues.ERROR).getBytes()));
                        }
                    } catch ( CancelledKeyException exception ) {
                        Log.d("LAN-4Gate", "Cancelled key exception. " + exception.getMessage( ) );
                    } catch ( Exception exception ) {
                        Log.d("LAN-4Gate", "Another exception. " + exception.getMessage( ) );
                    }
                    // The key leaves the selected set after every attempt, including failed ones;
                    // otherwise the selector would report it again on the next pass.
                    keyIterator.remove( );
                }
            }
        } catch ( IOException ex ) {
            // Only an I/O error from selectNow lands here, because errors per key are caught
            // inside the loop; the pass then ends with no reply.
            return;
        }
    }
    /**
     * Unknown command codes are ignored. Any exception is only logged, so the sender gets no reply
     * for a command that failed.
     */
    public void newCommand( ParsingResult parsingResult ) {
        try {
            switch ( parsingResult.code ) {
                case ( CommunicationCommandCodes.OPEN_CONNECTION ):
                    Log.d("LAN-4Gate", "Open connection");
                    openConnection(parsingResult);
                    break;
                case ( CommunicationCommandCodes.CLOSE_CONNECTION ):
                    Log.d("LAN-4Gate", "Close connection");
                    // getConnection returns null for an unknown link, and closeClientConnection
                    // then does nothing, so no close reply is sent.
                    closeClientConnection( getConnection( parsingResult.linkID ) );
                    break;
                case ( CommunicationCommandCodes.DATA_EXCHANGE ):
                    Log.d("LAN-4Gate", "Data exchange");
                    addData(parsingResult);
                    break;
                case ( CommunicationCommandCodes.CHECK_STATUS ):
                    Log.d("LAN-4Gate", "Check status");
                    sendConnectionStatus(parsingResult.linkID);
                    break;
            }
        } catch ( Exception exception ) {
            Log.d("LAN-4Gate", "New command exception. Reason: " + exception.getMessage( ) );
        }
    }

    private void addData( ParsingResult parsingResult ) {
        // A send queue exists only once the link's connect has completed, so data for a link that
        // is still connecting or unknown is answered with an error.
        if ( m_DataForSend.containsKey( parsingResult.linkID ) ) {
            m_DataForSend.get( parsingResult.linkID ).offer( decodeBase64(parsingResult.commData) );
        } else {
            // The payload is cleared before the error reply is built, so the reply does not echo
            // the data back.
            parsingResult.commData = "";
            m_Appender.appendData(parsingResult, ByteBuffer.wrap(MessageBuilder.buildMessage(parsingResult, StatusValues.ERROR).getBytes()));
        }
    }

    private void sendConnectionStatus( int linkID ) throws IOException {
        Log.d("LAN-4Gate", "Send connection closed status");
        SelectionKey connectionKey = getConnection(linkID);
        ParsingResult sendResult = new ParsingResult();
        sendResult.parsingSuccessed = true;
        sendResult.linkID = linkID;
        sendResult.code = CommunicationCommandCodes.CHECK_STATUS;
        sendResult.type = MessageType.Communication;
        // SUCCESS only when the link is registered and its channel reports connected; a link that
        // is unknown, still connecting or reconnecting gets ERROR.
        if ( connectionKey != null && ( (SocketChannel) connectionKey.channel() ).isConnected() ) {
            m_Appender.appendData( sendResult, ByteBuffer.wrap( MessageBuilder.buildMessage( sendResult, StatusValues.SUCCESS ).getBytes( ) ) );
        } else {
            m_Appender.appendData( sendResult, ByteBuffer.wrap( MessageBuilder.buildMessage( sendResult, StatusValues.ERROR ).getBytes( ) ) );
        }
    }

    private void readData( SelectionKey key ) throws IOException {
        SocketChannel currentChannel = ( SocketChannel ) key.channel();
        // A fresh buffer of m_ReadingLength bytes is allocated for each read, so one event
        // forwards at most that many bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate( m_ReadingLength );
        int readed = currentChannel.read( byteBuffer );
        if ( readed != -1 ) {
            byteBuffer.flip();
            // The received bytes are copied into a buffer of exactly that size because
            // encodeBase64 encodes the whole backing array. For example, 10 bytes read into a
            // 1024-byte buffer become a 10-byte array and 16 base64 characters.
            ByteBuffer clientData = ByteBuffer.allocate( readed );
            clientData.put( byteBuffer.array(), 0, readed );
            ProxyConfigurationInfo info = ( ProxyConfigurationInfo ) key.attachment( );
            sendDataExchange(clientData, info.getLinkId());
        } else {
            // A read of -1 means the peer closed its side; the link is then rebuilt instead of
            // closed.
            reconnect( key );
        }
        byteBuffer.clear();
    }

    private void sendConnectionClosed( int linkID, int action ) {
        Log.d("LAN-4Gate", "Send connection closed status");
        if ( m_Appender != null ) {
            ParsingResult parsingResult = new ParsingResult( );
            parsingResult.parsingSuccessed = true;
            parsingResult.type = MessageType.Communication;
            parsingResult.code = CommunicationCommandCodes.CLOSE_CONNECTION;
            parsingResult.linkID = linkID;
            // The given action value becomes the status field of the CLOSE_CONNECTION message.
            String data = MessageBuilder.buildMessage(parsingResult, action);
            Log.d("LAN-4Gate", "Message " + data);
            m_Appender.appendData(parsingResult, ByteBuffer.wrap(data.getBytes()));
        }
    }

    private void sendDataExchange( ByteBuffer clientData, int linkID ) {
        Log.d("LAN-4Gate", "Send data for terminal");
        ParsingResult parsingResult = new ParsingResult( );
        parsingResult.parsingSuccessed = true;
        parsingResult.type = MessageType.Communication;
        parsingResult.code = CommunicationCommandCodes.DATA_EXCHANGE;
        parsingResult.linkID = linkID;
        parsingResult.commData = encodeBase64(clientData);
        if ( m_Appender != null ) {
            // The base64 alphabet has no backslash, so stripping every backslash removes only
            // characters the builder added around the payload.
            String data = MessageBuilder.buildMessage(parsingResult, StatusValues.UNKNOWN).replace("\\","");
            Log.d("LAN-4Gate", "Message " + data);
            m_Appender.appendData(parsingResult, ByteBuffer.wrap(data.getBytes()));
        }
    }

    /**
     * Creates a non-blocking channel that is only registered for OP_CONNECT, with the link's
     * address and ID attached. doProxy issues the connect later, and the key is not put in
     * m_ConnectionMap here.
     */
    private SelectionKey createClientKey( ProxyConfigurationInfo Info ) throws IOException {
        SocketChannel socketChannel =  SocketChannel.open( );
        socketChannel.configureBlocking( false );
        SelectionKey key = socketChannel.register( m_ConnectionSelector, SelectionKey.OP_CONNECT );
        key.attach(Info);
        return key;
    }

    private void openConnection( ParsingResult parsingResult ) throws IOException {
        Log.d("LAN-4Gate", "Try to open connection. IP =" + parsingResult.IP + " Port = " + parsingResult.port );
        // For a new link the reply comes later, from registerConnection on success or from the
        // ConnectException handler in doProxy on failure.
        if ( !m_ConnectionMap.containsKey( parsingResult.linkID ) ) {
            ProxyConfigurationInfo Info = new ProxyConfigurationInfo( parsingResult.IP, parsingResult.port, parsingResult.linkID );
            SelectionKey key = createClientKey( Info );
            Log.d("LAN-4Gate", "New connection registered in selector for open" + key.toString());
        } else if ( m_Appender != null ) {
            parsingResult.parsingSuccessed = true;
            int status = StatusValues.ERROR;
            if ( ( ( SocketChannel ) ( getConnection( parsingResult.linkID ).channel( ) ) ).isConnected( ) ) {
                status = StatusValues.SUCCESS;
            }
            m_Appender.appendData(parsingResult, ByteBuffer.wrap(MessageBuilder.buildMessage(parsingResult, status).getBytes()));
        }
    }

    private void closeClientConnection( SelectionKey key ) throws IOException {
        Log.d("LAN-4Gate", "Try to close connection");
        if ( key != null ) {
            ProxyConfigurationInfo info = ( ProxyConfigurationInfo ) key.attachment( );
            if ( info != null ) {
                // The queue and map entry go first, so no more data can be queued for or written
                // to this link; then the SUCCESS reply is sent and the channel is closed.
                m_DataForSend.remove(info.getLinkId());
                m_ConnectionMap.remove( info.getLinkId( ) );
                sendConnectionClosed(info.getLinkId(), StatusValues.SUCCESS);
                Log.d("LAN-4Gate", "Close success");
            }
            if ( key.channel().isRegistered( ) ) {
                key.cancel( );
            }
            key.channel( ).close( );
            Log.d("LAN-4Gate", "Key close registration");
        }
    }

    /**
     * Replaces a channel whose peer closed with a new unconnected key that has the same
     * attachment, and points the map entry at it. The link's send queue is kept, so queued data
     * waits for the new connection. When that connect completes, registerConnection finds the ID
     * already mapped and sends no second open reply. Errors are swallowed, and the map entry is
     * then left unchanged.
     */
    private void reconnect(SelectionKey key) {
        ProxyConfigurationInfo info = ( (ProxyConfigurationInfo) key.attachment( ) );
        try {
            if (key.channel().isRegistered()) {
                key.cancel();
            }
            key.channel().close();
            m_ConnectionMap.put(info.getLinkId(), createClientKey(info));
        } catch (Exception ex) {
        }
    }

    private void registerConnection( SelectionKey key ) {
        Log.d("LAN-4Gate", "Register connection");
        ProxyConfigurationInfo info = ( (ProxyConfigurationInfo) key.attachment( ) );
        // Read/write interest is set on every completed connect, including reconnects, while the
        // map entry, the queue and the SUCCESS reply happen only the first time a link ID
        // registers.
        setRWInterest( key );
        if ( !m_ConnectionMap.containsKey( info.getLinkId( ) ) ) {
            m_ConnectionMap.put( info.getLinkId( ), key );
            m_DataForSend.put( info.getLinkId(), new ConcurrentLinkedQueue<ByteBuffer>( ) );
            if ( m_Appender != null ) {
                ParsingResult parsingResult = new ParsingResult( );
                parsingResult.parsingSuccessed = true;
                parsingResult.type = MessageType.Communication;
                parsingResult.code = CommunicationCommandCodes.OPEN_CONNECTION;
                parsingResult.linkID = info.getLinkId( );
                String data = MessageBuilder.buildMessage(parsingResult, StatusValues.SUCCESS);
                Log.d("LAN-4Gate", "Send registration result " + data);
                m_Appender.appendData(parsingResult, ByteBuffer.wrap(data.getBytes()));
            }
        }
    }

    private void setConnectInterest( SelectionKey key ) {
        key.interestOps( SelectionKey.OP_CONNECT );
    }

    private void setRWInterest( SelectionKey key ) {
        // With OP_WRITE always set, the key is reported writable whenever the socket can take
        // data, so extractData polls the queue on almost every pass.
        key.interestOps( SelectionKey.OP_READ | SelectionKey.OP_WRITE );
    }

    private String encodeBase64( ByteBuffer clientData ) {
        // Encodes the whole backing array and ignores position and limit, so callers must pass a
        // buffer sized exactly to its data. NO_WRAP keeps the output on one line.
        return Base64.encodeToString( clientData.array( ), Base64.NO_WRAP );
    }

    private ByteBuffer decodeBase64( String base64 ) {
        // Bad base64 makes Base64.decode throw IllegalArgumentException, which newCommand catches
        // and logs.
        return ByteBuffer.wrap( Base64.decode( base64, Base64.NO_WRAP ) );
    }

    private void sendData( SelectionKey key, ByteBuffer Data ) throws IOException {
        if ( key == null || Data == null ) {
            return;
        }
        Log.d("LAN-4Gate", "Send data to channel");
        ( ( SocketChannel ) key.channel( ) ).write( Data );
    }

    /**
     * Gives at most one queued buffer per writable event: the head stays queued until it has been
     * written in full, so a partial write goes on from where it stopped. Returns null when the
     * link has no queue or it is empty.
     */
    private ByteBuffer extractData( SelectionKey key ) throws IOException {
        ByteBuffer buffer;
        ProxyConfigurationInfo info = ( ProxyConfigurationInfo ) key.attachment( );
        if ( info == null || !m_DataForSend.containsKey( info.getLinkId( ) ) ) {
            return null;
        }
        ConcurrentLinkedQueue<ByteBuffer> queue = m_DataForSend.get( info.getLinkId( ) );
        if ( queue != null && !queue.isEmpty( ) ) {
            buffer = queue.peek( );
            // A drained head is dropped only on the next call, and only one buffer is skipped. For
            // a queue holding a finished buffer A and then B, A is polled and B is returned.
            if ( !buffer.hasRemaining( ) ) {
                queue.poll( );
                buffer = queue.peek( );
            }
        } else {
            buffer = null;
        }
        return buffer;
    }

    private SelectionKey getConnection( int linkID ) {
        if ( m_ConnectionMap.containsKey( linkID ) ) {
            return m_ConnectionMap.get( linkID );
        }
        return null;
    }

    private int getRawDataSize( int baseSize ) {
        // Integer division rounds down; for example 1024 gives 768 and 1023 gives 767.
        return 3 * baseSize / 4;
    }

    private static int calculateDataJsonSize( ) {
        // Builds a real DATA_EXCHANGE message with a sample link ID and a one-character payload,
        // so its length minus that character is the envelope's size.
        String data = " ";
        int linkID = 123;
        int code = CommunicationCommandCodes.DATA_EXCHANGE;
        ParsingResult parsingResult = new ParsingResult( );
        parsingResult.linkID = linkID;
        parsingResult.commData = data;
        parsingResult.type = MessageType.Communication;
        parsingResult.code = code;
        data = MessageBuilder.buildMessage(parsingResult, StatusValues.UNKNOWN);
        return data.length( ) - 1; // убираем строковый символ
    }

    /**
     * Stays at 1024 bytes per read until setOutputBufferSize is called.
     */
    private int m_ReadingLength = 1024;
    private int m_DataJsonSize = calculateDataJsonSize( );

    /**
     * Holds a link only after its first connect completed; a reconnecting link stays here but
     * points at its new, unconnected key.
     */
    private Map<Integer, SelectionKey> m_ConnectionMap = new HashMap<>( );
    /**
     * A queue is created in registerConnection and removed in closeClientConnection; addData
     * accepts data only for links present here.
     */
    private Map<Integer, ConcurrentLinkedQueue<ByteBuffer>> m_DataForSend = new HashMap<>( );

    /**
     * Stays null until startProxy runs, so doProxy, newCommand and stopProxy need startProxy
     * first.
     */
    private Selector m_ConnectionSelector;
    private DataAppender m_Appender;
}
