/*
 * Parses an XML byte buffer with SAX into a dictation result and an interpretation result, which
 * callers read through the getters after calling parse. The constructor only stores the buffer.
 * parse points the SAX factory at a driver, attaches the handler from getResultHandler, runs the
 * reader and then copies both results out of that handler. A SAXException is caught and its
 * message kept in errorMsg, while IOException reaches the caller. resultIsValid reports whether a
 * non-empty dictation result came back.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLSaxParser implements XMLParser {

    public interface ResultsHandler extends ContentHandler {
        public DictationResultImpl getDictationResult();

        public InterpretationResult getInterpretationResult();
    }

    private DictationResultImpl dictationResult;
    private InterpretationResult _interpResult;
    private byte[] buffer;

    private String errorMsg = "";

    public XMLSaxParser(byte[] xmlBuffer) {
        if(xmlBuffer == null) {
            throw new IllegalArgumentException("Buffer cannot be null");
        }

        buffer = xmlBuffer;
    }

    /**
     * Subclasses may override this to supply their own handler, and parse calls it once per run,
     * so each parse gets a fresh handler.
     */
    protected ResultsHandler getResultHandler() {
        return new XMLResultsHandler();
    }

    public final void parse() throws IOException {
        try {
            // Sets a JVM-wide property that XMLReaderFactory reads, so it also changes which
            // driver any other factory user in the process gets.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            InputSource input = new InputSource(new ByteArrayInputStream(buffer));

            XMLReader xr = XMLReaderFactory.createXMLReader();
            ResultsHandler handler = getResultHandler();
            xr.setContentHandler(handler);
            xr.parse(input);

            // The results are copied only when parsing finishes without a SAXException; on failure
            // the fields keep whatever an earlier parse left, or null.
            dictationResult = handler.getDictationResult();
            _interpResult = handler.getInterpretationResult();

        }
        catch(SAXException e) {
            // errorMsg starts as "" and a later successful parse never resets it, so it can report
            // an old failure.
            errorMsg = e.getMessage();
        }
    }

    public final DictationResult getDictationResult() {
        return dictationResult;
    }

    public final InterpretationResult getInterpretationResult() {
        return _interpResult;
    }

    public final String getErrorMsg() {
        return errorMsg;
    }

    /**
     * For example, before any successful parse the result is null and this returns false, and a
     * result of size 0 also gives false.
     */
    public final boolean resultIsValid() {

        if(dictationResult == null) {
            return false;
        }

        if(dictationResult.size() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

}
