/*
 * Builds and sends the gas-service requests (current billing period, the last six periods of
 * history, adding a reading) and parses their replies into plain data holders. Requests go through
 * mHttpsHelper to indoor Gateway URLs. The exception is the history query: for an outside client
 * it goes to the outdoor URL, or through mRelayHttpsHelper to a rewritten relay URL when a relay
 * is in use. The static converters accept a reply that is JSON or XML wrapping JSON text. They
 * never throw, returning empty or partly filled results on bad input.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 燃气
 */
public class GasTask extends GatewayTask {
	public static class PeriodListItem {
		public String money;
		public String period;
		public String degree;
	}
	/**
	 * Every String field starts as "", so a value missing from the reply reads as "" rather than
	 * null.
	 */
	public static class CurrentGasPeriodData {
		public final static String RESULT_PAYMENT_NOTICE = "000";
		public final static String RESULT_NOTHING = "001";
		
		public String desc = "";
		public String result = "";
		
		public String uid = "";
		public String dateBegin = "";
		public String dateEnd = "";
	}
	
	/**
	 * Sent as the "numberOfPeriod" parameter, so the history request asks for 6 periods.
	 */
	final static int NUMBER_OF_PERIOD = 6;
	
	/**
	 * Field initializers run after super(context) returns, so both helpers see whatever mContext
	 * the GatewayTask constructor stored.
	 */
	protected GatewayPostHelper mHttpsHelper = new GatewayPostHelper(mContext);
	protected RelayPostHelper mRelayHttpsHelper = new RelayPostHelper(mContext);
	
	public GasTask(Context context) {
		super(context);
	}

	public static CurrentGasPeriodData convertToCurrentPeriodData(String jsonStr) {
		CurrentGasPeriodData retData = new CurrentGasPeriodData();
		Document doc = null;
		try {
			// If the reply parses as XML, its concatenated text content replaces it as the JSON to
			// parse. A plain JSON reply fails XML parsing and is used unchanged.
			doc = DocumentHelper.parseText(jsonStr);
			jsonStr = doc.getStringValue();
		} catch (DocumentException e1) {
			e1.printStackTrace();
		}
		 try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			// Fields are filled in order and the first missing key throws, so earlier fields keep
			// their values and later ones stay "". For example, a reply with ResultCode but no
			// "gasperiod" object sets result and desc and leaves uid, dateBegin and dateEnd empty.
			retData.result = jsonObj.getString("ResultCode");
			retData.desc = jsonObj.getString("ResultCode");
			JSONObject gasData = jsonObj.getJSONObject("gasperiod");
			if (gasData != null) {
				retData.uid = gasData.getString("UID");
				retData.dateBegin = gasData.getString("Period");
				retData.dateEnd = gasData.getString("EndDate");
			}
		 } catch (JSONException e) {
			e.printStackTrace();
		}
		
		return retData;
	}
	public static List<PeriodListItem> convertToPeriodList(String jsonStr) {
		List<PeriodListItem> retList = new ArrayList<PeriodListItem>();
		Document doc = null;
		try {
			doc = DocumentHelper.parseText(jsonStr);
			jsonStr = doc.getStringValue();
		} catch (DocumentException e1) {
			e1.printStackTrace();
		}
		 try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			// Any code other than "000" returns the empty list; a missing ResultCode throws and
			// also ends with an empty list.
			if (!jsonObj.getString("ResultCode").equals("000")) {
				return retList;
			}
			
			JSONArray periodlist = jsonObj.getJSONArray("periodlist");
			for (int i = 0; i < periodlist.length(); i++) {
				JSONObject periodData = periodlist.getJSONObject(i);
				PeriodListItem listItem = convertToPeriodListItem(periodData);
				// An entry missing Money, Period or Degree converts to null and is skipped, so the
				// result can be shorter than periodlist.
				if (listItem != null) {
					retList.add(listItem);
				}
			}
		 } catch (JSONException e) {
			e.printStackTrace();
		}
			
		return retList;
	}
	
	public static PeriodListItem convertToPeriodListItem(JSONObject periodData) {
		PeriodListItem retData = new PeriodListItem();
		try {
			retData.money = periodData.getString("Money");
			retData.period = periodData.getString("Period");
			retData.degree = periodData.getString("Degree");
		} catch (JSONException e) {
			e.printStackTrace();
			retData = null;
		}
		return retData;
	}
	/**
	 * 获取当前缴费周期
	 * @param cb
	 */
	public void getGetCurrentPeriod(AjaxCallback<String> cb) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		addPairs(params, "uid", ConfigData.getUID());	
		
		String strUrl = Gateway.GAS_GET_CURRENT_PERIOD;
		mHttpsHelper.execute(strUrl, params, cb);
	}
	
	/**
	 * 获取历史
	 * @param cb
	 */
	public void getGetPeriodList(AjaxCallback<String> cb) {
		// Runs before OUTDOOR_GAS_GET_PERIOD_LIST is read below, passing the outdoor IP with
		// surrounding spaces removed.
		Gateway.initOutdoorGasGetList(ConfigData.getOutdoorip().trim());
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		String strUrl = Gateway.GAS_GET_PERIOD_LIST;
		
		String outerUrl = Gateway.OUTDOOR_GAS_GET_PERIOD_LIST;
		outerUrl = outerUrl.replace(ConfigData.getOutdoorip(), 
				GatewayRelay.getTargetRelayHost()).replace("http://", "https://").replace(":80/", "/");
		if (ConfigData.isOutSide()) {	
			strUrl = Gateway.OUTDOOR_GAS_GET_PERIOD_LIST;
		}
		Log.d("gas service", strUrl);
		addPairs(params, "uid", ConfigData.getUID());	
		addPairs(params, "numberOfPeriod", String.valueOf(NUMBER_OF_PERIOD));

		// Outside with a relay uses the rewritten relay URL on the relay helper; outside without
		// one uses the outdoor URL; inside uses the indoor URL.
		if (ConfigData.isOutSide()) {
			if (GatewayRelay.getUseRelay()) {
				mRelayHttpsHelper.execute(outerUrl, params, cb);
			} else {
				mHttpsHelper.execute(strUrl, params, cb);
			}
		} else {
			mHttpsHelper.execute(strUrl, params, cb);
		}
	}
	
	public void addGas(String period, String degree, AjaxCallback<String> cb) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		addPairs(params, "uid", ConfigData.getUID());
		addPairs(params, "period", period);
		addPairs(params, "degree", degree);

		String strUrl = Gateway.GAS_ADD_GAS;

		// Indoor address only; no outdoor or relay route
		mHttpsHelper.execute(strUrl, params, cb);
	}
	


	@Override
	protected void cancel() {
		if (mHttpsHelper != null) {
			mHttpsHelper.cancel();
			mHttpsHelper = null;
		}
		if (mRelayHttpsHelper != null) {
			mRelayHttpsHelper.cancel();
			mRelayHttpsHelper = null;
		}
	}
}
