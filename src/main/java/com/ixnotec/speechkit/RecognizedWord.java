package com.ixnotec.speechkit;

public interface RecognizedWord {
    String getText();

    double getConfidence();

    long getStartTime();

    long getEndTime();

    boolean hasNoSpaceBefore();

    boolean hasNoSpaceAfter();
}
