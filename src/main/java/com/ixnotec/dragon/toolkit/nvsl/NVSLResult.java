/*
 * Immutable result of two parallel lists, where the score at index i belongs to the candidate at
 * index i, plus a config set name and a final flag.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import java.util.List;

/** Identified speakers (voiceprint names) or languages with their scores, best first. */
public class NVSLResult {
    private final String _configSetName;
    private final List<String> _candidates;
    private final List<Float> _scores;
    private final boolean _final;

    /**
     * Keeps the lists as passed; ResultJni builds them with matching lengths.
     */
    NVSLResult(String configSetName, List<String> candidates, List<Float> scores, boolean isFinal) {
        _configSetName = configSetName;
        _candidates = candidates;
        _scores = scores;
        _final = isFinal;
    }

    public String getConfigSetName() {
        return _configSetName;
    }

    public List<String> getCandidates() {
        return _candidates;
    }

    public List<Float> getScores() {
        return _scores;
    }

    /** false for a partial result, after which more come. */
    public boolean isFinal() {
        return _final;
    }
}
