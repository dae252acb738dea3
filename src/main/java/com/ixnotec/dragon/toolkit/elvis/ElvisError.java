/*
 * Holds one integer reason code, set at construction and returned unchanged by getReason.
 */
package com.ixnotec.dragon.toolkit.elvis;

/** Why an Elvis operation failed; the reason is the recognizer's error number. */
public class ElvisError {
    private final int _reason;

    public ElvisError(int reason) {
        _reason = reason;
    }

    public int getReason() {
        return _reason;
    }
}
