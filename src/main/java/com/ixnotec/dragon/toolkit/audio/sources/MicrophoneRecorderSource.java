/*
 * Mono microphone recording whose chunk factory wraps each sample array with its type and
 * timestamp in an AudioChunk.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

/** Mono microphone recording as AudioChunks. */
public class MicrophoneRecorderSource extends MicrophoneRecorderSourceBase<AudioChunk> {
    public MicrophoneRecorderSource(AudioType audioType) {
        super(audioType);
    }

    @Override
    protected AudioChunk createNewAudioChunk(AudioType type, short[] data, long timestamp) {
        return new AudioChunk(type, data, timestamp);
    }
}
