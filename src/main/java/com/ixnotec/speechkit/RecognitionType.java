package com.ixnotec.speechkit;

/** The kind of dictation; toString gives the server's name for it. */
public enum RecognitionType {
    DICTATION("dictation"), SEARCH("websearch"), TV("tv");

    private final String _name;

    RecognitionType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
