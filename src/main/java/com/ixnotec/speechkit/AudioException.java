package com.ixnotec.speechkit;

/** Recording or playing audio failed. */
public class AudioException extends Exception {
    private static final long serialVersionUID = 1L;

    public AudioException(String message) {
        super(message);
    }
}
