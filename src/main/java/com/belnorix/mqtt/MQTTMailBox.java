/*
 * Validates incoming mailbox JSON and copies its content and time into the shared mailbox records
 * held by ConfigData. Arrivals on this callback go through checkNMC only. checkNAC applies the
 * same rules to the NAC record for callers that invoke it directly.
 */
package com.belnorix.mqtt;

import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTMailBox extends MQTTMsgArriveCallBack {

	@Override
	public void deliveryComplete(IMqttDeliveryToken arg0) {
		super.deliveryComplete(arg0);
	}

	@Override
	public boolean refreshArrivedMessage(String message) throws JSONException {
		return checkNMC(new JSONObject(message.toString()));
	}
	
	/**
	 * A message without "key" is accepted as NMC. Both "content" and "time" must be present, or
	 * nothing is written and false is returned.
	 */
	public static boolean  checkNMC(JSONObject json) throws JSONException  {
		if (json.has("key"))
			if (!json.getString("key").equals("NMC")) 
				return false;
		
		if (!json.has("content") || !json.has("time"))
			return false;
		
		ConfigData.Mailbox nmc = ConfigData.instance().getMailBoxNMC();
		nmc.content = json.getString("content");
		nmc.time = json.getString("time");
		
		return true;
		
	}
	
	public static boolean  checkNAC(JSONObject json) throws JSONException {
		if (json.has("key"))
			if (!json.getString("key").equals("NAC")) 
				return false;
		
		if (!json.has("content") || !json.has("time"))
			return false;
		
		ConfigData.Mailbox nac = ConfigData.instance().getMailBoxNAC();
		nac.content = json.getString("content");
		nac.time = json.getString("time");
		
		return true;
		
	}

}
