/*
 * Sends scenario schedule changes and merges schedule reports into the local store. Each publish
 * variant wraps a payload from getData or a getRemoveData overload in a "scenario_schedule_set"
 * request and sends it to the request topic. Removal payloads carry enable -1.
 * refreshArrivedMessage handles "scenario_schedule_report" messages and writes each reported
 * action into ConfigData under the scno:begtime:enable key that MQTTScenarioScheduleList also
 * builds.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.envcontrol.WeekdayScenario;
import com.belnorix.temp.ConfigData;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTScenarioScheduleSet extends MQTTMsgArriveCallBack{
	private static final String TAG = "MQTTScenarioScheduleSet";
	public static void publish(ConfigData.ScenarioSchedule scheduleSet){
			String  s = "";
			try {
				// Only a JSONException from getMessage is caught here; getData logs its own put
				// failures and still returns the object.
				s = getMessage("scenario_schedule_set", getData(scheduleSet));
				MQTTHelper.instance().publish(getTopicReqToSc(), s);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
	}
	
	public static void publishRemove(ConfigData.ScenarioSchedule scheduleSet,String act){
			String  s = "";
			try {
				s = getMessage("scenario_schedule_set", getRemoveData(scheduleSet,act));
				MQTTHelper.instance().publish(getTopicReqToSc(), s);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
	}
	/**
	 * Sends one removal request per schedule in the weekday scenario, with smtwtfs replaced by the
	 * scenario's dayType rendered through Utils.toBinaryString.
	 */
	public static void publishRemove(WeekdayScenario scheduleSet){
		for(ConfigData.ScenarioSchedule scd:scheduleSet.schedules)
			publishRemove(scd,Utils.toBinaryString(scheduleSet.dayType));
	}
	/**
	 * Unlike the two-argument overload, this removal keeps the schedule's own smtwtfs.
	 */
	public static void publishRemove(ConfigData.ScenarioSchedule scheduleSet){
		String  s = "";
		try {
			s = getMessage("scenario_schedule_set", getRemoveData(scheduleSet));
			MQTTHelper.instance().publish(getTopicReqToSc(), s);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
}
	public boolean refreshArrivedMessage(String s)throws JSONException{
		JSONObject json = new JSONObject(s.toString());
		if(json.has("func")){
			if(json.getString("func").equals("scenario_schedule_report")==false){
				return false;
			}
		}
		if(json.has("data")==false)
			return false; 
			
		
		JSONObject data = json.getJSONObject("data"); 
		// A missing "actions" array throws, and the exception propagates to the caller because
		// this method declares JSONException.
		JSONArray actions = data.getJSONArray("actions");
		Map<String,ConfigData.ScenarioSchedule> schds = ConfigData.instance().getmScenarioSchedules();
		for(int i = 0 ; i < actions.length() ; i ++){
			JSONObject act = actions.getJSONObject(i);
			// scno and enable are read as ints and turned back into text, so a scno of "03" gives
			// a key starting "3:". An existing entry is found only if its key was built from
			// equally plain digits.
			String key = String.valueOf(act.getInt("scno"))+":"+act.getString("begtime")+":"+String.valueOf(act.getInt("enable"));
			ConfigData.ScenarioSchedule schdl = null;
			if(schds.get(key)!=null){
				schdl = schds.get(key);
			}else{
				schdl = new ConfigData.ScenarioSchedule();
			}
			schdl.scno = act.getString("scno");
			schdl.cno = act.getString("cno");
			schdl.desc = act.getString("desc");
			schdl.smtwtfs = act.getString("smtwtfs");
			schdl.begtime = act.getString("begtime");
			try {
				schdl.enable = act.getInt("enable");
			} catch (JSONException e) {
			}
			
			// The entry is stored under a key rebuilt from the string fields just assigned. When a
			// match was found at the lookup, the existing object is changed in place.
			ConfigData.instance().replaceScenarioSchedule(schdl.scno+":"+schdl.begtime+":"+schdl.enable, schdl);
		}
		// Returns true once the func and data checks pass. A JSON error in any action ends the
		// loop by exception and leaves the earlier actions applied.
		return true ;
		}
	/**
	 * Copies all six schedule fields into a fresh object; if a put fails, the partly filled object
	 * is returned.
	 */
	public static JSONObject getData(ConfigData.ScenarioSchedule scheduleSet){
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("enable",scheduleSet.enable);
			data.put("scno", scheduleSet.scno);
			data.put("cno", scheduleSet.cno);
			data.put("desc", scheduleSet.desc);
			data.put("smtwtfs",scheduleSet.smtwtfs);
			data.put("begtime", scheduleSet.begtime);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return data;
	}
	/**
	 * The act string takes the place of the schedule's smtwtfs, so a caller can aim the removal at
	 * a given weekday mask; enable -1 marks the request as a removal.
	 */
	public static JSONObject getRemoveData(ConfigData.ScenarioSchedule scheduleSet,String act){
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("enable",-1);
			data.put("scno", scheduleSet.scno);
			data.put("cno", scheduleSet.cno);
			data.put("desc", scheduleSet.desc);
			//特殊处理
			data.put("smtwtfs",act);
			data.put("begtime", scheduleSet.begtime);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return data;
	}
	/**
	 * Builds the same removal payload as the two-argument overload, but with the schedule's own
	 * smtwtfs.
	 */
	public static JSONObject getRemoveData(ConfigData.ScenarioSchedule scheduleSet){
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("enable",-1);
			data.put("scno", scheduleSet.scno);
			data.put("cno", scheduleSet.cno);
			data.put("desc", scheduleSet.desc);
			data.put("smtwtfs",scheduleSet.smtwtfs);
			data.put("begtime", scheduleSet.begtime);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return data;
	}
	}
