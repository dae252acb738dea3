/*
 * Publishes the same meter_history_query request as MQTTMeterQuery to reqTo/sc, but with reply_id
 * "VoiceRec", and does not handle replies itself.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTMeterQueryForVoice extends MQTTMsgArriveCallBack {

	private static final String TAG ="MQTTMeterQueryForVoice";

	public static void publish(String tagid, String timeline) {
		String msg = getMessage(tagid, timeline);
		MQTTHelper.instance().publish(getTopicReqToSc(), msg);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken arg0) {
		super.deliveryComplete(arg0);
	}

	/**
	 * Hides the base class getMessage(String, String). The fixed "VoiceRec" replaces
	 * MQTTHelper.REPLY_ID, so outdoor prefixing never applies here.
	 */
	public static String getMessage(String tagid, String timeline) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			data.put("tag_id", tagid);
			data.put("period", timeline);
			msg.put("func", "meter_history_query");
			msg.put("time", Utils.getCurrentTimeString());
			msg.put("reply_id", "VoiceRec");
			msg.put("seq", "1234");
			msg.put("data", data);
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return msg.toString();
	}
}
