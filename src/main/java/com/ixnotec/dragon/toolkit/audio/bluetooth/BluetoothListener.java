/*
 * Callbacks for each step of Bluetooth setup, device connection and audio routing, and for their
 * teardown, each with a status code.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth;

/** BluetoothManager's callbacks; each status is one of BluetoothManager.Status. */
public interface BluetoothListener {
    void onBluetoothInitialized(int status);

    void onBluetoothReleased(int status);

    void onDeviceConnected(int status);

    void onDeviceDisconnected(int status);

    void onAudioConnected(int status);

    void onAudioDisconnected(int status);
}
