package com.ixnotec.dragon.toolkit.recognition;

public class InterpretedRecognition {
}
