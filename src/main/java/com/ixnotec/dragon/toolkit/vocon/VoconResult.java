package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

/** The best recognition of one context, with its confidence (0-100). */
public class VoconResult implements LocalRecognitionResult {
    private final String _contextId;
    private final String _text;
    private final int _confidence;

    public VoconResult(String contextId, String text, int confidence) {
        _contextId = contextId;
        _text = text;
        _confidence = confidence;
    }

    public String getContextId() {
        return _contextId;
    }

    public String getText() {
        return _text;
    }

    public int getConfidence() {
        return _confidence;
    }
}
