/*
 * Publishes a scenario_cno_set request carrying {"cno": cno} to reqTo/sc. Replies are always
 * rejected, so none of them produce an Intent.
 */
package com.belnorix.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTScenarioCnoSet extends MQTTMsgArriveCallBack {

	private static final String TAG ="MQTTScenarioCnoSet";

	public static void publish(String cno) {
		try {
			String msg = getMessage("scenario_cno_set", getData(cno));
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
		return false;
	}

	/**
	 * Unlike the other getData helpers, this lets JSONException propagate; publish logs it and
	 * sends nothing.
	 */
	public static JSONObject getData(String cno) throws JSONException {
		JSONObject data = new JSONObject();
		data.put("cno", cno);

		return data;
	}
}
