/*
 * Requests the complete security state and copies the reply into ConfigData's SecurityData.
 * publish sends a bare "security_list" request. refreshArrivedMessage checks func and result, then
 * sets the on/off flag, password and alert time. It updates only those detectors already in the
 * local list whose tag_id appears in the reply, then passes the object back through
 * setSecurityData.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTSecurityList extends  MQTTMsgArriveCallBack{
	private static final String TAG = "MQTTSecurityList";
	public static void publish(){
		String  s ;
		s = getMessage();
		MQTTHelper.instance().publish(getTopicReqToSc(), s);
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token){
		super.deliveryComplete(token);
	}
	/**
	 * Unlike the sibling handlers, this one catches JSONException itself and returns false instead
	 * of throwing.
	 */
	public boolean refreshArrivedMessage(String s) {
		try {
			JSONObject json = null;
			json = new JSONObject(s.toString());
			if(json.has("func")){
				if(json.getString("func").equals("security_list")==false){
					return false;
				}
			}
			// When result is present it must read "200"; getString renders a numeric 200 as "200",
			// so both forms pass.
			if(json.has("result")){
				if(json.getString("result").equals("200")==false){
					return false;
				}
			}
			if(json.has("data")==false)
				return false; 
			JSONObject data = json.getJSONObject("data");
			// The logged copy has its password removed, so this log line does not include it,
			// while data keeps the password for the assignment below.
			JSONObject logData = new JSONObject(data.toString());
			logData.remove("password");
			Log.d("xyz", "se_list:"+logData.toString());
			ConfigData.SecurityData securityData = ConfigData.instance().getSecurityData();
			securityData.onOff = data.getBoolean("onoff");
			securityData.password = data.getString("password");
			securityData.alertTime = data.getInt("alerttime");
			JSONArray detectList = data.getJSONArray("detect_list");
			// Reported tags with no local entry are ignored, and local entries left out of the
			// reply keep their old detect and desc. For example, a local list {a, b} and a reply
			// {b, c} updates only b.
			for(int i =0;i<securityData.detectList.size();i++){
				for(int j=0;j<detectList.length();j++){
					ConfigData.SecurityDetectData detectData =securityData.detectList.get(i);
					if(detectData.tagId.equals(detectList.getJSONObject(j).getString("tag_id"))){
						detectData.detect = detectList.getJSONObject(j).getBoolean("detect");
						detectData.desc = detectList.getJSONObject(j).getString("desc");
						break;
					}
				}
			}
			ConfigData.instance().setSecurityData(securityData);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// A parse error midway leaves the fields already assigned changed, because
			// SecurityData is modified in place before setSecurityData.
			return false;
		}
		return true;
	}
	/**
	 * The request has no data field; put failures are only logged, and whatever was added is still
	 * returned.
	 */
	public static String getMessage() {
		JSONObject json = new JSONObject();
		try {
			json.put("func","security_list");
			json.put("time", Utils.getCurrentTimeString());
			json.put("reply_id", MQTTHelper.REPLY_ID);
			json.put("seq", "1234");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return json.toString();
	}
	}
