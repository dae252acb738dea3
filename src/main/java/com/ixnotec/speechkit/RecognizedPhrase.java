package com.ixnotec.speechkit;

import java.util.List;

public interface RecognizedPhrase {
    String getText();

    double getConfidence();

    List<RecognizedWord> getWords();
}
