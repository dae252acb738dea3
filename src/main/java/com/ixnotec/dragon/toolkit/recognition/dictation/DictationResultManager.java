/*
 * A static entry point that turns XML result bytes into a DictationResult via XMLSaxParser and
 * logs read failures.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.XMLSaxParser;

import java.io.IOException;

public final class DictationResultManager {
    private DictationResultManager() {
    }

    /** Parses a result in the XML results format; null when it holds no sentence. */
    public static DictationResult createDictationResult(byte[] data) {
        XMLSaxParser parser = new XMLSaxParser(data);
        try {
            // An IOException is logged and mapped to null, so callers see the same null for
            // unreadable and for sentence-less input.
            parser.parse();
        } catch (IOException e) {
            Logger.error(DictationResultManager.class, "Cannot read dictation result", e);
            return null;
        }
        return parser.resultIsValid() ? parser.getDictationResult() : null;
    }
}
