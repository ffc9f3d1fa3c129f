/*
 * Bridges an ECR-side message channel and a USB serial terminal. ECR messages arrive through
 * appendData. While a terminal is attached they are queued; otherwise the ECR gets an error
 * response at once. A background worker started by start() keeps reattaching the device, drives
 * the proxy and sends at most one queued packet per USB period. Terminal data comes in on the
 * serial listener callback and is parsed as JSON: responses go back to the ECR appender and
 * communication commands go to the proxy. setConfiguration must run before start, which reads the
 * device, packet size and period from it; stop interrupts and joins the worker.
 */
package org.ixvezo.lan_4gate.Managers.TerminalManager;

import android.content.Context;
import android.util.Log;

import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.ixvezo.lan_4gate.Configuration.Terminal;
import org.ixvezo.lan_4gate.Managers.DataAppender;
import org.ixvezo.lan_4gate.Message.MessageBuilder;
import org.ixvezo.lan_4gate.Message.MessageFields.MessageType;
import org.ixvezo.lan_4gate.Message.MessageFields.StatusValues;
import org.ixvezo.lan_4gate.Message.MessageParser;
import org.ixvezo.lan_4gate.Message.ParsingResult;

public class TerminalManager implements SerialInputOutputManager.Listener, DataAppender {

    private Terminal m_Configuration;
    private Context m_Context;

    private SerialTerminal m_SerialTerminal;
    /**
     * Filled by appendData on the caller's thread and drained by the worker thread, hence a
     * concurrent queue.
     */
    private ConcurrentLinkedQueue<ByteBuffer> m_TerminalQueue = new ConcurrentLinkedQueue<>();
    private ProxyManager m_Proxy = new ProxyManager();

    /**
     * Written by the serial error callback and by the worker; volatile so appendData on another
     * thread sees the current value without locking.
     */
    private volatile boolean m_IsAttached;

    private DataAppender m_EcrAppender;
    private Thread m_WorkingThread;

    /**
     * Milliseconds the worker sleeps each pass; also the amount added to m_Count per pass.
     */
    private int m_Tick = 10;
    private int m_Count = 0;

    /**
     * Minimum spacing between serial sends, in the same milliseconds as m_Tick; replaced by
     * setConfiguration.
     */
    private int m_USBPeriod = 375;
    private int m_PacketSize = 2048;

    public void setConfiguration(Terminal config) {
        m_Configuration = config;

        applyConfig();
    }

    @Override
    public void onNewData(byte[] data) {
        String data_to_parse = new String(data, StandardCharsets.UTF_8);
        Log.d("LAN-4Gate", "New data from terminal" + data_to_parse);

        parseData(data_to_parse);
    }

    @Override
    public void onRunError(Exception e) {
        if (m_SerialTerminal != null) {
            m_SerialTerminal.stopIOManager();
        }

        synchronized (this) {
            m_IsAttached = false;
        }

        Log.d("LAN-4Gate", "Terminal detached");
    }

    @Override
    public void appendData(ParsingResult parsingResult, ByteBuffer data) {
        Log.d("LAN-4Gate", "New data from ECR" + new String(data.array(), StandardCharsets.UTF_8));

        // Messages that failed to parse are dropped without any reply.
        if (parsingResult.parsingSuccessed) {
            if (m_IsAttached == true) {
                m_TerminalQueue.add(data);
            } else {
                // No terminal attached: answer the ECR directly with status 2
                ParsingResult respParsingResult = new ParsingResult();
                respParsingResult.type = MessageType.Response;
                respParsingResult.code = parsingResult.code;
                respParsingResult.ecrNumber = parsingResult.ecrNumber;
                respParsingResult.CfgTerminalId = parsingResult.CfgTerminalId;
                String jsonStringRes = MessageBuilder.buildMessage(respParsingResult, StatusValues.ERROR);
                m_EcrAppender.appendData(respParsingResult, ByteBuffer.wrap(jsonStringRes.getBytes()));
            }
        }
    }

    public void setEcrDataAppender(DataAppender appender) {
        m_EcrAppender = appender;
    }

