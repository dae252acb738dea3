/*
 * Wraps a list so that AbstractList's mutators throw UnsupportedOperationException while reads
 * pass through; changes made to the wrapped list stay visible.
 */
package com.ixnotec.dragon.toolkit.util.internal;

import java.util.AbstractList;
import java.util.List;

/** A list view that refuses changes. */
public class ReadOnlyList<T> extends AbstractList<T> {
    private final List<T> _list;

    public ReadOnlyList(List<T> list) {
        _list = list;
    }

    @Override
    public T get(int index) {
        return _list.get(index);
    }

    @Override
    public int size() {
        return _list.size();
    }
}
