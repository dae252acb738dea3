/*
 * The contract for parsing a result document. DictationResultManager calls parse, then
 * resultIsValid, before it reads getDictationResult.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.io.IOException;

/** Parses a recognition result document. */
public interface XMLParser {
    void parse() throws IOException;

    DictationResult getDictationResult();

    InterpretationResult getInterpretationResult();

    String getErrorMsg();

    boolean resultIsValid();
}
