/*
 * Passes chunks on unchanged and reports each PCM chunk's loudness, with a speech flag, to a
 * listener. Its energy function is shared with EndPointerPipe.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;

/** Passes PCM chunks on and reports each chunk's energy level (dB of the RMS over full scale, 0..90). */
public class AudioEnergyCalculatorPipe extends SimplePipe<AudioChunk> {
    /** Levels from here up count as speech. */
    static final float SPEECH_LEVEL = 40f;

    private final AudioEnergyListener _listener;

    public AudioEnergyCalculatorPipe(AudioEnergyListener listener) {
        _listener = listener;
    }

    static float energy(short[] samples) {
        if (samples.length == 0) return 0f;
        double sum = 0;
        for (short s : samples) {
            // Squares are summed as doubles because a short squared and summed over many samples
            // would overflow an int.
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / samples.length);
        // An RMS below 1, silence included, maps to 0 instead of log10(0). An RMS of 100 gives
        // exactly 40 dB, which is SPEECH_LEVEL, and a constant 32767 gives about 90.3.
        return rms < 1 ? 0f : (float) (20 * Math.log10(rms));
    }

    @Override
    protected AudioChunk processChunk(AudioChunk in) {
        if (in.audioShorts != null && _listener != null) {
            float e = energy(in.audioShorts);
            _listener.onEnergyLevelAvailable(e, e >= SPEECH_LEVEL);
        }
        return in;
    }
}
