/*
 * A concrete Token holding one word with its start and end times and a confidence. Homophones and
 * spoken forms can be added after construction. Of the core fields, only the word can be replaced.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TokenImpl implements Token {
    private String _word;
    private final long _start;
    private final long _end;
    private final double _confidence;
    /**
     * Duplicates are kept, in the order added.
     */
    private final List<String> _homophones = new ArrayList<String>();
    /**
     * A LinkedHashMap keeps types in insertion order; a second form of the same type replaces the
     * first but keeps its original position.
     */
    private final Map<String, String> _spokenForms = new LinkedHashMap<String, String>();

    public TokenImpl(String word, long start, long end, double confidence) {
        _word = word;
        _start = start;
        _end = end;
        _confidence = confidence;
    }

    public void setWord(String word) {
        _word = word;
    }

    public void addHomophone(String homophone) {
        _homophones.add(homophone);
    }

    /** Another form of the word, by type of alternative. */
    public void addSpokenForm(String type, String form) {
        _spokenForms.put(type, form);
    }

    /**
     * Returns the live list, so changes the caller makes show in this token.
     */
    public List<String> getHomophones() {
        return _homophones;
    }

    public Map<String, String> getSpokenForms() {
        return _spokenForms;
    }

    @Override
    public String getWrittenForm() {
        return _word;
    }

    @Override
    public long getStartTime() {
        return _start;
    }

    @Override
    public long getEndTime() {
        return _end;
    }

    @Override
    public double getConfidenceScore() {
        return _confidence;
    }

    /** The results carry no spacing directives: words are separated by spaces. */
    @Override
    public boolean hasNoSpaceBeforeDirective() {
        return false;
    }

    @Override
    public boolean hasNoSpaceAfterDirective() {
        return false;
    }

    @Override
    public String toString() {
        // The same as getWrittenForm, so setWord also changes how SentenceImpl joins this token.
        return _word;
    }
}
