package com.ixnotec.dragon.toolkit.recognition;

/** What a RecognitionInterpreter makes of a raw recognition result. */
public interface InterpretedRecognition {
}
