/*
 * Opens a URL in a full-screen WebView: start puts the URL into an intent extra, and onCreate
 * reads it back and loads it with JavaScript enabled.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page full screen; links open in the same view and back closes it.
 */
public class WebPreviewActivity extends Activity {
	public static final String KEY_INTENT_URL = "WebPreviewActivity.KEY_INTENT_URL";

	public static void start(Context context, String url) {
		Intent intent = new Intent(context, WebPreviewActivity.class);
		intent.putExtra(KEY_INTENT_URL, url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting any WebViewClient is what keeps navigation inside this view instead of handing
		// links to another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		// The URL comes only from the extra that start sets.
		webView.loadUrl(getIntent().getStringExtra(KEY_INTENT_URL));
	}
}
