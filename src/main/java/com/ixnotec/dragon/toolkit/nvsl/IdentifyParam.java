/*
 * Immutable identification options made through the nested Builder, whose setters each return the
 * builder so calls chain. Values not set default to one result, multi-identification off, and a
 * partial result timer of 0.
 */
package com.ixnotec.dragon.toolkit.nvsl;

/** How to identify: how many candidates, several speakers at once, and how often partial results come (0: none). */
public class IdentifyParam {
    public static class Builder {
        /**
         * Starts at 1, so a plain build without setMaxResults yields maxResults 1 rather than 0.
         */
        private int _maxResults = 1;
        private boolean _multiIdent;
        private int _partialResultTimerMs;

        public Builder setMaxResults(int max) {
            _maxResults = max;
            return this;
        }

        public Builder setMultiIdentEnabled(boolean enabled) {
            _multiIdent = enabled;
            return this;
        }

        public Builder setPartialResultTimerMs(int ms) {
            _partialResultTimerMs = ms;
            return this;
        }

        /**
         * Takes the values exactly as set, with no range check, e.g. setMaxResults(0) gives
         * maxResults 0.
         */
        public IdentifyParam build() {
            return new IdentifyParam(_maxResults, _multiIdent, _partialResultTimerMs);
        }
    }

    private final int _maxResults;
    private final boolean _multiIdent;
    private final int _partialResultTimerMs;

    private IdentifyParam(int maxResults, boolean multiIdent, int partialResultTimerMs) {
        _maxResults = maxResults;
        _multiIdent = multiIdent;
        _partialResultTimerMs = partialResultTimerMs;
    }

    public int getMaxResults() {
        return _maxResults;
    }

    public boolean isMultiIdentEnabled() {
        return _multiIdent;
    }

    public int getPartialResultTimerMs() {
        return _partialResultTimerMs;
    }
}
