/*
 * Sends a dictionary parameter. getValue lets the sequence and TTS subclasses reuse the stored
 * dictionary while sending it through other CommandContext methods.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

public class DictionaryParam extends Param {
    private final Data.Dictionary _value;

    public DictionaryParam(String name, Data.Dictionary value) {
        super(name);
        _value = value;
    }

    public Data.Dictionary getValue() {
        return _value;
    }

    @Override
    protected void send(CommandContext context) throws Exception {
        context.sendDictParam(getName(), _value);
    }
}
