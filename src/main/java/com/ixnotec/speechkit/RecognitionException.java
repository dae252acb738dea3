package com.ixnotec.speechkit;

/** A recognition request could not be made or failed. */
public class RecognitionException extends Exception {
    private static final long serialVersionUID = 1L;

    public RecognitionException(String message) {
        super(message);
    }
}
