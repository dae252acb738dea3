package com.ixnotec.dragon.toolkit.recognition.dictation;

public interface Sentence {
}
