/*
 * Immutable record of a text span; equality compares start, len and text, and handles a null text.
 */
package com.ixnotec.dragon.toolkit.audio;

/** The part of the spoken text [start, start+len) that a piece of TTS audio says. */
public class TtsMarker {
    public final String text;
    public final int start;
    public final int len;

    public TtsMarker(String text, int start, int len) {
        this.text = text;
        this.start = start;
        this.len = len;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TtsMarker)) return false;
        TtsMarker m = (TtsMarker) o;
        return m.start == start && m.len == len && (text == null ? m.text == null : text.equals(m.text));
    }

    @Override
    public int hashCode() {
        // Text is left out of the hash, but equal markers still hash alike because start and len
        // must match.
        return start * 31 + len;
    }
}
