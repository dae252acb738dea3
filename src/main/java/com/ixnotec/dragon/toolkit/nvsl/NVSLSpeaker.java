/*
 * One speaker id and a mutable voiceprint list; getVoiceprints hands out the live list, which
 * NVSLGroup.addVoiceprint appends to directly.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import java.util.ArrayList;
import java.util.List;

/** A speaker of a group and the voiceprints enrolled for them. */
public class NVSLSpeaker {
    private final String _speakerId;
    private final List<NVSLVoiceprint> _voiceprints = new ArrayList<NVSLVoiceprint>();

    NVSLSpeaker(String speakerId) {
        _speakerId = speakerId;
    }

    public String getSpeakerId() {
        return _speakerId;
    }

    public List<NVSLVoiceprint> getVoiceprints() {
        return _voiceprints;
    }
}
