/*
 * Runs a plain TCP connection on its own thread: run() resolves the host through hostapi,
 * connects, and appends each chunk read from the socket to the shared messages vector until the
 * stream ends or running is cleared. Outgoing text goes through sendMessage, which queues each
 * write on a single-thread executor, so writes happen in call order and off the caller's thread.
 * When the loop ends, the socket is closed, stopClient2 clears the streams and executor, and
 * SipController2.sipClient.currentState is set to -1. Sends queued before run() has created the
 * writer find it null and are dropped.
 */
package com.norvato.tlsipsdk.transport;

import com.api.hostapi;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class TcpClient extends Thread {
	// 日誌打印標識
	private String logTag = "SipSDK_TCPControl";
	// 定義變量
	public interface MessageListener {
		void onMessage(String message);
	}
	/**
	 * Read size in chars is 40 × 1024 = 40960, so longer incoming data is split across several
	 * vector entries.
	 */
	private static final int BUFFER_SIZE = 1024 * 40;
	private PrintWriter writer;
	private MessageListener listener;

	private String received;
	private String host = "";
	private int port = 0;
	private int localPort = 0;
	private BufferedReader reader; // 從Socket獲取buf
	private Vector<String> messages; // 消息隊列

	private boolean running = false;
	public Socket socket = null;
	/**
	 * With a single worker, queued sends run one at a time in submission order; after shutdown()
	 * further execute calls are rejected.
	 */
	private final java.util.concurrent.ExecutorService sender = java.util.concurrent.Executors.newSingleThreadExecutor();
	public void stopClient2() {
		try {
			Log.d(logTag, "stopClient()");
			// The read loop checks this flag only after a blocking read returns; closing the
			// socket below is what ends a read already waiting.
			running = false;
			sender.shutdown();
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			listener = null;
			reader = null;
			writer = null;
			received = null;
		} catch (Exception e) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
	}
	public TcpClient(MessageListener listener) {

		this.listener = listener;
	}
	/**
	 * Constructor that run() relies on; messages is the caller's vector, so each appended chunk is
	 * visible to the caller at once.
	 */
	public TcpClient(String ipAddress, int port, Vector<String> messages) {
		this.host = ipAddress;
		this.port = port;
		this.messages = messages;
	}
	public void sendMessage(final String message) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (writer != null) {
					Log.d(logTag, "Sending: " + message);
					writer.print(message);
					writer.flush();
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
	 * Stays 0 until run() has connected, then holds the socket's local port.
	 */
	public int getLocalPort() {
		return localPort;
	}

	@Override
	public void run() {
		running = true;
		try {
			InetAddress serverAddr = hostapi.getNameByIP(host);
			Log.e(logTag, "Client: Connecting...");
			socket = new Socket(serverAddr, port);
			try {
				// 判断客户端和服务器是否连接成功
				if (socket.isConnected()) {
					Log.e(logTag, "Socket Connected!!!");
					localPort = socket.getLocalPort();
					Log.e(logTag, "socket.getLocalAddress().toString() = " + hostapi.getSocketLocalIPAddress(socket));
					Log.e(logTag, "socket.getLocalPort() = " + socket.getLocalPort());
					Log.e(logTag, "socket.getPort() = " + socket.getPort());
				}
				writer = new PrintWriter(socket.getOutputStream());
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				char[] buffer = new char[BUFFER_SIZE];
				int numberOfCharactersRead = 0;

				while (running) {
					// Blocks until data, end of stream (-1) or a socket error; e.g. 300 chars
					// arriving returns 300 and queues a 300-char string.
					numberOfCharactersRead = reader.read(buffer);
					if (numberOfCharactersRead == -1) break;
					if (numberOfCharactersRead != -1) {
						// The whole buffer becomes a string and is cut to the count just read, so
						// chars left over from an earlier, longer read are not queued.
						received = new String(buffer);
						received = received.substring(0, numberOfCharactersRead);
					}
					if (received != null) {
						messages.add(received);
					}
					received = null;
				}

				Log.e(logTag, "Received Server Message: " + received);
			} catch (Exception ex) {
				Log.e(logTag, "Received Server Error: ", ex);
			} finally {
				// Runs after a normal end of the loop and after a read error alike, so in both
				// cases the socket is closed before currentState is reset.
				socket.close();
				stopClient2();
				Log.e(logTag, "TCP Socket closed");
				SipController2.sipClient.currentState = -1;
			}
		} catch (Exception e) {
			Log.e(logTag, "Client: Error", e);
		}
	}

}
