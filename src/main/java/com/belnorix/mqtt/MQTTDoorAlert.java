/*
 * Publishes a "relieve_door_alert" command on the door-alert topic. It also watches
 * "device_report" messages for one specific cid/value pair that makes MQTTHelper show the
 * door-alert mask. Unlike the request-topic messages, the outgoing message carries no reply_id or
 * data.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MQTTDoorAlert extends MQTTMsgArriveCallBack {

	private static final String TAG = "MQTTDoorAlert";

	/**
	 * Logs the topic and payload after publishing.
	 */
	static public void publish() {
		String msg = getMessage();
		MQTTHelper.instance().publish(getTopicDoorAlert(), msg);
		Log.d("publishDoor", getTopicDoorAlert()+"->"+msg);
	}

	@Override
	public boolean refreshArrivedMessage(String msg) throws JSONException {
		JSONObject jObj = new JSONObject(msg.toString());

		if ((jObj.has("func"))
				&& (!(jObj.getString("func").equals("device_report"))))
			return false;

		if (!jObj.has("data"))
			return false;

		// A missing "data" object has already returned false above, so getJSONObject here is
		// reached only when the key exists.
		JSONObject jData = jObj.getJSONObject("data");
		// device_report with cid 10901 and value 100 triggers the door alert mask
		if((jObj.has("func"))&&(jObj.getString("func").equals("device_report"))){
			// "cid" and "value" must both be integers present in data; otherwise the exception
			// passes to the caller.
			int cid = jData.getInt("cid");
			int value = jData.getInt("value");
			if(cid == 10901 && value == 100) {
				MQTTHelper.instance().callDoorAlertMask();
				Log.d(TAG, "call mask in refresh");
			}
		}

		return true;
	}

	static public String getMessage() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("func", "relieve_door_alert");
			jObj.put("time", Utils.getCurrentTimeString());
			jObj.put("seq", "1234");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return jObj.toString();
	}
}
