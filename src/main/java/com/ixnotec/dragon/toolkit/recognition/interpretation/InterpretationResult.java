/*
 * Holds a snapshot of interpretations with index access, plus an optional extra-information map.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The interpretations of a result, best first. */
public class InterpretationResult {
    private final List<InterpretationImpl> _interpretations;
    private final Map<String, String> _extraInformation;

    public InterpretationResult(List<InterpretationImpl> interpretations, Map<String, String> extraInformation) {
        // The list is copied, so later changes to the caller's list don't show here; a null list
        // throws NullPointerException.
        _interpretations = new ArrayList<InterpretationImpl>(interpretations);
        _extraInformation = extraInformation;
    }

    public int size() {
        return _interpretations.size();
    }

    public Interpretation getInterpretation(int index) {
        return _interpretations.get(index);
    }

    public String getExtraInformation(String name) {
        // Unlike the list, the map is used as given and may be null.
        return _extraInformation == null ? null : _extraInformation.get(name);
    }
}
