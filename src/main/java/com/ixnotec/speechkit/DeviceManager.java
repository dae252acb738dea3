package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.bluetooth.BluetoothManager;

/** The audio devices the speech requests use. */
public final class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    /** Drops a Bluetooth headset's audio link, if BluetoothManager was set up and has one. */
    public void releaseBluetoothSupport() {
        try {
            BluetoothManager m = BluetoothManager.getInstance();
            if (m.isAudioConnected()) m.disconnectAudio();
        } catch (IllegalStateException e) {
            // BluetoothManager not initialized: no link to drop
        }
    }
}
