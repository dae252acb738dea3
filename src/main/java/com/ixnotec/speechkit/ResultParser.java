package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts server result dictionaries into an Interpretation and a service-response JSON object.
 */
class ResultParser {

	public Interpretation createInterpretationFromResult(Data.Dictionary resultDictionary) throws InterpretationFailureException {

		Data.String resultFormat = resultDictionary.getString("result_format");
		if (resultFormat.equals("interp_xml_results")) {
			// This is a xml result, we are not yet supporting xml so return null.
			return null;
		}

		Data.Dictionary interpretationDict = null;
		Data.String interpretationStr = null;

		// For any other format, xml_results is read. If present, it yields an InterpretationImpl
		// with no result, version or format filled in.
		if (resultFormat.toString().equals("nlu_interpretation_results")) {
			interpretationDict = resultDictionary.getDictionary("nlu_interpretation_results");

		} else {
			interpretationStr = resultDictionary.getString("xml_results");
		}

		if (interpretationStr == null && interpretationDict == null) {
			return null;
		}

		InterpretationImpl resp = new InterpretationImpl();
		// Build up an interpretation object from the NLU dictionary.
		if (interpretationDict != null) {
			Data.String status = interpretationDict.getString("status");
			// A missing status counts as success. Any other status throws, with a reason that may
			// be null.
			if (status != null && !status.toString().equals("success")) {

				Data.String reason = interpretationDict.getString("reason");
				String reasonStr = null;
				if (reason != null) {
					reasonStr = reason.toString();
				}
				throw new InterpretationFailureException(reasonStr);
			}

			// interpretation payload
			Data.Dictionary payload = interpretationDict.getDictionary("payload");
			if (payload != null) {
				JSONObject jsonPayload = new JSONObject();
				try {
					// A failed JSON conversion drops the whole interpretation and returns null.
					payload.putInJSON(jsonPayload, false);
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
				resp.result = jsonPayload;
			}

			// payload version
			Data.String payloadVersionStr = interpretationDict.getString("payload_version");
			if (payloadVersionStr != null) {
				resp.version = payloadVersionStr.toString();
			}

			// payload format
			Data.String payloadFormat = interpretationDict.getString("payload_format");
			if (payloadFormat != null) {
				resp.format = payloadFormat.toString();
			}

		}

		return resp;
	}

	public JSONObject createServiceResponse(Data.Dictionary resultDictionary) {

		Data.String resultFormat = resultDictionary.getString("result_format");

		Data.Dictionary appServerResultDictionary = null;

		// First check if this is 'appserver_post_result'
		if (resultFormat.toString().equals("appserver_post_result")) {
			appServerResultDictionary = resultDictionary.getDictionary("payload");
		}

		// Now let's check for 'appserver_post_results' (note the 's' at the end). In this case,
		// the data we care about is in 'appserver_results' and NOT 'payload'
		if (resultFormat.toString().equals("appserver_post_results")) {
			appServerResultDictionary = resultDictionary.getDictionary("appserver_results");
		}

		if (appServerResultDictionary != null) {
			JSONObject resp = new JSONObject();
			try {
				appServerResultDictionary.putInJSON(resp, false);
				return resp;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// Returns null for any other format or a failed conversion, and the caller then skips
		// onServiceResponse.
		return null;
	}
}
