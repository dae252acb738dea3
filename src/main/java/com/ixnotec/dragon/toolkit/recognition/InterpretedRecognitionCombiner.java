package com.ixnotec.dragon.toolkit.recognition;

public interface InterpretedRecognitionCombiner {
}
