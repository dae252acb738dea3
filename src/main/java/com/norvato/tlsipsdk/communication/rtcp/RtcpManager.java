/*
 * Drives periodic RTCP sending and receiving for a call's audio and video streams from one shared
 * instance. attachConfig must run before startAudioRtcp or startVideoRtcp, because both read RTP
 * endpoints from the attached controller, and the audio start also runs the quality manager that
 * attachConfig creates. Each start opens an RtcpSocket, whose incoming packets go to RtcpParser,
 * and posts a message to a shared HandlerThread. Each report message sends a compound Sender
 * Report plus SDES built from RtcpStats and then re-posts itself, so reports repeat every
 * INTERVAL_MS until stopped. Stopping sends a BYE straight from the caller's thread, then stops
 * the socket and resets that stream's counters in RtcpStats.
 */
package com.norvato.tlsipsdk.communication.rtcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.norvato.tlsipsdk.communication.rtcp.packet.ReportBlock;
import com.norvato.tlsipsdk.communication.rtcp.packet.bye.ByePacket;
import com.norvato.tlsipsdk.communication.rtcp.packet.sdes.SdesPacket;
import com.norvato.tlsipsdk.communication.rtcp.packet.sender.SenderReport;
import com.norvato.tlsipsdk.communication.rtcp.parser.RtcpParser;
import com.norvato.tlsipsdk.communication.rtcp.socket.RtcpSocket;
import com.norvato.tlsipsdk.session.SipController;
import com.norvato.tlsipsdk.util.Log;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RTCP 管理核心類別。
 *
 * 管理音訊與視訊的 RTCP SenderReport 週期傳送、回報接收，
 * 以及結合 RtcpMonitor / RtcpQualityManager 進行品質監測與自動調整。
 *
 * <p>
 * RTCP 傳送週期預設為 {@value #INTERVAL_MS} 毫秒。
 * 使用 HandlerThread 進行週期性調度。
 */
public class RtcpManager {
    private static final String TAG = "RtcpManager";

    // Msg
    private static final int MSG_AUDIO_RTCP = 0x01;
    private static final int MSG_VIDEO_RTCP = 0x02;
    private static final int MSG_STOP_AUDIO = 0x03;
    private static final int MSG_STOP_VIDEO = 0x04;

    /**
     * Posted with a random delay of 10000 to 14999 ms, and sendSipInfo re-posts it after each send
     * for as long as sipInfoEnable holds.
     */
    private static final int MSG_SIP_INFO = 0x64;
    // Stream
    private static final int AUDIO_TYPE = 0;
    /**
     * scheduleReport and sendReport treat any type other than AUDIO_TYPE as video.
     */
    private static final int VIDEO_TYPE = 1;

    // RTCP Interval
    private static final int INTERVAL_MS = 5000;

    /**
     * All callers share this instance's sockets, handler and flags, so a second start for a stream
     * replaces the socket field held for that stream.
     */
    private static final RtcpManager inst = new RtcpManager();

    public static RtcpManager getInstance() {
        return inst;
    }

    // Flag
    private boolean enabled = true;
    /**
     * Set by startVideoRtcp and cleared by stopVideoRtcp; sendSipInfo and scheduleSipInfo both
     * check it, so a SIP info message still queued after the stop does nothing.
     */
    private boolean sipInfoEnable = false;

    /**
     * Created in attachConfig, started only by startAudioRtcp and stopped only by stopAudioRtcp.
     */
    private RtcpQualityManager mQualityManager;

    // Socket
    private RtcpSocket audioSocket;
    private RtcpSocket videoSocket;



    // Handler Thread
    private HandlerThread thread;
    /**
     * Bound to the looper of thread; both are null until ensureHandlerThread runs, and again after
     * stopAudioRtcp releases them.
     */
    private Handler handler;

    /**
     * Sends one report now and posts the same message type again after INTERVAL_MS, which is what
     * keeps the loop alive; removing the pending message, as stopVideoRtcp does, or quitting the
     * looper ends it.
     */
    private void scheduleReport(int type) {
        Message msg = new Message();
        if (AUDIO_TYPE == type) {
            sendAudioRtcp();
            msg.what = MSG_AUDIO_RTCP;
        } else {
            sendVideoRtcp();
            msg.what = MSG_VIDEO_RTCP;
        }
        handler.sendMessageDelayed(msg, INTERVAL_MS);
    }

    /**
     * Runs on the handler thread for queued messages, but the stop methods also call it directly
     * on the caller's thread; it does nothing once the handler thread has been interrupted.
     */
    private void dispatchMessage(Message msg) {
        if (thread != null && thread.isInterrupted()) {
            return;
        }
        if (msg.what == MSG_AUDIO_RTCP) {
            scheduleReport(AUDIO_TYPE);
        } else if (msg.what == MSG_VIDEO_RTCP) {
            scheduleReport(VIDEO_TYPE);
        } else if (msg.what == MSG_STOP_AUDIO) {
            sendReport(AUDIO_TYPE);
        } else if (msg.what == MSG_STOP_VIDEO) {
            sendReport(VIDEO_TYPE);
        } else if (msg.what == MSG_SIP_INFO) {
            sendSipInfo();
        }
    }

    /**
     * Sends a BYE carrying the stream's send SSRC through that stream's socket, so the socket must
     * still be open, which is why the stop methods call this before stopping it.
     */
    private void sendReport(int type) {
        ByePacket pkt = new ByePacket();
        if (type == AUDIO_TYPE) {
            pkt.setHeader(1, RtcpStats.getInstance().getAudioSend().getSsrc());
            pkt.encode();
            audioSocket.send(pkt.getBytes2());
        } else {
            pkt.setHeader(1, RtcpStats.getInstance().getVideoSend().getSsrc());
            pkt.encode();
            videoSocket.send(pkt.getBytes2());
        }
    }

    /**
     * Builds a Sender Report followed by SDES from the audio send stats and sends them as one
     * datagram. After the report block is built from the current stats, the base is moved to the
     * block's highest seq and cycle count, and priorReceived is set to the current received count,
     * so the next interval's fraction lost counts only packets after this report.
     */
    private void sendAudioRtcp() {
        // Sender Report
        SenderReport sr = new SenderReport();
        sr.setHeader(1, RtcpStats.getInstance().getAudioSend().getSsrc());
        sr.setSenderInfo(
                RtcpStats.getInstance().getAudioSend().getTotalBytes(),
                RtcpStats.getInstance().getAudioSend().getPacketsSent(),
                RtcpStats.getInstance().getAudioSend().getBytesSent());
        sr.addReportBlock(RtcpStats.getInstance().getAudioSend());
        sr.encode();

        // The compute calls below store their results in the stats object as well as returning
        // them.
        Log.d(TAG, "-----------SEND AUDIO RTCP------------");
        Log.d(TAG, "rtp timestamp: " + RtcpStats.getInstance().getAudioSend().getTotalBytes());
        Log.d(TAG, "total pkt: " + RtcpStats.getInstance().getAudioSend().getPacketsSent());
        Log.d(TAG, "total size: " + RtcpStats.getInstance().getAudioSend().getBytesSent());
        Log.d(TAG, "cumulative packets lost: " + RtcpStats.getInstance().getAudioSend().computeCumulativeLost());
        Log.d(TAG, "fraction lost: " + RtcpStats.getInstance().getAudioSend().computeFractionLost());

        // SDES
        SdesPacket sdes = new SdesPacket();
        sdes.setHeader(1, RtcpStats.getInstance().getAudioSend().getSsrc());
        sdes.setCname("TL812 Soft Phone");
        sdes.encode();

        // Compound
        ByteBuffer compound = ByteBuffer.allocate(sr.getBytes2().length + sdes.getBytes2().length);
        compound.put(sr.getBytes2());
        compound.put(sdes.getBytes2());

        // Update base sequence number for the next rtcp interval.
        RtcpStats.getInstance().getAudioSend().setSeqBase(
                ((ReportBlock) sr.getReportBlocks().get(0)).getHighestSeq(),
                ((ReportBlock) sr.getReportBlocks().get(0)).getSeqCycles());

        // Set prior received number.
        RtcpStats.getInstance().getAudioSend().setPriorReceived(
                RtcpStats.getInstance().getAudioSend().getReceivedPackets());

        // Send this compound to out side.
        audioSocket.send(compound.array());

    }

    /**
     * Follows the same steps as sendAudioRtcp, on the video send stats and the video socket.
     */
    private void sendVideoRtcp() {
        // Sender Report
        SenderReport sr = new SenderReport();
        sr.setHeader(1, RtcpStats.getInstance().getVideoSend().getSsrc());
        sr.setSenderInfo(
                RtcpStats.getInstance().getVideoSend().getTotalBytes(),
                RtcpStats.getInstance().getVideoSend().getPacketsSent(),
                RtcpStats.getInstance().getVideoSend().getBytesSent());
        sr.addReportBlock(RtcpStats.getInstance().getVideoSend());
        sr.encode();

        Log.d(TAG, "-----------SEND VIDEO RTCP------------");
        Log.d(TAG, "rtp timestamp: " + RtcpStats.getInstance().getVideoSend().getTotalBytes());
        Log.d(TAG, "total pkt: " + RtcpStats.getInstance().getVideoSend().getPacketsSent());
        Log.d(TAG, "total size: " + RtcpStats.getInstance().getVideoSend().getBytesSent());
        Log.d(TAG, "cumulative packets lost: " + RtcpStats.getInstance().getVideoSend().computeCumulativeLost());
        Log.d(TAG, "fraction lost: " + RtcpStats.getInstance().getVideoSend().computeFractionLost());

        // SDES
        SdesPacket sdes = new SdesPacket();
        sdes.setHeader(1, RtcpStats.getInstance().getVideoSend().getSsrc());
        sdes.setCname("TL812 Soft Phone");
        sdes.encode();

        // Compound
        ByteBuffer compound = ByteBuffer.allocate(sr.getBytes2().length + sdes.getBytes2().length);
        compound.put(sr.getBytes2());
        compound.put(sdes.getBytes2());

        // Update base sequence number for the next rtcp interval.
        RtcpStats.getInstance().getVideoSend().setSeqBase(
                ((ReportBlock) sr.getReportBlocks().get(0)).getHighestSeq(),
                ((ReportBlock) sr.getReportBlocks().get(0)).getSeqCycles());

        // Set prior received number.
        RtcpStats.getInstance().getVideoSend().setPriorReceived(
                RtcpStats.getInstance().getVideoSend().getReceivedPackets());


        // Send this compound to out side.
        videoSocket.send(compound.array());

    }

    /**
     * Sends the audio and video loss figures to the audio RTP peer's address as a SIP text message
     * holding JSON, with keys audio and video that each hold fractionLost and
     * cumulativePacketsLost, and then re-posts itself.
     */
    private void sendSipInfo() {
        if (!sipInfoEnable) {
            return;
        }
        Log.w(TAG, "sendRtcpSipInfo");
        JSONObject info = new JSONObject();
        JSONObject audio = new JSONObject();
        JSONObject video = new JSONObject();

        try {
            audio.put("fractionLost", RtcpStats.getInstance().getAudioSend().computeFractionLost());
            audio.put("cumulativePacketsLost", RtcpStats.getInstance().getAudioSend().computeCumulativeLost());

            video.put("fractionLost", RtcpStats.getInstance().getVideoSend().computeFractionLost());
            video.put("cumulativePacketsLost", RtcpStats.getInstance().getVideoSend().computeCumulativeLost());

            info.put("audio", audio);
            info.put("video", video);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Sent even if a put above threw, carrying whatever keys were added before the exception.
        mConfig.sendTextMessage(mConfig.audioRtp.getPeer().getAddress(),
                info.toString());


        scheduleSipInfo();
    }

    private void scheduleSipInfo() {
        if (!sipInfoEnable) {
            return;
        }
        Message msg = new Message();
        msg.what = MSG_SIP_INFO;

        SecureRandom r = new SecureRandom();
        // nextInt(INTERVAL_MS) yields 0 to 4999, so messages are spaced 10.0 to just under 15
        // seconds apart.
        int delay = 10000 + r.nextInt(INTERVAL_MS); // mSec
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Installs the listener before starting the socket; received packets go to RtcpParser with
     * stream index 0 here and 1 in startVideoReceiver.
     */
    private void startAudioReceiver() {
        audioSocket.setListener(new RtcpSocket.RtcpListener() {
            @Override
            public void onPacket(byte[] packet) {
                Log.d(TAG, "[Audio Rtcp Socket] onDataReceived: " + packet.length);
                RtcpParser.getInstance().parse(packet, 0);
            }
        });

        audioSocket.start();
    }

    private void startVideoReceiver() {
        videoSocket.setListener(new RtcpSocket.RtcpListener() {
            @Override
            public void onPacket(byte[] packet) {
                Log.d(TAG, "[Video Rtcp Socket] onDataReceived: " + packet.length);
                RtcpParser.getInstance().parse(packet, 1);
            }
        });

        videoSocket.start();
    }

    private RtcpManager() {
    }

    /**
     * Creates the thread and handler only when either one is missing, so repeated starts share one
     * thread; after stopAudioRtcp nulls them, the next start creates a new pair.
     */
    private void ensureHandlerThread() {
        if (thread == null || handler == null) {
            // An extra HandlerThread to perform the workflow.
            thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Skip if the handler thread has already been released.
                    if (thread != null && handler != null) {
                        RtcpManager.this.dispatchMessage(msg);
                    }
                }
            };
        }
    }

    // SipController
    private SipController mConfig;
    /**
     * Must precede any start call, because it also builds the quality manager from the
     * controller's audio and video RTP sessions.
     */
    public void attachConfig(SipController config) {
        mConfig = config;

        // Init monitor
        mQualityManager = new RtcpQualityManager(mConfig.audioRtp, mConfig.videoRtp);
    }

    // RTCP 啟動/停止
    @Deprecated
    public void startAudioRtcpLocal(String localIp, int localRtcpPort,
                               String remoteIp, int remoteRtcpPort) {
        // Unlike startAudioRtcp, takes the endpoints as arguments, sends its first report at once
        // instead of after INTERVAL_MS, and does not start the quality manager.
        if (!enabled) {
            return;
        }
        audioSocket = new RtcpSocket(localIp, localRtcpPort, remoteIp, remoteRtcpPort);
        startAudioReceiver();
        Log.d(TAG, "Start Audio RTCP in Local: " + localIp + ":" + localRtcpPort + " Remote : " + remoteIp + ":" + remoteRtcpPort);
        ensureHandlerThread();
        // Plan for the first audio RTCP event immediately.
        Message msg = new Message();
        msg.what = MSG_AUDIO_RTCP;
        handler.sendMessageDelayed(msg, 0);
    }

    /**
     * Only the start and stop methods read this flag, so turning it off during a call also makes
     * the stop methods return without sending a BYE.
     */
    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public void startAudioRtcp() {
        if (!enabled) {
            return;
        }

        String localIp = mConfig.audioRtp.getLocalIp();
        // RTCP uses the port after the RTP port; for example, local RTP 4000 gives local RTCP
        // 4001, and the remote side follows the same rule.
        int localRtcpPort = mConfig.audioRtp.getLocalPort() + 1;
        String remoteIp = mConfig.audioRtp.getRemoteIp();
        int remoteRtcpPort = mConfig.audioRtp.getRemotePort() + 1;

        audioSocket = new RtcpSocket(localIp, localRtcpPort, remoteIp, remoteRtcpPort);
        startAudioReceiver();
        Log.d(TAG, "Start Audio RTCP: " + localIp + ":" + localRtcpPort + " Remote : " + remoteIp + ":" + remoteRtcpPort);
        ensureHandlerThread();
        // The quality manager is started only on the audio path, and stopAudioRtcp stops it.
        mQualityManager.start();

        // Plan for the first audio RTCP event.
        Message msg = new Message();
        msg.what = MSG_AUDIO_RTCP;

        // The first report goes out after one full interval, and scheduleReport then keeps the
        // 5000 ms cycle.
        handler.sendMessageDelayed(msg, INTERVAL_MS);
    }

    /**
     * Video counterpart of startAudioRtcpLocal: the first report goes out at once, and no SIP info
     * messages are scheduled.
     */
    @Deprecated
    public void startVideoRtcpLocal(String localIp, int localRtcpPort,
                               String remoteIp, int remoteRtcpPort) {
        if (!enabled) {
            return;
        }
        videoSocket = new RtcpSocket(localIp, localRtcpPort, remoteIp, remoteRtcpPort);
        startVideoReceiver();
        Log.d(TAG, "Start Video RTCP in Local: " + localIp + ":" + localRtcpPort + " Remote : " + remoteIp + ":" + remoteRtcpPort);
        ensureHandlerThread();
        // Plan for the first video RTCP event immediately.
        Message msg = new Message();
        msg.what = MSG_VIDEO_RTCP;
        handler.sendMessageDelayed(msg, 0);
    }

    public void startVideoRtcp() {
        if (!enabled) {
            return;
        }

        String localIp = mConfig.videoRtp.getLocalIp();
        int localRtcpPort = mConfig.videoRtp.getLocalPort() + 1;
        String remoteIp = mConfig.videoRtp.getRemoteIp();
        int remoteRtcpPort = mConfig.videoRtp.getRemotePort() + 1;

        videoSocket = new RtcpSocket(localIp, localRtcpPort, remoteIp, remoteRtcpPort);
        startVideoReceiver();
        Log.d(TAG, "Start Video RTCP: " + localIp + ":" + localRtcpPort + " Remote : " + remoteIp + ":" + remoteRtcpPort);
        ensureHandlerThread();

        // Plan for the first video RTCP event until stopped.
        Message msg = new Message();
        msg.what = MSG_VIDEO_RTCP;
        handler.sendMessageDelayed(msg, INTERVAL_MS);

        // SIPInfo for RTCP Data
        sipInfoEnable = true;
        // sipInfoEnable must already be true at this point, since scheduleSipInfo returns early
        // otherwise.
        scheduleSipInfo();
    }

    // Stop currently active audio stream and clean up its resources.
    public void stopAudioRtcp() {
        if (!enabled) {
            return;
        }

        Log.d(TAG, "Stop Audio RTCP.");
        // Hand the BYE to the socket now: the handler thread is released just below.
        Message msg = new Message();
        msg.what = MSG_STOP_AUDIO;
        dispatchMessage(msg);
        // Clean up the handler thread.
        thread.quitSafely();
        // quitSafely drops messages due later, including the video report loop that shares this
        // handler; any message that is still delivered is skipped because handler and thread are
        // nulled below.
        handler.getLooper().quitSafely();
        handler = null;
        thread = null;

        if (audioSocket != null) {
            audioSocket.stop();
        }
        // Clears video counters as well as audio.
        RtcpStats.getInstance().resetAll();

        // stop monitor
        mQualityManager.stop();
    }

    // Stop currently active video stream and clean up its resources.
    public void stopVideoRtcp() {
        if (!enabled) {
            return;
        }

        Log.d(TAG, "Stop Video RTCP.");

        // Clearing this first turns any queued SIP info message into a no-op.
        sipInfoEnable = false;
        if (handler != null) {
            // Removes only the video report loop; the audio loop on the same handler keeps
            // running.
            handler.removeMessages(MSG_VIDEO_RTCP);
        }

        // Hand the BYE to the socket now, before it stops.
        Message msg = new Message();
        msg.what = MSG_STOP_VIDEO;
        // Also works after stopAudioRtcp has released the thread.
        dispatchMessage(msg);

        if (videoSocket != null) {
            videoSocket.stop();
        }
        // Audio counters are left intact, so a running audio stream keeps reporting.
        RtcpStats.getInstance().resetVideo();
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
