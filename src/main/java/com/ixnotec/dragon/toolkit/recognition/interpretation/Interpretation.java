/*
 * Describes a read sentence as an ordered list of raw pieces plus named slots, with lookup by
 * name, a recognition type and a confidence. RawPiece and Slot are holders with final fields.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;

import java.util.List;

/** A recognized sentence read for meaning: its pieces and its named slots. */
public interface Interpretation {
    /** A part of the recognized text: a token, or a dictated stretch that fills a slot. */
    class RawPiece {
        public enum Type { TOKEN, DICTATION_RESULT }

        public final Type type;
        public final String name;
        public final Object value;

        public RawPiece(Type type, String name, Object value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }
    }

    /** A named value: text with a confidence, or a dictation result. */
    class Slot {
        public final String name;
        public final String stringValue;
        public final double confidence;
        public final DictationResult dictationValue;

        public Slot(String name, String stringValue, double confidence) {
            this.name = name;
            this.stringValue = stringValue;
            this.confidence = confidence;
            // Text slots have no dictation value; checking dictationValue for null tells the two
            // kinds apart.
            this.dictationValue = null;
        }

        public Slot(String name, DictationResult dictationValue) {
            this.name = name;
            // Text and confidence come from the best sentence. For example, a result whose first
            // sentence scores 0.8 gives confidence 0.8, and an empty result gives "" and 0. A null
            // dictationValue throws NullPointerException.
            this.stringValue = dictationValue.toString();
            this.confidence = dictationValue.size() > 0 ? dictationValue.sentenceAt(0).getConfidenceScore() : 0;
            this.dictationValue = dictationValue;
        }
    }

    List<RawPiece> getRecognitionPieces();

    List<Slot> getSlots();

    Slot getSlot(String name);

    String getRecogType();

    double getConfidenceScore();
}
