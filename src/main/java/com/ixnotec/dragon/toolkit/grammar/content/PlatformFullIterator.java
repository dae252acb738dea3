/*
 * Iterator over WordAction items that also reports a size through getSize.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import com.ixnotec.dragon.toolkit.core.WordAction;

import java.util.Iterator;

/** All the words a platform content source holds now, as additions. */
public interface PlatformFullIterator extends Iterator<WordAction> {
    int getSize();
}
