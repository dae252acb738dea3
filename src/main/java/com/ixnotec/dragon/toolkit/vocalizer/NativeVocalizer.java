/*
 * A package-private contract for the TTS engine: init a voice, speak text in chunks reported to a
 * SpeakListener, load or release extra resources, list models into a caller's list, and cancel and
 * destroy.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;

/** A TTS engine as the vocalizer drives it. */
interface NativeVocalizer {
    interface SpeakListener {
        void onNewChunk(AudioChunk chunk, boolean finished);
    }

    void cancel();

    void destroy();

    void enableVocalizerVerboseLogging(boolean verboseEnabled);

    /** Loads a voice; the audio type it speaks in, or null on failure. */
    AudioType init(String model, String voice, int rate, int gender);

    boolean speak(String text, boolean enforceTextAsDisplay, int rate, int pitch, int volume, int chunkSizeMillis,
            SpeakListener listener);

    boolean loadResource(String name, String sgmFile);

    void releaseResource(String name);

    boolean listAvailableModels(List<VocalizerModelJni> models);
}
