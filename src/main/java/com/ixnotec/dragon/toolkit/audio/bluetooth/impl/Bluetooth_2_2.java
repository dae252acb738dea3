/*
 * Tracks Bluetooth headset connection and SCO audio state on the legacy headset API and reports
 * changes to a headset state listener. createHeadset builds a BluetoothHeadsetLegacy proxy bound
 * to a lazily created service listener. When the service connects, that listener sets the
 * headset-connected flag from the proxy and notifies the listener. After that, the broadcast
 * receiver from getStateReceiver, matched by the actions in createFilter, updates the headset and
 * audio flags and notifies only when a flag actually flips. A single version switch governs both
 * the SCO start and stop calls and the playback stream choice, and close tears down the receiver
 * and the proxy.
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

class Bluetooth_2_2 extends Bluetooth {
    /**
     * Audio system service, used only to start and stop SCO audio.
     */
    private AudioManager mAudioManager;

    /**
     * Legacy headset proxy; it is null until createHeadset runs and null again after close.
     */
    private BluetoothHeadsetLegacy mHeadset;
    private BluetoothHeadsetLegacy.ServiceListener mServiceListener;
    private BroadcastReceiver mStateReceiver;

    public Bluetooth_2_2(Context context, HeadsetStateListener listener) {
        super(context, listener);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        LOGD("Bluetooth 2.2 created");
    }

    @Override
    public int getHeadsetState() {
        // Maps the connected flag to 1 or 0 for listeners that expect an int state.
        return mHeadsetConnected ? 1 : 0;
    }

    @Override
    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    @Override
    public int getPlaybackStream() {
        // When the music stream switch is on, SCO is never started (see startBluetoothSco), so
        // playback uses the music stream; otherwise it uses the voice call stream, matching the
        // SCO link that startBluetoothSco opens.
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            LOGD("Bluetooth 2.2 playback stream = MUSIC_STREAM");
            return Audio.MUSIC_STREAM;
        } else {
            LOGD("Bluetooth 2.2 playback stream = VOICE_CALL_STREAM");
            return Audio.VOICE_CALL_STREAM;
        }
    }

    @Override
    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco() {
        // Always reports success, even when the switch skips starting SCO; the outcome of the
        // request shows up later through the SCO state broadcast.
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            mAudioManager.startBluetoothSco();
        }

        return true;
    }

    @Override
    public void stopBluetoothSco() {
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            mAudioManager.stopBluetoothSco();
        }
    }

    @Override
    public void close() {
        // The flag is cleared before unregistering so a second close does not unregister the same
        // receiver again.
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }

        if (mHeadset != null) {
            // Errors from closing the proxy are ignored so close still clears the reference.
            try {
                mHeadset.close();
            } catch (Throwable th) {
            }
            mHeadset = null;
        }
    }

    @Override
    public String[] getBondedDevices() {
        // Returns null, not an empty array, when there is no adapter or no bonded set; an empty
        // set yields a zero-length array.
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            return null;
        }

        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) {
            return null;
        }

        String[] bondedDevices = new String[devices.size()];
        int i = 0;
        for (BluetoothDevice device : devices) {
            String name = device.getName();
            // Falls back to the hardware address when a device has no name; e.g. two bonded
            // devices, one of them unnamed, give an array holding one name and one address.
            bondedDevices[i++] = (name != null) ? name : device.getAddress();
        }

        return bondedDevices;
    }

    private BluetoothHeadsetLegacy.ServiceListener getServiceListener() {
        // Created once and reused, so every proxy built by createHeadset shares the same
        // callbacks.
        if (mServiceListener == null) {
            mServiceListener = new BluetoothHeadsetLegacy.ServiceListener() {
                @Override
                public void onServiceConnected() {
                    LOGD("BluetoothHeadset service connected mHeadset = " + mHeadset);
                    // A connect callback that arrives with no proxy is reported to the listener as
                    // a failed service connection.
                    if (mHeadset == null) {
                        if (mListener != null) {
                            mListener.onServiceConnected(false);
                        }
                    } else {
                        mServiceConnected = true;
                        // Sets the flag from the proxy's current state, because broadcasts only
                        // report later changes.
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
                    mListener.onServiceDisconnected();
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
                        // A missing extra yields -1, which is not STATE_CONNECTED and so reads as
                        // disconnected.
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);

                        boolean connected = (state == BluetoothHeadsetLegacy.STATE_CONNECTED);
                        if (mHeadsetConnected != connected) {
                            mHeadsetConnected = connected;
                            if (mListener != null) {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);

                        // Other SCO states are ignored, so the audio flag moves only between
                        // connected and disconnected; a missing extra (-1) counts as disconnected.
                        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED
                                || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                                || state == -1) {
                            boolean connected = (state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
                            if (mAudioConnected != connected) {
                                mAudioConnected = connected;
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
        // The filter covers exactly the two actions the receiver handles.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        return filter;
    }

    @Override
    protected void createHeadset() {
        // The proxy's state is read only after its service listener reports a connection.
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
    }

}
