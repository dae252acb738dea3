/*
 * Holds the ranked alternatives of one recognition as Entry objects, each with a constraint, an
 * integer score and a list of Word objects. The list constructor copies the given entries, and the
 * single-entry constructor builds a one-element list; after that, entries can only be read by
 * index. Word compares by text, slot id and user id.
 */
package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The alternatives of a recognition, best first. */
public class ElvisNbestList {
    /** One alternative: the constraint it matched, its score and its words. */
    public static class Entry {
        /** A recognized word and the word slot it came from (null outside slots). */
        public static class Word {
            public final String text;
            public final String slotId;
            public final int userId;

            public Word(String text, String slotId, int userId) {
                this.text = text;
                this.slotId = slotId;
                this.userId = userId;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof Word)) return false;
                Word w = (Word) o;
                // slotId may be null on either side, so it is compared null-safely; text must be
                // non-null on both sides for equals to work.
                return w.text.equals(text) && w.userId == userId
                        && (slotId == null ? w.slotId == null : slotId.equals(w.slotId));
            }

            @Override
            public int hashCode() {
                // slotId is left out of the hash, and equal words still share text and userId, so
                // they hash alike; for example, text "go" (hash 3304) with userId 2 gives
                // 3304*31+2 = 102426.
                return text.hashCode() * 31 + userId;
            }

            @Override
            public String toString() {
                return text;
            }
        }

        private final String _constraint;
        private final int _score;
        private final List<Word> _words;

        public Entry(String constraint, int score, List<Word> words) {
            _constraint = constraint;
            _score = score;
            // The caller's list is stored without copying, and getWords only wraps it read-only,
            // so changes to that list show through.
            _words = words;
        }

        public String getConstraint() {
            return _constraint;
        }

        public int getScore() {
            return _score;
        }

        public List<Word> getWords() {
            return Collections.unmodifiableList(_words);
        }

        @Override
        public String toString() {
            // Joins word texts with single spaces, so words "call" and "home" give "call home",
            // and an empty word list gives an empty string.
            StringBuilder sb = new StringBuilder();
            for (Word w : _words) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(w.text);
            }
            return sb.toString();
        }
    }

    private final List<Entry> _entries;

    public ElvisNbestList(List<Entry> entries) {
        // Copies the given list, so later changes to it do not affect this object.
        _entries = new ArrayList<Entry>(entries);
    }

    public ElvisNbestList(Entry entry) {
        _entries = new ArrayList<Entry>();
        _entries.add(entry);
    }

    public Entry get(int index) {
        return _entries.get(index);
    }

    public int size() {
        return _entries.size();
    }

    public boolean isEmpty() {
        return _entries.isEmpty();
    }
}
