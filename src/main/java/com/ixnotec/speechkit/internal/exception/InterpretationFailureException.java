package com.ixnotec.speechkit.internal.exception;

/** The server could not interpret the recognition; the message is its reason (may be null). */
public class InterpretationFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    public InterpretationFailureException(String reason) {
        super(reason);
    }
}
