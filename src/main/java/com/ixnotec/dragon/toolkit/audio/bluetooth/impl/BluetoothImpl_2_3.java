/*
 * Tracks a Bluetooth headset's connection and SCO audio state through a BluetoothHeadsetLegacy
 * proxy and a broadcast receiver, and routes audio by starting and stopping SCO on the system
 * AudioManager. createHeadset builds the proxy with a lazily made service listener, whose
 * callbacks set mServiceConnected and mHeadsetConnected and forward events to mListener. The
 * receiver updates the same cached flags from headset-state and SCO-audio-state broadcasts, and
 * calls mListener only when a flag actually flips. getHeadsetState and getAudioState only read
 * those flags, so they report 0 until a callback or broadcast has set them. close tears down the
 * receiver and the proxy and can be called more than once.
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

class BluetoothImpl_2_3 extends Bluetooth {

    private BluetoothHeadsetLegacy mHeadset;

    private AudioManager mAudioManager;

    private BluetoothHeadsetLegacy.ServiceListener mServiceListener;

    private BroadcastReceiver mStateReceiver;

    public BluetoothImpl_2_3(Context context, HeadsetStateListener listener) {
        super(context, listener);
        // The AudioManager is fetched once here and shared by startBluetoothSco and
        // stopBluetoothSco.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int getHeadsetState() {
        return mHeadsetConnected ? 1 : 0;
    }

    @Override
    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    @Override
    public int getPlaybackStream() {
        return Audio.VOICE_CALL_STREAM;
    }

    @Override
    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco() {
        mAudioManager.startBluetoothSco();
        LOGD("called void mAudioManager.startBluetoothSco");
        // Returns true unconditionally because AudioManager.startBluetoothSco gives no result, so
        // a link that fails to open shows up only later through an SCO audio broadcast.
        return (true);
    }

    @Override
    public void stopBluetoothSco() {
        mAudioManager.stopBluetoothSco();
    }

    @Override
    public void close() {
        // The flag is cleared before unregistering, so a second close skips this block instead of
        // unregistering the same receiver again.
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        // Any Throwable from closing the proxy is swallowed, and the field is nulled either way so
        // later calls skip this block.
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
        // Returns null, not an empty array, when there is no adapter or it yields no bonded set;
        // an empty set gives a zero-length array.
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
            // Each entry is the device's name, or its address when the name is null, in the set's
            // iteration order.
            bondedDevices[i++] = (name != null) ? name : device.getAddress();
        }
        return bondedDevices;
    }

    private BluetoothHeadsetLegacy.ServiceListener getServiceListener() {
        // Built once and reused, so every proxy made by createHeadset gets this same listener.
        if (mServiceListener == null) {
            mServiceListener = new BluetoothHeadsetLegacy.ServiceListener() {
                @Override
                public void onServiceConnected() {
                    LOGD("BluetoothHeadset service connected");
                    // If mHeadset is not set when the service comes up, the listener is told the
                    // connection failed and no flag changes.
                    if (mHeadset == null) {
                        if (mListener != null) {
                            mListener.onServiceConnected(false);
                        }
                    } else {
                        // Both flags are set before mListener is notified, so getHeadsetState
                        // already returns the fresh value in the call below.
                        mServiceConnected = true;
                        mHeadsetConnected = (mHeadset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED);
                        if (mListener != null) {
                            mListener.onServiceConnected(true);
                            mListener.onConnectionStateChanged(getHeadsetState());
                        }
                    }
                }

                @Override
                public void onServiceDisconnected() {
                    LOGD("BluetoothHeadset service disconnected");
                    // mListener is notified before mServiceConnected is cleared, so during that
                    // callback the flag still reads true.
                    if (mListener != null) {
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
                    LOGD("onReceive(), action = " + action);
                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);

                        // Only the STATE_CONNECTED value counts as connected; every other value of
                        // the extra counts as disconnected.
                        boolean newState = (state == BluetoothHeadsetLegacy.STATE_CONNECTED);
                        // Repeated broadcasts with the same state are dropped here, so the
                        // listener hears only real changes.
                        if (mHeadsetConnected != newState) {
                            mHeadsetConnected = newState;
                            if (mListener != null) {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals("android.media.SCO_AUDIO_STATE_CHANGED")) {
                        int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Only 1, 0 and -1 (the default for a missing extra) are acted on: 1 means
                        // connected, while 0 and -1 both mean disconnected; any other value, for
                        // example 2, leaves mAudioConnected unchanged.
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
        // Subscribes to exactly the two actions that onReceive handles.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
        return filter;
    }

    @Override
    protected void createHeadset() {
        // The shared listener's callbacks read whichever proxy mHeadset holds when they run.
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
    }

}
