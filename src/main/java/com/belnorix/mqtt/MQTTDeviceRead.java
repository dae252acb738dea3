/*
 * Sends a "device_read" request for one tag and applies the reply's value to the device state in
 * ConfigData. If the tag is a gas detector, the value also becomes its gas on/off flag. getMessage
 * builds the request and, in outside mode, rewrites the shared static MQTTHelper.REPLY_ID.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTDeviceRead extends MQTTMsgArriveCallBack {

	private static final String TAG = "MQTTDeviceRead";

	/**
	 * getMessage catches its own JSON errors, so a message is always published, even if it is only
	 * partly filled.
	 */
	static public void publish(String id, String type) {
		String msg = getMessage(id, type);
		MQTTHelper.instance().publish(getTopicReqToSc(), msg);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}

	@Override
	public boolean refreshArrivedMessage(String msg) throws JSONException {
		// Parse and field errors are not caught here; they pass to the caller as JSONException.
		JSONObject jObj = new JSONObject(msg.toString());
		Log.d(TAG, msg.toString());

		if ((jObj.has("func"))
				&& (!(jObj.getString("func").equals("device_read"))))
			return false;

		if (!jObj.has("data"))
			return false;

		JSONObject jData = jObj.getJSONObject("data");
		// The reply names the tag under "device_id", while the request sends it as "tag_id".
		String tagId = jData.getString("device_id");
		Log.d(TAG, "GFTAGID: " + tagId);
		// The state returned by getDevice is changed in place; no setter is called for it.
		ConfigData.DeviceState state = ConfigData.instance().getDevice(tagId);
		state.value = jData.getDouble("value");

		int index = ConfigData.instance().findTagIdIndex(tagId);
		Log.d(TAG, "GFTAGID: "+ConfigData.instance().getGasDetectData(0).tagId);
		// findTagIdIndex returns 100 when the tag is not a gas detector
		if(index != 100 && tagId.equals(ConfigData.instance().getGasDetectData(index).tagId)){
			// The value is truncated to an int, so 1.9 becomes a gasOnOff of 1.
			int value = (int)jData.getDouble("value");
			Log.d(TAG, "GFVALUE"+String.valueOf(index)+"/"+String.valueOf(value));
			ConfigData.GasDetectData data = ConfigData.instance().getGasDetectData(index);
			data.gasOnOff = value;
			ConfigData.instance().setGasDetectData(index, data);
		}

		return true;
	}

	static public String getMessage(String id, String type) {
		JSONObject jObj = new JSONObject();
		try {
			JSONObject extra = new JSONObject();
			extra.put("tagtype", type);
			JSONObject jTemp = new JSONObject();
			jTemp.put("tag_id", id);
			jTemp.put("extra", extra);
			jObj.put("func", "device_read");
			jObj.put("time", Utils.getCurrentTimeString());
			// In outside mode the static REPLY_ID gets a "*Outdoor*" prefix once: "abc" becomes
			// "*Outdoor*abc", and later calls see "Outdoor" in it and leave it as is.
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
			jObj.put("data", jTemp);

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// If a put failed, the partly built object is returned rather than null.
		return jObj.toString();
	}
}
