/*
 * Immutable wrapper for one int reason, handed to the onError callbacks of enrollment and result
 * listeners.
 */
package com.ixnotec.dragon.toolkit.nvsl;

/** Why a speaker or language identification step failed; the reason is the identifier's error number. */
public class NVSLError {
    private final int _reason;

    public NVSLError(int reason) {
        _reason = reason;
    }

    public int getReason() {
        return _reason;
    }
}
