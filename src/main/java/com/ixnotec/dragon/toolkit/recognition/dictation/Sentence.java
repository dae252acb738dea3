/*
 * A view of one alternative: its tokens, indexed 0 to size()-1, and an overall confidence.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

/** A recognized sentence: its tokens and confidence; toString gives its text. */
public interface Sentence {
    int size();

    Token tokenAt(int index);

    double getConfidenceScore();
}