    public void start(Context context) {
        m_Proxy.setDataAppender(this);
        m_Proxy.setOutputBufferSize(m_PacketSize);
        try {
            m_Proxy.startProxy();
        } catch (Exception e) {

        }

        m_Context = context;
        createSerialTerminal(context);

        m_WorkingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop only ends on interrupt, either through the flag check or when sleep
                // throws; every other exception is swallowed, so a failed attach or send is
                // retried on the next pass.
                while (true) {
                    if (m_WorkingThread.isInterrupted()) {
                        break;
                    }

                    try {
                        if (!m_IsAttached) {
                            // Until a device is found the pass ends here, so the proxy and the
                            // queue are not serviced while detached.
                            if (!m_SerialTerminal.attachDevice()) {
                                continue;
                            }
                            m_SerialTerminal.requestAccess();
                            // The attached flag is set only after open succeeds and the IO manager
                            // is running, so appendData starts queuing only once the port is open
                            // and reading.
                            if (m_SerialTerminal.open() == true) {
                                m_SerialTerminal.startIOManager();
                                synchronized (TerminalManager.this) {
                                    m_IsAttached = true;
                                }
                            }
                        }
                        toProcessProxy();
                        Thread.sleep(m_Tick);
                        toProcessQueue();
                    } catch (IOException e) {

                    } catch (TooManyTerminalsException e) {

                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {

                    }
                }

                // Cleanup runs on the worker itself after the loop, which is why stop() joins the
                // thread.
                m_SerialTerminal.stopIOManager();
                m_Proxy.stopProxy();
                m_SerialTerminal.unregisterReceiver();
            }
        });

        m_WorkingThread.start();
    }

    /**
     * Blocks until the worker thread has stopped the IO manager, the proxy and the USB broadcasts.
     */
    public void stop() {
        try {
            m_WorkingThread.interrupt();
            m_WorkingThread.join();

            m_WorkingThread = null;
        } catch (Exception e) {

        }
    }

    private void toProcessProxy() {
        m_Proxy.doProxy();
    }

    private void toProcessQueue() {
        // Example with defaults: m_Tick 10 and m_USBPeriod 375 give m_Count 380 on the 38th pass,
        // so one packet goes out about every 38 passes, and the counter resets even when the queue
        // is empty.
        m_Count += m_Tick;

        if (m_Count >= m_USBPeriod) {
            if (!m_TerminalQueue.isEmpty()) {
                // Only the worker removes from the queue, so the element polled next is the one
                // just peeked.
                ByteBuffer packet = m_TerminalQueue.peek();

                Log.d("LAN-4Gate", "Send data to terminal " + packet.toString());
                m_TerminalQueue.poll();
                m_SerialTerminal.sendData(packet);
            }

            m_Count = 0;
        }
    }

    private void parseData(String data) {
        ParsingResult parsingResult = MessageParser.parse(data);

        if (parsingResult.parsingSuccessed) {
            // Only Response and Communication messages from the terminal are handled; Request and
            // Unknown types are ignored.
            switch (parsingResult.type) {
                case Response:
                    if (m_EcrAppender != null) {
                        // The original text is re-encoded and forwarded unchanged rather than
                        // rebuilt from parsingResult.
                        m_EcrAppender.appendData(parsingResult, ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
                    }
                    break;

                case Communication:
                    Log.d("LAN-4Gate", "Terminal communication command");
                    m_Proxy.newCommand(parsingResult);
                    break;

                default:
                    break;
            }
        }
    }

    private void createSerialTerminal(Context context) {
        // Requires setConfiguration to have been called, since the device description comes from
        // m_Configuration.
        m_SerialTerminal = new SerialTerminal(SupportedTerminals.getInstance().getTerminalDescription(m_Configuration.getDevice()), context);
        m_SerialTerminal.setListener(this);
    }

    private void applyConfig() {
        m_USBPeriod = m_Configuration.getUSBPeriod();
        m_PacketSize = m_Configuration.getPacketSize();
    }
}
