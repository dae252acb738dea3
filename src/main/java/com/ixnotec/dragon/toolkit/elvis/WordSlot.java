/*
 * Describes one word class of a grammar and hands its words to a rebuild through a WordIterator.
 * getWords picks an iterator from the attached WordList, and the caller reports back through
 * finished, which accepts or discards the list's pending changes. The next rebuild's changes are
 * therefore counted from the last success. The description serializes to JSON, but the attached
 * word list does not.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A word class of an Elvis grammar, filled from an attached WordList. Rebuild type 0 replaces the
 * class with all current words on every rebuild; 1 sends only the changes.
 */
public class WordSlot implements JSONCompliant {
    /**
     * Values for rebuildType; the constructor and createFromJSON accept any int.
     */
    public static final int REBUILD_FULL = 0;
    public static final int REBUILD_CHANGES = 1;

    /** The words to send for one rebuild; finished(true) makes the word list accept them. */
    public interface WordIterator {
        boolean hasNext();

        WordAction getNext();

        void finished(boolean success);
    }

    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_REBUILD_TYPE = "rebuild_type";
    private static final String KEY_USE_VARIANTS = "use_variants";
    private static final String KEY_WORDLIST_REQUIRED = "wordlist_required";

    private final String _id;
    private final int _type;
    private final int _rebuildType;
    private final boolean _useVariants;
    private final boolean _wordListRequired;
    /**
     * The only mutable field; it is set by attachWordList and shared by reference with copies.
     */
    private WordList _wordList;

    /** type is the engine's slot type (0: any). */
    public WordSlot(String id, int type, int rebuildType, boolean useVariants, boolean wordListRequired) {
        _id = id;
        _type = type;
        _rebuildType = rebuildType;
        _useVariants = useVariants;
        _wordListRequired = wordListRequired;
    }

    public String getId() {
        return _id;
    }

    public int getType() {
        return _type;
    }

    public int getRebuildType() {
        return _rebuildType;
    }

    public boolean useVariants() {
        return _useVariants;
    }

    public boolean getWordListRequired() {
        return _wordListRequired;
    }

    public void attachWordList(WordList wordList) {
        _wordList = wordList;
    }

    public boolean hasWordList() {
        return _wordList != null;
    }

    /**
     * The copy points at the same WordList, so words accepted through either one count for both.
     */
    public WordSlot copy() {
        WordSlot s = new WordSlot(_id, _type, _rebuildType, _useVariants, _wordListRequired);
        s._wordList = _wordList;
        return s;
    }

    /** All current words (returnCurrentWords), or the changes since the last accepted ones. */
    public WordIterator getWords(boolean returnCurrentWords) {
        // With returnCurrentWords the full iterator is used. If the list returns null for it, or
        // returnCurrentWords is false, the modified iterator is used instead. Having no word list
        // leaves words null.
        WordList.WordIterator it = null;
        if (_wordList != null) {
            it = returnCurrentWords ? _wordList.getFullIterator() : null;
            if (it == null) it = _wordList.getModifiedIterator();
        }
        final WordList.WordIterator words = it;
        return new WordIterator() {
            @Override
            public boolean hasNext() {
                // With no word list this reports no words; getNext must only follow a hasNext that
                // returned true.
                return words != null && words.hasNext();
            }

            @Override
            public WordAction getNext() {
                return words.next();
            }

            @Override
            public void finished(boolean success) {
                // finished(true) calls acceptChanges and finished(false) calls discardChanges;
                // without a word list it does nothing.
                if (words == null) return;
                if (success) {
                    words.acceptChanges();
                } else {
                    words.discardChanges();
                }
            }
        };
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject j = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // Writes five keys; the word list is left out, so a JSON round trip loses it.
        j.tryPut(KEY_ID, _id);
        j.tryPut(KEY_TYPE, _type);
        j.tryPut(KEY_REBUILD_TYPE, _rebuildType);
        j.tryPut(KEY_USE_VARIANTS, _useVariants);
        j.tryPut(KEY_WORDLIST_REQUIRED, _wordListRequired);
        return j;
    }

    public static WordSlot createFromJSON(JSONObject j) throws JSONException {
        // All five keys are required; a missing or mistyped one throws JSONException.
        return new WordSlot(j.getString(KEY_ID), j.getInt(KEY_TYPE), j.getInt(KEY_REBUILD_TYPE),
                j.getBoolean(KEY_USE_VARIANTS), j.getBoolean(KEY_WORDLIST_REQUIRED));
    }
}
