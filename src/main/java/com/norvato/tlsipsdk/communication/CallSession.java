package com.norvato.tlsipsdk.communication;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.norvato.tlsipsdk.audio.AudioPlayer;
import com.norvato.tlsipsdk.media.Codec;
import com.norvato.tlsipsdk.media.CodecList;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;
import com.norvato.tlsipsdk.video.PreviewEncoder;

import java.util.HashMap;
import java.util.Map;

/**
 * One media stream of a call (the controller's audioRtp or videoRtp): its RTP socket, the
 * negotiated codec, the receive counters RtpSocket keeps, and the sending side — the microphone
 * for audio, the camera (through CameraController and PreviewEncoder) for video.
 */
public class CallSession {
    private static final String TAG = "SipSDK_CallSession";

    /** Call-ID and the peer's SIP address of the call this stream belongs to. */
    public static class CallInfo {
        private final String callId;
        private final String address;

        public CallInfo(String callId, String address) {
            this.callId = callId;
            this.address = address;
        }

        public String getCallId() {
            return callId;
        }

        public String getAddress() {
            return address;
        }
    }

    public int initialSeq = 0;
    public int lastSeq = 0;
    public long receivedCount = 0;
    public E2eeManager mediaListener = new E2eeManager();

    private final boolean video;
    private final CallInfo callInfo;
    private final String localIp, remoteIp;
    private final int localPort, remotePort;
    private final int payloadType;
    private final Codec codec;
    private final Map<Integer, Codec> payloadCodecs = new HashMap<Integer, Codec>();
    private RtpSocket rtpSocket;
    private CameraController cameraController;
    private Thread microphone;
    private volatile boolean running = false;
    private volatile boolean muted = false;
    private volatile boolean receivePaused = false;
    private int sequence = (int) (Math.random() * 0x7FFF);
    private long timestamp = (long) (Math.random() * 0x7FFFFFFF);

    public CallSession(boolean video, CallInfo callInfo, String localIp, int localPort,
                       String remoteIp, int remotePort, int payloadType, String codecName) {
        this.video = video;
        this.callInfo = callInfo;
        this.localIp = localIp;
        this.localPort = localPort;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.payloadType = payloadType;
        Codec named = codecName == null ? null : CodecList.getByName(codecName);
        this.codec = named != null ? named : CodecList.getByPayloadType(payloadType);
        if (codec != null) {
            payloadCodecs.put(payloadType, codec);
        }
    }

    /** Opens the RTP socket and starts sending: the microphone for audio, the camera for video. */
    public void start() {
        running = true;
        if (!video && SipController2.audioPlayer == null) {
            SipController2.audioPlayer = new AudioPlayer(SipController2.getContext());
        }
        rtpSocket = new RtpSocket(localIp, localPort, remoteIp, remotePort, null, this);
        rtpSocket.setRunning(true);
        rtpSocket.start();
        if (video) {
            cameraController = new CameraController();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cameraController.startCamera();
                }
            }).start();
        } else if (codec != null) {
            microphone = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordLoop();
                }
            }, "mic");
            microphone.start();
        }
    }

    private void recordLoop() {
        int samples = codec.getSamplesPerFrame();
        int minSize = AudioRecord.getMinBufferSize(codec.getSampleRate(), AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, codec.getSampleRate(),
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, samples * 4));
            recorder.startRecording();
            short[] frame = new short[samples];
            boolean first = true;
            while (running) {
                int read = recorder.read(frame, 0, samples);
                if (read <= 0) {
                    Thread.sleep(codec.getFrameDuration());
                    continue;
                }
                if (muted || receivePaused) {
                    java.util.Arrays.fill(frame, (short) 0);
                } else {
                    for (int i = 0; i < read; i++) {
                        frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, frame[i] * SipController2.volumeGain));
                    }
                }
                byte[] payload = codec.encode(frame);
                if (SipController2.simVerified && !mediaListener.authFailed && mediaListener.sessionReady) {
                    payload = mediaListener.encrypt(payload);
                }
                sendPayload(payload, payload.length, samples, first);
                first = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "microphone: " + e);
        } finally {
            if (recorder != null) {
                recorder.release();
            }
        }
    }

    /** Sends one payload as the next RTP packet of this stream; timestamp steps by the samples it covers. */
    public synchronized void sendPayload(byte[] payload, int length, int timestampStep, boolean marker) {
        if (rtpSocket == null || codec == null) {
            return;
        }
        rtpSocket.sendPacket(RtpPacket.create(payloadType, sequence, timestamp, marker, payload, length));
        sequence = (sequence + 1) & 0xFFFF;
        timestamp = (timestamp + timestampStep) & 0xFFFFFFFFL;
    }

    public void stop() {
        running = false;
        if (cameraController != null) {
            cameraController.releaseCamera();
        }
        if (rtpSocket != null) {
            rtpSocket.stopRtp();
        }
    }

    public boolean isVideo() {
        return video;
    }

    /** The peer has started sending (RtpSocket calls this at the 10th and 100th packet): early media replaces the local ringback. */
    public void onReceiveProgress() {
        Log.d(TAG, (video ? "video" : "audio") + " packets received: " + receivedCount);
        if (!video && SipController2.ringtonePlayer != null && SipController2.ringtonePlayer.ringing) {
            SipController2.stopRingtoneAndVibrator();
        }
    }

    public boolean isReceivePaused() {
        return receivePaused;
    }

    /** On hold nothing is played and silence is sent. */
    public void setHold(boolean hold) {
        receivePaused = hold;
    }

    public Map<Integer, Codec> getPayloadCodecs() {
        return payloadCodecs;
    }

    public Codec getCodec() {
        return codec;
    }

    /** RtcpQualityManager's video quality value (the encoder bitrate in kbit/s). */
    public void setJitterDelay(int value) {
        SipController2.jitterDelayMs = value;
    }

    public PreviewEncoder getMediaStream() {
        return cameraController == null ? null : cameraController.previewCallback;
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    public CallInfo getPeer() {
        return callInfo;
    }

    public String getLocalIp() {
        return localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /** Percentage of packets lost since the first one received, from the sequence numbers seen. */
    public float getFractionLost() {
        long expected = (long) lastSeq - initialSeq + 1;
        if (receivedCount == 0 || expected <= 0) {
            return 0;
        }
        return Math.max(0, expected - receivedCount) * 100f / expected;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public CameraController getCameraController() {
        return cameraController;
    }
}
