/*
 * Sends its byte array as a data parameter; the array is kept as given, not copied.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

public class DataParam extends Param {
    private final byte[] _value;

    public DataParam(String name, byte[] value) {
        super(name);
        _value = value;
    }

    @Override
    protected void send(CommandContext context) throws Exception {
        context.sendDataParam(getName(), _value);
    }
}
