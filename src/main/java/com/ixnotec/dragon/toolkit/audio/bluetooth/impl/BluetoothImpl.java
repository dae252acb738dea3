/*
 * Adds no behaviour of its own; the context and headset listener go straight to the inherited
 * backend.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.content.Context;

/** API 11-17 backend: the headset profile proxy (BluetoothHeadset) and SCO, as on 4.3. */
class BluetoothImpl extends BluetoothImpl_4_3 {
    public BluetoothImpl(Context context, HeadsetStateListener listener) {
        super(context, listener);
    }
}
