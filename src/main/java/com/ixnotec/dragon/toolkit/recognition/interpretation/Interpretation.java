package com.ixnotec.dragon.toolkit.recognition.interpretation;

public interface Interpretation {
}
