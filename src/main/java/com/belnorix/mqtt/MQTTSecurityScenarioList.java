/*
 * Sends a "scenario_list" request over MQTT through the base-class message builder. getData builds
 * an {"onoff": flag} object.
 */
package com.belnorix.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTSecurityScenarioList extends MQTTMsgArriveCallBack {
	private static final String TAG = "MQTTSecurityScenarioList";
	public static void publish(){
		String  s;
		try {
			s = MQTTMsgArriveCallBack.getMessage("scenario_list");
			MQTTHelper.instance().publish(getTopicReqToSc(), s);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token){
		super.deliveryComplete(token);
	}
	public boolean refreshArrivedMessage(String s)throws JSONException{
		// Returns true for any payload without parsing it, so this handler reports every message
		// as handled.
		return true;
	}
	/**
	 * If the put fails, the empty object is returned after logging.
	 */
	public static JSONObject getData(boolean onoff){
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("onoff", onoff);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return data;
	}
}
