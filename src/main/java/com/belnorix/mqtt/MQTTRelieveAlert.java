/*
 * Sends a relieve_alert request and, on its reply, stores the reported flag and clears both alert
 * lists in ConfigData.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTRelieveAlert extends MQTTMsgArriveCallBack {

	private static final String TAG ="MQTTRelieveAlert";
	static boolean relieveAlert = false;

	/**
	 * Always sends {"relieveAlert": true} to reqTo/sc.
	 */
	public static void publish() {
		try {
			String msg = getMessage("relieve_alert", getData(true));
			MQTTHelper.instance().publish(getTopicReqToSc(), msg);
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken arg0) {
		super.deliveryComplete(arg0);
	}

	@Override
	public boolean refreshArrivedMessage(String message) throws JSONException {
		JSONObject json = new JSONObject(message.toString());
		if (json.has("func") && !json.getString("func").equals("relieve_alert"))
			return false;

		if (!json.has("data"))
			return false;

		// A missing data.relieveAlert throws before the lists are touched, so a malformed reply
		// keeps the alerts. Once the flag parses, both lists are cleared whether it is true or
		// false.
		JSONObject data = json.getJSONObject("data");
		relieveAlert = data.getBoolean("relieveAlert");

		ConfigData.instance().removeAlertData();
		ConfigData.instance().removeGasAlertData();

		Log.d("AlertListSize",String.valueOf(ConfigData.instance().getAlertList().size()));
		Log.d("GasAlertListSize",String.valueOf(ConfigData.instance().getGasAlertList().size()));

		return true;
	}

	/**
	 * Returns the flag from the last accepted reply, or false until one arrives.
	 */
	public static boolean getrelieveAlert (){

		return relieveAlert;
	}


	public static JSONObject getData(boolean getrelieveAlert) {
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("relieveAlert", getrelieveAlert);
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return data;
	}
}
