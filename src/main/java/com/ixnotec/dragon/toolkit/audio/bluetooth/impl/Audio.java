/*
 * Gathers in one place the platform's voice-call and music stream types, the SCO stream number and
 * the voice-recognition recording source; the class cannot be instantiated.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.media.AudioManager;
import android.media.MediaRecorder;

/** Audio stream and recording source numbers for the Bluetooth backends. */
public final class Audio {
    public static final int VOICE_CALL_STREAM = AudioManager.STREAM_VOICE_CALL;
    public static final int MUSIC_STREAM = AudioManager.STREAM_MUSIC;
    /** AudioManager.STREAM_BLUETOOTH_SCO, hidden from the SDK. */
    public static final int BLUETOOTH_STREAM = 6;
    public static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    private Audio() {
    }
}
