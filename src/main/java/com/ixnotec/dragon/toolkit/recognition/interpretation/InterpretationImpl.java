/*
 * Holds one interpretation of recognised speech: a confidence fixed at construction, ordered raw
 * pieces, named slots, a type string and an inner sentence that provides its text. Each slot is
 * stored twice, in a list that keeps add order and in a map for lookup by name, and both addSlot
 * overloads update both. The getters return the internal lists themselves, so any change a caller
 * makes shows up in this object.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.SentenceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterpretationImpl extends SentenceImpl implements Interpretation {

    private final List<RawPiece> _pieceList = new ArrayList<RawPiece>();
    private SentenceImpl _innerSentence;
    private final List<Slot> _slots = new ArrayList<Slot>();
    /**
     * When a slot name is added twice, the map entry is replaced but the list keeps both, so
     * getSlot gives the latest slot while getSlots still holds the two.
     */
    private final Map<String, Slot> _slotMap = new HashMap<String, Slot>();
    private final double _confidenceScore;
    private String _slotType;

    public InterpretationImpl(double confidence) {
        _confidenceScore = confidence;
    }

    @Override
    public List<RawPiece> getRecognitionPieces() {
        return _pieceList;
    }

    public SentenceImpl getInnerSentence() {
        return _innerSentence;
    }

    public void setInnerSentence(SentenceImpl sentence) {
        _innerSentence = sentence;
    }

    public void addPiece(RawPiece piece) {
        _pieceList.add(piece);
    }

    public void addSlot(String slotName, String stringValue, double confidence) {
        Slot slot = new Slot(slotName, stringValue, confidence);
        _slots.add(slot);
        _slotMap.put(slotName, slot);
    }

    public void addSlot(String slotName, DictationResult dictationValue) {
        Slot slot = new Slot(slotName, dictationValue);
        _slots.add(slot);
        _slotMap.put(slotName, slot);
    }

    public void setSlotType(String slotType) {
        _slotType = slotType;
    }

    @Override
    public List<Slot> getSlots() {
        return _slots;
    }

    @Override
    public Slot getSlot(String slotName) {
        return _slotMap.get(slotName);
    }

    @Override
    public String getRecogType() {
        // Returns whatever setSlotType stored, or null if it was never called.
        return _slotType;
    }

    @Override
    public double getConfidenceScore() {
        return _confidenceScore;
    }

    @Override
    public String toString() {
        // Text comes from the inner sentence rather than the inherited SentenceImpl state; with no
        // inner sentence set the result is an empty string.
        if(_innerSentence != null) {
            return _innerSentence.toString();
        }
        return "";
    }
}
