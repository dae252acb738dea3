/*
 * Carries one RTP media stream of a call over UDP. run binds the local port and starts the inner
 * QueueProcessor. It then loops receiving datagrams, parsing them, removing SRTP when the receiver
 * side is ready, tracking sequence numbers in the CallSession and appending packets to the shared
 * RTP_Queue. QueueProcessor drains that queue from its head, passing audio to the payload type's
 * Codec and H264 to a lazily made VideoDecoder, dropping packets to catch up and releasing them to
 * PacketPool. sendPacket stamps the SSRC, updates RTCP send stats, optionally protects the packet
 * and sends it to the remote address fixed at construction.
 */
package com.norvato.tlsipsdk.communication;

import com.norvato.tlsipsdk.SipSDKManager;
import com.norvato.tlsipsdk.audio.TonePlayer;
import com.norvato.tlsipsdk.communication.srtp2.SrtpManager;
import com.norvato.tlsipsdk.communication.rtcp.RtcpStats;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.media.Codec;
import com.norvato.tlsipsdk.util.Log;
import com.norvato.tlsipsdk.video.VideoDecoder;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Vector;

public class RtpSocket extends Thread {

	private String logTag = "SipSDK_RtpSocket";
	private DatagramSocket socket = null;
	private boolean running = false;
	private String localAddress = "";
	private int localPort = 11000;
	private int rtcpLocalPort = localPort + 1;
	private String remoteHostName = "";
	InetAddress remoteAddress = null;
	private int remotePort = 22222;

	String media_type = "audio";
	/**
	 * Packets the processor leaves waiting before it takes the head: 0 for audio and 10 for video,
	 * so late video packets can still be sorted in.
	 */
	int queue_size = 0;
	/**
	 * Sequence number of the first received packet; 0 means none has been seen yet.
	 */
	int m_initialSeq = 0;
	/**
	 * Count of packets handed to an audio codec, fed into the RTCP stats.
	 */
	private int sentPackets = 0;
	private int decodedCount = 0;

	private final QueueProcessor queueProcessor;
	private final Vector<RtpPacket> RTP_Queue;
	private CallSession callSession;

	long firstReceiveTime = 0, lastReceiveTime = 0, receivedBytes = 0;
	int receivedPackets = 0;
	/**
	 * Bitrates in kbit/s, set by updateBandwidth.
	 */
	long sendBitrate = 0, receiveBitrate = 0;

	PacketBuffer sendBuffer = new PacketBuffer(1500);
	DatagramPacket sendPacket = null;
	/**
	 * Stays 0 until the first send generates one.
	 */
	long ssrc = 0;
	long firstSendTime = 0, lastSendTime = 0, sentBytes = 0;
	int sendCount = 0;
	/**
	 * Starts at 100 so that the very first send failure is logged.
	 */
	int sendErrorCount = 100;
	long lastActivityTime = System.currentTimeMillis();
	/**
	 * Sequence number of the last video packet taken for decoding; 0 before the first.
	 */
	int lastSeqNumber = 0;
	private VideoDecoder videoDecoder = null;

