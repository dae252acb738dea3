/*
 * Base for every audio chunk, holding its immutable type and start time, which subclasses set
 * through the protected constructor.
 */
package com.ixnotec.dragon.toolkit.audio;

/** A piece of audio of one type, starting at a timestamp (ms). */
public abstract class AbstractAudioChunk {
    public final AudioType audioType;
    public final long audioTimestamp;

    protected AbstractAudioChunk(AudioType audioType, long audioTimestamp) {
        this.audioType = audioType;
        this.audioTimestamp = audioTimestamp;
    }
}
