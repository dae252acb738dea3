package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>Grammar</code> class contains information about the words that can be recognized in particular
 * contexts.
 */
public class Grammar implements JSONCompliant {

	/**
	 * The JSON key that identifies the Context array.
	 */
	private final static String KEY_CONTEXTS = "contexts";
	
	/**
	 * The JSON key that identifies the WordSlot array.
	 */
	private final static String KEY_SLOTS    = "dynmslot";
	

	// List of contexts that will be declared for recognition
	private final HashMap<String, VoconContext> _contexts    = new HashMap<String, VoconContext>();
	// List of dynamic slots associated with this grammar
	private final HashMap<String, DynamicSlot>  _dynamicSlots = new HashMap<String, DynamicSlot>();
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash follows the map contents, so it changes whenever contexts or slots are added,
		// replaced or cleared. A Grammar held as a hash key must not be modified.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_contexts == null) ? 0 : _contexts.hashCode());
		result = prime * result
				+ ((_dynamicSlots == null) ? 0 : _dynamicSlots.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Grammar other = (Grammar) obj;
		// Equality compares IDs and values, so it depends on VoconContext and DynamicSlot equals.
		if (_contexts == null) {
			if (other._contexts != null)
				return false;
		} else if (!_contexts.equals(other._contexts))
			return false;
		if (_dynamicSlots == null) {
			if (other._dynamicSlots != null)
				return false;
		} else if (!_dynamicSlots.equals(other._dynamicSlots))
			return false;
		return true;
	}

	/**
	 * Creates a new grammar object and populates it with a list of VoconContexts and WordSlot.
	 *
	 * @param contexts The list of contexts to populate this grammar
	 * @param slots The list of WordSlots to populate this grammar
	 *
	 * @return The new Grammar object, or null if an ID is duplicated
	 */
	public static Grammar createGrammar(List<VoconContext> contexts, List<DynamicSlot> slots) {

		// At least one context is required. Slots may be null or empty.
		Checker.checkArgForCondition("contexts", "not null or empty", contexts != null && !contexts.isEmpty());
		Grammar x = new Grammar();
		for (VoconContext c : contexts) {
			// put returns the previous value, so a non-null result means this ID was already seen.
			// The grammar keeps the result of copy(), not the caller's object.
			if (x._contexts.put(c.getId(), c.copy()) != null) {
				Logger.error(x, "Duplicate VoconContext ID in slots: " + c.getId());
				// Any duplicate discards the whole grammar. No partially filled grammar is
				// returned.
				return null;
			}
		}
		if (slots != null) {
			for (DynamicSlot s : slots) {
				if (x._dynamicSlots.put(s.getId(), s.copy()) != null) {
					Logger.error(x, "Duplicate DynamicSlot ID in slots: " + s.getId());
					return null;
				}
			}
		}
		return x;
	}

	/**
	 * Retrieves the <code>VoconContext</code>s configured into the grammar in a new list. Changes to the list
	 * will not be reflected in the grammar.
	 * 
	 * @return
	 *     a list of <code>VoconContext</code>s
	 */
	public List<VoconContext> getContexts() {

		// The list is new, but its elements are the stored instances, not copies. Order follows
		// HashMap iteration, not the order the contexts were given in.
		ArrayList<VoconContext> contexts = new ArrayList<VoconContext>();
		for (VoconContext vocon_ctxt : _contexts.values()) {
			contexts.add(vocon_ctxt);
		}
		return contexts;
	}
	
	/**
	 * Returns null when no context has this ID.
	 */
	public VoconContext getContextByName(String name) {
		return _contexts.get(name);
	}

	/**
	 * Adds a copy of the specified context to the grammar.
	 * 
	 * @param c Context to add
	 * @param overwrite If a Context with the same ID exists in the grammar, it will be replaced if 'overwrite' is true
	 * and nothing will be added if 'overwrite' is false
	 */
	void addContext(VoconContext c, boolean overwrite) {
		// A null context is ignored without notice.
		if (c == null || (!overwrite && _contexts.containsKey(c.getId()))) return;
		_contexts.put(c.getId(), c.copy());
	}
	
	/**
	 * Adds copies of the specified contexts to the grammar.
	 * 
	 * @param contexts Contexts to add
	 * @param overwrite If a Context with the same ID exists in the grammar, it will be replaced if 'overwrite' is true
	 * and nothing will be added if 'overwrite' is false
	 */
	void addContexts(List<VoconContext> contexts, boolean overwrite) {
		if (contexts != null) {
			for (VoconContext c : contexts) {
				// Unlike addContext, elements are not null-checked here.
				if (!overwrite && (_contexts.containsKey(c.getId()))) continue;
				_contexts.put(c.getId(), c.copy());
			}
		}
	}
	
	/**
	 * Clears all contexts from the grammar
	 */
	void clearContexts() {
		_contexts.clear();
	}
	
	/**
	 * Return list of word_list ids for which clients must provide word lists
	 * @return list of Ids
	 */
	public Set<String> getRequiredWordListIds() {
		// This is a snapshot that reflects later changes to the grammar. It also holds IDs of
		// slots created by attachWordList, not only declared ones.
		HashSet<String> slotIds = new HashSet<String>();
		Set<String> keys =  _dynamicSlots.keySet();
		for (String key: keys) {
			slotIds.add(key);
		}
		return slotIds;
	}

