/*
 * Sends announcement requests to the gateway as form pairs and hands the raw reply to the caller's
 * AjaxCallback: fetch one announcement, delete one, or count unread ones. Each request picks its
 * route from shared ConfigData and GatewayRelay state. Inside the home it posts directly to the
 * local service. Outside it posts either through the relay helper to a rewritten https URL or
 * directly to the outdoor URL. cancel() stops and drops both helpers, after which every request
 * method sends nothing and the callback never fires.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;

public class AnnouncementInfoTask extends GatewayTask {
    protected GatewayPostHelper mHttpsHelper = new GatewayPostHelper(mContext);
    protected RelayPostHelper mRelayHttpsHelper = new RelayPostHelper(mContext);
    public AnnouncementInfoTask(Context context) {
        super(context);
        
    }

	public void getAnnouncement(String announcementID, AjaxCallback<String> cb) {
		// Sets a JVM-wide property that turns off the TLS SNI extension for every later connection
		// in the process, not just this request. The other two request methods do not set it.
		System.setProperty("jsse.enableSNIExtension", "false");
    	
    	ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>(); 
		addPairs(pairs, "command", "getAnnouncement");
		addPairs(pairs, "homeID", ConfigData.getUID());
		addPairs(pairs, "announcementID", announcementID);
		
		String relayURL = getRelayService();
		String url = getService();
		Log.d("getService()",getRelayService());
		
		// There are three routes. Outside with relay on goes to relayURL via the relay helper.
		// Outside with relay off goes to the outdoor URL. Inside goes to the local URL, because
		// getService repeats the isOutSide test to choose between those last two.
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
	
	public void deleteAnnouncement(String announcementID, AjaxCallback<String> cb) {
		
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>(); 
		addPairs(pairs, "homeID", ConfigData.getUID());
		addPairs(pairs, "command", "deleteAnnouncement");
		addPairs(pairs, "announcementID", announcementID);
		if (ConfigData.isOutSide()) {
			if(GatewayRelay.getUseRelay() ) {
				String relayURL = getRelayService();
				if(mRelayHttpsHelper != null)
					mRelayHttpsHelper.execute(relayURL, pairs, cb);
			}
			else {
				String url = getService();
				if(mHttpsHelper != null)
					mHttpsHelper.execute(url, pairs, cb);
			}
		}
		else {
			String url = getService();
			if(mHttpsHelper != null)
				mHttpsHelper.execute(url, pairs, cb);
		}

	}

	public void getNewAnnouncementCount(AjaxCallback<String> cb) {
		
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>(); 
		addPairs(pairs, "command", "getUnreadAnnouncement");
		addPairs(pairs, "homeID", ConfigData.getUID());
		
		if (ConfigData.isOutSide()) {
			if(GatewayRelay.getUseRelay() ) {
				String relayURL = getRelayService();
				if(mRelayHttpsHelper != null)
					mRelayHttpsHelper.execute(relayURL, pairs, cb);
			}
			else {
				String url = getService();
				if(mHttpsHelper != null)
					mHttpsHelper.execute(url, pairs, cb);
			}
		}
		else {
			String url = getService();
			if(mHttpsHelper != null)
				mHttpsHelper.execute(url, pairs, cb);
		}

	}
	
	/**
	 * Expects a reply shaped "count,other", so "3,x" gives 3. Null, a non-numeric first field, or
	 * any split that is not exactly two parts gives 0. That includes "3,", because split drops
	 * trailing empty strings.
	 */
	public static int convertToCount(String input) {
		if (input == null) {
			return 0;
		}
		String[] parts = input.split(","); 
		if(parts.length != 2)
			return 0;
		else {
			if(Utils.isNumeric(parts[0]) == false)
				return 0;
			else
				return Integer.valueOf(parts[0]) ;
		}
	}

	private String getService() {
		if (ConfigData.isOutSide())
			return Gateway.OUTDOOR_ANNOUNCEMENT_SERVICE;
		else
			return Gateway.ANNOUNCEMENT_SERVICE;
	}

	private String getRelayService() {
		if (ConfigData.isOutSide()) {
			// route the outdoor service through the relay host over https
			String url = Gateway.OUTDOOR_ANNOUNCEMENT_SERVICE.replace(
					ConfigData.getOutdoorip(),
					GatewayRelay.getTargetRelayHost()).replace("http://",
					"https://").replace(":80/", "/");
			return url;
		} else
			return Gateway.ANNOUNCEMENT_SERVICE;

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
