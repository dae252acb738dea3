/*
 * Sends a scenario_list request without data to reqTo/sc, and copies data.password from the reply
 * into the security data held by ConfigData.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTScenarioList extends MQTTMsgArriveCallBack {

	private static final String TAG ="MQTTScenarioList";

	public static void publish() {
		try {
			String msg = getMessage("scenario_list");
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
		// A reply with no func passes and one without data is rejected. Without data.password, the
		// JSONException makes messageArrived return null.
		if (json.has("func") && !json.getString("func").equals("scenario_list")) 
			return false;
		
		if (!json.has("data"))
			return false;
		
		JSONObject data = json.getJSONObject("data");
		ConfigData.instance().getSecurityData().password = data.getString("password");
		
		return true;
	}
}
