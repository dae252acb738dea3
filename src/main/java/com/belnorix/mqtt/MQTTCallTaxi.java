/*
 * Asks for the CallTaxi page by publishing a change_page request carrying the customer phone to
 * the topic from getTopicReqToApp.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTCallTaxi extends MQTTMsgArriveCallBack {
	private static final String TAG = "MQTTCallTaxi";

	public MQTTCallTaxi(){
		super();
	}
	public static void publish(String phone) {
		String message = getMessage(phone);
		String topic = getTopicReqToApp();
		MQTTHelper.instance().publish(topic, message);
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}
	public static String getMessage(String calltaxiphone) {
		JSONObject jo = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			data.put("function_id", "CallTaxi");
			// The phone is appended as a query-style pair; for example 123 becomes
			// "&custPhone=123".
			data.put("extra", "&custPhone="+calltaxiphone);
			jo.put("func", "change_page");
			jo.put("time", Utils.getCurrentTimeString());
			// On the outside side the shared static REPLY_ID is itself rewritten with the
			// *Outdoor* prefix, so every later sender reads the prefixed id. The contains check
			// stops a second prefix; for example abc becomes *Outdoor*abc and then stays that way.
			if(ConfigData.isOutSide() ){
				if(!(MQTTHelper.REPLY_ID.contains("Outdoor"))){
					MQTTHelper.REPLY_ID="*Outdoor*"+MQTTHelper.REPLY_ID;
					jo.put("reply_id", MQTTHelper.REPLY_ID);
				}else{
					jo.put("reply_id", MQTTHelper.REPLY_ID);
				}
			}
			else{
				jo.put("reply_id", MQTTHelper.REPLY_ID);
			}
			
			
			jo.put("seq", "1234");
			jo.put("data", data);
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
		}
		return jo.toString();
	}
}
