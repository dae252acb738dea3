/*
 * Immutable wake-up settings assembled with the nested Builder. The builder copies the phrase list
 * it is given, so later changes to the caller's list are not seen. Every WakeupParam built from
 * one builder shares that one copy, and getPhrases returns it as is. Defaults are Mode.WAKEUP,
 * penalty 0 and a command start bailout of 0 ms.
 */
package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.List;

/** Wake-up listening: the phrases, their penalty, the kind of wake-up and the timing of a following command. */
public class WakeupParam {
    /** Wake-up alone, a short or a snap phrase, or a phrase followed by a command. */
    public enum Mode { WAKEUP, WAKEUP_SHORT, WAKEUP_SNAP, WAKEUP_COMMAND }

    public static class Builder {
        private final List<String> _phrases;
        private Mode _mode = Mode.WAKEUP;
        private int _penalty;
        private int _commandStartBailoutMs;
        private int _commandEndBailoutMs;
        private int _commandMinSpeechMs;
        private boolean _autoAdapt;

        public Builder(List<String> phrases) {
            // A null list throws NullPointerException from the ArrayList constructor.
            _phrases = new ArrayList<String>(phrases);
        }

        public Builder setMode(Mode mode) {
            _mode = mode;
            return this;
        }

        public Builder setPenalty(int penalty) {
            _penalty = penalty;
            return this;
        }

        public Builder setCommandStartBailoutDuration(int ms) {
            _commandStartBailoutMs = ms;
            return this;
        }

        public WakeupParam build() {
            return new WakeupParam(this);
        }
    }

    private final List<String> _phrases;
    private final Mode _mode;
    private final int _penalty;
    private final int _commandStartBailoutMs;
    private final int _commandEndBailoutMs;
    private final int _commandMinSpeechMs;
    private final boolean _autoAdapt;

    /**
     * Reads the builder's fields at build time, so setters called later do not reach objects
     * already built.
     */
    private WakeupParam(Builder b) {
        _phrases = b._phrases;
        _mode = b._mode;
        _penalty = b._penalty;
        _commandStartBailoutMs = b._commandStartBailoutMs;
        _commandEndBailoutMs = b._commandEndBailoutMs;
        _commandMinSpeechMs = b._commandMinSpeechMs;
        _autoAdapt = b._autoAdapt;
    }

    public List<String> getPhrases() {
        return _phrases;
    }

    public Mode getMode() {
        return _mode;
    }

    public int getPenalty() {
        return _penalty;
    }

    public int getCommandStartBailoutMs() {
        return _commandStartBailoutMs;
    }

    public int getCommandEndBailoutMs() {
        return _commandEndBailoutMs;
    }

    public int getCommandMinSpeechMs() {
        return _commandMinSpeechMs;
    }

    public boolean isAutoAdapt() {
        return _autoAdapt;
    }
}
