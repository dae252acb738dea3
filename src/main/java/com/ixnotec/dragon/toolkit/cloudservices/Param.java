/*
 * Each subclass decides which CommandContext method carries its value. Transaction calls send once
 * per parameter, in the order added, after the command exists.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** A named parameter of a cloud command. */
public abstract class Param {
    private final String _name;

    protected Param(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /** Sends this parameter through the command. */
    protected abstract void send(CommandContext context) throws Exception;
}
