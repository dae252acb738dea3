/*
 * Requests a meter's history for one tag and files each reply's value array into ConfigData, in
 * electricity or water tables by period. publish records the meter kind per tag before sending,
 * and refreshArrivedMessage reads that record to pick the table, so a publish must precede its
 * reply. Requests carry MQTTHelper.REPLY_ID and the fixed sequence "1234".
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTMeterQuery extends MQTTMsgArriveCallBack {

	private static final String TAG ="MQTTMeterQuery";
	/**
	 * Meter kind of the most recent publish, shared by every instance. A reply whose tag_id has
	 * no entry in mMeterByTag is filed under whatever value this holds when it arrives.
	 */
	static String mMeter = "";
	/** Meter kind of the latest publish for each tag_id. */
	static final Map<String, String> mMeterByTag = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * The maps are updated before sending, so a reply that arrives quickly still finds its meter
	 * kind.
	 */
	public static void publish(String meter, String tagid, String timeline) {
		mMeter = meter;
		mMeterByTag.put(tagid, meter);
		
		String msg = getMessage(tagid, timeline);
		MQTTHelper.instance().publish(getTopicReqToSc(), msg);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken arg0) {
		super.deliveryComplete(arg0);
	}

	@Override
	public boolean refreshArrivedMessage(String message) throws JSONException {
		JSONObject json = new JSONObject(message.toString());
		// A missing func or result field passes these checks; only a present, differing value
		// rejects the message.
		if (json.has("func") && !json.getString("func").equals("meter_history_query")) 
			return false;
		
		if (json.has("result") && !json.getString("result").equals("200"))
			return false;
		
		if (!json.has("data"))
			return false;

		JSONObject data = json.getJSONObject("data");
		// A missing tag_id, period or value array throws JSONException, which messageArrived turns
		// into a null Intent.
		String tagid = data.getString("tag_id");
		String period = data.getString("period");
		Log.d("xyz", "map: " + tagid + "--" + data.getJSONArray("value").toString());
		String meter = mMeterByTag.get(tagid);
		if (meter == null)
			meter = mMeter;
		
		// Only the exact string "Elec" selects the electricity tables; any other kind, including
		// the empty default, goes to water. Example: after publish("Elec", "T1", "Month"), a reply
		// for T1 with period "Month" stores its array in getElecMonth under "T1". A period other
		// than Day, Week, Month or Year stores nothing but still returns true.
		if (meter.equals("Elec")) {
			if (period.equals("Day"))
				ConfigData.instance().getElecDay().put(tagid, data.getJSONArray("value"));
			else if (period.equals("Week"))
				ConfigData.instance().getElecWeek().put(tagid, data.getJSONArray("value"));
			else if (period.equals("Month"))
				ConfigData.instance().getElecMonth().put(tagid, data.getJSONArray("value"));
			else if (period.equals("Year")) {
				ConfigData.instance().getElecYear().put(tagid, data.getJSONArray("value"));
			}
		}
		else {
			if (period.equals("Day"))
				ConfigData.instance().getWaterDay().put(tagid, data.getJSONArray("value"));
			else if (period.equals("Week"))
				ConfigData.instance().getWaterWeek().put(tagid, data.getJSONArray("value"));
			else if (period.equals("Month"))
				ConfigData.instance().getWaterMonth().put(tagid, data.getJSONArray("value"));
			else if (period.equals("Year")) {
				ConfigData.instance().getWaterYear().put(tagid, data.getJSONArray("value"));
			}
		}
		
		return true;
	}

	/**
	 * Hides the base class getMessage(String, String), so calls here build this request body
	 * directly and skip the outdoor reply_id prefixing.
	 */
	public static String getMessage(String tagid, String timeline) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			data.put("tag_id", tagid);
			data.put("period", timeline);
			msg.put("func", "meter_history_query");
			msg.put("time", Utils.getCurrentTimeString());
			msg.put("reply_id", MQTTHelper.REPLY_ID);
			msg.put("seq", "1234");
			msg.put("data", data);
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return msg.toString();
	}
}
