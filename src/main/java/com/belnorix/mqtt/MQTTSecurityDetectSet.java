/*
 * Turns detection on or off for one security sensor, identified by its tag id, over MQTT, and
 * applies the matching report to the local sensor list. publish records the requested flag in the
 * static isDetect, then sends a "security_detect_set" request. refreshArrivedMessage reads a
 * "security_detect_report" and updates the local entry with the same tag_id.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTSecurityDetectSet extends MQTTMsgArriveCallBack {
	private static final String TAG = "MQTTSecurityDetectSet";
	/**
	 * Holds the flag from the most recent publish call; it is static, so every caller shares one
	 * value.
	 */
	public static boolean isDetect = false;

	public static void publish(String tagId,boolean isDetect){
		MQTTSecurityDetectSet.isDetect = isDetect;
		String  s;
		s = getMessage(tagId,isDetect) ;
		MQTTHelper.instance().publish(getTopicReqToSc(), s);
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token){
		super.deliveryComplete(token);
	}
	public boolean refreshArrivedMessage(String s) throws JSONException {
		JSONObject json = null;
		json = new JSONObject(s.toString());
		if(json.has("func")){
			if(json.getString("func").equals("security_detect_report")==false){
				return false;
			}
		}
		if(json.has("data")==false)
			return false; 
		JSONObject data = json.getJSONObject("data");
		ConfigData.SecurityData securityData = ConfigData.instance().getSecurityData() ;
		String tagId = data.getString("tag_id");
		boolean isDetect = data.getBoolean("detect");
		// Only the first local entry whose tagId matches is updated. The change is made in place
		// on the object from getSecurityData, without calling setSecurityData.
		for(ConfigData.SecurityDetectData detectData: securityData.detectList){
			if(detectData.tagId.equals(tagId)){
				detectData.detect = isDetect;
				return true;
			}
		}
		// An unknown tag_id also returns false, so it looks the same to the caller as a message
		// for another function.
		return false;
	}
	public static String getMessage(String tagId,boolean isDetect) {
		JSONObject data = null;
		JSONObject json = null;
		try {
			data = new JSONObject();
			data.put("tag_id", tagId);
			// detect is sent as a JSON boolean, not as text like the alerttime and countdown
			// setters.
			data.put("detect", isDetect);
			json = new JSONObject();
			json.put("func", "security_detect_set");
			json.put("time", Utils.getCurrentTimeString());
			json.put("reply_id", MQTTHelper.REPLY_ID);
			json.put("seq", "1234");
			json.put("data", data);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
		return json.toString();
	}
}
