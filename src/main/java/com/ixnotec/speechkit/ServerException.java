package com.ixnotec.speechkit;

/** The server or the audio to send could not serve the request. */
public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }
}
