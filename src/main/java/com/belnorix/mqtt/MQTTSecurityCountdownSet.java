/*
 * Sets the security countdown over MQTT and stores the countdown the remote side reports. publish
 * sends a "security_countdown_set" request built by getMessage. refreshArrivedMessage takes
 * "security_countdown_report" messages, writes the value into ConfigData's SecurityData and passes
 * that object back through setSecurityData.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTSecurityCountdownSet extends  MQTTMsgArriveCallBack{
	private static final String TAG = "MQTTSecurityCountdownSet";
	public static void publish(int countdown){
		String  s;
		// getMessage returns null when building fails, and that result goes straight to publish.
		s = getMessage(countdown) ;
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
			if(json.getString("func").equals("security_countdown_report")==false){
				return false;
			}
		}
		if(json.has("data")==false)
			return false; 
		JSONObject data = json.getJSONObject("data");
		// getInt accepts a number or a numeric string, matching the text form used in the request.
		int countdown = data.getInt("countdown");
		ConfigData.SecurityData securityData = ConfigData.instance().getSecurityData();
		securityData.countDown = countdown;
		ConfigData.instance().setSecurityData(securityData);
		return true ;
	}
	public static String getMessage(int countdown) {
		JSONObject data = null;
		JSONObject json = null;
		try {
			data = new JSONObject();
			// Concatenating with "" sends the int as a string, so 15 becomes "15".
			data.put("countdown", ""+countdown);
			json = new JSONObject();
			json.put("func", "security_countdown_set");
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
