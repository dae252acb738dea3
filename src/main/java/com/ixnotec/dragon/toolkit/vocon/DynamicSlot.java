package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/** A slot of a VoCon grammar filled at run time from a WordList; the word list is not serialized. */
public class DynamicSlot implements JSONCompliant {
    private static final String KEY_ID = "id";
    private static final String KEY_DOMAIN = "domain";

    private final String _id;
    private final String _domain;
    private WordList _wordList;

    public DynamicSlot(String id, String domain) {
        _id = id;
        _domain = domain;
    }

    public String getId() {
        return _id;
    }

    public String getDomain() {
        return _domain;
    }

    public void attachWordList(WordList wordList) {
        _wordList = wordList;
    }

    public WordList getWordList() {
        return _wordList;
    }

    public DynamicSlot copy() {
        DynamicSlot s = new DynamicSlot(_id, _domain);
        s._wordList = _wordList;
        return s;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject j = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        j.tryPut(KEY_ID, _id);
        j.tryPut(KEY_DOMAIN, _domain);
        return j;
    }

    public static DynamicSlot createFromJSON(JSONObject j) throws JSONException {
        return new DynamicSlot(j.getString(KEY_ID), j.getString(KEY_DOMAIN));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DynamicSlot)) return false;
        DynamicSlot s = (DynamicSlot) o;
        return s._id.equals(_id) && s._domain.equals(_domain);
    }

    @Override
    public int hashCode() {
        return _id.hashCode() * 31 + _domain.hashCode();
    }
}
