package com.ixnotec.speechkit;

import java.util.ArrayList;
import java.util.List;

class RecognizedPhraseImpl implements RecognizedPhrase {
    String text;
    double confidence;
    private final List<RecognizedWord> _words = new ArrayList<RecognizedWord>();

    void add(RecognizedWordImpl word) {
        _words.add(word);
    }

    void addAll(List<RecognizedWord> words) {
        _words.addAll(words);
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public double getConfidence() {
        return confidence;
    }

    @Override
    public List<RecognizedWord> getWords() {
        return _words;
    }

    @Override
    public String toString() {
        return text;
    }
}
