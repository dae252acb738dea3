package com.ixnotec.speechkit;

/**
 * The shape of raw PCM audio: sample format, sample rate (Hz) and channel count.
 */
public class PcmFormat {
	public enum SampleFormat {
		SignedLinear16
	}

	public final SampleFormat sampleFormat;
	public final int sampleRate;
	public final int channels;

	public PcmFormat(SampleFormat sampleFormat, int sampleRate, int channels) {
		this.sampleFormat = sampleFormat;
		this.sampleRate = sampleRate;
		this.channels = channels;
	}
}
