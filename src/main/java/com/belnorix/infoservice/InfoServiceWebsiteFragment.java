/*
 * Shows a web page inside a tab. The layout is inflated in onCreateView, and the WebView is set up
 * and loaded in onActivityCreated, once getView returns that inflated root.
 */
package com.belnorix.infoservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;

public class InfoServiceWebsiteFragment extends TabBaseFragment {
	private String url="http://www.service.example:8080/c144/monitor";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_web,container,false);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();
		WebView wv = (WebView)v.findViewById(R.id.webview);
		// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
		// to an external browser.
		wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(url);
	}
	
}
