/*
 * Passes chunks on unchanged while running a one-shot state machine: waiting, in speech, ended. It
 * calls onStartOfSpeech once and onEndOfSpeech once, then ignores all further audio.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;

/**
 * Passes chunks on and finds speech in those that carry PCM samples: start of speech at the first
 * loud chunk, end of speech after SILENCE_MS of quiet that follows.
 */
public class EndPointerPipe extends SimplePipe<AudioChunk> {
    static final int SILENCE_MS = 800;

    private final SpeechDetectionListener _listener;
    private boolean _inSpeech;
    private boolean _ended;
    /**
     * Quiet time in ms since the last loud chunk, summed from chunk durations.
     */
    private long _silenceMs;

    public EndPointerPipe(SpeechDetectionListener listener) {
        _listener = listener;
    }

    @Override
    protected AudioChunk processChunk(AudioChunk in) {
        // Nothing in this class resets _ended, so a new utterance needs a new pipe.
        if (in.audioShorts == null || _ended) return in;
        boolean loud = AudioEnergyCalculatorPipe.energy(in.audioShorts) >= AudioEnergyCalculatorPipe.SPEECH_LEVEL;
        if (!_inSpeech) {
            if (loud) {
                _inSpeech = true;
                _silenceMs = 0;
                _listener.onStartOfSpeech();
            }
        } else if (loud) {
            _silenceMs = 0;
        } else {
            // Example: with 20 ms chunks, 40 quiet chunks in a row reach 800 ms and end speech.
            // One loud chunk among them resets the count to 0.
            _silenceMs += in.audioDuration;
            if (_silenceMs >= SILENCE_MS) {
                _ended = true;
                _listener.onEndOfSpeech();
            }
        }
        return in;
    }
}
