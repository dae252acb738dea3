/*
 * Constants fixed when the class loads: the running platform's API level, plus two switches, both
 * false, for Bluetooth audio handling.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.os.Build;

public final class AndroidVersion {
    public static final int SDK = Build.VERSION.SDK_INT;
    /** HTC's pre-2.2 Bluetooth stack that needs the voice-recognition path; no such device is supported. */
    public static final boolean IS_BROKEN_HTC = false;
    /** Route Bluetooth audio over the music stream instead of the SCO stream. */
    public static final boolean USE_MUSIC_STREAM_FOR_BLUETOOTH = false;

    /**
     * Holds only constants, so it cannot be instantiated.
     */
    private AndroidVersion() {
    }
}
