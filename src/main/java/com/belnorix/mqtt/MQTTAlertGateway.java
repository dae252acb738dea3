/*
 * Takes gateway_alert MQTT messages, or ones without func, and records each one twice in
 * ConfigData. The first record is a plain AlertData entry; the second is a GatewayAlertData
 * holding the description, time and password flag. It then notifies through MQTTHelper.
 */
package com.belnorix.mqtt;

import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTAlertGateway extends MQTTMsgArriveCallBack {

	public MQTTAlertGateway(){
		super();
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}

	@Override
	public boolean refreshArrivedMessage(String message) throws JSONException {
		JSONObject jo = new JSONObject(message.toString());
		if (jo.has("func") && !jo.getString("func").equals("gateway_alert"))
			return false;
		if (!jo.has("data"))
			return false;
		String time = jo.getString("time");
		JSONObject data = jo.getJSONObject("data");
		boolean releasePSNeedPSW = data.getBoolean("releasePSNeedPSW");
		ConfigData.AlertData ad = new ConfigData.AlertData();
		// All gateway alerts share this fixed tag id instead of one from the message, with no gas
		// status and time 0.
		ad.tagId = "gatewayAlert";
		ad.isGasAlert = false;
		ad.alertTime = 0;
		ConfigData.instance().addAlertData(ad);
		ConfigData.GatewayAlertData sad = new ConfigData.GatewayAlertData();
		sad.desc = data.getString("desc");
		sad.releasePSNeedPSW = data.getBoolean("releasePSNeedPSW");
		sad.time = time;
		ConfigData.instance().addGatewayAlertData(sad);
		// The description also serves as the notification text.
		MQTTHelper.instance().notifyAlert(data.getString("desc"), time, releasePSNeedPSW);
		return true;
	}
}
