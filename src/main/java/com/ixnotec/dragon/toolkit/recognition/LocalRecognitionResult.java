package com.ixnotec.dragon.toolkit.recognition;

/** A result of an on-device recognizer (Elvis, VoCon). */
public interface LocalRecognitionResult {
}
