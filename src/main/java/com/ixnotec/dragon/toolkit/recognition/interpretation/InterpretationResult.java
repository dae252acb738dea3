package com.ixnotec.dragon.toolkit.recognition.interpretation;

public class InterpretationResult {
}
