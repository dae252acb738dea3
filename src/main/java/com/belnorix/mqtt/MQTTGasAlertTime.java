/*
 * Sends a gas-flow alert-time setting for one tag and applies "gasflow_alerttime_report" replies.
 * Each entry in the reply's update_list stores its delay as the alertTime of the matching gas
 * detector in ConfigData. MQTTDeviceList later reads that alertTime when it builds gas alerts.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTGasAlertTime extends MQTTMsgArriveCallBack {

	private static final String TAG = "MQTTGasAlertTime";

	static public void publish(String tagId, int alertTime) {
		String msg = getMessage(tagId, alertTime);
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
				&& (!(jObj.getString("func").equals("gasflow_alerttime_report"))))
			return false;

		if (!jObj.has("data"))
			return false;

		JSONObject jData = jObj.getJSONObject("data");
		Log.d("alertTimeAfterMQ", String.valueOf(jData));
		// The report can update several detectors; a missing "update_list" throws to the caller.
		JSONArray array = jData.getJSONArray("update_list");
		for(int i=0;i<array.length();i++){
			JSONObject jTemp = array.getJSONObject(i);
			String tagId = jTemp.getString("tag_id");
			// The "delay" field becomes alertTime, while the request sends the same quantity as
			// "gf_alerttime".
			int alertTime = jTemp.getInt("delay");
			int index = ConfigData.instance().findTagIdIndex(tagId);
			// findTagIdIndex returns 100 when the tag is not a gas detector
			if (index == 100)
				continue;
			ConfigData.GasDetectData data = ConfigData.instance().getGasDetectData(index);
			data.alertTime = alertTime;
			// Read-modify-write through the setter at the same index.
			ConfigData.instance().setGasDetectData(index, data);
			Log.d("alertStringAfterMQ", String.valueOf(ConfigData.instance().getGasDetectData(index).alertTime));
		}

		return true;
	}

	static public String getMessage(String tagId, int alertTime) {
		try {
			JSONObject jTag = new JSONObject();
			jTag.put("tag_id", tagId);
			// The time is sent as a string: 30 becomes "30".
			jTag.put("gf_alerttime", String.valueOf(alertTime));
			JSONObject jObj = new JSONObject();
			jObj.put("func", "gasflow_alerttime_set");
			jObj.put("time", Utils.getCurrentTimeString());
			jObj.put("reply_id", MQTTHelper.REPLY_ID);
			jObj.put("data", jTag);
			return jObj.toString();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// Returns null when building fails, and publish passes that null on to MQTTHelper.
		return null;
	}
}
