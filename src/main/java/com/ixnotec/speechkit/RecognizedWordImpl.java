package com.ixnotec.speechkit;

class RecognizedWordImpl implements RecognizedWord {
    String text;
    double confidence;
    long start;
    long end;
    boolean noSpaceBefore;
    boolean noSpaceAfter;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public double getConfidence() {
        return confidence;
    }

    @Override
    public long getStartTime() {
        return start;
    }

    @Override
    public long getEndTime() {
        return end;
    }

    @Override
    public boolean hasNoSpaceBefore() {
        return noSpaceBefore;
    }

    @Override
    public boolean hasNoSpaceAfter() {
        return noSpaceAfter;
    }

    @Override
    public String toString() {
        return text;
    }
}
