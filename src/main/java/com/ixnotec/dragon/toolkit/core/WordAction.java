package com.ixnotec.dragon.toolkit.core;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.pcollections.TreePVector;

/**
 * Represents the action for an individual vocabulary word.
 */
public class WordAction implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Represents an action triggered by adding a single word
	 */
	public final static byte ADD = 1;

	/**
	 * Represents an action triggered by removing a single word
	 */
	public final static byte REMOVE = 2;

	/**
	 * Represents an action triggered by updating a single word
	 */
	public final static byte UPDATE = 3;

	private final Word _word;
	private final byte _action;

	/**
	 * Construct a word action.
	 * 
	 * @param word
	 * @param isAdded
	 *            true to indicate this is an addition, otherwise it is deletion
	 */
	public WordAction(Word word, boolean isAdded) {
		// Nothing is checked here. equals() and hashCode() dereference _word, so it must not be
		// null.
		this._word = word;
		if (isAdded) {
			_action = ADD;
		} else {
			_action = REMOVE;
		}
	}

	/**
	 * Construct a word action.
	 * 
	 * @param word
	 * @param action
	 *            one of ADD, REMOVE, UPDATE
	 */
	public WordAction(Word word, byte action) {
		// Only ADD, REMOVE and UPDATE (1 to 3) are accepted.
		Checker.checkState(this, (action == ADD || action == REMOVE || action == UPDATE), "Invalid action");
		this._word = word;
		this._action = action;
	}

	/**
	 * Get the received word which can be used to compute its hash to be
	 * compared with actual word.
	 * 
	 * @return
	 */
	public Word getWord() {
		return _word;
	}

	/**
	 * Indicates the action for the word is an addition, false indicates it is
	 * deletion.
	 */
	public boolean isAdded() {
		// UPDATE counts as not added, just like REMOVE.
		return _action == ADD;
	}

	public int getAction() {
		return _action;
	}
	
	public String getActionString() {
		if (_action == ADD) {
			return "add";
		} else if (_action == REMOVE) {
			return "remove";
		} else if (_action == UPDATE) {
			return "update";
		} else {
			// Only an action read from a stream can reach this, since the other constructors yield
			// only 1 to 3.
			Checker.checkState(this, false, "invalid action");
			return null;
		}
	}
	
	/**
	 * Compares the specified object with this word action for equality. Returns
	 * true if the input object: (1) is an instance of WordAction (2) the
	 * actions are the same (3) the words are equal.
	 */
	@Override
	public boolean equals(Object object) {
		// A null argument fails instanceof, so the result is false.
		if (!(object instanceof WordAction)) {
			return false;
		}
		WordAction that = (WordAction) object;
		return this._action == that._action && this._word.equals(that._word);
	}

	@Override
	public String toString() {
		return "[Word:" + _word + ", Action:" + _action+ "]";
	}

	@Override
	public int hashCode() {
		int result = _word.hashCode();
		result = 31 * result + _action;
		return result;
	}

	/**
	 * The layout is the action byte, then the word. WordAction(ObjectInputStream) reads it back in
	 * that order.
	 */
	void writeTo(ObjectOutputStream out) throws IOException {
		out.writeByte(_action);
		_word.writeTo(out);
	}

	public static void writeListTo(List<WordAction> worldList, ObjectOutputStream out) throws IOException {
		// The list is prefixed by its element count, which both readers rely on.
		out.writeInt(worldList.size());
		for (WordAction wordAction : worldList)	{
			wordAction.writeTo(out);
		}
	}

	/**
	 * @note: if the wordActionsArray is to be reused and/or stored then consider
	 *        using {@link #readPersistentListFrom(ObjectInputStream)}
	 */
	public static List<WordAction> readListFrom(ObjectInputStream in) throws IOException {
		// A negative size makes the ArrayList constructor throw IllegalArgumentException.
		// readPersistentListFrom instead returns an empty list for it.
		int size = in.readInt();
		List<WordAction> worldList = null;
		worldList = new ArrayList<WordAction>(size);
		while (size-- > 0) {
			worldList.add(new WordAction(in));
		}
		return worldList;
	}

	public static TreePVector<WordAction> readPersistentListFrom(ObjectInputStream in) throws IOException {
		int size = in.readInt();
		// plus() returns a new vector, so each step keeps the earlier vector unchanged.
		TreePVector<WordAction> worldList = TreePVector.empty();
		while (size-- > 0) {
			worldList = worldList.plus(new WordAction(in));
		}
		return worldList;
	}

	/**
	 * The action byte read here is not checked against ADD, REMOVE or UPDATE.
	 */
	WordAction(ObjectInputStream in) throws IOException {
		// action
		_action = in.readByte();

		// word
		_word = new Word(in);
	}
}
