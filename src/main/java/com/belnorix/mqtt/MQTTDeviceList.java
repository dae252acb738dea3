/*
 * Requests the controller's device list and folds the reply into the shared ConfigData singleton;
 * it also turns a "last_alertMsg" reply into an alert record and a user notification. publish()
 * sends the request on the request topic, and the reply comes back through refreshArrivedMessage,
 * which branches on the "func" field. A "device_list" reply updates four ConfigData groups in
 * order: security detectors, disaster values, environment-control states and environment-sense
 * states. A "last_alertMsg" reply builds an AlertData entry and hands the alert text to
 * MQTTHelper.
 */
package com.belnorix.mqtt;

import android.content.Intent;
import android.util.Log;

import com.belnorix.temp.ConfigData;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTDeviceList extends MQTTMsgArriveCallBack {

	private static final String TAG = "MQTTDeviceList";

	/**
	 * Sends a "device_list" request built by the inherited getMessage; if building it throws a
	 * JSONException, the error is logged and nothing is published.
	 */
	static public void publish() {
		try {
			String msg = getMessage("device_list");
			MQTTHelper.instance().publish(getTopicReqToSc(), msg);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}

	@Override
	public Intent messageArrived(String topic, MqttMessage message)
			throws Exception {
		// Lets the base class process the message, then returns null, so this handler never
		// supplies an Intent.
		super.messageArrived(topic, message);
		return null;
	}

	@Override
	public boolean refreshArrivedMessage(String msg) throws JSONException {
		try {
			JSONObject jObj = new JSONObject(msg.toString());
			// Messages that lack "func" get past this filter, match neither branch below, and
			// reach the final return true without changing anything.
			if ((jObj.has("func"))
					&& (!(jObj.getString("func").equals("device_list")) && !(jObj
							.getString("func").equals("last_alertMsg")))) {
				return false;
			}
			if (jObj.has("func") && jObj.getString("func").equals("device_list")) {
				// The result code is compared as the string "200"; a missing "result" key throws
				// and ends in the catch below, which returns false.
				if (!jObj.getString("result").equals("200"))
					return false;
				if (!jObj.has("data"))
					return false;
				
				JSONArray dlist = jObj.getJSONArray("data");
				Log.d("xyz", "de_list:" + dlist.toString());
				ConfigData.SecurityData sd = ConfigData.instance()
						.getSecurityData();
				// Each detector is matched against every reported entry by tag_id, and the scan
				// stops at the first match, so only the first duplicate tag_id counts; detectors
				// not reported keep their old value and desc.
				for (int i = 0; i < sd.detectList.size(); i++) {
					for (int k = 0; k < dlist.length(); k++) {
						if (sd.detectList.get(i).tagId
								.equals(dlist.getJSONObject(k).getString(
										"tag_id"))) {
							sd.detectList.get(i).value = dlist.getJSONObject(k)
									.getInt("value");
							sd.detectList.get(i).desc = dlist.getJSONObject(k)
									.getString("desc");
							break;
						}
					}
				}
				ConfigData.instance().setSecurityData(sd);
				// 设备灾难
				Map<String, ConfigData.DeviceState> dState = ConfigData.instance()
						.getDeviceDisaster();
				// The security data has already been saved above, so returning false here leaves
				// that partial update in place.
				if (dState == null) {
					return false;
				}
				Object[] dvalues = dState.values().toArray();
				Map<String, Integer> disValue = ConfigData.instance()
						.getDisasterValue();
				for (int i = 0; i < dvalues.length; i++) {
					ConfigData.DeviceState state = (ConfigData.DeviceState) dvalues[i];

					for (int k = 0; k < dlist.length(); k++) {
						if (state.tagId.equals(dlist.getJSONObject(k)
								.getString("tag_id"))) {
							// getInt stores an integer per tag in the disaster map, while the
							// environment maps below read the value with getDouble and keep
							// fractions.
							disValue.put(state.tagId, dlist.getJSONObject(k)
									.getInt("value"));
							break;
						}
					}
				}
				ConfigData.instance().setDisasterValue(disValue);
				// 设备环境监测和设备环境控制
				dState = ConfigData.instance().getDeviceEnvControl();
				if (dState == null)
					return false;
				dvalues = dState.values().toArray();
				for (int i = 0; i < dvalues.length; i++) {
					ConfigData.DeviceState state = (ConfigData.DeviceState) dvalues[i];
					for (int k = 0; k < dlist.length(); k++) {
						if (state.tagId.equals(dlist.getJSONObject(k)
								.getString("tag_id"))) {
							state.value = dlist.getJSONObject(k)
									.getDouble("value");
							// Each matched state is written back through the setter one tag at a
							// time; unmatched states are left untouched.
							ConfigData.instance().setDeviceEnvControl(
									state.tagId, state);
							break;
						}
					}
				}

				// If the sense map is null, the method returns false after the control states have
				// already been updated.
				dState = ConfigData.instance().getDeviceEnvSense();
				if (dState == null)
					return false;
				dvalues = dState.values().toArray();
				for (int i = 0; i < dvalues.length; i++) {
					ConfigData.DeviceState state = (ConfigData.DeviceState) dvalues[i];
					for (int k = 0; k < dlist.length(); k++) {
						if (state.tagId.equals(dlist.getJSONObject(k)
								.getString("tag_id"))) {
							state.value = dlist.getJSONObject(k)
									.getDouble("value");
							ConfigData.instance().setDeviceEnvSense(state.tagId,
									state);
							break;
						}
					}
				}

			}
			else if(jObj.has("func") && jObj.getString("func").equals("last_alertMsg")) {
				if(!jObj.getString("result").equals("200"))
					return false;
				// "time", "data", "alert_msg" and "tag_id" are all required; if any is missing,
				// the exception is caught below and the method returns false.
				String alertTime = jObj.getString("time");
				JSONObject jData = jObj.getJSONObject("data");
				String alert = jData.getString("alert_msg");
				String tagId = jData.getString("tag_id");
				boolean isDisband = false;
				// The key name is searched in the whole serialised message, and the flag is then
				// read from the data object; if the name is absent, the flag stays false.
				if (jObj.toString().contains("releasePSNeedPSW"))
					isDisband = jData.getBoolean("releasePSNeedPSW");
				else
					isDisband = false;
				ConfigData.AlertData ad = new ConfigData.AlertData();
				ad.tagId = tagId;
				// Gas alerts take their alertTime from the matching gas-detector entry and are
				// also recorded in the gas alert list; other alerts get 0. Both kinds go to
				// addAlertData.
				ad.isGasAlert = ConfigData.instance().isGasAlertOrNot(tagId);
				if(ad.isGasAlert){
					int index = ConfigData.instance().findTagIdIndex(tagId);
					ad.alertTime = ConfigData.instance().getGasDetectData(index).alertTime;
					ConfigData.instance().addGasAlertData(ad);
				}
				else
					ad.alertTime = 0;
				ConfigData.instance().addAlertData(ad);
				if(jData != null && alert != null){
					// Passes the alert text, the message's time string and the disband flag on for
					// display.
					MQTTHelper.instance().notifyAlert(alert, alertTime, isDisband);
					return true;
				}
				else 
					return false;

			}
		} catch (JSONException e) {
			// Updates made before the failing field stay applied; only the return value reports
			// the failure.
			Log.e(TAG, e.getMessage());
			return false;
		}
		return true;
	}
}
