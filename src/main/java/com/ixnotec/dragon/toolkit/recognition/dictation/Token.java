/*
 * Per-word accessors; the two directive flags report whether spacing is suppressed before or after
 * the word.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

/** A recognized word with its timing (ms) and confidence; toString gives its text. */
public interface Token {
    String getWrittenForm();

    long getStartTime();

    long getEndTime();

    double getConfidenceScore();

    boolean hasNoSpaceBeforeDirective();

    boolean hasNoSpaceAfterDirective();
}
