/*
 * Changes the security password over MQTT and stores the password the remote side reports. publish
 * sends a "security_password_set" request built by getMessage. refreshArrivedMessage takes
 * "security_password_report" messages.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTSecurityPasswordSet extends  MQTTMsgArriveCallBack{
	private static final String TAG = "MQTTSecurityPasswordSet";
	public static void publish(String password){
		String  s;
		// getMessage returns null when building fails, and that value is published as is.
		s = getMessage(password) ;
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
			if(json.getString("func").equals("security_password_report")==false){
				return false;
			}
		}
		if(json.has("data")==false)
			return false; 
		JSONObject data = json.getJSONObject("data");
		// Writes straight into the object from getSecurityData without calling setSecurityData,
		// unlike the alert-time and countdown handlers.
		ConfigData.instance().getSecurityData().password = data.getString("password");
		return true ;
	}
	public static String getMessage(String password) {
		JSONObject data = null;
		JSONObject json = null;
		try {
			data = new JSONObject();
			// The password goes into the data field exactly as passed.
			data.put("password", password);
			json = new JSONObject();
			json.put("func", "security_password_set");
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
