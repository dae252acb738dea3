/*
 * Builds an "ip:port" address for the community server from two chained ApiCenter calls made with
 * the user's UID and token, then passes it to a listener. load stores the listener, builds the
 * shared query string and asks for the IP. That callback moves on to step2 after success or
 * failure. step2 asks for the port and then calls the listener. The single shared instance keeps
 * its fields between calls, so a second load replaces the listener and the query string.
 */
package com.belnorix.webservice;

import android.util.Pair;

import com.belnorix.temp.ApiCenter;

import java.util.ArrayList;
import java.util.List;

public class LoginCatchURLHelper {
	private static LoginCatchURLHelper sInstance = new LoginCatchURLHelper();
	private ApiCenter apiCenter;
	private OnUrlCatch mListener;
	private String communityIp = "";
	private String communityPort = "";
	private String parameter = "";

	public static LoginCatchURLHelper instance() {
		return sInstance;
	}

	/**
	 * The listener must not be null, because step2 calls it without a check.
	 */
	public void load(String uid, String token, OnUrlCatch listener) {
		this.mListener = listener;

		ArrayList<Pair<String, String>> parameterList = new ArrayList<Pair<String, String>>();
		parameterList.add(new Pair<String, String>("UID", uid));
		parameterList.add(new Pair<String, String>("token", token));

		parameter = createParameters(parameterList);

		ApiCenter.OnResultCallBack communityIpCallback = new ApiCenter.OnResultCallBack() {
			@Override
			public void onSuccess(final Object... params) {
				// If the first value is not a String, or params is empty, the catch resets the IP
				// to "". If the first value is null, the IP keeps its previous value.
				try {
					if(params[0] != null) {
						communityIp = (String) params[0];
					}
				}
				catch (Exception e) {
					communityIp = "";
				}
				next();
			}

			@Override
			public void onFailed(Object... params) {
				// A failure still moves on to the port lookup and leaves the IP as it was.
				next();
			}

			private void next() {
				step2();
			}
		};

		apiCenter = new ApiCenter(communityIpCallback);
		apiCenter.GetCommunityIP(parameter);
	}

	private void step2() {
		ApiCenter.OnResultCallBack communityPortCallback = new ApiCenter.OnResultCallBack() {
			@Override
			public void onSuccess(final Object... params) {
				try {
					if(params[0] != null) {
						communityPort = (String) params[0];
					}
				}
				catch (Exception e) {
					communityPort = "";
				}
				next();
			}

			@Override
			public void onFailed(Object... params) {
				next();
			}

			private void next() {
				String url = communityIp.replace("\n", "") + ":" + communityPort.replace("\n", "");
				mListener.onUrlCatch(url);
			}
		};

		apiCenter = new ApiCenter(communityPortCallback);
		apiCenter.GetCommunityPort(parameter);
	}

	/**
	 * For UID u1 and token t this returns "UID=u1&token=t". The values are appended as they are,
	 * and the trailing '&' is cut off.
	 */
	private String createParameters(final List<Pair<String, String>> parameters) {
		if (null == parameters) {
			return "";
		}else {
			StringBuilder sb = new StringBuilder();
			for (Pair<String, String> parameter : parameters) {
				sb.append(parameter.first + "=");
				sb.append(parameter.second);
				sb.append("&");
			}
			if (sb.length() == 0) {
				return "";
			}else {
				return sb.toString().substring(0, sb.length() - 1);
			}
		}
	}

	public interface OnUrlCatch {
		public void onUrlCatch(String url);
	}
}
