/*
 * Keeps an ordered, id-keyed set of constraints and word slots and converts it to and from JSON as
 * two arrays, constraints and slots. LinkedHashMap keeps first-insertion order, which
 * getConstraints, getSlots and toJSON follow; replacing an entry by its id keeps the entry's
 * original position. The add methods store copies, but getConstraintByName and getWordSlotByName
 * return the stored objects themselves, so changes made through them alter the grammar.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An Elvis grammar: constraints and word slots, each by id. Copies are stored. */
public class Grammar implements JSONCompliant {
    private static final String KEY_CONSTRAINTS = "constraints";
    private static final String KEY_SLOTS = "slots";

    private final Map<String, Constraint> _constraints = new LinkedHashMap<String, Constraint>();
    private final Map<String, WordSlot> _slots = new LinkedHashMap<String, WordSlot>();

    public void addConstraint(Constraint c, boolean overwrite) {
        // A null constraint is ignored. Without overwrite the first one added under an id stays:
        // adding ids a, b, a with overwrite false keeps the first a.
        if (c != null && (overwrite || !_constraints.containsKey(c.getId()))) _constraints.put(c.getId(), c.copy());
    }

    public void addConstraints(List<Constraint> constraints, boolean overwrite) {
        // The list itself must not be null; null entries in it are skipped by addConstraint.
        for (Constraint c : constraints) addConstraint(c, overwrite);
    }

    public List<Constraint> getConstraints() {
        // Returns a new list on each call, so adding to or removing from it does not change the
        // grammar.
        return new ArrayList<Constraint>(_constraints.values());
    }

    public Constraint getConstraintByName(String id) {
        return _constraints.get(id);
    }

    public void clearConstraints() {
        _constraints.clear();
    }

    public void addWordSlot(WordSlot s, boolean overwrite) {
        if (s != null && (overwrite || !_slots.containsKey(s.getId()))) _slots.put(s.getId(), s.copy());
    }

    public void addWordSlots(List<WordSlot> slots, boolean overwrite) {
        for (WordSlot s : slots) addWordSlot(s, overwrite);
    }

    public List<WordSlot> getSlots() {
        return new ArrayList<WordSlot>(_slots.values());
    }

    public WordSlot getWordSlotByName(String id) {
        return _slots.get(id);
    }

    public void clearWordSlots() {
        _slots.clear();
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject j = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        j.tryPutList(KEY_CONSTRAINTS, getConstraints());
        // The toolkit JSONObject is returned as an org.json JSONObject, so it extends that class;
        // the slots' word lists are not part of the output.
        j.tryPutList(KEY_SLOTS, getSlots());
        return j;
    }

    public static Grammar createFromJSON(JSONObject j) throws JSONException {
        Grammar g = new Grammar();
        // Both arrays are required, since getJSONArray throws JSONException when a key is missing.
        // Entries go in with overwrite, so of two entries with one id the later wins. Slots come
        // back without word lists until attachWordList is called.
        JSONArray a = j.getJSONArray(KEY_CONSTRAINTS);
        for (int i = 0; i < a.length(); i++) g.addConstraint(Constraint.createFromJSON(a.getJSONObject(i)), true);
        a = j.getJSONArray(KEY_SLOTS);
        for (int i = 0; i < a.length(); i++) g.addWordSlot(WordSlot.createFromJSON(a.getJSONObject(i)), true);
        return g;
    }
}
