package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

public class DictationResultImpl {
}
