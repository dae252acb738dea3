package com.ixnotec.speechkit;

import org.json.JSONObject;

/** What the server's language understanding made of the request. */
public interface Interpretation {
    JSONObject getResult();

    String getVersion();

    String getFormat();
}
