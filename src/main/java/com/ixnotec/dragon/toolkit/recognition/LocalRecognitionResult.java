package com.ixnotec.dragon.toolkit.recognition;

public class LocalRecognitionResult {
}
