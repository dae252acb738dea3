/*
 * Reads and writes a whole org.json object as UTF-8 text on a stream.
 */
package com.ixnotec.dragon.toolkit.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static JSONObject readFromStream(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads to the end of the stream and decodes only afterwards, so multibyte characters
        // split across buffers stay intact; neither stream is closed here.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    public static void saveToStream(JSONObject json, OutputStream out) throws IOException {
        out.write(json.toString().getBytes("UTF-8"));
        out.flush();
    }
}