	public RtpSocket(String localIp, int localPort, String remoteIp, int remotePort, TonePlayer mediaConfig, CallSession session) {
		this.localAddress = localIp;
		this.localPort = localPort;
		remoteHostName = remoteIp;
		try {
			// On an unknown host remoteAddress stays null, so every later send throws inside
			// sendPacket's try and only counts as a failure.
			remoteAddress = InetAddress.getByName(remoteIp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		this.remotePort = remotePort;
		RTP_Queue = new Vector<RtpPacket>();
		queueProcessor = new QueueProcessor(RTP_Queue, mediaConfig);
		callSession = session;
		// Video sessions keep a deeper queue and tag their log lines with "video".
		if (callSession.isVideo()) {
			media_type = "video";
			queue_size = 10;
		}
		logTag = logTag + "(" + media_type + ")";
		Log.w(logTag, " Socket init");
	}

	private void deliverVideoPacket(RtpPacket packet) {
		// The decoder is made on the first packet that finds a remote surface, at a fixed 240 by
		// 320; until then packets are released and skipped.
		if (videoDecoder == null) {
			if (SipSDKManager.getInstance().getRemoteSurface() == null) {
				PacketPool.release(packet);
				Log.d(logTag, "chechVideo getRemoteSurface()==null skip");
				return;
			}
			videoDecoder = new VideoDecoder(callSession, SipSDKManager.getInstance().getRemoteSurface(), 240, 320);
		}
		// A gap is only logged, e.g. 41 followed by 43; nothing is requested again.
		if (lastSeqNumber != 0 && lastSeqNumber + 1 != packet.getSequenceNumber())
			Log.e(logTag, "packet.getSequenceNumber(): wrong : " + packet.getSequenceNumber());
		// The number of the first decoded packet becomes the base sequence in the video stats.
		if (++decodedCount == 1)
			RtcpStats.getInstance().getVideoSend().recordSeq(packet.getSequenceNumber());
		RtcpStats.getInstance().getVideoSend().updateMaxSeq(packet.getSequenceNumber());
		RtcpStats.getInstance().getVideoSend().setReceivedPackets(decodedCount);
		lastSeqNumber = packet.getSequenceNumber();
		try {
			lastActivityTime = System.currentTimeMillis();
			videoDecoder.decodePacket(packet);
		} catch (Exception e) {
			Log.e(logTag, "e : " + e.toString());
			e.printStackTrace();
			return;
		}
	}

	private void updateBandwidth() {
		try {
			// Skipped until both directions span at least one millisecond, which also avoids
			// dividing by zero.
			if ((lastSendTime - firstSendTime) != 0 && (lastReceiveTime - firstReceiveTime) != 0) {
				// Integer kbit/s from bytes over milliseconds: 160000 bytes in 10000 ms gives
				// 160000*8/1000 = 1280, then 1280*1000/10000 = 128.
				sendBitrate = sentBytes * 8 / 1000 * 1000 / (lastSendTime - firstSendTime); // kbits/s
				receiveBitrate = receivedBytes * 8 / 1000 * 1000 / (lastReceiveTime - firstReceiveTime); // kbits/s

				if (callSession.isVideo()) {
					SipController2.callState.setVideoBW_send(sendBitrate);
					SipController2.callState.setVideoBW_receive(receiveBitrate);
				} else {
					SipController2.callState.setAudioBW_send(sendBitrate);
					SipController2.callState.setAudioBW_receive(receiveBitrate);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopRtp() {
		Log.w(logTag, " Socket stopRtp");
		setRunning(false);
		// run() clears socket as it ends, so it is read once
		DatagramSocket s = socket;
		if (s != null) {
			Log.w(logTag, " Socket stopRtp  socket.close() localRTPPort : " + localPort); 
			// Closing makes a blocked receive in run throw, so the loop rechecks running without
			// waiting for the 5 s timeout.
			s.close();
		}
		try {
			if (videoDecoder != null)
				videoDecoder.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		queueProcessor.stopProcessing();
	}

	public void sendPacket(RtpPacket packet) {
		// Before the bind, or after run has ended, the packet is dropped and returned to the pool.
		if (socket == null) {
			PacketPool.release(packet);
			Log.w(logTag, "send socket is null!!");
			return;
		}
		if (firstSendTime == 0)
			firstSendTime = System.currentTimeMillis();
		sendCount++;
		lastSendTime = System.currentTimeMillis();
		// One SSRC per socket, made on the first send and set on both the audio and the video
		// stats.
		if (ssrc == 0) {
			ssrc = RtpPacket.generateSsrc();
			RtcpStats.getInstance().getAudioSend().setSsrc(ssrc);
			RtcpStats.getInstance().getVideoSend().setSsrc(ssrc);
		}
		packet.setSsrc(ssrc);
		// the sender info of the next RTCP report: packets, payload octets, the latest RTP timestamp
		RtcpStats.StreamStats sent = callSession.isVideo() ? RtcpStats.getInstance().getVideoSend() : RtcpStats.getInstance().getAudioSend();
		sent.setPacketsSent(sendCount);
		sent.setBytesSent(sent.getBytesSent() + packet.getPayloadLength());
		sent.setTotalBytes(packet.getTimestamp());
		if (SrtpManager.getInstance().isReceiverReady()) {
			// The payload is encrypted, the header stays plain, and the 80-bit tag over both follows.
			int header = packet.getLength() - packet.getPayloadLength();
			// Sized for the packet plus the 10-byte tag, on the assumption that the encrypted
			// payload is exactly as long as the plain one.
			byte[] order = new byte[packet.getLength() + 10];
			System.arraycopy(packet.getBuffer(), 0, order, 0, header);
			boolean audio = isAudio(packet.getPayloadType());
			byte[] payload = (audio ?
					 SrtpManager.getInstance().encryptAudioRtp(packet.getPayload(), packet.getSsrc(), packet.getSequenceNumber()) :
					 SrtpManager.getInstance().encryptVideoRtp(packet.getPayload(), packet.getSsrc(), packet.getSequenceNumber()));
			System.arraycopy(payload, 0, order, header, payload.length);
			byte[] signed = java.util.Arrays.copyOf(order, packet.getLength());
			byte[] tag = audio ? SrtpManager.getInstance().decryptAudioRtcp(signed, packet.getSequenceNumber())
					: SrtpManager.getInstance().decryptVideoRtcp(signed, packet.getSequenceNumber());
			System.arraycopy(tag, 0, order, packet.getLength(), 10);
			 packet.setBuffer(order);
			 packet.refresh();
		}
		sendBuffer = packet.toPacketBuffer(0, packet);
		try {
			// One DatagramPacket is reused and only its data changes, so every send goes to the
			// address and port set at construction.
			if (null == sendPacket)
				sendPacket = new DatagramPacket(sendBuffer.data, 0, sendBuffer.getLength(), remoteAddress, remotePort);
			else {
				sendPacket.setData(sendBuffer.data, 0, sendBuffer.getLength());
			}
			// The first packet's bytes are left out because the send interval starts at its time.
			if (sendCount > 1) {
				sentBytes += sendBuffer.getLength();
			}
			socket.send(sendPacket);
		} catch (Exception e) {
			// The counter starts at 100, so the first failure logs and resets it; after that,
			// every 101st failure logs.
			sendErrorCount++;
			// log only every 100th failure
			if (sendErrorCount > 100) { 
				Log.w(logTag, "send socket closed!!");
				sendErrorCount = 0;
			} 
		}
		// The packet is released whether or not the send succeeded.
		PacketPool.release(packet);
	}

	private static boolean isAudio(int payloadType) {
		// These four payload types use the audio SRTP calls; every other type uses the video ones.
		return payloadType == 0 || payloadType == 8 || payloadType == 107 || payloadType == 111;
	}

	/** SRTP in: the tag checked, the payload decrypted; null (the packet dropped) when the tag is wrong. */
	private RtpPacket unprotect(RtpPacket p) {
		SrtpManager srtp = SrtpManager.getInstance();
		int seq = p.getSequenceNumber();
		boolean audio = isAudio(p.getPayloadType());
		int header = p.getLength() - p.getPayloadLength();
		// The rollover counter is set from this sequence number before the tag check and
		// decryption use it.
		if (audio) srtp.setAudioRoc(seq); else srtp.setVideoRoc(seq);
		if (!(audio ? srtp.verifyAudioAuthTag(p.getBuffer(), seq) : srtp.verifyVideoAuthTag(p.getBuffer(), seq))) {
			PacketPool.release(p);
			return null;
		}
		byte[] payload = audio ? srtp.decryptAudioRtp(p.getPayload(), p.getSsrc(), seq) : srtp.decryptVideoRtp(p.getPayload(), p.getSsrc(), seq);
		// The new buffer holds only the header plus the decrypted payload; any bytes after them in
		// the received buffer are left out.
		byte[] plain = java.util.Arrays.copyOf(p.getBuffer(), header + payload.length);
		System.arraycopy(payload, 0, plain, header, payload.length);
		p.setBuffer(plain);
		p.refresh();
		return p;
	}

	public void setRunning(boolean state) {
		running = state;
	}

	public boolean bindWithRetry(int tryCount) {
		int i = 0;
		// The <= test gives tryCount + 1 attempts, each failure followed by 500 ms; run's 10 means
		// up to 11 tries, about 5.5 s.
		while (i <= tryCount) {
			i++;
			Log.w(logTag, "rtpsocket bind try " + i);
			if (bindSocket()) {
				return true;
			}
			try {
				sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean getRunning() {
		return running;
	}

	public boolean bindSocket() {
		boolean result = false;
		try {
			socket = new DatagramSocket(localPort);
			socket.setReuseAddress(true);
			socket.setBroadcast(false);
			// The 5 s receive timeout lets run's loop wake and check running even when no traffic
			// arrives.
			socket.setSoTimeout(5000);
			result = true;
			Log.w(logTag, "rtpsocket bind ok 1");
		} catch (BindException e) {
			Log.w(logTag, "rtpsocket bind failed : " + e);
		} catch (Exception e) {
			Log.w(logTag, "rtpsocket Exception : " + e);
			e.printStackTrace();
		}
		return result;
	}

	public void run() {
		Log.w(logTag, "rtpsocket run");
		if (bindWithRetry(10)) {
			// One 1500-byte buffer is reused for every receive, and receive truncates longer
			// datagrams.
			byte[] buffer = new byte[1500];
			// The processor starts only after a successful bind, so if binding fails neither
			// thread processes packets.
			queueProcessor.start();
			Log.w(logTag, "rtpsocket run 2");
			DatagramPacket request = new DatagramPacket(buffer, buffer.length);

			while (running) {
				try {
					socket.receive(request);
					receivedPackets++;
					if (firstReceiveTime == 0)
						firstReceiveTime = System.currentTimeMillis();
					// The first datagram's bytes are left out because the receive interval starts
					// at its arrival.
					if (receivedPackets > 1) {
						receivedBytes += request.getLength();
					}
					// Bitrates refresh every 50 datagrams, including ones that fail to parse or
					// authenticate.
					if (receivedPackets % 50 == 0) {
						updateBandwidth();
					}
					RtpPacket p = RtpPacket.parse(request.getData(), request.getLength());
					if (p != null && SrtpManager.getInstance().isReceiverReady()) {
						p = unprotect(p);
					}
					if (p == null) {
						Log.e(logTag, "RtpSocket p is null ");
					} else {
						// A value of 0 means unset, so the first valid packet seeds initialSeq and
						// lastSeq.
						if (m_initialSeq == 0) {
							m_initialSeq = p.getSequenceNumber();
							callSession.initialSeq = m_initialSeq;
							callSession.lastSeq = m_initialSeq;
						}
						// extended past 65535, so that each wrap of the 16-bit number counts
						callSession.lastSeq += (short) (p.getSequenceNumber() - callSession.lastSeq);
						callSession.receivedCount++;
						// The session is told once at 10 and once at 100 received packets.
						if (callSession.receivedCount == 10L || callSession.receivedCount == 100L) {
							callSession.onReceiveProgress();
						}
						RTP_Queue.add(p);
						lastReceiveTime = System.currentTimeMillis();
					}
				} catch (SocketTimeoutException e) {
					Log.w(logTag, "rtpsocket Timeout");
				} catch (Exception e) {
					Log.w(logTag, "receive socket closed!!");
					try {
						sleep(300);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}
			}
			Log.w(logTag, "socket.close");
			// A final bitrate update is made before the socket is cleared; after that sendPacket
			// drops packets because socket is null.
			updateBandwidth();
			if (socket != null) {
				socket.close();
			}
			socket = null;
			Log.w(logTag, "socket.close 1");
		} else {
			Log.w(logTag, "rtpsocket bind failed .. not running!!");
		}
	}

	/**
	 * Sole consumer of RTP_Queue. It reads and removes only index 0 while run appends at the end,
	 * so the head stays the same between elementAt(0) and remove(0).
	 */
	class QueueProcessor extends Thread {

		RtpPacket packet;
		/**
		 * Cleared by stopProcessing; the loop sees it on its next pass and then releases whatever
		 * is still queued.
		 */
		boolean active = true;
		int max_size = 0;
		byte[] pcmData;
		short[] shortData;
		int last_seq = 0;
		final Vector<RtpPacket> RTP_Queue;
		final TonePlayer mediaConfig;

		public QueueProcessor(final Vector<RtpPacket> queue, TonePlayer config) {
			RTP_Queue = queue;
			mediaConfig = config;
		}

		public void stopProcessing() {
			active = false;
		}

		public void run() {
			try {
				while (active) {
					try {
						// Polls every 10 ms until more than queue_size packets are queued.
						if (RTP_Queue.size() <= queue_size) {
							try {
								Thread.sleep(10);
								continue;
							} catch (InterruptedException e) {
								Log.e(logTag, "sleep Exception:" + e.toString());
							}
							continue;
						}
						// video packets are reordered by sequence number when they arrive out of order
						if (callSession.isVideo()) {
							// A head older than the previous head means a late packet was appended
							// behind newer ones, so the whole queue is sorted before the head is
							// taken.
							if (RTP_Queue.elementAt(0).getSequenceNumber() < last_seq) {
								try {
									Log.w("RtpSocket(" + media_type + ")", "Collections.sort sort!!!!!!!!");
									Collections.sort(RTP_Queue);
								} catch (Exception e) {
									Log.e(logTag, "e : " + e.toString());
								}
							}
							last_seq = RTP_Queue.elementAt(0).getSequenceNumber();
						}
						if (max_size < RTP_Queue.size()) {
							max_size = RTP_Queue.size();
						}
					} catch (Exception e) {
						Log.e(getClass().getName(), e.getMessage());
						continue;
					}

					try {
						packet = RTP_Queue.elementAt(0);
						// While receiving is paused, each packet is released without being played.
						if (callSession.isReceivePaused()) {
							PacketPool.release(packet);
							RTP_Queue.remove(0);
							continue;
						}

						if (packet == null) {
							Log.w(logTag, "packet is null  ");
						}
						// The codec is looked up by payload type, and packets of unknown types are
						// dropped.
						Codec codec = callSession.getPayloadCodecs().get(packet.getPayloadType());
						if (codec == null) {
							Log.w(logTag, "NULL packet.getPayloadType() : " + packet.getPayloadType());
							PacketPool.release(packet);
							RTP_Queue.remove(0);
							continue;
						}
						// VP8 packets are removed from the queue without being decoded.
						if ("VP8".equals(codec.getName())) {
							RTP_Queue.remove(0);
							continue;
						}
						if ("H264".equals(codec.getName())) {
							deliverVideoPacket(packet);
							RTP_Queue.remove(0);
							continue;
						}
						if (SipController2.contactsLoaded == true) {
							codec.setSessionAndListener(packet, callSession.mediaListener);
							// With more than 10 queued and the codec reporting comfort noise for
							// this packet, the packet is dropped instead of played to shorten the
							// backlog.
							if (RTP_Queue.size() > 10 && codec.isComfortNoise()) {
								Log.d(logTag, "[DropMute] skip RTP_Queue.size()" + RTP_Queue.size());
								try {
									packet = RTP_Queue.elementAt(0);
									PacketPool.release(packet);
									RTP_Queue.remove(0);
								} catch (Exception e) {
									Log.d(logTag, e.toString());
									Log.d(logTag, " Process_RTP_Packet releaseObject error!!!");
								}
								continue;
							}
						} else {
							// queue has fallen too far behind: drop everything queued
							if (RTP_Queue.size() > 15) {
								// For example, with 16 queued all 16 are released, and playback
								// resumes from packets that arrive later.
								while (RTP_Queue.size() > 0) {
									Log.d(logTag, "skip RTP_Queue.size()" + RTP_Queue.size());
									try {
										packet = RTP_Queue.elementAt(0);
										PacketPool.release(packet);
										RTP_Queue.remove(0);
									} catch (Exception e) {
										Log.d(logTag, e.toString());
										Log.d(logTag, " Process_RTP_Packet releaseObject error!!!");
									}
								}
								continue;
							}
							codec.setSessionAndListener(packet, callSession.mediaListener);
						}
						sentPackets++;
						// The first packet given to a codec sets the base sequence for the audio
						// stats.
						if (sentPackets == 1) {
							RtcpStats.getInstance().getAudioSend().recordSeq(packet.getSequenceNumber());
						}
						RtcpStats.getInstance().getAudioSend().setReceivedPackets(sentPackets);
						RtcpStats.getInstance().getAudioSend().updateMaxSeq(packet.getSequenceNumber());
						// Runs after setSessionAndListener has given the codec this packet.
						codec.processFrame(null, 0);
						PacketPool.release(packet);
						RTP_Queue.remove(0);
						continue;
					} catch (Exception processError) {
						// On any processing error the head is still released and removed, so one
						// bad packet cannot block the queue.
						try {
							PacketPool.release(packet);
							RTP_Queue.remove(0);
							Log.e(logTag, " Process_RTP_Packet Thread error:" + processError.getMessage(), processError);
						} catch (Exception e) {
							Log.e(getClass().getName(), e.getMessage());
						}
					}
				}
				Log.d(logTag, "Max RTP_Queue.size():" + max_size);
			} catch (Exception e) {
				Log.d(logTag, e.toString());
				Log.d(logTag, " Process_RTP_Packet Thread Sleep error!!!");
			} finally {
				Log.d(logTag, "Process_RTP_Packet Thread finial Stop2");
			}

			// After stopping, every packet still queued is returned to the pool.
			while (RTP_Queue.size() > 0) {
				try {
					packet = RTP_Queue.elementAt(0);
					PacketPool.release(packet);
					RTP_Queue.remove(0);
				} catch (Exception e) {
					Log.d(logTag, e.toString());
					Log.d(logTag, " Process_RTP_Packet releaseObject error!!!");
				}
			}
		}
	}

}
