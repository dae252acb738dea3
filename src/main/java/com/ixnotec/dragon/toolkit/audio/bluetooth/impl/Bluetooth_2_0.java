/*
 * Tracks headset connection and audio state through a BluetoothHeadsetLegacy proxy and the legacy
 * headset broadcasts, and opens the audio link by starting voice recognition on the headset rather
 * than through AudioManager. The AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH switch selects
 * either the music stream, where start and stop do nothing, or the Bluetooth stream with voice
 * recognition. A lazily made service listener and broadcast receiver set the cached
 * mServiceConnected, mHeadsetConnected and mAudioConnected flags, which the getters read, and tell
 * mListener about changes. close tears down both the receiver and the proxy.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

class Bluetooth_2_0 extends Bluetooth {

    private BluetoothHeadsetLegacy mHeadset;

    private BluetoothHeadsetLegacy.ServiceListener mServiceListener;

    private BroadcastReceiver mStateReceiver;

    public Bluetooth_2_0(Context context, HeadsetStateListener listener) {
        super(context, listener);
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
        // With the switch set, playback goes to the music stream and no audio link is opened,
        // matching the no-op start and stop below.
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            return Audio.MUSIC_STREAM;
        } else {
            return Audio.BLUETOOTH_STREAM;
        }
    }

    @Override
    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco() {
        // Starting voice recognition on the headset is this backend's way of opening SCO; it needs
        // createHeadset to have run, and true is returned whatever happens.
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            mHeadset.startVoiceRecognition();
        }
        return (true);
    }

    @Override
    public void stopBluetoothSco() {
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            // Unlike start, stop checks for a null proxy, so after close it simply does nothing.
            if (mHeadset != null) {
                mHeadset.stopVoiceRecognition();
            }
        }
    }

    @Override
    public void close() {
        // The flag is cleared before unregistering, so a second close skips this block.
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        // Any Throwable from closing the proxy is swallowed, and mHeadset is nulled either way so
        // later calls skip it.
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
        // Returns null when there is no adapter or no bonded set; an empty set gives a zero-length
        // array.
        if (adapter == null) {
            return null;
        }
        Set<BluetoothDevice> bondedSet = adapter.getBondedDevices();
        if (bondedSet == null) {
            return null;
        }
        final String[] bondedDevices = new String[bondedSet.size()];
        int i = 0;
        for (BluetoothDevice device: bondedSet) {
            final String name = device.getName();
            // Each entry is the device's name, or its address when the name is null, in the set's
            // iteration order.
            bondedDevices[i++] = (name != null) ? name : device.getAddress();
        }
        return bondedDevices;
    }

    private BluetoothHeadsetLegacy.ServiceListener getServiceListener() {
        // Built once and reused, so every proxy made by createHeadset shares this listener.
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
                        // Flags are set before mListener is called, so getHeadsetState already
                        // returns the fresh cached value.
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
                    // mListener is notified before mServiceConnected is cleared, so the flag still
                    // reads true during that callback.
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
                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        
                        // Only the STATE_CONNECTED value counts as connected; every other extra
                        // value counts as disconnected.
                        boolean newState = (state == BluetoothHeadsetLegacy.STATE_CONNECTED);
                        // Repeated broadcasts with an unchanged state are dropped, so the listener
                        // hears only real transitions.
                        if (mHeadsetConnected != newState) {
                            mHeadsetConnected = newState;
                            if (mListener != null) {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals(BluetoothHeadsetLegacy.ACTION_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_AUDIO_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Only the two named audio constants are acted on; any other value leaves
                        // mAudioConnected unchanged and sends no notification.
                        if (state == BluetoothHeadsetLegacy.AUDIO_STATE_CONNECTED
                                || state == BluetoothHeadsetLegacy.AUDIO_STATE_DISCONNECTED) {
                            boolean newState = (state == BluetoothHeadsetLegacy.AUDIO_STATE_CONNECTED);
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
        // Subscribes to exactly the legacy state and audio-state actions that onReceive handles.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadsetLegacy.ACTION_AUDIO_STATE_CHANGED);
        return filter;
    }

    @Override
    protected void createHeadset() {
        // The shared listener's callbacks read whichever proxy mHeadset holds when they run.
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
    }

}
