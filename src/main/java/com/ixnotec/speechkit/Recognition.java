package com.ixnotec.speechkit;

import java.util.List;

/** The phrases recognized, best first. */
public interface Recognition {
    List<RecognizedPhrase> getDetails();
}
