package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>Constraint</code> class represents rules for how to connect a group of
 * related word slots together.
 * <br><br>
 * A constraint is a set of transitions between word slots, starting at
 * <code>START</code> and ending at <code>END</code>.&nbsp; Each transition
 * may optionally define a recognition penalty.
 */
public class Constraint implements JSONCompliant {
    // Special marker string for use in transitions to indicate the start of a constraint.
    // It can only be used as "fromWordSlot".
    public static final String START = "_CONSTRAINT_CLASS_START";
    // Special marker string for use in transitions to indicate the end of a constraint.
    // It can only be used as "toWordSlot".
    public static final String END   = "_CONSTRAINT_CLASS_END";
    
    /**
     * JSON keys. toJSON writes three parallel arrays, and createFromJSON reads them back by index,
     * so the same index in "from", "to" and "pen" describes one transition.
     */
    private static final String JSON_KEY_ID   = "id";
    private static final String JSON_KEY_FROM = "from";
    private static final String JSON_KEY_TO   = "to";
    private static final String JSON_KEY_PENALTY   = "pen";

    // Constraint identifier
    private final String _id;

    // Transitions
    private final HashMap<String, Transition> _transitions;

    // State
    private boolean _alwaysRebuild;
    /**
     * Every addTransition call clears _validated. The counts below and _isValid hold meaning only
     * after validate() has run, so each getter runs it first when needed.
     */
    private boolean _validated;
    private boolean _isValid;
    private int _classCount;
    private int _transitionCount;
    private boolean _hasPenalties;
    
    /**
     * A <code>Constraint</code> constructor.
     * 
     * @param id A string containing a unique identifier for this constraint.
     */
    public Constraint(String id) {
        Checker.checkStringArgsForAllNullOrEmpty("id",id);
        // Keyed by "from:to", so adding the same pair again replaces the earlier transition and
        // its penalty instead of adding a second entry.
        _transitions = new HashMap<String, Transition>();
        _id = id;
        _alwaysRebuild = false; // Default to not always rebuild
        _validated = false;
    }

    /**
     * Creates a copy of this Constraint instance.
     */
    public Constraint copy() {
        // The copy gets its own map, so later addTransition calls on either instance leave the
        // other unchanged. The Transition objects are shared, and their fields are final.
        Constraint cl = new Constraint(_id);
        cl._transitions.putAll(_transitions);
        cl._validated      = _validated;
        cl._isValid        = _isValid;
        cl._classCount     = _classCount;
        cl._transitionCount = _transitionCount;
        cl._hasPenalties   = _hasPenalties;
        cl._alwaysRebuild  = _alwaysRebuild;
        return cl;
    }    
    
    /**
     * Gets the identifier associated with this constraint.
     * 
     * @return A string containing a unique identifier for this constraint.
     */
    public String getId() {
        return _id;
    }

    /**
     * Sets whether the binary that uses this constraint needs to be
     * rebuilt every time.
     * 
     * @param alwaysRebuild  The new value of the alwaysRebuild flag.
     */
    public void setAlwaysRebuild(boolean alwaysRebuild) {
        _alwaysRebuild = alwaysRebuild;
    }

    /**
     * Gets the value of alwaysRebuild flag for this constraint. 
     * 
     * @return A boolean indicating whether the ELVIS binary associated with
     * this constraint should always be rebuilt.
     */
    public boolean getAlwaysRebuild() {
        return _alwaysRebuild;
    }


