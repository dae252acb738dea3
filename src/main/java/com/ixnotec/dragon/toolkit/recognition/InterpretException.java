/*
 * A checked exception that interpreters and combiners declare when a result cannot be read; it
 * carries a message and an optional cause.
 */
package com.ixnotec.dragon.toolkit.recognition;

/** A recognition result could not be interpreted. */
public class InterpretException extends Exception {
    private static final long serialVersionUID = 1L;

    public InterpretException(String message) {
        super(message);
    }

    public InterpretException(String message, Throwable cause) {
        super(message, cause);
    }
}
