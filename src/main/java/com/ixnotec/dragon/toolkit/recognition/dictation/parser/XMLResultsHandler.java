package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

public class XMLResultsHandler {
}
