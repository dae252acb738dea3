/*
 * Builds two outgoing requests: "device_write", which sets a tag to an integer value, and
 * "last_alertMsg", whose reply MQTTDeviceList handles. Incoming "device_report" messages update
 * the reported device's value in ConfigData. MQTTDoorAlert and MQTTGasFireOnOff also accept
 * "device_report", each applying its own part of it.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTDeviceWrite extends MQTTMsgArriveCallBack {

	private static final String TAG = "MQTTDeviceWrite";

	/**
	 * Requests the latest alert; the reply goes through the "last_alertMsg" branch of
	 * MQTTDeviceList.
	 */
	static public void publish_alert() {
		String msg = getMessage();
		MQTTHelper.instance().publish(getTopicReqToSc(), msg);
	}

	static public void publish(String tagId, int value) {
		try {
			// The payload object from getData is wrapped with "device_write" by the inherited
			// getMessage; a JSONException is logged and nothing is sent.
			String msg = getMessage("device_write", getData(tagId, value));
			MQTTHelper.instance().publish(getTopicReqToSc(), msg);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}

	@Override
	public boolean refreshArrivedMessage(String msg) throws JSONException {
		JSONObject jObj = new JSONObject(msg.toString());

		if ((jObj.has("func"))
				&& (!(jObj.getString("func").equals("device_report"))))
			return false;

		if (!jObj.has("data"))
			return false;

		JSONObject jData = jObj.getJSONObject("data");
		String tagId = jData.getString("tag_id");
		// The device state is changed in place with the reported double value; a missing "tag_id"
		// or "value" throws to the caller.
		ConfigData.DeviceState state = ConfigData.instance().getDevice(tagId);
		state.value = jData.getDouble("value");

		return true;
	}

	static public JSONObject getData(String id, int value) {
		JSONObject jTemp = null;
		try {
			jTemp = new JSONObject();
			jTemp.put("tag_id", id);
			jTemp.put("value", value);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return jTemp;
	}

	static public String getMessage() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("func", "last_alertMsg");
			jObj.put("time", Utils.getCurrentTimeString());
			// Uses the same once-only "*Outdoor*" prefixing of the shared static REPLY_ID as
			// MQTTDeviceRead, so whichever runs first sets the prefix for both.
			if (ConfigData.isOutSide()) {
				if (MQTTHelper.REPLY_ID.contains("Outdoor"))
					jObj.put("reply_id", MQTTHelper.REPLY_ID);
				else {
					MQTTHelper.REPLY_ID = "*Outdoor*" + MQTTHelper.REPLY_ID;
					jObj.put("reply_id", MQTTHelper.REPLY_ID);
				}
			} else {
				jObj.put("reply_id", MQTTHelper.REPLY_ID);
			}
			jObj.put("seq", "1234");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return jObj.toString();
	}
}