    /**
     * Adds (or replaces) a recognition transition.
     * <br>
     * Example:<br>
     * A constraint for a <i>"call [contact name] [phone type]"</i> word slot might contain the following transitions:<br><br>
     * START, <i>"[call] [phone]"</i><br>
     * <i>"[call] [phone]"</i>, <i>"[contact name]"</i><br>
     * <i>"[contact name]"</i>, <i>"[phone type]"</i><br>
     * <i>"[phone type]"</i>, END
     * 
     * 
     * @param fromWordSlot The name of the word slot that the transition starts from.
     * @param toWordSlot   The name of the word slot that the transition goes to.
     * @param penalty The penalty associated with this transition.
     */
    public void addTransition(String fromWordSlot, String toWordSlot, int penalty) {
        // Checking the arguments
        Checker.checkStringArgForNullOrEmpty("fromWordSlot", fromWordSlot);
        Checker.checkStringArgForNullOrEmpty("toWordSlot", toWordSlot);
        // START may only begin a transition and END may only finish one. validate() relies on
        // this: it checks only the "from" side for START and the "to" side for END.
        Checker.checkArgForCondition("fromWordSlot", "not equal to Constraint.END", !fromWordSlot.equals(END));
        Checker.checkArgForCondition("toWordSlot", "not equal to Constraint.START", !toWordSlot.equals(START));

        // Add (or update) transition
        _transitions.put(fromWordSlot + ":" + toWordSlot, new Transition(fromWordSlot, toWordSlot, penalty));

        // No longer validated
        _validated = false;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(JSON_KEY_ID, _id);

            JSONArray fromArray    = new JSONArray();
            JSONArray toArray      = new JSONArray();
            JSONArray penaltyArray = new JSONArray();
            // HashMap iteration order is unspecified, so the array order need not match insertion
            // order. Only the per-index alignment across the three arrays is kept.
            for (Transition transition : _transitions.values()) {
                // Transitions come only from addTransition, which rejects empty names, so from and
                // to are never null here. The guard only matters if that changes.
                fromArray.put(transition.from==null?"":transition.from);
                toArray.put(transition.to==null?"":transition.to);
                penaltyArray.put(transition.penalty);
            }

            jsonObj.put(JSON_KEY_FROM, fromArray);
            jsonObj.put(JSON_KEY_TO, toArray);
            jsonObj.put(JSON_KEY_PENALTY, penaltyArray);
        } catch(JSONException e) {
            Logger.error(this, "Exception converting to JSON", e);
        }
        return jsonObj;
    }

    /**
     * Creates a Constraint instance from a JSONObject configuration.
     * 
     * @param jsonObj The JSONObject representation of the Constraint.
     */
    public static Constraint createFromJSON(JSONObject jsonObj) throws JSONException {
        // Attempt to get the id
        String id = jsonObj.getString(JSON_KEY_ID);
        // getString already throws when the key is missing. This also rejects an empty id before
        // the constructor's own check runs.
        if (id==null || id.equals("")) {
            throw new JSONException("id not defined in JSON object.");
        }

        // Create Constraint
        Constraint constraint = new Constraint(id);

        // Validate and process each entity
        JSONArray fromArray    = jsonObj.getJSONArray(JSON_KEY_FROM);
        JSONArray toArray      = jsonObj.getJSONArray(JSON_KEY_TO);
        JSONArray penaltyArray = jsonObj.getJSONArray(JSON_KEY_PENALTY);

        int transitionCount = fromArray.length();
        // The lengths are checked before the loop, so mismatched arrays fail with this message
        // instead of an index error partway through the transitions.
        if (transitionCount != toArray.length() || transitionCount != penaltyArray.length()) {
            throw new JSONException("The 'from', 'to', and 'penalty' arrays must have the same length.");
        }

        for (int transitionIndex = 0; transitionIndex < transitionCount; transitionIndex++) {
            // Going through addTransition applies the START/END placement and non-empty name
            // checks. Repeated pairs collapse to the last one: two "A"->"B" entries with penalties
            // 5 and 7 leave one transition with penalty 7.
            constraint.addTransition(fromArray.getString(transitionIndex), 
                    toArray.getString(transitionIndex), 
                    penaltyArray.getInt(transitionIndex));
        }

        return constraint;
    }

    
    // 
    // Package-protected methods to get data on this constraint class.
    //
    

    /**
     * Gets a list of transitions associated with this constraint.  A copy will be made.
     * This is intended for internal use only.
     * 
     * @return A list containing all the transitions in this constraint
     */
    List<Transition> getTransitions() {
        // A new list, so callers can reorder or trim it without touching the map. The Transition
        // objects in it are the same instances.
        ArrayList<Transition> transitions = new ArrayList<Transition>(_transitions.size());
        transitions.addAll(_transitions.values());

        return transitions;
    }

    /**
     * A flag indicating if this constraint class is valid.
     * @return True if class is valid, false otherwise.
     */
    boolean isValid() {
        // Validation is lazy. The result is cached until the next addTransition.
        if (!_validated) {
            this.validate();
        }

        return _isValid;
    }

    /**
     * Gets the number of transitions in this constraint
     */
    int getTransitionCount() {
        if (!_validated) {
            this.validate();
        }
        return _transitionCount;
    }

    /**
     * Gets the number of word slots referenced by transitions in this constraint
     */
    int getClassCount() {
        if (!_validated) {
            this.validate();
        }
        return _classCount;
    }

    /**
     * Gets whether any transitions in this constraint have a penalty.
     */
    boolean hasPenalties() {
        if (!_validated) {
            this.validate();
        }
        return _hasPenalties;
    }


    /**
     * Validates this constraint and caches its counts.
     */
    private void validate() {
        // Temp vars
        boolean classIsValid = true;
        // Counts distinct from/to pairs, because the map holds one entry per pair.
        int transitionCount = _transitions.size();

        // Word slots are collected without duplicates. Example: START->A, A->B, B->END gives
        // transitionCount 3 and word slots {A, B}, so wordSlotCount is 2.
        ArrayList<String> transitionClasses = new ArrayList<String>(); 
        boolean fromStartFound = false;
        boolean toEndFound     = false;

        boolean hasPenalties = false;
        
        // Validate each transition and accumulate word slot and transition counts.
        for (Transition transition : _transitions.values()) {
            // Check for penalty
            if (transition.penalty!=0) {
                hasPenalties = true;
            }
                    
            // Check for start
            if (transition.from.equals(START)) {
                fromStartFound = true;
            } else if (!transitionClasses.contains(transition.from)) {
                transitionClasses.add(transition.from);
            }

            // Check for end
            if (transition.to.equals(END)) {
                toEndFound = true;
            } else if (!transitionClasses.contains(transition.to)) {
                transitionClasses.add(transition.to);
            }
        }
        int wordSlotCount = transitionClasses.size();
        transitionClasses.clear();  // No longer needed

        
        // Checks for a valid constraint.  The constraint is only valid if:
        
        // 1. Start and end are defined
        if (!fromStartFound) {
            Logger.error(this, "Constraint is missing transition from Constraint.START. [" + _id + "]");
            classIsValid = false;
        }
        if (!toEndFound) {
            Logger.error(this, "Constraint is missing transition to Constraint.END. [" + _id + "]");
            classIsValid = false;
        }

        // 2. At least 2 transitions are defined
         if (transitionCount<2) {
            Logger.error(this, "Constraint must contain at least 2 transitions. [" + _id + "]");
            classIsValid = false;
        }
         
         // 3. At least 1 word slot is defined
         if (wordSlotCount<1) {
             Logger.error(this, "Constraint must contain at least 1 word slot. [" + _id + "]");
             classIsValid = false;
         }
         
        // Commit results
        _transitionCount = transitionCount;
        _classCount      = wordSlotCount;
        _hasPenalties    = hasPenalties;
        
        _isValid         = classIsValid;
        _validated       = true;
    }
    

    /****************************************************************************************
     * Class: Transition
     * 
     * Internal class used to represent a transition between two word classes (including START and END).
     * 
     */
    class Transition {
        /**
         * An empty name passed to the constructor is stored as null. Both equals methods and
         * hashCode handle null.
         */
        final String from;
        final String to;
        final int penalty;

        private Transition(String from, String to, int penalty) {
            this.from    = from.length()==0?null:from;
            this.to      = to.length()==0?null:to;
            this.penalty = penalty;
        }

        /**
         * Overload taking a Transition. HashMap and other collections call equals(Object) below,
         * not this one.
         */
        boolean equals(Transition that) {
            if (this.from==null && that.from!=null) {
                return false;
            }
            if (!this.from.equals(that.from)) {
                return false;
            }

            if (this.to==null && that.to!=null) {
                return false;
            }
            if (!this.to.equals(that.to)) {
                return false;
            }

            return this.penalty == that.penalty;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((from == null) ? 0 : from.hashCode());
            result = prime * result + penalty;
            result = prime * result + ((to == null) ? 0 : to.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Transition)) {
                return false;
            }
            Transition other = (Transition) obj;
            if (from == null) {
                if (other.from != null) {
                    return false;
                }
            } else if (!from.equals(other.from)) {
                return false;
            }
            if (penalty != other.penalty) {
                return false;
            }
            if (to == null) {
                if (other.to != null) {
                    return false;
                }
            } else if (!to.equals(other.to)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_alwaysRebuild ? 1231 : 1237);
        result = prime * result + _classCount;
        result = prime * result + (_hasPenalties ? 1231 : 1237);
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        result = prime * result + (_isValid ? 1231 : 1237);
        result = prime * result + _transitionCount;
        result = prime * result + ((_transitions == null) ? 0 : _transitions.hashCode());
        result = prime * result + (_validated ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Constraint)) {
            return false;
        }
        Constraint other = (Constraint) obj;
        if (_alwaysRebuild != other._alwaysRebuild) {
            return false;
        }
        if (_classCount != other._classCount) {
            return false;
        }
        if (_hasPenalties != other._hasPenalties) {
            return false;
        }
        if (_id == null) {
            if (other._id != null) {
                return false;
            }
        } else if (!_id.equals(other._id)) {
            return false;
        }
        if (_isValid != other._isValid) {
            return false;
        }
        if (_transitionCount != other._transitionCount) {
            return false;
        }
        if (_transitions == null) {
            if (other._transitions != null) {
                return false;
            }
        } else if (!_transitions.equals(other._transitions)) {
            return false;
        }
        if (_validated != other._validated) {
            return false;
        }
        return true;
    }
}
