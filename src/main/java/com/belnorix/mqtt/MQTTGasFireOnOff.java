/*
 * Only receives messages: on a "device_report" for a gas-detector tag, the reported integer value
 * becomes that detector's gas on/off state in ConfigData.
 */
package com.belnorix.mqtt;

import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTGasFireOnOff extends MQTTMsgArriveCallBack {

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}

	@Override
	public boolean refreshArrivedMessage(String msg) throws JSONException {
		JSONObject jObj = new JSONObject(msg.toString());

		if ((jObj.has("func"))
				&& (!(jObj.getString("func").equals("device_report"))))
			return false;

		if (!jObj.has("data"))
			return false;

		JSONObject jData = jObj.getJSONObject("data");
		String tagId = jData.getString("tag_id");
		int index = ConfigData.instance().findTagIdIndex(tagId);
		// findTagIdIndex returns 100 when the tag is not a gas detector
		if (index != 100 && tagId.equals(ConfigData.instance().getGasDetectData(index).tagId)) {
			// The value is read only after the tag is confirmed, and it is stored as an int.
			int onOff = jData.getInt("value");
			ConfigData.GasDetectData data = ConfigData.instance().getGasDetectData(index);
			data.gasOnOff = onOff;
			ConfigData.instance().setGasDetectData(index, data);
		}

		return true;
	}
}
