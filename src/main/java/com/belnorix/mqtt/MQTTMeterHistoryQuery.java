/*
 * Builds a meter_history_query request for one tag over a chosen period and publishes it to the
 * reqTo/sc topic. Replies fall to the base refreshArrivedMessage, which accepts nothing.
 */
package com.belnorix.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTMeterHistoryQuery extends MQTTMsgArriveCallBack {

	public static final int PERIOD_TYPE_DAY = 0;
	public static final int PERIOD_TYPE_MONTH = PERIOD_TYPE_DAY + 1;
	public static final int PERIOD_TYPE_YEAR = PERIOD_TYPE_MONTH + 1;

	private static final String TAG = "MQTTMeterHistoryQuery";

	/**
	 * periodType selects the period string, e.g. PERIOD_TYPE_DAY sends "Week". Any value outside 0
	 * to 2 leaves the string empty and returns without publishing.
	 */
	public static void publish(String tagid, int periodType) {
		String period = "";
		switch (periodType) {
		case PERIOD_TYPE_DAY:
			period = "Week";
			break;
		case PERIOD_TYPE_MONTH:
			period = "Month";
			break;
		case PERIOD_TYPE_YEAR:
			period = "Year";
			break;
		}

		if (period.isEmpty())
			return;

		try {
			String msg = getMessage("meter_history_query", getData(tagid,
					period));
			MQTTHelper.instance().publish(getTopicReqToSc(), msg);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken arg0) {
		super.deliveryComplete(arg0);
	}

	/**
	 * Returns null if building fails, in which case the request goes out without a data field.
	 */
	public static JSONObject getData(String tagid, String period) {
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("tag_id", tagid);
			data.put("value", period);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return data;
	}
}
