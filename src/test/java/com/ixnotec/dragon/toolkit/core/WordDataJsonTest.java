/*
 * Round-trips the vocabulary and grammar types through their own formats. Words go through
 * toJSON/createFromJSON, and word-action lists go through Java object streams. A Constraint goes
 * through JSON and copy, and a DataSpec through JSON and then process on a sample dictionary. It
 * also checks GrammarLanguage's locale-to-code mapping, including an unknown locale.
 */
package com.ixnotec.dragon.toolkit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.core.data.DataSpec;
import com.ixnotec.dragon.toolkit.elvis.Constraint;
import com.ixnotec.dragon.toolkit.language.GrammarLanguage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** J18/J19: vocabulary and grammar formats (JSON and streams), locale codes. */
@RunWith(RobolectricTestRunner.class)
public class WordDataJsonTest {
    @Test
    public void wordsRoundTripThroughJsonAndStreams() throws Exception {
        Word plain = new Word(7, "Anna", "anna");
        Data.Dictionary main = new Data.Dictionary();
        main.put("surface", "Bob");
        // A Word built from a dictionary rather than from an id and strings, so both construction
        // paths are round-tripped.
        Word custom = new Word(main, null);
        assertEquals(plain, Word.createFromJSON(plain.toJSON()));
        assertEquals(custom, Word.createFromJSON(custom.toJSON()));

        List<WordAction> actions = Arrays.asList(new WordAction(plain, true), new WordAction(custom, false));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        WordAction.writeListTo(actions, out);
        // Closing flushes the object stream, so toByteArray holds the complete serialized list
        // before it is read back.
        out.close();
        assertEquals(actions, WordAction.readListFrom(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }

    @Test
    public void constraintAndDataSpecRoundTrip() throws Exception {
        Constraint c = new Constraint("dial");
        c.addTransition(Constraint.START, "contact", 0);
        c.addTransition("contact", Constraint.END, 0);
        assertEquals(c, Constraint.createFromJSON(c.toJSON()));
        // The flag is set after the JSON check, so this line tests only that copy carries it over.
        c.setAlwaysRebuild(true);
        assertEquals(c, c.copy());

        DataSpec spec = new DataSpec((short) 224, null, true);
        // Maps the input key "name" to the output key "n", so processing {"name": "x"} yields
        // {"n": "x"}.
        spec.addDictContent("name", (short) 193, "n");
        Data.Dictionary in = new Data.Dictionary();
        in.put("name", "x");
        Data out = DataSpec.createFromJSON(spec.toJSON()).process(in);
        assertEquals("x", ((Data.Dictionary) out).getString("n").value);
        assertNull(((Data.Dictionary) out).get(""));
    }

    @Test
    public void grammarLanguageCodes() {
        assertEquals("eng-USA", GrammarLanguage.getGrammarLanguage(Locale.US));
        // Spanish for the US maps to the XLA region code rather than to USA, and the unknown
        // locale below maps to null rather than to a default.
        assertEquals("spa-XLA", GrammarLanguage.getGrammarLanguage(new Locale("es", "US")));
        assertNull(GrammarLanguage.getGrammarLanguage(new Locale("xx", "YY")));
    }
}
