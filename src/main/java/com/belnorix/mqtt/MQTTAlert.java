/*
 * Handles MQTT messages whose func is alert or device_report and writes their effects into the
 * shared ConfigData singleton. An alert becomes an AlertData entry. It is also listed as a gas
 * alert when ConfigData reports its tag as one, and it may raise a notification through
 * MQTTHelper. A device report updates the current electricity map and the disaster value map. A
 * false return means the message was not taken.
 */
package com.belnorix.mqtt;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.belnorix.temp.ConfigData;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTAlert extends MQTTMsgArriveCallBack {
	private final String TAG = "MQTTAlert";
	private Context mContext;
	public MQTTAlert(){
		super();
		mContext = ConfigData.getContext();
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		super.deliveryComplete(token);
	}

	@Override
	public boolean refreshArrivedMessage(String message) throws JSONException {
		JSONObject jo = new JSONObject(message.toString());
		// A message without func passes this check. It then needs time, data and tag_id, matches
		// neither branch below, and still returns true.
		if (jo.has("func") && !jo.getString("func").equals("alert") && !jo.getString("func").equals("device_report"))
			return false;
		if (!jo.has("data"))
			return false;
		// time here and tag_id below are read with getString, so a message lacking either throws
		// JSONException out of this method.
		String time = jo.getString("time");
		JSONObject data = jo.getJSONObject("data");
		// A missing alert_msg is only logged and leaves the text empty, so the alert is still
		// stored and may still be notified.
		String alert_msg = "";
		try {
			if (jo.has("func") && jo.getString("func").equals("alert")) {
				alert_msg = data.getString("alert_msg");
			}
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
		}
		String tag_id = data.getString("tag_id");
		if (jo.has("func") && jo.getString("func").equals("alert")) {
			boolean releasePSNeedPSW = data.getBoolean("releasePSNeedPSW");
			ConfigData.AlertData ad = new ConfigData.AlertData();
			ad.tagId = tag_id;
			// For gas alerts the alert time is copied from the detector record found through the
			// tag's index, and the entry also goes into the gas alert list. Other alerts store 0.
			ad.isGasAlert = ConfigData.instance().isGasAlertOrNot(tag_id);
			if(ad.isGasAlert==true){
				int device_id = ConfigData.instance().findTagIdIndex(tag_id);
				ad.alertTime = ConfigData.instance().getGasDetectData(device_id).alertTime;
				ConfigData.instance().addGasAlertData(ad);
			}else{
				ad.alertTime = 0;
			}
			ConfigData.instance().addAlertData(ad);
			Log.d("alerttagid",ad.tagId);
			Log.d("alertisgas",String.valueOf(ad.isGasAlert));
			Log.d("alertgastime",String.valueOf(ad.alertTime));
			ConfigData.instance().getAlertPswd(tag_id);
			ActivityManager activityManager = (ActivityManager)mContext.getSystemService( mContext.ACTIVITY_SERVICE ); 
			// Only the top task's activity is checked. The alert notification is raised only when
			// that class name contains "belnorix".
			java.util.List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
			String runningActivity = runningTasks.isEmpty() ? "" : runningTasks.get(0).topActivity.getClassName().toString(); 
			if (runningActivity.contains("belnorix")){
				MQTTHelper.instance().notifyAlert(alert_msg, time, releasePSNeedPSW);
			}
		}
		try {
			if (jo.has("func") && jo.getString("func").equals("device_report")) {
				// Only reports with cid 40501 update the current electricity map. They store value
				// as a float under tag_id and write the whole map back.
				if (data.getInt("cid") == 40501) {
					Map<String, Float> tmp = ConfigData.instance().getCurrentElec();
					tmp.put(tag_id, (float)data.getDouble("value"));
					ConfigData.instance().setCurrentElec(tmp);
				}
				// A false return below comes after the electricity map may already have been
				// updated.
				Map<String, ConfigData.DeviceState> deviceList = ConfigData.instance().getDeviceDisaster();
				if (deviceList == null)	//pass receive message
					return false;
				Object[] deviceLists = deviceList.values().toArray();
				Map<String, Integer> tmp = ConfigData.instance().getDisasterValue();
				// Only the first device whose tagId equals tag_id gets the report's value as an
				// integer. With no match, the map is written back unchanged.
				for (Object o : deviceLists) {
					ConfigData.DeviceState ds = (ConfigData.DeviceState)o;
					if (ds.tagId.equals(tag_id) == true) {
						tmp.put(ds.tagId, data.getInt("value"));
						break;
					}
				}
				ConfigData.instance().setDisasterValue(tmp);
			}
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
		}
		return true;
	}
	
}
