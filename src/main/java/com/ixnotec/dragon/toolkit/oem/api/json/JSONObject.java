/*
 * Extends org.json's object so that puts swallow JSONException and JSONCompliant values become
 * their toJSON() form. The copy constructor and tryPutList both go through tryPut, so the
 * conversion and the swallowing apply there as well.
 */
package com.ixnotec.dragon.toolkit.oem.api.json;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Iterator;
import java.util.List;

/** org.json.JSONObject with puts that never throw; JSONCompliant values are stored as their toJSON(). */
public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
    }

    public JSONObject(String json) throws JSONException {
        super(json);
    }

    /** A copy of other; empty for null. */
    public JSONObject(org.json.JSONObject other) {
        if (other == null) return;
        Iterator<String> keys = other.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            tryPut(k, other.opt(k));
        }
    }

    public void tryPut(String key, Object value) {
        try {
            put(key, value instanceof JSONCompliant ? ((JSONCompliant) value).toJSON() : value);
        } catch (JSONException e) {
            // only a non-finite number or a null key gets here; the key stays unset
        }
    }

    public void tryPutList(String key, List<? extends JSONCompliant> values) {
        // Each element becomes its toJSON() before going in, so the array holds only JSON forms;
        // an empty list still stores an empty array under key.
        JSONArray array = new JSONArray();
        for (JSONCompliant v : values) {
            array.put(v.toJSON());
        }
        tryPut(key, array);
    }
}
