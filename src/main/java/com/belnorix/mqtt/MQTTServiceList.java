/*
 * Reads "keepalive" messages and replaces ConfigData's service list with the services they report.
 * refreshArrivedMessage rejects other functions and payloads without data. It builds a new list of
 * name, IP and service-flag items and hands the whole list to setServiceList.
 */
package com.belnorix.mqtt;

import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTServiceList
   extends MQTTMsgArriveCallBack
{
	public void deliveryComplete(IMqttDeliveryToken token){
		super.deliveryComplete(token);
	}
	
  public boolean refreshArrivedMessage(String s)
    throws JSONException
  {
    JSONObject json = null;
	  json = new JSONObject(s.toString()); 
	  if(json.has("func")){
		  if(!json.getString("func").equals("keepalive")){
			  return false;
		  }
	  }
	  if(json.has("data")==false)
		  return false; 
	  JSONObject data = json.getJSONObject("data");
	  // The value is discarded, but a message without "time" throws here before the service list
	  // is touched.
	  json.getString("time");
	  // The list is built fresh and handed over only after every entry parses, so a bad entry
	  // leaves the previous list in place.
	  List<ConfigData.ServiceListItem> serviceList = new ArrayList<ConfigData.ServiceListItem>();
	  JSONArray serviceArray = data.getJSONArray("service_list");
	  for(int i =0 ; i<serviceArray.length() ; i++){
		  ConfigData.ServiceListItem service = new ConfigData.ServiceListItem();
		  JSONObject temp = serviceArray.getJSONObject(i);
		  // These keys are capitalised ("Name", "IP", "Service"), unlike the lower-case keys used
		  // elsewhere.
		  service.name = temp.getString("Name");
		  service.ip = temp.getString("IP");
		  service.service = temp.getBoolean("Service");
		  serviceList.add(service);
	  }
	  ConfigData.instance().setServiceList(serviceList);
    return true ;
  }
}
