/*
 * Pairs an encoding with a sample rate. It converts between sample counts and milliseconds, and to
 * and from JSON under the keys encoding and frequency; equality and hashing use both fields.
 */
package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/** An audio encoding and sampling frequency (Hz). */
public class AudioType implements JSONCompliant {
    public enum Encoding {
        PCM_16, SPEEX, OPUS, ULAW, GSM_FR,
        AMR0, AMR1, AMR2, AMR3, AMR4, AMR5, AMR6, AMR7,
        MP3_8KBPS, MP3_16KBPS, MP3_24KBPS, MP3_32KBPS, MP3_40KBPS, MP3_48KBPS, MP3_56KBPS, MP3_64KBPS,
        MP3_80KBPS, MP3_96KBPS, MP3_112KBPS, MP3_128KBPS, MP3_144KBPS, MP3_160KBPS,
        UNKNOWN
    }

    public static final AudioType PCM_8k = new AudioType(Encoding.PCM_16, 8000);
    public static final AudioType PCM_16k = new AudioType(Encoding.PCM_16, 16000);
    public static final AudioType PCM_22k = new AudioType(Encoding.PCM_16, 22050);
    public static final AudioType SPEEX_WB = new AudioType(Encoding.SPEEX, 16000);
    public static final AudioType UNKNOWN = new AudioType(Encoding.UNKNOWN, 0);

    private static final String KEY_ENCODING = "encoding";
    private static final String KEY_FREQUENCY = "frequency";

    public final Encoding encoding;
    public final int frequency;

    public AudioType(Encoding encoding, int frequency) {
        this.encoding = encoding;
        this.frequency = frequency;
    }

    /** Duration in ms of sampleCount samples. */
    public long getDuration(int sampleCount) {
        // Integer division truncates: 320 samples at 16000 Hz give 20 ms, and 100 samples give 6
        // ms. Frequency 0 gives 0 rather than a division by zero, and the long cast stops
        // sampleCount * 1000 from overflowing an int.
        return frequency == 0 ? 0 : (long) sampleCount * 1000 / frequency;
    }

    /** Number of samples in durationMs. */
    public int getSampleCount(int durationMs) {
        // 20 ms at 22050 Hz gives 441 samples, while 1 ms truncates 22.05 to 22. The product is
        // formed as a long before the cast back to int.
        return (int) ((long) durationMs * frequency / 1000);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put(KEY_ENCODING, encoding.name());
            o.put(KEY_FREQUENCY, frequency);
        } catch (JSONException e) {
            // names and ints always go in
        }
        return o;
    }

    public static AudioType fromJSON(JSONObject o) throws JSONException {
        // Throws JSONException when a key is missing. Encoding.valueOf throws
        // IllegalArgumentException for a name that is not an Encoding constant.
        return new AudioType(Encoding.valueOf(o.getString(KEY_ENCODING)), o.getInt(KEY_FREQUENCY));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioType && ((AudioType) o).encoding == encoding && ((AudioType) o).frequency == frequency;
    }

    @Override
    public int hashCode() {
        return encoding.hashCode() * 31 + frequency;
    }

    @Override
    public String toString() {
        return encoding + "/" + frequency;
    }
}
