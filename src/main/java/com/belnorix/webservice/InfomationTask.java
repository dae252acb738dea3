/*
 * Requests weather data from one of three endpoints, chosen by the network location and the relay
 * setting, and parses the returned JSON into a WeatherData for one location. getWeather passes the
 * URL and the caller's callback to either the gateway post helper or the relay post helper. cancel
 * stops both helpers and drops them, so later getWeather calls send nothing because they skip null
 * helpers.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.belnorix.temp.ConfigData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfomationTask extends GatewayTask {
	protected GatewayPostHelper mHttpsHelper = new GatewayPostHelper(mContext);
	protected RelayPostHelper mRelayHttpPostHelper = new RelayPostHelper(mContext);

	public static class WeatherData{

		public String temperature;
		public String description;
		public String type;

	}

	// Converts weather JSON data to a WeatherData object for the given location.
	// Expected shape: {"today": [{"location": ..., "daily": {"temperature": ...,
	// "type": ..., "description": ...}}, ...], ...}
	public static WeatherData convertToWeatherData(String json_data, String location){
		// Returns the first entry whose location string matches exactly. It returns null if no
		// entry matches, the JSON is malformed, or a required key is missing; in the last two
		// cases the JSONException is printed.
		WeatherData data = null;

		try {
			JSONObject root = new JSONObject(json_data);
			JSONArray ja_today = root.getJSONArray("today");
			for(int i = 0; i < ja_today.length(); i++){
				JSONObject jo = ja_today.getJSONObject(i);
				if (jo.getString("location").equals(location)){
					JSONObject dalily = jo.getJSONObject("daily");
					data = new WeatherData();
					data.temperature = dalily.getString("temperature");
					data.description = dalily.getString("description");
					data.type = dalily.getString("type");
					return data;

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	public InfomationTask(Context context) {
		super(context);
	}

	public void getWeather(AjaxCallback<String> callback){
		String url = "";

		// Outside, the request goes to the relay host when relays are in use and otherwise to the
		// outdoor service host, with the same service path. Inside, it goes to the fixed
		// INFORMATION_GET_WEATHER URL. In every case the second argument is null.
		if (ConfigData.isOutSide()) {
			if (GatewayRelay.getUseRelay()) {
				url =
						"https://" +
								GatewayRelay.getTargetRelayHost() +
								"/cws/InformationService.asmx/getWeather";
				if (null != mRelayHttpPostHelper) {
					mRelayHttpPostHelper.execute(url, null, callback);
				}
			}else {
				url =
						"https://" +
								Gateway.OUTDOOR_WEB_SERVICE_URL +
								"/cws/InformationService.asmx/getWeather";
				if (null != mHttpsHelper) {
					mHttpsHelper.execute(url, null, callback);
				}
			}
		}else{
			url = Gateway.INFORMATION_GET_WEATHER;
			if (null != mHttpsHelper) {
				mHttpsHelper.execute(url, null, callback);
			}
		}
		// The chosen URL is logged even when no request went out because cancel had already
		// cleared the helper.
		Log.d("getWeather", url);
	}



	@Override
	protected void cancel() {
		if (null != mHttpsHelper) {
			mHttpsHelper.cancel();
			mHttpsHelper = null;
		}
		if (null != mRelayHttpPostHelper) {
			mRelayHttpPostHelper.cancel();
			mRelayHttpPostHelper = null;
		}
	}
}
