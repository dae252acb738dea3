/*
 * Sends and receives emergency alerts over MQTT. publish builds a virtual emergency alert with
 * getMessage and sends it to the topic from getTopicAppReport. refreshArrivedMessage takes
 * emergency_alert messages, or ones without func. It records the alert in ConfigData's general and
 * emergency lists and raises a notification through MQTTHelper.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTAlertEmergency extends MQTTMsgArriveCallBack {
	private static final String TAG = "MQTTAlertEmergency";

	public MQTTAlertEmergency(){
		super();
	}
	public static void publish() {
		String message = getMessage();
		String topic = getTopicAppReport();
		MQTTHelper.instance().publish(topic, message);
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}

	@Override
	public boolean refreshArrivedMessage(String message) throws JSONException {
		JSONObject jo = new JSONObject(message.toString());
		if (jo.has("func") && !jo.getString("func").equals("emergency_alert"))
			return false;
		if (!jo.has("data"))
			return false;
		String time = jo.getString("time");
		JSONObject data = jo.getJSONObject("data");
		boolean releasePSNeedPSW = data.getBoolean("releasePSNeedPSW");
		ConfigData.AlertData ad = new ConfigData.AlertData();
		ad.tagId = data.getString("tag_id");
		// Emergency alerts are never treated as gas alerts, so no detector time is looked up.
		ad.isGasAlert = false;
		ad.alertTime = 0;
		ConfigData.instance().addAlertData(ad);
		ConfigData.instance().addEmergencyAlertData(ad);
		MQTTHelper.instance().notifyAlert(data.getString("alert_msg"), time, releasePSNeedPSW);
		return true;
	}
	/**
	 * Wraps a data object in a func, time, data envelope, with empty alarm_id and tag_id and
	 * releasePSNeedPSW false. If building the JSON fails it returns null, which publish passes on
	 * unchanged.
	 */
	public static String getMessage() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("alarm_id", "");
			jo.put("tag_id", "");
			jo.put("desc", "虛擬緊急求救按鈕");		
			jo.put("alert_msg", "緊急求救通報！");
			jo.put("alert_msg_mlkey", "CustomDefine::Gateway::VirtualEmergencyAlert");
			jo.put("releasePSNeedPSW", false);
			JSONObject newjo = new JSONObject();
			newjo.put("func", "emergency_alert");
			newjo.put("time", Utils.getCurrentTimeString());
			newjo.put("data", jo);
			return newjo.toString();
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
		}
		return null;
	}
}
