/*
 * Sends a "gasflow_detect_set" command that turns detection on or off for one tag. A matching
 * "gasflow_detect_report" stores the reported detect flag on that gas detector in ConfigData.
 * Reports for tags that are not gas detectors are accepted but change nothing.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTGasDetectOnOff extends MQTTMsgArriveCallBack {

	private static final String TAG = "MQTTGasDetectOnOff";

	static public void publish(String tagId, boolean on) {
		String msg = getMessage(tagId, on);
		MQTTHelper.instance().publish(getTopicReqToSc(), msg);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}

	@Override
	public boolean refreshArrivedMessage(String msg) throws JSONException {
		JSONObject jObj = new JSONObject(msg.toString());

		if ((jObj.has("func"))
				&& (!(jObj.getString("func").equals("gasflow_detect_report"))))
			return false;

		if (!jObj.has("data"))
			return false;

		JSONObject jData = jObj.getJSONObject("data");
		String tagId = jData.getString("tag_id");
		// "detect" must be a boolean; a missing key throws to the caller.
		boolean detect = jData.getBoolean("detect");
		Log.d("isDetectOpen", String.valueOf(detect));
		int index = ConfigData.instance().findTagIdIndex(tagId);
		// findTagIdIndex returns 100 when the tag is not a gas detector
		if (index != 100) {
			ConfigData.GasDetectData data = ConfigData.instance().getGasDetectData(index);
			data.detectOnOff = detect;
			// The entry is written back through the setter so ConfigData holds the new flag.
			ConfigData.instance().setGasDetectData(index, data);
			Log.d("detectMQ", String.valueOf(data.detectOnOff));
		}

		return true;
	}

	static public String getMessage(String tagId, boolean on) {
		try {
			JSONObject jTag = new JSONObject();
			jTag.put("tag_id", tagId);
			// The boolean is sent as-is under "detect", not as a string.
			jTag.put("detect", on);
			JSONObject jObj = new JSONObject();
			jObj.put("func", "gasflow_detect_set");
			jObj.put("time", Utils.getCurrentTimeString());
			jObj.put("reply_id", MQTTHelper.REPLY_ID);
			jObj.put("data", jTag);
			return jObj.toString();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// Returns null if building fails.
		return null;
	}
}
