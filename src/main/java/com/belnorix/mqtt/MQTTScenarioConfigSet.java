/*
 * Serialises a stored scenario from ConfigData into a scenario_config_set request, and applies
 * scenario_set_report replies back onto that scenario's records. Outgoing actions list the non-DIO
 * circumstances first, then the DO ones. Incoming actions are matched to records by tag_id.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTScenarioConfigSet extends MQTTMsgArriveCallBack {

	private static final String TAG ="MQTTScenarioConfigSet";

	public static void publish(String cno) {
		try {
			String msg = getMessage("scenario_config_set", getData(cno));
			Log.d(TAG, "publish: [" + msg + "]");
			MQTTHelper.instance().publish(getTopicReqToSc(), msg);
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean refreshArrivedMessage(String message) throws JSONException {
		JSONObject json = new JSONObject(message.toString());
		// As elsewhere, a message with no func passes and a different func is rejected.
		if (json.has("func") && !json.getString("func").equals("scenario_set_report")) 
			return false;
		
		if (!json.has("data"))
			return false;
		
		JSONObject data = json.getJSONObject("data");
		String cno = data.getString("cno");
		// The description is written before the loop, so a bad action midway leaves desc and the
		// earlier actions updated while the JSONException still rejects the message.
		ConfigData.ScenarioInfo info = ConfigData.instance().getScenarioInfo(cno);
		info.description = data.getString("desc");
		JSONArray actions = data.getJSONArray("actions");
		for (int i = 0; i< actions.length(); ++i) {
			JSONObject action = actions.getJSONObject(i);
			
			// Each action needs tag_id, a numeric value and an int controllable. Only value and
			// controllable are copied; other action fields are ignored.
			ConfigData.Circumstances c = info.getCircumstances(action.getString("tag_id"));
			c.value = action.getDouble("value");
			c.controllable = action.getInt("controllable");
			Log.d(TAG, "cValue:" + c.value + " " + String.valueOf(action.getInt("controllable")));
		}
		
		return true;
	}

	public static JSONObject getData(String cno) {
		ConfigData.ScenarioInfo info = ConfigData.instance().getScenarioInfo(cno);

		// If building fails partway, data is returned with whatever was already added, e.g. cno
		// without actions.
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("cno", info.cno);

			JSONArray actions = new JSONArray();
			for (ConfigData.CircumstancesND cArray : info.circumstancesNDs)
				actions.put(parseToAction(cArray));
			for (ConfigData.CircumstancesDO cArray : info.circumstancesDOs)
				actions.put(parseToAction(cArray));

			data.put("actions", actions);
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return data;
	}

	private static JSONObject parseToAction(ConfigData.CircumstancesND circumstances) throws JSONException {
		JSONObject action = new JSONObject();
		action.put("tag_id", circumstances.tagid);
		action.put("value", circumstances.value);
		action.put("interval", circumstances.interval);
		// Any nonzero value gives "開啟" and zero gives "關閉", e.g. 1.5 and 0.0 respectively.
		action.put("desc", circumstances.value != 0 ? "開啟" : "關閉");
		action.put("controllable", circumstances.controllable);
		JSONObject extra = new JSONObject();
		extra.put("tagtype", "NonDIO");
		extra.put("tagunit", circumstances.unit);
		action.put("extra", extra);

		return action;
	}

	/**
	 * DO actions take desc from attrdesc and carry no tagunit in extra.
	 */
	private static JSONObject parseToAction(ConfigData.CircumstancesDO circumstances) throws JSONException {
		JSONObject action = new JSONObject();
		action.put("tag_id", circumstances.tagid);
		action.put("value", circumstances.value);
		action.put("interval", circumstances.interval);
		action.put("desc", circumstances.attrdesc);
		action.put("controllable", circumstances.controllable);
		JSONObject extra = new JSONObject();
		extra.put("tagtype", "DO");
		action.put("extra", extra);

		return action;
	}
}
