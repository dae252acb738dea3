/*
 * Sets the security alert time over MQTT and records the value the remote side reports back.
 * publish sends a "security_alerttime_set" request built by getMessage. refreshArrivedMessage
 * accepts "security_alerttime_report" messages and writes the reported alerttime into the shared
 * SecurityData held by ConfigData.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTSecurityAlerttimeSet extends  MQTTMsgArriveCallBack{
	private static final String TAG = "MQTTSecurityAlerttimeSet";
	public static void publish(int alerttime){
		String  s;
		// getMessage returns null if building the JSON fails, and this method passes on whatever
		// it returns.
		s = getMessage(alerttime) ;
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
			if(json.getString("func").equals("security_alerttime_report")==false){
				return false;
			}
		}
		if(json.has("data")==false)
			return false; 
		JSONObject data = json.getJSONObject("data");
		// org.json getInt also parses numeric strings, so a report echoing the string form sent at
		// the put below is accepted.
		int alerttime = data.getInt("alerttime");
		ConfigData.SecurityData securityData = ConfigData.instance().getSecurityData();
		securityData.alertTime = alerttime;
		// The object is fetched, changed, then handed back to setSecurityData, so whatever that
		// setter does runs with the new value already in place.
		ConfigData.instance().setSecurityData(securityData);
		Log.d("alertAfterMQ", String.valueOf(securityData.alertTime));
		return true ;
	}
	public static String getMessage(int alerttime) {
		JSONObject data = null;
		JSONObject json = null;
		try {
			data = new JSONObject();
			// The value is sent as text, so 30 goes out as "30".
			data.put("alerttime", ""+alerttime);
			json = new JSONObject();
			json.put("func", "security_alerttime_set");
			json.put("time", Utils.getCurrentTimeString());
			json.put("reply_id", MQTTHelper.REPLY_ID);
			// Every request carries the same fixed seq "1234".
			json.put("seq", "1234");
			json.put("data", data);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
		return json.toString();
	}
}
