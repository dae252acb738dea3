/*
 * Hosts a WebView tab that loads the URL given through create's arguments, with JavaScript on and
 * every link opened inside the same view. When ConfigData reports the app is outside, requests to
 * the relay host carry the relay UID and token as extra headers. onActivityCreated reads the URL,
 * sets up the view, then loads the page only if the URL is non-empty.
 */
package com.belnorix.common.layout;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belnorix.R;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.GatewayRelay;

import java.util.HashMap;
import java.util.Map;

public class WebFragment extends TabBaseFragment {
	public static final String KEY_WEB_URL = "WebFragment.KEY_WEB_URL";
	public WebView mWebView;
	protected ProgressBar mProgressbarLoading;
	protected String mUrl;

	/**
	 * Puts the URL into the arguments bundle, so getUrl can still read it after the fragment is
	 * recreated.
	 */
	public static TabBaseFragment create(String url) {
		TabBaseFragment fragment = new WebFragment();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_WEB_URL, url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_web, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mUrl = getUrl();
		mWebView = (WebView) getView().findViewById(R.id.webview);

		setupWebView(mWebView);
		mWebView.clearView();
		// An empty URL leaves a blank view.
		if (!mUrl.isEmpty()) {
			loadURL(mUrl);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWebView.stopLoading();
	}

	protected void loadURL(String url) {
		if (ConfigData.isOutSide()) { 
			if (url.startsWith("https://" + GatewayRelay.getTargetRelayHost())) {
				Map<String, String> extraHeaders = new HashMap<>();
				extraHeaders.put("X-Ehome-UID", GatewayRelay.getUid());
				extraHeaders.put("X-Ehome-Token", GatewayRelay.getToken());
				mWebView.loadUrl(url, extraHeaders);
			} else {
				mWebView.loadUrl(url);
			}
		} else {
			mWebView.loadUrl(url);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebView(WebView wb) {
		wb.getSettings().setJavaScriptEnabled(true);
		wb.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load here through the plain loadUrl call, so the relay headers are not
				// added again.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	protected String getUrl() {
		Bundle bundle = getArguments();

		// Missing arguments or a missing key both give "".
		return bundle == null ? "" : bundle.getString(KEY_WEB_URL, "");
	}
}
