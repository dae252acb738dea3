package com.ixnotec.dragon.toolkit.hybrid;

public class HybridRecognitionResult {
}
