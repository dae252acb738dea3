/*
 * Holds a fixed list of word actions, a clear-all flag and two checksums, and hands the list out
 * through an iterator. The flag decides which of the two accessors returns that iterator; the
 * other returns null.
 */
package com.ixnotec.dragon.toolkit.core;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.Iterator;
import java.util.List;

public class SimpleWordList extends WordList {
	private final List<WordAction> _list;
	private final boolean _clearAll;
	private final int _acceptedChecksum;
	private final int _checksum;

	public SimpleWordList(List<WordAction> list, boolean clearAll,
						  int acceptedChecksum, int checksum) {
		Checker.checkArgForNull("list", list);
		_list = list;
		_clearAll = clearAll;
		_acceptedChecksum = acceptedChecksum;
		_checksum = checksum;
	}

	private class SimpleWordIterator implements WordIterator {
		/**
		 * Created with each iterator, so every call to an accessor starts a fresh pass from the
		 * first action.
		 */
		private final Iterator<WordAction> _it = _list.iterator();

		@Override
		public boolean hasNext() {
			return _it.hasNext();
		}

		@Override
		public WordAction next() {
			return _it.next();
		}

		@Override
		public int getCount() {
			// Reports the whole list size, not how many actions remain.
			return _list.size();
		}

		@Override
		public void remove() {
		}

		@Override
		public int getChecksum() {
			return _checksum;
		}

		@Override
		public void acceptChanges() {
		}

		@Override
		public void discardChanges() {
		}

	}

	@Override
	public boolean fullUpdateRequired() {
		return _clearAll;
	}

	@Override
	public int getAcceptedChecksum() {
		return _acceptedChecksum;
	}

	@Override
	public WordIterator getFullIterator() {
		// With clearAll true, this returns an iterator and getModifiedIterator returns null. With
		// false, the reverse.
		if(_clearAll) {
			return new SimpleWordIterator();
		} else {
			return null;
		}
	}

	@Override
	public WordIterator getModifiedIterator() {
		if(!_clearAll) {
			return new SimpleWordIterator();
		} else {
			return null;
		}
	}
}
