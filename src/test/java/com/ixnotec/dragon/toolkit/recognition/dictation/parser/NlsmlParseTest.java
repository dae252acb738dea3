/*
 * Parses an NLSML document with XMLSaxParser and checks the DictationResult it builds. Each
 * interpretation becomes one sentence, and each word element becomes a token carrying its text and
 * start and end attributes. The interpretation results are kept alongside as a separate list.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: NLSML results parsed by XMLSaxParser's default handler. */
@RunWith(RobolectricTestRunner.class)
public class NlsmlParseTest {
    /**
     * Two interpretations: the first has a post-ITN input with two timed words, and the second has
     * only a pre-ITN input.
     */
    private static final String NLSML = "<result>"
            + "<interpretation confidence=\"0.8\"><alternatives><input type=\"post-itn\">"
            + "<word start=\"0\" end=\"300\" confidence=\"0.9\">call</word>"
            + "<word start=\"300\" end=\"650\" confidence=\"0.7\">home</word>"
            + "</input></alternatives></interpretation>"
            + "<interpretation confidence=\"0.5\"><alternatives><input type=\"pre-itn\">"
            + "<word start=\"0\" end=\"400\" confidence=\"0.4\">hello</word>"
            + "</input></alternatives></interpretation>"
            + "</result>";

    @Test
    public void sentencesTokensAndInterpretations() throws Exception {
        XMLSaxParser parser = new XMLSaxParser(NLSML.getBytes("UTF-8"));
        parser.parse();
        // The parser's error message serves as the assertion message, so a parse failure shows its
        // cause.
        assertTrue(parser.getErrorMsg(), parser.resultIsValid());

        DictationResult r = parser.getDictationResult();
        assertEquals(2, r.size());
        assertEquals("call home", r.sentenceAt(0).toString());
        // The sentence score comes from the interpretation's confidence (0.8), not from the word
        // confidences 0.9 and 0.7.
        assertEquals(0.8, r.sentenceAt(0).getConfidenceScore(), 1e-9);
        Token home = r.sentenceAt(0).tokenAt(1);
        assertEquals("home", home.getWrittenForm());
        // Token times are taken as given by the word's start and end attributes.
        assertEquals(300, home.getStartTime());
        assertEquals(650, home.getEndTime());
        // an alternative that only has a pre-ITN input is read from it
        assertEquals("hello", r.sentenceAt(1).toString());
        // Both interpretations are kept here too, even though the second has only a pre-ITN input.
        assertEquals(2, parser.getInterpretationResult().size());
    }
}
