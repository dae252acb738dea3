/*
 * Requests SIP settings from the PELDARO_SIP service, whatever the outside or relay state, and
 * hands the parsed result to a listener. getSip stores the listener in a shared field and posts
 * fixed brand and model pairs. When the reply arrives, OnSipCatch pulls the status, PBX address,
 * account and password out of the XML by tag text. It passes them to whichever listener is stored
 * at that moment, so a second getSip before the reply redirects the first reply too.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.common.util.Utils;

import java.util.ArrayList;

public class PeldaRoTask extends GatewayTask {
	protected GatewayPostHelper mHttpsHelper = new GatewayPostHelper(mContext);
	public OnSipCatchListener mOnSipCatchListener;

	public PeldaRoTask(Context context) {
		super(context);

	}

	public interface OnSipCatchListener {
		public void onSipCatch(boolean bsetup, String vip, String vportsrc,
				String vportdsc);
	}

	public class OnSipCatch extends AjaxCallback<String> {

		@Override
		public void callback(String method, String xml, AjaxStatus status) {
			Log.d("xyz", "OnSipCatch:" + xml);
			 // Tags are matched as literal text, so the account tag must include the space before
			 // '>'. Setup counts as done only when STATUS is exactly "Success".
			 boolean bsetup =
			 Utils.getStringBetween(xml, "<STATUS>", "</STATUS>").equals("Success"	);
			 String vip = Utils.getStringBetween(xml, "<PBX_IP>", "</PBX_IP>");
			 String vportsrc = Utils.getStringBetween(xml, "<VP_SIP_Account >",
			 "</VP_SIP_Account >");
			 String vportdsc = Utils.getStringBetween(xml,
			 "<VP_SIP_Password>", "</VP_SIP_Password>");
			
			mOnSipCatchListener.onSipCatch(bsetup, vip, vportsrc, vportdsc);

		}
	}

	public void getSip(OnSipCatchListener li) {
		mOnSipCatchListener = li;
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		addPairs(pairs, "brand", "HiNetPanel");
		addPairs(pairs, "model", "2");
		if (mHttpsHelper != null)
			mHttpsHelper.execute(Gateway.PELDARO_SIP, pairs, new OnSipCatch());
	}
	
	@Override
	protected void cancel() {
		if(mHttpsHelper != null) {
			mHttpsHelper.cancel();
			mHttpsHelper = null;
		}
		
	}
}
