/*
 * Queries car charger data from the gateway: getList fetches the charge IDs for this home, and
 * statusQuery fetches one page of charge records for an ID. Each request is routed local, direct
 * outdoor or relay in the same way as the other gateway tasks. Replies come back as XML wrapping a
 * JSON string, which the static convert methods unwrap into a list of IDs or of ChargeStatusItem
 * records. cancel() stops and drops both helpers, so later queries on the same instance send
 * nothing and never call back.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.belnorix.temp.ConfigData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class CarChargerTask extends GatewayTask {
	private final static int PAGE_NUMBER = 4;
    protected GatewayPostHelper mHttpsHelper = new GatewayPostHelper(mContext);
    protected RelayPostHelper mRelayHttpsHelper = new RelayPostHelper(mContext);
    public CarChargerTask(Context context) {
        super(context);
        
    }
    
    public void getList(AjaxCallback<String> cb) {
		// Gateway's outdoor car charger setup runs with the trimmed outdoor IP before any of its
		// car charger URLs are read here.
		Gateway.initOutdoorCarCharge(ConfigData.getOutdoorip().trim());
   		String url = Gateway.CAR_CHARGER_GET_CHARGEID_LIST;
     	if (ConfigData.isOutSide()) {
   			url = Gateway.OUTDOOR_CAR_CHARGER_GET_CHARGEID_LIST;
   		}
   		// The relay URL is always built, even when the request stays inside the home. It rewrites
   		// the outdoor URL to https on the relay host, without the :80 port.
   		String relayURL = Gateway.OUTDOOR_CAR_CHARGER_GET_CHARGEID_LIST.replace(
   				ConfigData.getOutdoorip(),
   				GatewayRelay.getTargetRelayHost()).replace("http://",
   				"https://").replace(":80/", "/");
   		
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>(); 
		addPairs(pairs, "uid", ConfigData.getUID());
		
		if (ConfigData.isOutSide()) {
			if(GatewayRelay.getUseRelay()) {
				if(mRelayHttpsHelper != null) 
					mRelayHttpsHelper.execute(relayURL, pairs, cb);
			}
			else {
				if(mHttpsHelper != null) 
					mHttpsHelper.execute(url, pairs, cb);
			}
		}
		else {
			if(mHttpsHelper != null) 
				mHttpsHelper.execute(url, pairs, cb);
		}
    	
	}
    
    public void statusQuery(int currentPage, String chargeId, AjaxCallback<String> cb) {
		Gateway.initOutdoorCarCharge(ConfigData.getOutdoorip().trim());
  		String url = Gateway.CAR_CHARGER_STATUS_QUERY;
   		if (ConfigData.isOutSide()) {
   			url = Gateway.OUTDOOR_CAR_CHARGER_STATUS_QUERY;
   		}
   		String relayURL = Gateway.OUTDOOR_CAR_CHARGER_STATUS_QUERY.replace(
   				ConfigData.getOutdoorip(),
   				GatewayRelay.getTargetRelayHost()).replace("http://",
   				"https://").replace(":80/", "/");
   		
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>(); 
		addPairs(pairs, "uid", ConfigData.getUID());
		// currentPage is passed through unchecked, and each page holds PAGE_NUMBER (4) records.
		addPairs(pairs, "currentPage", String.valueOf(currentPage));
		addPairs(pairs, "numberPerPage", String.valueOf(PAGE_NUMBER));
		addPairs(pairs, "chargeId", chargeId);
		
		if (ConfigData.isOutSide()) {
			if(GatewayRelay.getUseRelay()) {
				if(mRelayHttpsHelper != null)
					mRelayHttpsHelper.execute(relayURL, pairs, cb);
			}
			else {
				if(mHttpsHelper != null)
					mHttpsHelper.execute(url, pairs, cb);
			}
		}
		else {
			if(mHttpsHelper != null)
				mHttpsHelper.execute(url, pairs, cb);
		}
	}

	// parses XML without resolving external entities or DTDs
	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader.read(new StringReader(xml));
	}
    
	/**
	 * getStringValue joins all text in the XML, so <string>{"chargeIdList":["A","B"]}</string>
	 * yields the JSON text and then the list [A, B]. If the XML does not parse, the input itself
	 * is tried as JSON. A JSON error prints a trace and returns whatever IDs were added before it,
	 * often an empty list. A null input throws from the StringReader, since only DocumentException
	 * is caught.
	 */
	public static List<String> convertToChargeIdList(String chargeIdListXml) {
		String chargeIdListJson = chargeIdListXml;
		try {
			Document document = parseXml(chargeIdListXml);
			chargeIdListJson = document.getStringValue();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		List<String> chargeIdList = new ArrayList<String>();
		try {
			
			JSONObject json = new JSONObject(chargeIdListJson);  
			JSONArray chargeIdJsonArray = json.getJSONArray("chargeIdList");
			for(int i = 0; i < chargeIdJsonArray.length(); i++)
				chargeIdList.add(chargeIdJsonArray.getString(i));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		
		return chargeIdList;
		
	}
	
	/**
	 * Unwraps the reply the same way as convertToChargeIdList. Each record must carry kwh,
	 * beginTime, endTime and chargeTimeHours. The first record missing one, or holding a
	 * non-numeric kwh, ends the loop, and only the records before it are returned.
	 */
	public static List<ChargeStatusItem> convertToChargeStatusList(String chargeStatusListXml) {
		List<ChargeStatusItem> chargeStatusList = new ArrayList<ChargeStatusItem>();
		String chargeStatusListJson = chargeStatusListXml;
		try {
			Document document = parseXml(chargeStatusListXml);
			chargeStatusListJson = document.getStringValue();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		try {
			JSONObject json = new JSONObject(chargeStatusListJson);  
			JSONArray chargeStatusListJsonArray = json.getJSONArray("carChargeList");
			for(int i = 0; i < chargeStatusListJsonArray.length(); i++) {
				ChargeStatusItem item = new ChargeStatusItem();
				JSONObject aJson = chargeStatusListJsonArray.getJSONObject(i);
				item.kwh = aJson.getDouble("kwh");
				item.beginTime = aJson.getString("beginTime");
				item.endTime = aJson.getString("endTime");
				item.chargeTimeHours =  aJson.getDouble("chargeTimeHours");
				chargeStatusList.add(item);
			}
				
			
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		
		return chargeStatusList;

	}
	
	/**
	 * One charge session parsed from carChargeList. Its times are 14-character strings laid out as
	 * YYYYMMDDhhmmss.
	 */
	public static class ChargeStatusItem {
		public Double kwh;
		public String beginTime;
		public String endTime;
		public Double chargeTimeHours;
		
		/**
		 * Shows only the begin date, so the result reads "YYYY/MM/DD\nhh:mm~hh:mm" even for a
		 * session that ends on a later day. A time that is not 14 characters shows "--" in its
		 * slot, and a null beginTime or endTime throws.
		 */
		public String getTimeFormate() {
			return getDate(beginTime) + "\n" + getTime(beginTime) + "~" + getTime(endTime);
		}
		public String getDate(String beginTime) {
			if(beginTime.length() != 14) 
				return "--";
			String year = beginTime.substring(0, 4);
			String month = beginTime.substring(4, 6);
			String day = beginTime.substring(6, 8);
			return year + "/" + month + "/" + day;
		}
		
		/**
		 * Reads characters 8 to 12 only, so seconds are dropped: an hhmmss part of 083015 gives
		 * 08:30.
		 */
		public String getTime(String beginTime) {
			if(beginTime.length() != 14) 
				return "--";
			String hour = beginTime.substring(8, 10);
			String minute = beginTime.substring(10, 12);
			return hour + ":" + minute;
		}
	}
	
	@Override
	public void cancel() {
		if(mHttpsHelper != null) {
			mHttpsHelper.cancel();
			mHttpsHelper = null;
		}
		if(mRelayHttpsHelper != null) {
			mRelayHttpsHelper.cancel();
			mRelayHttpsHelper = null;
		}
	}
   
	
}
