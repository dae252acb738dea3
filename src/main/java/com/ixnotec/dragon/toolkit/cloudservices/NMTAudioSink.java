/*
 * TTSParam's Source implements it, queuing each piece and closing on last.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** Takes audio the cloud sends back (TTS); last marks the end. */
public interface NMTAudioSink {
    void addAudioBuf(byte[] buffer, int offset, int length, boolean last);
}
