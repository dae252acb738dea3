/*
 * Adapts media settings to RTCP loss. start registers a listener with the shared RtcpMonitor,
 * whose loss-rate callbacks lower the Opus bitrate or the video jitter delay, and whose increase
 * callbacks raise them in small steps toward limits held in SipController2. stop clears both
 * sessions before unregistering, so any callback that still arrives finds a null session and
 * returns.
 */
package com.norvato.tlsipsdk.communication.rtcp;

import com.galvonex.codecs.Opus;
import com.norvato.tlsipsdk.communication.CallSession;
import com.norvato.tlsipsdk.communication.rtcp.monitor.RtcpMonitor;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

class RtcpQualityManager {

    private static final String TAG = "RtcpQualityManager";

    private RtcpMonitor.RtcpChangedListener listener;

    private CallSession sessionAudio;
    private CallSession sessionVideo;

    public RtcpQualityManager(CallSession audio, CallSession video) {
        sessionAudio = audio;
        sessionVideo = video;
    }


    /**
     * Acts only on Opus audio and only for a loss rate above 10. The new bitrate cuts the current
     * one by the loss percentage, with SipController2.videoBitrate as the floor; for example,
     * 32000 at rate 25 gives 24000.
     */
    private void decreaseAudioQuality(float rate) {
        // Just for OPUS
        CallSession session = sessionAudio;
        if (session != null && session.getCodec().getName().equals("OPUS")) {

            // 如果目前品質已經是最差了，不再調整
            if (Opus.instance().maxBitRate == SipController2.videoBitrate) {
                return;
            }

            if (10 < rate) {
                // Opus Encode
                int newQuality = (int)(Opus.instance().maxBitRate * (1.0f - (rate/100.0f)));
                if (newQuality < SipController2.videoBitrate) {
                    newQuality = SipController2.videoBitrate;
                }

                // DEBUG
                Log.w(TAG, "DecreaseAudioQuality old: " + Opus.instance().maxBitRate + " new: " + newQuality);


                Opus.instance().adjustBitrate(newQuality);
            }
        }
    }

    /**
     * Needs a loss rate above 2. It scales jitterDelayMs down by the loss percentage, with
     * audioFrameLimit as the floor, and applies the result to the session's media stream; for
     * example, 400 at rate 25 gives 300. No change is made while the value equals 100 or
     * audioFrameLimit.
     */
    private void decreaseVideoQuality(float rate) {
        CallSession session = sessionVideo;
        if (session == null) {
            return;
        }
        // 如果目前品質已經是最差了，不再調整
        if (SipController2.jitterDelayMs == 100 || SipController2.jitterDelayMs == SipController2.audioFrameLimit) {
            return;
        }


        if (2 < rate) {
            int newQuality = (int)(SipController2.jitterDelayMs * (1.0f - (rate/100.0f)));
            if (newQuality < SipController2.audioFrameLimit) {
                newQuality = SipController2.audioFrameLimit;
            }

            // DEBUG
            Log.w(TAG, "DecreaseVideoQuality old: " + SipController2.jitterDelayMs + " new: " + newQuality);

            session.setJitterDelay(newQuality);
            session.getMediaStream().applySettings();
        }
    }

    /**
     * Moves the Opus bitrate by 5% of the remaining gap toward audioBitrate, capped there. For
     * example, current 16000 and target 32000 give 16800, so repeated calls approach the target in
     * shrinking steps.
     */
    private void increaseAudioQuality() {
        // Just for OPUS
        CallSession session = sessionAudio;
        if (session == null || !session.getCodec().getName().equals("OPUS")) {
            return;
        }

        int currentQuality = Opus.instance().maxBitRate;

        // 如果目前品質已經是最好了，不再調整
        if (currentQuality == SipController2.audioBitrate) {
            return;
        }

        // Enhancement
        int inc = (int)(SipController2.audioBitrate - currentQuality) ;
        int newQuality = (int)(currentQuality + (inc * 0.05f));

        // Upper Bound
        if (newQuality > SipController2.audioBitrate) {
            newQuality = SipController2.audioBitrate;
        }

        // DEBUG
        Log.w(TAG, "IncreaseAudioQuality old: " + Opus.instance().maxBitRate + " new: " + newQuality);

        Opus.instance().adjustBitrate(newQuality);
    }

    /**
     * Applies the same 5% step as increaseAudioQuality to jitterDelayMs, moving toward sampleRate;
     * it returns without change when the value is 8000 or already equals sampleRate.
     */
    private void increaseVideoQuality() {
        CallSession session = sessionVideo;
        if (session == null) {
            return;
        }
        int currentQuality = SipController2.jitterDelayMs;

        // 如果目前品質已經是最好了，不再調整
        if (currentQuality == 8000 || currentQuality == SipController2.sampleRate) {
            return;
        }

        // Enhancement
        int inc = (int)(SipController2.sampleRate - currentQuality) ;
        int newQuality = (int)(currentQuality + (inc * 0.05f));

        // Upper Bound
        if (newQuality > SipController2.sampleRate) {
            newQuality = SipController2.sampleRate;
        }

        // DEBUG
        Log.w(TAG, "IncreaseVideoQuality old: " + SipController2.jitterDelayMs + " new: " + newQuality);

        session.setJitterDelay(newQuality);
        session.getMediaStream().applySettings();
    }

    /**
     * Replaces the listener field, so stop removes only the listener created by the most recent
     * start.
     */
    public void start() {
        listener = new RtcpMonitor.RtcpChangedListener() {
            @Override
            public void onVideoPacketLossRateChanged(float old, float rate) {
                if (sessionVideo == null) {
                    return;
                }
                decreaseVideoQuality(rate);
            }

            @Override
            public void onAudioPacketLossRateChanged(float old, float rate) {
                if (sessionAudio == null) {
                    return;
                }
                decreaseAudioQuality(rate);
            }

            @Override
            public void onIncreaseVideoBitrate() {
                if (sessionVideo == null) {
                    return;
                }
                increaseVideoQuality();
            }

            @Override
            public void onIncreaseAudioBitrate() {
                if (sessionAudio == null) {
                    return;
                }
                increaseAudioQuality();
            }
        };

        RtcpMonitor.getInstance().addListener(listener);
        RtcpMonitor.getInstance().startMonitoring();
    }

    /**
     * Sessions are nulled first, so any callback that still runs returns early.
     */
    public void stop() {
        // Clear caller
        sessionAudio = null;
        sessionVideo = null;

        RtcpMonitor.getInstance().removeListener(listener);
        RtcpMonitor.getInstance().stopMonitoring();
    }

}
