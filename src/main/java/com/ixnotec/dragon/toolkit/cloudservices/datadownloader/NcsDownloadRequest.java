/*
 * Identifies a cloud data set by its id and converts it to and from a JSON object with one key;
 * equality and hashing use only the id.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import org.json.JSONException;
import org.json.JSONObject;

/** Which cloud data set to download. */
public class NcsDownloadRequest {
    private static final String KEY_ID = "id";

    public final String id;

    public NcsDownloadRequest(String id) {
        this.id = id;
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject().put(KEY_ID, id);
    }

    /**
     * Throws JSONException when the id key is missing, so no request is built from JSON without an
     * id.
     */
    static NcsDownloadRequest createFromJSON(JSONObject o) throws JSONException {
        return new NcsDownloadRequest(o.getString(KEY_ID));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NcsDownloadRequest && ((NcsDownloadRequest) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
