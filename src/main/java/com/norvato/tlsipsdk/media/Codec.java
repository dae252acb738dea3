/*
 * Interface for an audio or video codec entry. It covers naming and payload type, sample rate and
 * frame timing, an enabled flag, PCM encode and decode, frame processing, and binding to an RTP
 * session with an optional E2eeManager listener.
 */
package com.norvato.tlsipsdk.media;

import com.norvato.tlsipsdk.communication.E2eeManager;
import com.norvato.tlsipsdk.communication.RtpPacket;

public interface Codec {
	
	public String getName();
	public void setPayloadType(int payload_type);
	public void setName(String name);
	public void setEnabled(boolean enabled);
	public void processFrame(short[] framePcm, int frameSize);
	public byte[] encode(short[] framePcm);
	public short[] decode(byte[] frameOpus);
	public int getPayloadType();
	public void setSampleRate(int sampleRate);
	public void setFrameSize(int frameSize);
	public boolean isEnabled();
	public int getSampleRate();
	public void setFrameDuration(int frameDuration);
	public int getFrameSize2();
	public int getFrameDuration();
	public int getSamplesPerFrame();
	public void reset();
	public boolean isComfortNoise();
	public void setSession(RtpPacket session);	
	public void setSessionAndListener(RtpPacket referrer, E2eeManager listener);
}
