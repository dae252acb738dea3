package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** A grammar the server is to use for a request, named by type and id. */
public class GrammarDefinition {
    private final String _type;
    private final String _id;

    public GrammarDefinition(String type, String id) {
        _type = type;
        _id = id;
    }

    Data.Dictionary getDictionary() {
        Data.Dictionary d = new Data.Dictionary();
        d.put("type", _type);
        d.put("id", _id);
        return d;
    }
}
