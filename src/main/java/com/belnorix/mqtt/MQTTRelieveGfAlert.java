/*
 * Follows the same flow as MQTTRelieveAlert for relieve_gf_alert: the request goes to reqTo/sc,
 * and an accepted reply clears both ConfigData alert lists.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTRelieveGfAlert extends MQTTMsgArriveCallBack {

	private static final String TAG ="MQTTRelieveGfAlert";
	static boolean relieveGfAlert = false;

	public static void publish() {
		try {
			String msg = getMessage("relieve_gf_alert", getData(true));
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
		// The same name serves as the func value and as the boolean key inside data, both when
		// sending and when reading.
		if (json.has("func") && !json.getString("func").equals("relieve_gf_alert"))
			return false;

		if (!json.has("data"))
			return false;

		// A missing data.relieve_gf_alert throws before any clearing. Otherwise both lists are
		// cleared whatever the flag's value.
		JSONObject data = json.getJSONObject("data");
		relieveGfAlert = data.getBoolean("relieve_gf_alert");

		ConfigData.instance().removeAlertData();
		ConfigData.instance().removeGasAlertData();

		Log.d("AlertListSize",String.valueOf(ConfigData.instance().getAlertList().size()));
		Log.d("GasAlertListSize",String.valueOf(ConfigData.instance().getGasAlertList().size()));

		return true;
	}

	public static boolean getrelieveGfAlert (){

		return relieveGfAlert;
	}


	/**
	 * Returns null if building fails, and publish then sends the request with no data.
	 */
	public static JSONObject getData(boolean getrelieveAlert) {
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("relieve_gf_alert", getrelieveAlert);
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return data;
	}
}
