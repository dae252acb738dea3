/*
 * Immutable speech detection settings, made only through the nested Builder, whose setters return
 * the builder so calls can chain. build() can be called more than once, and each call gives a new
 * object with the values set so far. No value is range-checked.
 */
package com.ixnotec.dragon.toolkit.elvis;

/** Speech detection settings: the silence that ends speech, the start to ignore, and whether to reset the channel. */
public class EndpointingParam {
    public static class Builder {
        /**
         * Defaults are 800 ms of silence, 0 ms ignored and no reset, so new Builder().build()
         * gives 800, 0, false.
         */
        private int _silenceDurationMs = 800;
        private int _ignoreDurationMs;
        private boolean _resetChannel;

        public Builder setSilenceDuration(int ms) {
            _silenceDurationMs = ms;
            return this;
        }

        public Builder setIgnoreDuration(int ms) {
            _ignoreDurationMs = ms;
            return this;
        }

        public Builder setResetChannel(boolean reset) {
            _resetChannel = reset;
            return this;
        }

        public EndpointingParam build() {
            return new EndpointingParam(_silenceDurationMs, _ignoreDurationMs, _resetChannel);
        }
    }

    private final int _silenceDurationMs;
    private final int _ignoreDurationMs;
    private final boolean _resetChannel;

    private EndpointingParam(int silenceDurationMs, int ignoreDurationMs, boolean resetChannel) {
        _silenceDurationMs = silenceDurationMs;
        _ignoreDurationMs = ignoreDurationMs;
        _resetChannel = resetChannel;
    }

    public int getSilenceDurationMs() {
        return _silenceDurationMs;
    }

    public int getIgnoreDurationMs() {
        return _ignoreDurationMs;
    }

    public boolean getResetChannel() {
        return _resetChannel;
    }
}
