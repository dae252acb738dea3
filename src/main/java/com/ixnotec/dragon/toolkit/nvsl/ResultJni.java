/*
 * Native-filled arrays that createNVSLResult turns into an NVSLResult.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import java.util.ArrayList;
import java.util.List;

/** An identification result as the native engine fills it in. */
class ResultJni {
    String[] candidates;
    float[] scores;
    boolean isFinal;

    /** null when the engine gave no candidates. */
    NVSLResult createNVSLResult(String configSetName) {
        // Missing arrays or a length mismatch give null; equal-length arrays, even empty ones,
        // give a result, e.g. two candidates and two scores give two pairs in the same order.
        if (candidates == null || scores == null || candidates.length != scores.length) return null;
        List<String> c = new ArrayList<String>();
        List<Float> s = new ArrayList<Float>();
        for (int i = 0; i < candidates.length; i++) {
            c.add(candidates[i]);
            s.add(scores[i]);
        }
        return new NVSLResult(configSetName, c, s, isFinal);
    }
}
