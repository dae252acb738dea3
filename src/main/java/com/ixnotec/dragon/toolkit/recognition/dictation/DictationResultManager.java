package com.ixnotec.dragon.toolkit.recognition.dictation;

public class DictationResultManager {
}