	/**
	 * Attaches a word list to the dynamic slot with the specified id, using the "normal" domain
	 * if the slot has to be created.
	 * 
	 * @param wordList
	 *     A word list to be used to buildup the dynamic slots.
	 * @param id
	 *     The id associated with this WordList (from the { @link #getRequiredWordListIds() } call)
	 * @return
	 *     <strong>True</strong> if provided list is accepted
	 */
	public boolean attachWordList(WordList wordList, String id) {
		return attachWordList(wordList, id, "normal");
	}

	/**
	 * Attaches a word list to the dynamic slot with the specified id. The slot is created
	 * with the given domain if it does not exist yet.
	 * 
	 * @param wordList
	 *     A word list to be used to buildup the dynamic slots.
	 * @param id
	 *     The id associated with this WordList (from the { @link #getRequiredWordListIds() } call)
	 * @param domain
	 *     Vocon domain to be associated with the given id
	 * @return
	 *     <strong>True</strong> if provided list is accepted
	 */
	public boolean attachWordList(WordList wordList, String id, String domain) {
		Checker.checkArgForNull("wordList", wordList);
		Checker.checkStringArgForEmpty("id", id);
		Checker.checkStringArgForEmpty("domain", domain);
		// The domain only applies when the slot is created here, and an existing slot keeps its
		// own domain. A slot created here is stored directly, not copied.
		DynamicSlot slot = _dynamicSlots.get(id);
		if (slot == null) {
			slot = new DynamicSlot(id, domain);
			_dynamicSlots.put(id, slot);
		}
		slot.attachWordList(wordList);
		// Always true. Bad arguments are handled by the Checker calls above.
		return true;
	}
		
	/**
	 * Adds a copy of the specified dynamic slot to the grammar.
	 * 
	 * @param slot the slot to add
	 * @param overwrite If a Slot with the same ID exists in the grammar, it will be replaced if 'overwrite' is true
	 * and nothing will be added if 'overwrite' is false
	 */
	void addWordSlot(DynamicSlot slot, boolean overwrite) {
		if (slot == null || (!overwrite && _dynamicSlots.containsKey(slot.getId()))) return;
		_dynamicSlots.put(slot.getId(), slot.copy());
	}
	
	/**
	 * Adds copies of the specified dynamic slots to the grammar.
	 * 
	 * @param slots the slots to add
	 * @param overwrite If a Slot with the same ID exists in the grammar, it will be replaced if 'overwrite' is true
	 * and nothing will be added if 'overwrite' is false
	 */
	void addWordSlots(List<DynamicSlot> slots, boolean overwrite) {
		if (slots != null) {
			for (DynamicSlot slot : slots) {
				if (overwrite || (!_dynamicSlots.containsKey(slot.getId())))
					_dynamicSlots.put(slot.getId(), slot.copy());
			}
		}
	}
	
	/**
	 * Retrieves the <code>DynamicSlot</code>s configured into the grammar in a new list. Changes to the list
	 * will not be reflected in the grammar.
	 * 
	 * @return
	 *     a list of <code>DynamicSlot</code>s
	 */
	public List<DynamicSlot> getDynamicSlots() {
		// Same contract as getContexts: a new list holding the stored instances, in HashMap order.
		ArrayList<DynamicSlot> slots = new ArrayList<DynamicSlot>();
		for (DynamicSlot slot : _dynamicSlots.values()) {
			slots.add(slot);
		}
		return slots;
	}
	
	/**
	 * Returns null when no slot has this ID.
	 */
	public DynamicSlot getDynamicSlotByName(String name) {
		return _dynamicSlots.get(name);
	}
	
	/**
	 * Clears all DynamicSlot definitions
	 */
	void clearDynamicSlots() {
		_dynamicSlots.clear();
	}

	/* (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.oem.api.JSONCompliant#toJSON()
	 */
	@Override
	
	public JSONObject toJSON() {
	
		com.ixnotec.dragon.toolkit.oem.api.json.JSONObject j = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
		// These keys must match the ones read in createFromJSON, or a serialized grammar cannot be
		// read back.
		j.tryPutList(Grammar.KEY_CONTEXTS, getContexts());
		j.tryPutList(Grammar.KEY_SLOTS, getDynamicSlots());
		return j;
	}

	/**
	 * Constructs a Grammar from the specified JSONObject.
	 * 
	 * @throws JSONException if anything is wrong with the data provided.
	 */
	public static Grammar createFromJSON(JSONObject j) throws JSONException {
		// Both arrays are required. getJSONArray throws JSONException if a key is missing or is
		// not an array.
		JSONArray A = j.getJSONArray(Grammar.KEY_CONTEXTS);
		List<VoconContext> contexts = new ArrayList<VoconContext>(A.length());
		for (int k = 0; k < A.length(); k++) {
			contexts.add(VoconContext.createFromJSON(A.getJSONObject(k)));
		}
		A = j.getJSONArray(Grammar.KEY_SLOTS);
		List<DynamicSlot> slots = new ArrayList<DynamicSlot>(A.length());
		for (int k = 0; k < A.length(); k++) {
			slots.add(DynamicSlot.createFromJSON(A.getJSONObject(k)));
		}
		// An empty contexts array is rejected here by createGrammar's argument check, not by a
		// JSONException.
		Grammar g = Grammar.createGrammar(contexts, slots);
		// Null only comes from duplicate context or slot IDs.
		if (g == null) {
			throw new JSONException("Error is DynamicSlot or VoconContext list.  Unable to create grammar.");
		}
		return g;
	}
}
