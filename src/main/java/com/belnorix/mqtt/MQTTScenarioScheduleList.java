/*
 * Requests the full list of scenario schedules over MQTT and rebuilds the local schedule store
 * from the reply. publish sends a "scenario_schedule_list" request built by the base class.
 * refreshArrivedMessage then rejects payloads for any other function. On an "OK" message it
 * empties the store and inserts each schedule under a scno:begtime:enable key, the same key format
 * MQTTScenarioScheduleSet uses when it applies later reports.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTScenarioScheduleList extends  MQTTMsgArriveCallBack{
	private static final String TAG = "MQTTScenarioScheduleList" ;
	public static void publish()
	{
		String  s;
		try {
			s = MQTTMsgArriveCallBack.getMessage("scenario_schedule_list") ;
			MQTTHelper.instance().publish(MQTTMsgArriveCallBack.getTopicReqToSc(), s) ;
			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
	}
	public boolean refreshArrivedMessage(String s)throws JSONException{
		JSONObject json = new JSONObject(s.toString());
		if(json.has("func")){
			// A payload with no "func" field is not rejected here; only a func naming a different
			// function returns false.
			if(json.getString("func").equals("scenario_schedule_list")==false){
				return false;
			}
		}
		if(json.has("data")==false)
			return false; 
		JSONObject data = json.getJSONObject("data"); 
		try {
			if("OK".equals(json.getString("message"))){
				// The store is emptied before parsing starts, so a malformed entry midway leaves
				// only the entries parsed before it; the catch below logs and still returns true.
				ConfigData.instance().clearScenarioSchedule();
				JSONArray schedules = data.getJSONArray("schedules");
				for(int i = 0 ; i < schedules.length() ; i ++){
					JSONObject schdl = schedules.getJSONObject(i);
					ConfigData.ScenarioSchedule schedule = new ConfigData.ScenarioSchedule();
					schedule.scno = schdl.getString("scno");
					schedule.cno = schdl.getString("cno");
					schedule.desc = schdl.getString("desc");
					schedule.smtwtfs = schdl.getString("smtwtfs");
					schedule.begtime = schdl.getString("begtime");
					schedule.enable = schdl.getInt("enable");
					// For example, scno "3", begtime "07:30" and enable 1 give the key
					// "3:07:30:1", so the same schedule with enable 0 gets a different key.
					ConfigData.instance().replaceScenarioSchedule(schedule.scno+":"+schedule.begtime+":"+schedule.enable, schedule);
				}
			}
		}catch (Exception jex){
			Log.e(TAG,jex.getMessage());
		}
		// True means the payload was taken as this function's reply, even when message was not
		// "OK" or parsing failed.
		return true ;
	}
}
