/*
 * A mutable Sentence, built up by appendTokenToSentence and setConfidenceScore and then read
 * through the Sentence accessors; the confidence is 0 until it is set.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;
import java.util.List;

public class SentenceImpl implements Sentence {
    /**
     * Typed as Token, though only TokenImpl can be appended.
     */
    private final List<Token> _tokens = new ArrayList<Token>();
    private double _confidence;

    public void appendTokenToSentence(TokenImpl token) {
        _tokens.add(token);
    }

    public void setConfidenceScore(double confidence) {
        _confidence = confidence;
    }

    @Override
    public int size() {
        return _tokens.size();
    }

    @Override
    public Token tokenAt(int index) {
        return _tokens.get(index);
    }

    @Override
    public double getConfidenceScore() {
        return _confidence;
    }

    /** The words, separated by spaces. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Joins each token's toString with single spaces and no leading or trailing space. For
        // example, tokens "hello" and "world" give "hello world", and no tokens give "".
        for (Token t : _tokens) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(t.toString());
        }
        return sb.toString();
    }
}
