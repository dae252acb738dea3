package com.ixnotec.dragon.toolkit.vocon;

/** Why a VoCon recognition failed. */
public class VoconError {
    public static final int ENGINE_ERROR = 1;
    public static final int AUDIO_ERROR = 2;

    private final int _reason;

    public VoconError(int reason) {
        _reason = reason;
    }

    public int getReason() {
        return _reason;
    }
}
