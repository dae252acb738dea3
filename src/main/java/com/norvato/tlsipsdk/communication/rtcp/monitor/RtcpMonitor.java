/*
 * Tracks RTCP packet-loss figures for audio and video in one shared instance and passes them to
 * registered RtcpChangedListeners. updateAudioPacketLossRate and updateVideoPacketLossRate turn an
 * 8-bit fraction-lost value into a percentage and report the old and new values. startMonitoring
 * registers a general SipController listener that parses JSON reports carrying audio and video
 * fractionLost and feeds each value into a short history. When a full history shows no loss, the
 * listeners are asked to raise that medium's bitrate. stopMonitoring unregisters the callback that
 * startMonitoring stored.
 */
package com.norvato.tlsipsdk.communication.rtcp.monitor;

import com.norvato.tlsipsdk.callback.SdkEventListener;
import com.norvato.tlsipsdk.object.TextHolder;
import com.norvato.tlsipsdk.session.SipController;
import com.norvato.tlsipsdk.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcpMonitor
{
    private static final String TAG = "RtcpMonitor";
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static final RtcpMonitor INSTANCE = new RtcpMonitor();
    private SdkEventListener sipInfoCallback;
    private float audioPacketLossRate = 0.0F;
    private float videoPacketLossRate = 0.0F;
    private int audioReportCount = 0;
    private int videoReportCount = 0;
    /**
     * Notifications run on the calling thread, in registration order.
     */
    private ArrayList<RtcpChangedListener> listeners = new ArrayList();
    private ArrayList<Integer> audioLossHistory = new ArrayList();
    private ArrayList<Integer> videoLossHistory = new ArrayList();

    private RtcpMonitor() {
    }

    public static RtcpMonitor getInstance() {
        return INSTANCE;
    }

    private void notifyAudioPacketLossRateChanged(float oldRate, float newRate) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            RtcpMonitor.RtcpChangedListener l = (RtcpMonitor.RtcpChangedListener)iterator.next();
            l.onAudioPacketLossRateChanged(oldRate, newRate);
        }

    }

    // keeps the last six reports and asks for a higher bitrate when none of them lost packets
    private void recordAudioFractionLost(int fractionLost) {
        this.audioLossHistory.add(fractionLost);
        // The history has to exceed six entries before a check, so the first check comes at the
        // seventh report and, after a clear, seven reports later. Reports 3,0,0,0,0,0,0 drop the 3
        // and sum six zeros, so listeners get onIncreaseAudioBitrate.
        if(this.audioLossHistory.size() > 6) {
            this.audioLossHistory.remove(0);
            int total = 0;

            int lost;
            for(Iterator historyIterator = this.audioLossHistory.iterator(); historyIterator.hasNext(); total += lost) {
                lost = ((Integer)historyIterator.next()).intValue();
            }

            if(total == 0) {
                Iterator listenerIterator = this.listeners.iterator();

                while(listenerIterator.hasNext()) {
                    RtcpMonitor.RtcpChangedListener l = (RtcpMonitor.RtcpChangedListener)listenerIterator.next();
                    l.onIncreaseAudioBitrate();
                }

                // Clearing restarts the count, so a long lossless run asks for an increase once
                // every seven reports rather than on each report.
                this.audioLossHistory.clear();
            }
        }

    }

    private void notifyVideoPacketLossRateChanged(float oldRate, float newRate) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            RtcpMonitor.RtcpChangedListener l = (RtcpMonitor.RtcpChangedListener)iterator.next();
            l.onVideoPacketLossRateChanged(oldRate, newRate);
        }

    }

    /**
     * Applies the same seven-report rule as the audio history, to video and
     * onIncreaseVideoBitrate.
     */
    private void recordVideoFractionLost(int fractionLost) {
        this.videoLossHistory.add(fractionLost);
        if(this.videoLossHistory.size() > 6) {
            this.videoLossHistory.remove(0);
            int total = 0;

            int lost;
            for(Iterator historyIterator = this.videoLossHistory.iterator(); historyIterator.hasNext(); total += lost) {
                lost = ((Integer)historyIterator.next()).intValue();
            }

            if(total == 0) {
                Iterator listenerIterator = this.listeners.iterator();

                while(listenerIterator.hasNext()) {
                    RtcpMonitor.RtcpChangedListener l = (RtcpMonitor.RtcpChangedListener)listenerIterator.next();
                    l.onIncreaseVideoBitrate();
                }

                this.videoLossHistory.clear();
            }
        }

    }

    public void updateAudioPacketLossRate(int receivedReportCount, int lostRate) {
        this.audioReportCount = receivedReportCount;
        float oldRate = this.audioPacketLossRate;
        // RTCP fraction lost is a fixed-point value out of 256, so 64 becomes 25.0 percent and 255
        // about 99.6.
        this.audioPacketLossRate = (float)lostRate / 256.0F * 100.0F;
        Log.d("RtcpMonitor", "updateAudioPacketLossRate: " + this.audioPacketLossRate + " %");
        // Listeners are told on every update, even when the rate did not change.
        this.notifyAudioPacketLossRateChanged(oldRate, this.audioPacketLossRate);
    }

    public void addListener(RtcpMonitor.RtcpChangedListener listener) {
        this.listeners.add(listener);
    }

    public void startMonitoring() {
        this.sipInfoCallback = new SdkEventListener() {
            public void onSdkEvent(TextHolder o) {
                Log.d("RtcpMonitor", "sipInfoReceived: " + o.getValue());

                try {
                    // Audio is recorded before video is read, so a report without a video object
                    // still updates the audio history before the JSONException is printed.
                    JSONObject json = new JSONObject(o.getValue());
                    JSONObject object = json.getJSONObject("audio");
                    int audioFractionLost = object.getInt("fractionLost");
                    RtcpMonitor.this.recordAudioFractionLost(audioFractionLost);
                    json = json.getJSONObject("video");
                    int videoFractionLost = json.getInt("fractionLost");
                    RtcpMonitor.this.recordVideoFractionLost(videoFractionLost);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        SipController.addGeneralListener(this.sipInfoCallback);
    }

    public void updateVideoPacketLossRate(int receivedReportCount, int lostRate) {
        this.videoReportCount = receivedReportCount;
        float oldRate = this.videoPacketLossRate;
        this.videoPacketLossRate = (float)lostRate / 256.0F * 100.0F;
        Log.d("RtcpMonitor", "updateVideoPacketLossRate: " + this.videoPacketLossRate + " %");
        this.notifyVideoPacketLossRateChanged(oldRate, this.videoPacketLossRate);
    }

    public boolean removeListener(RtcpMonitor.RtcpChangedListener listener) {
        // A listener that was never registered counts as removed and yields true.
        return !this.listeners.contains(listener)?true:this.listeners.remove(listener);
    }

    public void stopMonitoring() {
        // Removes only the callback made by the latest startMonitoring, since each start replaces
        // the field.
        SipController.removeGeneralListener(this.sipInfoCallback);
        this.sipInfoCallback = null;
    }

    @Deprecated
    public void clearListeners() {
        this.listeners.clear();
    }

    public int getAudioReportCount() {
        return this.audioReportCount;
    }

    public int getVideoReportCount() {
        return this.videoReportCount;
    }

    public float getAudioPacketLossRate() {
        return this.audioPacketLossRate;
    }

    /**
     * Callbacks run on the thread that called an update method or delivered the SIP event.
     */
    public interface RtcpChangedListener {
        void onAudioPacketLossRateChanged(float oldRate, float newRate);

        void onVideoPacketLossRateChanged(float oldRate, float newRate);

        void onIncreaseAudioBitrate();

        void onIncreaseVideoBitrate();
    }
}
