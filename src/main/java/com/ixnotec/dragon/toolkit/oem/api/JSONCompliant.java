/*
 * Anything that can write itself out as an org.json JSONObject.
 */
package com.ixnotec.dragon.toolkit.oem.api;

import org.json.JSONObject;

public interface JSONCompliant {
    JSONObject toJSON();
}
