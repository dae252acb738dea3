/*
 * Only receives messages: a "gasflow_onoff_report" updates a gas detector's countdown and gas
 * on/off flag in ConfigData by tag index.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTGasCountdownSet extends MQTTMsgArriveCallBack {

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}

	@Override
	public boolean refreshArrivedMessage(String msg) throws JSONException {
		JSONObject jObj = new JSONObject(msg.toString());

		if ((jObj.has("func"))
				&& (!(jObj.getString("func").equals("gasflow_onoff_report"))))
			return false;

		if (!jObj.has("data"))
			return false;

		JSONObject jData = jObj.getJSONObject("data");
		// Both fields are read before the tag lookup, so a report without them throws, even for a
		// tag that is not a gas detector.
		int countDown = jData.getInt("gf_countdown");
		int onOff = jData.getInt("gf_onoff");
		Log.d("countdownMQonoff", String.valueOf(onOff));
		Log.d("countdownMQ", String.valueOf(countDown));
		String tagId = jData.getString("tag_id");
		int index = ConfigData.instance().findTagIdIndex(tagId);
		// findTagIdIndex returns 100 when the tag is not a gas detector
		if (index != 100) {
			// Read-modify-write of the detector entry at the found index.
			ConfigData.GasDetectData data = ConfigData.instance().getGasDetectData(index);
			data.countDown = countDown;
			data.gasOnOff = onOff;
			ConfigData.instance().setGasDetectData(index, data);
		}
		return true;
	}
}
