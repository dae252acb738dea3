/*
 * Sends a link-interaction setting (upper and lower bound flags and values for a tag) and applies
 * "linkinteraction_set_report" replies. A reply updates the bound fields of the ConfigData entry
 * with the same link number.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.json.JSONException;
import org.json.JSONObject;

public class MQTTLinkInteraction extends MQTTMsgArriveCallBack {

	private static final String TAG = "MQTTLinkInteraction";

	static public void publish(ConfigData.LinkInteraction it) {
		try {
			// getData builds the payload and the inherited getMessage wraps it; a JSONException is
			// logged and nothing is sent.
			String msg = getMessage("linkinteraction_set", getData(it));
			MQTTHelper.instance().publish(getTopicReqToSc(), msg);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean refreshArrivedMessage(String msg) throws JSONException {
		JSONObject jObj = new JSONObject(msg.toString());

		if ((jObj.has("func"))
				&& (!(jObj.getString("func").equals("linkinteraction_set_report"))))
			return false;

		if (!jObj.has("data"))
			return false;

		JSONObject jData = jObj.getJSONObject("data");

		// Field errors are caught here, so the method still returns true. Bounds assigned before a
		// missing key stay applied.
		try {
			int lno = jData.getInt("linkno");
			// The reply carries the link number as "linkno", while getData sends it as "lno"; the
			// entry found is changed in place.
			ConfigData.LinkInteraction info = ConfigData.instance().getLinkInteractionBylno(lno);
			JSONObject j = jData.getJSONObject("trigger_device");
			info.ubEnable = j.getBoolean("ub_enable");
			info.ubValue =  j.getInt("ub_value");
			info.lbEnable = j.getBoolean("lb_enable");
			info.lbValue =  j.getInt("lb_value");
		} catch (JSONException es) {
			Log.e(TAG, es.getMessage());
		}

		return true;
	}

	static public JSONObject getData(ConfigData.LinkInteraction info) {
		JSONObject jTemp = null;
		try {
			jTemp = new JSONObject();
			// Each field of the LinkInteraction is copied flat into the payload under its own key.
			jTemp.put("lno", info.lno);
			jTemp.put("tag_id", info.tagId);
			jTemp.put("ub_enable", info.ubEnable);
			jTemp.put("ub_value", info.ubValue);
			jTemp.put("lb_enable", info.lbEnable);
			jTemp.put("lb_value", info.lbValue);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return jTemp;
	}
}
