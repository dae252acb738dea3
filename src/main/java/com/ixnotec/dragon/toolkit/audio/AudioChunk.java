/*
 * A chunk holds either PCM samples or encoded bytes; the constructor derives its duration and end
 * time and never leaves markers null.
 */
package com.ixnotec.dragon.toolkit.audio;

/** Mono audio: PCM samples in audioShorts, or encoded bytes in audioBytes. */
public class AudioChunk extends AbstractAudioChunk {
    public final short[] audioShorts;
    public final byte[] audioBytes;
    /** Length in ms (PCM only; 0 for encoded audio). */
    public final long audioDuration;
    public final long audioEndTimestamp;
    public final TtsMarker[] markers;

    public AudioChunk(AudioType audioType, short[] audioShorts) {
        this(audioType, audioShorts, 0);
    }

    /**
     * Constructors without a timestamp use 0.
     */
    public AudioChunk(AudioType audioType, short[] audioShorts, long audioTimestamp) {
        this(audioType, audioShorts, null, audioTimestamp, null);
    }

    public AudioChunk(AudioType audioType, short[] audioShorts, TtsMarker[] markers) {
        this(audioType, audioShorts, null, 0, markers);
    }

    public AudioChunk(AudioType audioType, byte[] audioBytes) {
        this(audioType, audioBytes, 0);
    }

    public AudioChunk(AudioType audioType, byte[] audioBytes, long audioTimestamp) {
        this(audioType, null, audioBytes, audioTimestamp, null);
    }

    /**
     * Through the public constructors exactly one of shorts or bytes is non-null. Duration comes
     * from audioType.getDuration applied to the sample count.
     */
    private AudioChunk(AudioType audioType, short[] shorts, byte[] bytes, long timestamp, TtsMarker[] markers) {
        super(audioType, timestamp);
        this.audioShorts = shorts;
        this.audioBytes = bytes;
        this.audioDuration = shorts == null ? 0 : audioType.getDuration(shorts.length);
        // For example, a start of 1000 ms and a duration of 20 ms give an end of 1020 ms; for
        // encoded bytes the end equals the start.
        this.audioEndTimestamp = timestamp + audioDuration;
        // A null marker array becomes an empty one, so readers never need a null check.
        this.markers = markers == null ? new TtsMarker[0] : markers;
    }
}
