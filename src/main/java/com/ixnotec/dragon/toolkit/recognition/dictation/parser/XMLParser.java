package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

public interface XMLParser {
}
