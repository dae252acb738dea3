/*
 * Runs a UDP endpoint on its own thread. run() binds a local port found by probing upward from
 * localPort, then loops receiving datagrams and appending each one as a string to the Vector the
 * caller handed in. Outgoing strings go through sendMessage to a single-thread executor, which
 * sends them to the remote address resolved once in the constructor. stopClient4 clears the
 * running flag, shuts the executor down and closes the socket, which ends the receive loop. The
 * finally block in run() calls stopClient4 again and then sets SipController.currentState to -1.
 */
package com.norvato.tlsipsdk.transport;

import com.api.hostapi;
import com.norvato.tlsipsdk.session.SipController;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Vector;

public class UdpControl extends Thread {

    private BufferedReader reader;
    private PrintWriter writer;
    private String remoteHost;
    private int remotePort;
    private InetAddress remoteAddress;
    private String logTag = "SipSDK_UDPControl";
    /**
     * The starting point of the port search. After binding it holds the bound port, which
     * getLocalPort reports.
     */
    private int localPort = 5061;
    /**
     * 40960 bytes. receive cuts a longer datagram to this size and discards the excess.
     */
    private static final int  maxPacketSize= 1024*40;
    /**
     * This is the same object the caller passed in, so received strings appear in the caller's
     * vector. Each Vector operation is synchronized.
     */
    private Vector<String> receivedMessages;
    private boolean running = false;
    private DatagramSocket socket = null;
    /**
     * Once stopClient4 shuts it down it is never recreated, so later sendMessage calls are
     * rejected and only logged.
     */
    private final java.util.concurrent.ExecutorService sender = java.util.concurrent.Executors.newSingleThreadExecutor();


    private String pendingData;

    /**
     * 初始化UdpControl的參數
     * @param remote_host
     * @param remote_port
     * @param recvM
     */
    public UdpControl(String remote_host,int remote_port, Vector<String> recvM) {
        try{
            remoteHost = remote_host;
            remotePort = remote_port;
            receivedMessages = recvM;
            // Assigned last, so if hostapi.getNameByIP throws, the other three fields are already
            // set and remoteAddress stays null. The error is only logged.
            remoteAddress = hostapi.getNameByIP(remoteHost);
        }catch (Exception ex){
            Log.d(logTag, "init UDPControl error!");
        }


    }

    /**
     * 尋找可用的localPort
     * @return
     */
    private int findAvailablePort() {
        // Starting from the default, this probes 5061, 5064, 5067 and so on in steps of 3 up to
        // 20000, and returns the first port that passes isPortAvailable. If none passes, the loop
        // ends and a RuntimeException is thrown.
        for (int port = localPort; port <= 20000; port+=3) {
            if(port>20000) port = localPort;
            if (isPortAvailable(port)) {
                Log.d(logTag, port + " is available");
                return port; // 找到可用端口
            }else{
                Log.d(logTag, port + " is not available");
            }
        }
        throw new RuntimeException("Could not find an available port between "+localPort+" and 10000");
    }

    public void stopClient4() {
        try {
            Log.d(logTag, "stopClient()");
            // Clearing the flag alone does not wake a blocked receive. Closing the socket below
            // makes receive throw, the loop's catch logs the exception, and the while check then
            // exits.
            running = false;
            // shutdown lets already queued sends run but rejects new ones. Queued sends that run
            // after the socket is closed fail and are logged.
            sender.shutdown();
            if(writer!=null) {
                writer.flush();
                writer.close();
            }
            reader = null;
            writer = null;
            pendingData = null;
        } catch (Exception ex) {
        }

        try{
            if(socket!=null) socket.close();;
        }catch (Exception ex){}

    }


    public void sendMessage(String msg) {
        // Sends run off the caller's thread, one after another in the order they were asked for.
        // Before run() has bound the socket, socket is null and the send error is only logged.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(logTag, "sendData=\n" + msg);
                    // getBytes uses the platform default charset, as does the decoding in run(),
                    // so both ends must agree on that charset.
                    byte[] rec_data = msg.getBytes();
                    DatagramPacket trp_out = new DatagramPacket(rec_data,
                            rec_data.length, remoteAddress,remotePort);
                    socket.send(trp_out);
                } catch (Exception ex) {
                    Log.d(logTag, "SendMessage() Error:" + ex);
                }
            }
        };

        try {
            sender.execute(runnable);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            Log.e(logTag, "Client stopped, message not sent", e);
        }
    }

    /**
     * A port counts as free only if both a TCP ServerSocket and a UDP DatagramSocket can be opened
     * on it. Both probes are closed in finally before the result is used, so another socket can
     * take the port before run() binds it.
     */
    public boolean isPortAvailable(int port) {
        DatagramSocket datagramSocket = null;
        ServerSocket serverSocket = null;
        try {
            //Tcp 偵測
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);

            //Udp 偵測
            datagramSocket = new DatagramSocket(port);
            datagramSocket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }

            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }


    /** The bound port; 0 until the socket is bound (localPort is only where the search starts until then). */
    public int getLocalPort() {
        return socket != null && socket.isBound() ? localPort : 0;
    }


    @Override
    public void run() {
        running = true;
        try {
            Log.d(logTag, "UdpC.run()");
            if(socket==null) {
                // 建立未綁定的 socket, 先設定選項再綁定本地 port
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);

                try {
                    localPort = findAvailablePort();
                    socket.bind(new InetSocketAddress(localPort));
                    Log.d(logTag, "bind local port: " + localPort);
                } catch (Exception ex) {
                    // The retry search starts again from localPort, which is the port that just
                    // failed to bind if the first search returned one. If the second bind also
                    // fails, the exception leaves the outer try and the finally block runs.
                    Log.d(logTag, "bind local port " + localPort + " Exception:" + ex.toString());
                    // 如果失敗 ==> 重新綁一個
                    localPort = findAvailablePort();
                    socket.bind(new InetSocketAddress(localPort));
                }


            }else{
                // An existing socket is reused without rebinding.
                Log.d(logTag, "UDPControl.run(), socket is not null");
            }


             while(running) {
                try {
                    // A fresh buffer is allocated per packet, so each string is built from its own
                    // bytes.
                    DatagramPacket trp_in = new DatagramPacket(new byte[maxPacketSize], maxPacketSize);
                    socket.receive(trp_in);

                    byte[] data = trp_in.getData();
                    // Only getLength() bytes are decoded, using the platform default charset.
                    String recdata = new String(data, 0, trp_in.getLength());

                    receivedMessages.add(recdata);
                }catch(Exception ex) {
                    Log.d(logTag,"Exception:"+ex.toString());
                }
            }

        } catch (SocketException ex) {
            Log.d(logTag,"SocketException:"+ex.toString());
        } catch (Exception ex) {
            Log.d(logTag,"Exception:"+ex.toString());
        }finally {
            // Runs however run() ends, so any stop, bind failure or other error closes the socket
            // and sets SipController.currentState to -1.
            stopClient4();
            Log.e(logTag, "UDP Socket closed");
            SipController sipController = SipController2.sipClient;
            SipController.currentState=-1;
        }
    }


}
