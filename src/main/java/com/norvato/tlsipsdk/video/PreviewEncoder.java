/*
 * Turns camera preview frames into H.264 RTP payloads for one call. The constructor builds and
 * starts the codec, and each onPreviewFrame call converts the frame into the shared nv12 buffer,
 * queues it, and drains every finished output buffer before returning. drain turns presentation
 * times into 90 kHz timestamp steps through lastPtsUs, packetizes each frame and sends it on the
 * session. If setup fails, encoder stays null: frames are then only handed back to the camera, and
 * applySettings and release do nothing. release must come last; it nulls the encoder so later
 * calls are no-ops.
 */
package com.norvato.tlsipsdk.video;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.norvato.tlsipsdk.communication.CallSession;
import com.norvato.tlsipsdk.communication.PacketBuffer;
import com.norvato.tlsipsdk.jni.libyuvJni;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Camera preview frames (NV21) to H.264: rotated into NV12 by libyuv, encoded by MediaCodec,
 * cut into RTP payloads by RtpH264Parser and sent on the call's video stream (90 kHz clock).
 * The bitrate is SipController2.jitterDelayMs kbit/s (the value RtcpQualityManager adjusts),
 * the frame rate SipController2.videoMaxFps.
 */
public class PreviewEncoder implements Camera.PreviewCallback {
    private static final String TAG = "SipSDK_PreviewEncoder";
    private final CallSession session;
    private final int width, height, rotation;
    private final boolean invert;
    private final RtpH264Parser packetizer = new RtpH264Parser();
    private final libyuvJni yuv = new libyuvJni();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec encoder;
    private byte[] nv12;
    /**
     * -1 means no frame has been sent yet, so the first frame's timestamp step is 0.
     */
    private long lastPtsUs = -1;

    public PreviewEncoder(CallSession session, int width, int height, boolean invert, int rotation) {
        this.session = session;
        this.width = width;
        this.height = height;
        this.invert = invert;
        this.rotation = rotation;
        boolean turned = rotation == 90 || rotation == 270;
        // A 90 or 270 degree turn swaps the encoded size, e.g. a 640x480 preview at rotation 90 is
        // encoded as 480x640.
        int encW = turned ? height : width, encH = turned ? width : height;
        // NV12 is 12 bits per pixel and turning keeps the pixel count, so one buffer of
        // width*height*3/2 serves every rotation, e.g. 640*480*3/2 = 460800 bytes.
        nv12 = new byte[width * height * 3 / 2];
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", encW, encH);
            // Semi-planar YUV 4:2:0 is the NV12 layout that convertNv21ToNv12 writes into nv12.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, SipController2.jitterDelayMs * 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, SipController2.videoMaxFps);
            // Asks for one key frame per second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            yuv.configureEncoder(encW, encH);
        } catch (Exception e) {
            Log.e(TAG, "encoder: " + e);
            // A null encoder switches off encoding for the whole object; every method checks for
            // it.
            encoder = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            if (encoder != null && data != null) {
                yuv.convertNv21ToNv12(data, nv12, width, height, invert, rotation);
                // Waits at most 10 ms (the timeout is in microseconds) for a free input buffer; if
                // none frees up, this frame is dropped but drain still runs.
                int in = encoder.dequeueInputBuffer(10000);
                if (in >= 0) {
                    ByteBuffer buffer = encoder.getInputBuffer(in);
                    buffer.clear();
                    // The copy is capped at the input buffer's remaining space, so a smaller
                    // buffer cannot make put overflow.
                    buffer.put(nv12, 0, Math.min(nv12.length, buffer.remaining()));
                    encoder.queueInputBuffer(in, 0, nv12.length, System.nanoTime() / 1000, 0);
                }
                drain();
            }
        } catch (Exception e) {
            Log.e(TAG, "encode: " + e);
        }
        // The preview buffer goes back to the camera even when encoding was skipped or threw, so
        // the camera always has buffers to fill.
        if (camera != null) {
            camera.addCallbackBuffer(data);
        }
    }

    private void drain() {
        int out;
        // A zero timeout never blocks; any negative code (no output yet, format or buffer change)
        // ends the loop until the next frame.
        while ((out = encoder.dequeueOutputBuffer(info, 0)) >= 0) {
            byte[] frame = new byte[info.size];
            ByteBuffer buffer = encoder.getOutputBuffer(out);
            buffer.position(info.offset);
            buffer.get(frame, 0, info.size);
            encoder.releaseOutputBuffer(out, false);
            // Microseconds times 90/1000 gives 90 kHz ticks, e.g. frames 33333 µs apart give
            // 33333*90/1000 = 2999.
            int step = lastPtsUs < 0 ? 0 : (int) ((info.presentationTimeUs - lastPtsUs) * 90 / 1000);
            lastPtsUs = info.presentationTimeUs;
            ArrayList<PacketBuffer> payloads = packetizer.parseNalUnits(frame, frame.length);
            for (int i = 0; i < payloads.size(); i++) {
                PacketBuffer payload = payloads.get(i);
                if (payload == null) continue;
                // Only the frame's last payload carries the step and a true flag; earlier ones
                // pass 0, so the step is handed on once per frame.
                boolean last = i == payloads.size() - 1;
                session.sendPayload(payload.data, payload.getLength(), last ? step : 0, last);
                // Each sent payload goes back to RtpPackagePool; null entries are skipped and not
                // returned.
                RtpPackagePool.release(payload);
            }
        }
    }

    /** Applies the current bitrate (SipController2.jitterDelayMs kbit/s) to the running encoder. */
    public void applySettings() {
        if (encoder != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, SipController2.jitterDelayMs * 1000);
            encoder.setParameters(params);
        }
    }

    public void release() {
        if (encoder != null) {
            try {
                // stop can throw on a codec in a bad state; the exception is logged and release
                // still runs.
                encoder.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop: " + e);
            }
            encoder.release();
            encoder = null;
        }
    }
}
