/*
 * Contract for a platform audio backend: initialize it, create a recorder or player for a sample
 * rate, and release it. Each recorder and player has its own start, stop and release, and audio
 * moves as AudioChunk objects or short arrays.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/** A platform's native audio input and output. */
public interface NativeAudio {
    interface Recorder {
        boolean start();

        boolean stop();

        int getBufferSizeMs();

        /** The next recorded chunk, or null when none is ready. */
        AudioChunk read();

        void release();
    }

    interface Player {
        boolean start();

        boolean stop();

        /** Returns the samples taken (0 when full), or a negative value on error. */
        int write(short[] buffer);

        boolean isStalled();

        /** The next chunk that has been played out, or null. */
        AudioChunk getPlayedAudio();

        void release();
    }

    boolean initialize();

    void release();

    Recorder createRecorder(int frequency);

    Player createPlayer(int frequency);
}
