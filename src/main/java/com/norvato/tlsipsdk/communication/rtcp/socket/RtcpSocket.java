/*
 * Sends and receives RTCP datagrams between one fixed local address and one fixed remote address.
 * start opens a non-blocking datagram channel, binds it and registers it with a selector. It then
 * starts a handler thread that performs every send in queue order, and a receive thread that polls
 * the selector and hands each datagram, copied into its own array, to the listener. stop ends the
 * receive loop, lets queued sends finish, waits for both threads and closes the channel and
 * selector. setListener must come before start, and send works only after start.
 */
package com.norvato.tlsipsdk.communication.rtcp.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.norvato.tlsipsdk.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

/**
 * Socket for RTCP
 */
public class RtcpSocket {
    private final String tag = "SipSDK_RtcpSocket";

    /**
     * Both addresses are fixed at construction, and InetSocketAddress tries to resolve the host
     * names here.
     */
    private final SocketAddress localAddress;
    private final SocketAddress remoteAddress;
    private DatagramChannel channel;
    private Selector selector;
    private RtcpListener listener;

    private HandlerThread handlerThread;
    private Handler handler;
    private Thread receiveThread;

    /**
     * Volatile because stop writes it on the caller's thread while the receive thread reads it on
     * every pass.
     */
    private volatile boolean running = false;

    /**
     * Size of the receive buffer; a datagram that is larger keeps only its first 1500 bytes.
     */
    private static final int MAX_PACKET_SIZE = 1500;
    /**
     * Also used as the selector wait, so an idle receive loop still re-checks running at least
     * every 5 seconds.
     */
    private static final int MSG_TIMEOUT_MS = 5000;
    private static final int MSG_SEND = 0;

    public RtcpSocket(String localIp, int localPort, String remoteIp, int remotePort) {
        this.localAddress = new InetSocketAddress(localIp, localPort);
        this.remoteAddress = new InetSocketAddress(remoteIp, remotePort);
    }

    /**
     * Runs only on the handler thread. A failed send is printed and that packet is dropped.
     */
    private void sendPacket(byte[] packet) {
        ByteBuffer codecBuffer;

        try {
            codecBuffer = ByteBuffer.wrap(packet);
            this.channel.send(codecBuffer, this.remoteAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openChannel() {
        try {
            this.channel = DatagramChannel.open();
            // The channel has to be non-blocking before it can be registered with a selector.
            this.channel.configureBlocking(false);

            this.channel.socket().setSoTimeout(MSG_TIMEOUT_MS);
            // Set before binding, which is when it takes effect.
            this.channel.socket().setReuseAddress(true);
            this.channel.socket().setBroadcast(false);

            this.bindChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void bindChannel() {
        try {
            this.channel.socket().bind(localAddress);
            this.selector = Selector.open();
            this.channel.register(this.selector,
                    SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void receiveLoop() {
        byte[] data;
        ByteBuffer recvByteBuffer;
        int num;

        recvByteBuffer = ByteBuffer.allocate(MAX_PACKET_SIZE);

        // The selector is null when opening or binding failed, and then the receive thread ends at
        // once.
        if (this.selector == null) {
            Log.e(this.tag, "receiveLoop selector not open");
            return;
        }

        while (this.running) {
            try {
                // Leaves the loop if the channel or the selector has been closed.
                if (!this.selector.isOpen() || !this.channel.isOpen()) {
                    Log.e(this.tag, "handleDataReceived mSelector.isOpen(): " + this.selector.isOpen());
                    Log.e(this.tag, "handleDataReceived mDatagramChannel.isOpen(): " + this.channel.isOpen());
                    break;
                }

                // Returns 0 after the timeout, a wakeup or an interrupt, and the loop then goes
                // back to check running.
                num = this.selector.select(MSG_TIMEOUT_MS);

                if (num == 0) {
                    continue;
                }

                Set<SelectionKey> selectedKeys = this.selector.selectedKeys();

                for (SelectionKey key : selectedKeys) {
                    if (key.isReadable()) {

                        recvByteBuffer.clear();

                        // Takes at most one datagram and leaves the buffer's position at the
                        // number of bytes copied.
                        this.channel.receive(recvByteBuffer);

                        int len = recvByteBuffer.position();
                        // A fresh array each time lets the listener keep the data while the buffer
                        // is reused.
                        data = new byte[len];

                        // set position to zero and limit to the old position
                        recvByteBuffer.flip();
                        recvByteBuffer.get(data, 0, len);

                        // Runs on the receive thread, so the listener must be set, and a slow
                        // listener delays the next receive.
                        this.listener.onPacket(data);

                        // clear the buffer
                        recvByteBuffer.clear();
                    }
                }
                // Without this, handled keys stay in the selected set and are processed again
                // after the next select.
                selectedKeys.clear();
            } catch (IOException e) {
                // An I/O error is printed and the loop carries on with the next pass.
                e.printStackTrace();
            }
        }
    }

    private void startReceiveThread() {
        this.receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        });

        this.receiveThread.start();
    }

    /**
     * Sends go through this looper, so callers never wait on the channel and packets leave in the
     * order send was called.
     */
    private void startHandler() {
        this.handlerThread = new HandlerThread("RtcpSocket");
        this.handlerThread.start();

        this.handler = new Handler(this.handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_SEND) {
                    Log.e(tag, "Send rtcp pkt.");
                    sendPacket((byte[]) msg.obj);
                }
            }
        };
    }

    /**
     * The channel and selector exist before the receive thread starts. running is set first, or
     * the thread's loop would exit on its first check.
     */
    public void start() {
        this.openChannel();
        this.startHandler();
        this.running = true;
        this.startReceiveThread();
    }

    public void setListener(RtcpListener listener) {
        this.listener = listener;
    }


    /**
     * Send packet
     *
     * @param packet RTCP packet data
     */
    public void send(byte[] packet) {
        if (packet == null) {
            return;
        }

        Message msg = new Message();
        msg.what = MSG_SEND;
        msg.obj = packet;

        // Throws if start has not yet created the handler. Otherwise it returns at once, and the
        // packet goes out later on the handler thread.
        this.handler.sendMessage(msg);
    }


    public void stop() {
        this.running = false;
        // Interrupting a thread blocked in select makes select return at once, so the loop sees
        // running is false without waiting out the timeout.
        this.receiveThread.interrupt();

        // what is queued (the BYE) is sent before the channel closes
        this.handlerThread.quitSafely();
        try {
            // The threads are joined before anything closes, so neither uses a closed channel. The
            // handler thread gets at most 1000 ms to send what is still queued.
            this.receiveThread.join();
            this.handlerThread.join(1000);
            this.channel.close();
            if (this.selector != null) {
                this.selector.close();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rtcp listener for outside.
     */
    public interface RtcpListener {

        /**
         * Called on the receive thread, once per datagram, with that datagram's bytes.
         */
        void onPacket(byte[] pkt);
    }
}
