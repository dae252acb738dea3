/*
 * Holds the outcome of an adaptation request as a success flag and a logging string, both fixed at
 * construction. toJSON writes them under the "status" and "misclogging" keys, and createFromJSON
 * reads the same keys back, so the two must change together.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

public class ElvisAdaptationResult implements JSONCompliant {
    
    private static final String KEY_STATUS = "status";
    private static final String KEY_MISCLOGGING = "misclogging";
    
    private final boolean _status;
    private final String  _miscLogging;
    
    /**
     * Package-private, so outside code gets instances only from this package or through
     * createFromJSON.
     */
    ElvisAdaptationResult(boolean status, String miscLogging) {
        _status     = status;
        _miscLogging = miscLogging;
    }
    
    /**
     * Gets the status from an adaptation request.
     * 
     * @return True if adaptation was successful, false otherwise.
     */
    public boolean getStatus() {
    	return _status;
    }

    /**
     * Gets the misclogging data from adaptation request.
     * 
     * @return String containing miscLogging data.
     */
    public String getMiscLogging() {
        return _miscLogging;
    }

    
    @Override
    public JSONObject toJSON() {
        // Returned as an org.json JSONObject, so this toolkit type must extend that class.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonObject = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        jsonObject.tryPut(KEY_STATUS, _status);
        jsonObject.tryPut(KEY_MISCLOGGING, _miscLogging);
        return jsonObject;
    }

    public static ElvisAdaptationResult createFromJSON(JSONObject jsonObject) throws JSONException {
        
        // getBoolean and getString throw JSONException when their key is absent, so both keys are
        // required.
        boolean status = jsonObject.getBoolean(KEY_STATUS);
        String miscLogging = jsonObject.getString(KEY_MISCLOGGING);

        return new ElvisAdaptationResult(status, miscLogging);
    }

    
    @Override
    public String toString() {
    	// Only the flag is rendered; the logging string never appears here.
    	if(_status == true)
    		return "true";
    	else
    		return "false";
    }

}
