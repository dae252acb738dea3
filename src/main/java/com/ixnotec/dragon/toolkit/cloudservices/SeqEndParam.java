/*
 * Sends its dictionary through sendSeqEndParam. Transaction sends parameters in the order added,
 * so add it after the start piece and every chunk.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** A piece of a sequence parameter sent in parts: start, chunks, end. */
public class SeqEndParam extends DictionaryParam {
    public SeqEndParam(String name, Data.Dictionary value) {
        super(name, value);
    }

    @Override
    protected void send(CommandContext context) throws Exception {
        context.sendSeqEndParam(getName(), getValue());
    }
}
