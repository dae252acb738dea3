package com.ixnotec.speechkit;

import java.util.ArrayList;
import java.util.List;

class RecognitionImpl implements Recognition {
    List<RecognizedPhrase> details = new ArrayList<RecognizedPhrase>();

    @Override
    public List<RecognizedPhrase> getDetails() {
        return details;
    }
}
