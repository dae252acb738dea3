/*
 * Default Codec implementation that stores its settings in plain fields. Encoding and decoding
 * return null here. processFrame hands PCM to a shared static tone player instead of a codec.
 */
package com.norvato.tlsipsdk.media;

import com.norvato.tlsipsdk.audio.TonePlayer;
import com.norvato.tlsipsdk.communication.E2eeManager;
import com.norvato.tlsipsdk.communication.RtpPacket;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

public class CodecBase implements Codec {
	private String tag = "SipSDK_CodecBase";
	private String name = "";
	private int payloadType = 0;
	private int sampleRate = 8000;
	/**
	 * 160 matches getSamplesPerFrame for the default 8000 Hz and 20 ms, but the two values are
	 * stored separately and can drift apart.
	 */
	private int frameSize = 160;
	private int frameDuration = 20;
	private boolean enabled = false;
	private TonePlayer session = null;

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setPayloadType(final int payloadType) {
		this.payloadType = payloadType;
		Log.i(tag, " CodecName : " + getName() +",setPayloadType=" + getPayloadType());
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void processFrame(short[] framePcm, int frameSize) {
		// Every frame goes to the static SipController2.ringtonePlayer, so this depends on that
		// player having been created first.
		SipController2.ringtonePlayer.playWithJitter(framePcm, 1);
	}

	@Override
	public byte[] encode(short[] framePcm) {
		// The base class produces no encoded data; callers get null.
		return null;
	}

	@Override
	public short[] decode(byte[] dDdata) {
		return null;
	}

	@Override
	public int getPayloadType() {
		return payloadType;
	}

	@Override
	public void setSampleRate(final int sampleRate) {
		this.sampleRate = sampleRate;
	}

	@Override
	public void setFrameSize(final int frameSize) {
		this.frameSize = frameSize;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public void setFrameDuration(final int frameDuration) {
		this.frameDuration = frameDuration;
	}

	@Override
	public int getFrameSize2() {
		return frameSize;
	}

	@Override
	public int getFrameDuration() {
		return frameDuration;
	}

	@Override
	public int getSamplesPerFrame() {
		// The division happens first, so the rate is truncated to whole kHz: 8000 Hz and 20 ms
		// give 160, but 22050 Hz gives 22 * 20 = 440, not 441.
		return sampleRate / 1000 * frameDuration;
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean isComfortNoise() {
		return false;
	}

	@Override
	public void setSession(RtpPacket session) {
	}

	@Override
	public void setSessionAndListener(RtpPacket referrer, E2eeManager listener) {
	}
}
