/*
 * Defines the order a vocabulary consumer follows: check fullUpdateRequired, take the matching
 * iterator, walk its actions, then call acceptChanges or discardChanges. Only acceptance makes the
 * iterator's getChecksum the new accepted checksum.
 */
package com.ixnotec.dragon.toolkit.core;

import java.util.Iterator;

/**
 * Words for a recognizer's vocabulary, handed out as WordActions. The recipient accepts the
 * changes it has taken in; the list then counts them as known.
 */
public abstract class WordList {
    public interface WordIterator extends Iterator<WordAction> {
        int getCount();

        /** The checksum the list will have once these changes are accepted. */
        int getChecksum();

        void acceptChanges();

        void discardChanges();
    }

    /** true when the recipient must start from scratch (getFullIterator), false for getModifiedIterator. */
    public abstract boolean fullUpdateRequired();

    /** The checksum of the words last accepted. */
    public abstract int getAcceptedChecksum();

    public abstract WordIterator getFullIterator();

    public abstract WordIterator getModifiedIterator();
}
