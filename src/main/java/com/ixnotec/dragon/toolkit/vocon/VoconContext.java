package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/** A compiled VoCon grammar context, by id and the file it is loaded from. */
public class VoconContext implements JSONCompliant {
    private static final String KEY_ID = "id";
    private static final String KEY_FILE = "file";

    private final String _id;
    private final String _fileName;

    public VoconContext(String id, String fileName) {
        _id = id;
        _fileName = fileName;
    }

    public String getId() {
        return _id;
    }

    public String getFileName() {
        return _fileName;
    }

    public VoconContext copy() {
        return new VoconContext(_id, _fileName);
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject j = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        j.tryPut(KEY_ID, _id);
        j.tryPut(KEY_FILE, _fileName);
        return j;
    }

    public static VoconContext createFromJSON(JSONObject j) throws JSONException {
        return new VoconContext(j.getString(KEY_ID), j.getString(KEY_FILE));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VoconContext)) return false;
        VoconContext c = (VoconContext) o;
        return c._id.equals(_id) && c._fileName.equals(_fileName);
    }

    @Override
    public int hashCode() {
        return _id.hashCode() * 31 + _fileName.hashCode();
    }
}
