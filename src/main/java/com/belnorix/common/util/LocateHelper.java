/*
 * Runs an asynchronous location lookup through AQuery's LocationAjaxCallback. locate sets fixed
 * lookup settings and starts the callback. Each result updates the stored coordinates and is
 * forwarded to the listener. The latitude and longitude getters return 0 until the first non-null
 * fix arrives.
 */
package com.belnorix.common.util;

import android.content.Context;
import android.location.Location;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.LocationAjaxCallback;

public class LocateHelper {
	private OnLocationCatchListener mListener;
	private double latitude;
	private double longitude;
	private Context mContext;
	public LocateHelper(Context ctx) {
		mContext = ctx;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public static interface OnLocationCatchListener {
		public void onLocationCatch(Location location);
	}
	
	public LocationAjaxCallback mLocationCallback = new LocationAjaxCallback() {
		public void callback(String url, Location location, AjaxStatus status) {
			// A null location keeps the previous coordinates, but the listener is still called,
			// with null.
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
			if (mListener != null) {
				mListener.onLocationCatch(location);
			}
		}
    };
    
	public void locate() {
    	mLocationCallback.timeout(1000).accuracy(1000).iteration(3).tolerance(-1);
    	mLocationCallback.async(mContext);
	}
	
	public void setOnLocationCatchListener(OnLocationCatchListener listener) {
		mListener = listener;
	}

	/**
	 * Stops the running callback; the stored coordinates are kept.
	 */
	public void stop() {
		mLocationCallback.stop();
	}
}
