/*
 * Records call audio to a raw file on its own thread. Producers push sample buffers onto a send
 * queue and a receive queue, and each push wakes the thread. Each pass writes one chunk: a send
 * buffer mixed with a receive buffer when both directions are enabled, otherwise the buffer of the
 * one enabled direction. stopRecording ends the loop; run then closes the stream and passes the
 * file and sampleRate to WavFile.writeWav. Buffers still queued at that point are not written.
 */
package com.norvato.tlsipsdk.communication;

import com.norvato.tlsipsdk.a.crypto.WavFile;
import com.norvato.tlsipsdk.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RtpRecorder extends Thread {
	private final String logTag = "SipSDK_RtpRecorder";
	private boolean sendEnabled;
	private boolean receiveEnabled;
	private BlockingQueue<byte[]> sendQueue;
	private BlockingQueue<byte[]> receiveQueue;
	/**
	 * Read only for the WAV conversion at the end of run; the default is 8000.
	 */
	private int sampleRate;
	String filePath;
	/**
	 * Stays null when opening fails; every write then throws inside writeToFile, which only prints
	 * the exception.
	 */
	FileOutputStream outputStream;
	private boolean running = false;

	public RtpRecorder() {
		super();
		sendEnabled = false;
		receiveEnabled = false;
		sendQueue = new LinkedBlockingQueue<byte[]>();
		receiveQueue = new LinkedBlockingQueue<byte[]>();
		sampleRate = 8000;
		filePath = "/sdcard/1.pcm";
		outputStream = null;
		try {
			// The file is named by the current time to the second and opened in append mode, so
			// two recorders started in the same second share one file.
			filePath = "/sdcard/" + timestampFileName() + ".pcm";
			outputStream = new FileOutputStream(filePath, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public RtpRecorder(String fileName) {
		super();
		sendEnabled = false;
		receiveEnabled = false;
		sendQueue = new LinkedBlockingQueue<byte[]>();
		receiveQueue = new LinkedBlockingQueue<byte[]>();
		sampleRate = 8000;
		outputStream = null;
		try {
			filePath = fileName;
			outputStream = new FileOutputStream(filePath, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	// Mixes two equally long sample buffers, attenuated and clipped to [-1, 1]
	private byte[] mixSamples(byte[] raw1, byte[] raw2) {
		// Unequal lengths give null, and writeToFile only prints the resulting exception, so that
		// pair of buffers is lost.
		if (raw1.length != raw2.length) {
			return null;
		}
		int rawLen = raw1.length;
		byte[] newRaw = new byte[rawLen];
		for (int i = 0; i < rawLen; i++) {
			// Bytes are read as signed 8-bit samples, so -128..127 maps to -1.0..0.99.
			float val1 = raw1[i] / 128.0F;
			float val2 = raw2[i] / 128.0F;
			// Example: 100 and 100 give 0.78 + 0.78 = 1.56, times 0.8 is 1.25, which is clipped
			// and written as 127; 40 and -20 give 0.156 times 0.8 = 0.125, written as 16.
			float tmp = (float) ((val1 + val2) * 0.8);
			if (tmp >= 1.0F) {
				// Clipped just below 1.0 because 1.0 * 128 = 128 would wrap to -128 in the byte
				// cast.
				tmp = 127.0F / 128.0F;
			}
			if (tmp < -1.0F) {
				tmp = -1.0F;
			}
			newRaw[i] = (byte) (tmp * 128.0F);
		}
		return newRaw;
	}

	private String timestampFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(date);
	}

	private void writeNextChunk() {
		// With both directions on, a chunk is written only when each queue holds a buffer, so the
		// nth send buffer is always mixed with the nth receive buffer.
		if (sendEnabled & receiveEnabled) {
			if ((sendQueue.size() > 0) & (receiveQueue.size() > 0)) {
				byte[] newBytes = mixSamples(sendQueue.poll(), receiveQueue.poll());
				writeToFile(newBytes);
			}
		} else if (sendEnabled) {
			if (sendQueue.size() > 0) {
				byte[] newBytes = sendQueue.poll();
				writeToFile(newBytes);
			}
		} else if (receiveEnabled) {
			if (receiveQueue.size() > 0) {
				byte[] newBytes = receiveQueue.poll();
				writeToFile(newBytes);
			}
		}
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Opens a new stream that truncates the file; this path is also the one converted when run
	 * ends.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
		try {
			outputStream = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void setSendEnabled(boolean enabled) {
		sendEnabled = enabled;
	}

	public void offerSendPacket(byte[] rawPacket) {
		sendQueue.offer(rawPacket);
		synchronized (this) {
			notify();
		}
	}

	public void setReceiveEnabled(boolean enabled) {
		receiveEnabled = enabled;
	}

	public void offerReceivePacket(byte[] mediaData) {
		Log.d(logTag, "putReceiverQueue");
		receiveQueue.offer(mediaData);
		synchronized (this) {
			notify();
		}
	}

	public boolean getSendEnabled() {
		return sendEnabled;
	}

	public void writeToFile(byte[] data) {
		try {
			outputStream.write(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getReceiveEnabled() {
		return receiveEnabled;
	}

	public void closeOutput() {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void startRecording() {
		// Set before start so that the new thread's loop does not exit at once.
		running = true;
		start();
	}

	public void stopRecording() {
		Log.d(logTag, "stopRecord");
		running = false;
		synchronized (this) {
			notify();
		}
	}

	public void run() {
		Log.d(logTag, "Record run");
		while (running) {
			writeNextChunk();
			// The thread waits only when both queues are empty; otherwise it loops again straight
			// away.
			if (sendQueue.isEmpty() & receiveQueue.isEmpty()) {
				try {
					synchronized (this) {
						// Rechecked under the monitor: producers notify only while holding it, so
						// an offer or a stop made after the first check still wakes this wait.
						if (running && sendQueue.isEmpty() & receiveQueue.isEmpty()) {
							wait();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		closeOutput();
		// converts the raw recording, passing its path without the ".pcm" extension
		WavFile.writeWav(filePath, filePath.substring(0, filePath.length() - 4), sampleRate);
		Log.d(logTag, "Record stop");
	}

}
