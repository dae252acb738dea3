/*
 * Holds multichannel PCM samples with their channel count; the array is kept as passed, and the
 * type and timestamp go to the superclass.
 */
package com.ixnotec.dragon.toolkit.audio;

/** PCM audio of channelCount interleaved channels. */
public class MultiChannelAudioChunk extends AbstractAudioChunk {
    public final short[] audioShorts;
    public final int channelCount;

    public MultiChannelAudioChunk(AudioType audioType, short[] audioShorts, int channelCount, long audioTimestamp) {
        super(audioType, audioTimestamp);
        this.audioShorts = audioShorts;
        this.channelCount = channelCount;
    }
}
