/*
 * Stores a builder object of either client generation with the newCop flag that says which one it
 * is. It hands both to subclasses through protected getters and adds no other behaviour.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.calllog.SessionEventBuilder;

/** Wraps the call-log event builder of either NMSP client generation. */
public class CalllogSessionEventBuilderImpl implements SessionEventBuilder {
    private final Object _builder;
    private final boolean _newCop;

    public CalllogSessionEventBuilderImpl(Object builder, boolean newCop) {
        _builder = builder;
        _newCop = newCop;
    }

    protected Object getBuilder() {
        return _builder;
    }

    protected boolean isNewCop() {
        return _newCop;
    }
}
