/*
 * Arms or disarms security over MQTT and applies the state report. publish wraps {"onoff": flag}
 * from getData in a "security_onoff_set" request. refreshArrivedMessage reads
 * "security_onoff_report". When armed, it stores each device's countdown by tag and passes the
 * largest one to tempFinishCountDown. It then hands SecurityData back to setSecurityData.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTSecurityOnOff extends MQTTMsgArriveCallBack {
	private static final String TAG = "MQTTSecurityOnOff";
	public static void publish(boolean onoff){
		String  s;
		try {
			s = MQTTMsgArriveCallBack.getMessage("security_onoff_set", getData(onoff));
			MQTTHelper.instance().publish(getTopicReqToSc(), s);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token){
		super.deliveryComplete(token);
	}
	public boolean refreshArrivedMessage(String s) throws JSONException {
		JSONObject json = new JSONObject(s.toString()); 
		if(json.has("func")){
			if(json.getString("func").equals("security_onoff_report")==false){
				return false;
			}
		}
		if(json.has("data")==false)
			return false; 
		JSONObject data = json.getJSONObject("data");
		ConfigData.SecurityData securityData = ConfigData.instance().getSecurityData();
		securityData.onOff = data.getBoolean("onoff");
		// Stays 0 when the report is disarmed or lists no devices, so tempFinishCountDown then
		// receives 0.
		int allCountdown = 0;
		if(securityData.onOff){
			JSONArray countdownArray = data.getJSONArray("countdown_devices");
			if(countdownArray.length()>0){
				for(int i = 0;i < countdownArray.length();i++){
					int countdown = countdownArray.getJSONObject(i).getInt("countdown");
					String tagId = countdownArray.getJSONObject(i).getString("tag_id");
					ConfigData.instance().setCountdown(tagId, countdown);
					// Keeps the maximum: countdowns 10, 30 and 20 give 30. The first device seeds
					// the value even if it is smaller than 0.
					if(i==0){
						allCountdown = countdown;
					}else if(countdown>allCountdown){
						allCountdown = countdown;
					}
				}
			}
		}
		// Runs before setSecurityData, with onOff already changed on the shared object.
		ConfigData.instance().tempFinishCountDown(allCountdown);
		ConfigData.instance().setSecurityData(securityData);
		return true ;
	}
	/**
	 * If the put fails, the object returned is still non-null but has no onoff field.
	 */
	public static JSONObject getData(boolean onoff){
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("onoff", onoff);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return data;
		}
		return data;
	}
	}
