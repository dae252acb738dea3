/*
 * Tracks headset connection and SCO audio state through a BluetoothHeadset proxy and a broadcast
 * receiver, and routes audio by toggling SCO on the system AudioManager. createHeadset builds the
 * proxy with a lazily made service listener that sets mServiceConnected and reports to mListener.
 * Unlike the cached audio flag, getHeadsetState queries the proxy on every call and rewrites
 * mHeadsetConnected, so it needs mHeadset to be set. The receiver updates the cached flags from
 * headset and SCO audio broadcasts and notifies mListener only when a flag flips.
 * getPlaybackStream looks up a stream constant by reflection and falls back to the voice-call
 * stream.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Set;

/**
 * Bluetooth backend built on BluetoothHeadset. It queries the headset for its connection state
 * and enables SCO routing around the SCO link.
 */
class BluetoothImpl_4_3 extends Bluetooth {

    private BluetoothHeadset mHeadset;

    private AudioManager mAudioManager;

    private BluetoothHeadset.ServiceListener mServiceListener;

    private BroadcastReceiver mStateReceiver;

    public BluetoothImpl_4_3(Context context, HeadsetStateListener listener) {
        super(context, listener);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void createHeadset() {
        mHeadset = new BluetoothHeadset(mContext, getServiceListener());
    }

    @Override
    public int getHeadsetState() {
        // Refreshes the cached flag from the proxy, so every caller, the receiver included, gets
        // the proxy's current state rather than the last stored value.
        mHeadsetConnected = (mHeadset.getState() == BluetoothHeadset.STATE_CONNECTED);
        return mHeadsetConnected ? 1 : 0;
    }

    @Override
    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    @Override
    public int getPlaybackStream() {
        // This default is kept whenever the reflective lookup below fails.
        int stream = Audio.VOICE_CALL_STREAM;
        try {
            // getInt(null) reads the field as a static value; any exception from finding or
            // reading it leaves the voice-call stream in place and is only logged.
            stream = ReflectionFactory.getField("android.media.AudioManager", "STREAM_BLUETOOTH_SCO").getInt(null);
        } catch (Exception e) {
            LOGD("getPlaybackStream, problem finding field STREAM_BLUETOOTH_SCO in class AudioManager");
        }
        LOGD("getPlaybackStream returns = " + stream);
        return stream;
    }

    @Override
    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco() {
        // SCO routing is switched on before the link is started, and stopBluetoothSco switches it
        // off in the same order; true is returned whatever happens.
        mAudioManager.setBluetoothScoOn(true);
        mAudioManager.startBluetoothSco();
        LOGD("called void mAudioManager.startBluetoothSco");
        return (true);
    }

    @Override
    public void stopBluetoothSco() {
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
    }

    @Override
    public void close() {
        LOGD("close()");
        // The flag is cleared before unregistering, so a repeated close skips this block instead
        // of unregistering twice.
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        // Any Throwable from the proxy's close is swallowed, and mHeadset is nulled regardless so
        // later calls do nothing.
        if (mHeadset != null) {
            try {
                mHeadset.close();
            } catch (Throwable e) {
                // protect callers from any exceptions
            }
            mHeadset = null;
        }
    }

    @Override
    public String[] getBondedDevices() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // Returns null when there is no adapter or no bonded set; an empty set yields a
        // zero-length array.
        if (adapter == null) {
            return null;
        }
        Set<BluetoothDevice> bondedSet = adapter.getBondedDevices();
        if (bondedSet == null) {
            return null;
        }
        final String[] bondedDevices = new String[bondedSet.size()];
        int i = 0;
        for (BluetoothDevice device : bondedSet) {
            final String name = device.getName();
            // Each entry is the device name, or its address when the name is null, in the set's
            // iteration order.
            bondedDevices[i++] = (name != null) ? name : device.getAddress();
        }
        return bondedDevices;
    }

    private BluetoothHeadset.ServiceListener getServiceListener() {
        // Built once and reused across every proxy that createHeadset makes.
        if (mServiceListener == null) {
            mServiceListener = new BluetoothHeadset.ServiceListener() {

                @Override
                public void onServiceConnected(boolean status) {
                    LOGD("onServiceConnected(), BluetoothHeadset service connected");
                    LOGD("onServiceConnected(), mHeadset = " + mHeadset + ", mListener = " + mListener);
                    // Needs both a set proxy and a true status; otherwise mListener hears
                    // onServiceConnected(false) and no flag changes.
                    if (mHeadset != null && status) {
                        // Flags are set before notifying, and getHeadsetState then queries the
                        // proxy again for the value it passes on.
                        mServiceConnected = true;
                        mHeadsetConnected = (mHeadset.getState() == BluetoothHeadset.STATE_CONNECTED);
                        if (mListener != null) {
                            mListener.onServiceConnected(true);
                            mListener.onConnectionStateChanged(getHeadsetState());
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onServiceConnected(false);
                        }
                    }
                }

                @Override
                public void onServiceDisconnected() {
                    LOGD("BluetoothHeadset service disconnected");
                    if (mListener != null) {
                        // mListener is told before mServiceConnected is cleared, so the flag still
                        // reads true inside that callback.
                        mListener.onServiceDisconnected();
                    }
                    mServiceConnected = false;
                }
            };
        }
        return mServiceListener;
    }

    @Override
    protected BroadcastReceiver getStateReceiver() {
        if (mStateReceiver == null) {
            mStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(BluetoothHeadset.ACTION_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        
                        // Only the STATE_CONNECTED value counts as connected; every other extra
                        // value counts as disconnected.
                        boolean newState = (state == BluetoothHeadset.STATE_CONNECTED);
                        // The change test uses the intent's state, but the value handed to
                        // mListener comes from getHeadsetState, which re-queries the proxy and may
                        // overwrite the flag just stored.
                        if (mHeadsetConnected != newState) {
                            mHeadsetConnected = newState;
                            if (mListener != null) {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals("android.media.SCO_AUDIO_STATE_CHANGED")) {
                        int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Only 1, 0 and -1 (the missing-extra default) are handled: 1 sets audio
                        // connected, 0 and -1 both clear it, and another value such as 2 is
                        // ignored.
                        if (state == 1
                                || state == 0
                                || state == -1) {

                            boolean newState = (state == 1);
                            if (mAudioConnected != newState) {
                                mAudioConnected = newState;
                                if (mListener != null) {
                                    mListener.onAudioStateChanged(getAudioState());
                                }
                            }
                        }
                    }
                }
            };
        }
        return mStateReceiver;
    }

    @Override
    protected IntentFilter createFilter() {
        // Registers for exactly the two actions that onReceive distinguishes.
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_STATE_CHANGED);
        filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
        return filter;
    }

}
