/*
 * Shows connection status as a column of rows, each a checkbox for the state plus an IP text. The
 * rows are the MQTT controller, the community host, a SIP host when the configuration calls for
 * one, and then each configured service. refreshConnectionList rebuilds them from ConfigData on
 * every start and whenever a broadcast with the MQTTSecurityOnOff class string arrives. The
 * receiver is registered in onCreate and unregistered in onDestroy. On tablets, the main container
 * is also resized to a centred box.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTHelper;
import com.belnorix.mqtt.MQTTSecurityOnOff;
import com.belnorix.temp.ConfigData;

public class SystemDetialActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "SystemDetialActivity";
	private ViewGroup mRoot;
	private LayoutInflater mInflater;

	private RelativeLayout relativeLayout1;
	private DisplayMetrics dm;


	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshConnectionList();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if(PerfSettingHelper.instance(getApplication()).loadTablet()) {
			setContentView(R.layout.activity_system_detial_panel);

			relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
			// The box is 60% of the screen width and 75% of its height, centred; a 1280 by 800
			// screen gives 768 by 600 pixels.
			int width = (int) (dm.widthPixels * 0.6);
			int height = (int) (dm.heightPixels * 0.75);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.gravity = Gravity.CENTER;
			relativeLayout1.setLayoutParams(params);
			relativeLayout1.setGravity(Gravity.CENTER_HORIZONTAL);

		}else
			setContentView(R.layout.activity_system_detial);

		mRoot = (ViewGroup) findViewById(R.id.layout_root);
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The filter action is MQTTSecurityOnOff.class.toString(), which is "class " followed by
		// the full class name. Senders must use that same string for the list to refresh.
		Utils.registerIntentToReceiver(mReceiver, this, new IntentFilter(MQTTSecurityOnOff.class.toString()));

		Utils.setOnClickListener(this, R.id.imageview_close, this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		refreshConnectionList();
	}

    public void refreshConnectionList()
    {
    	// Clearing first keeps rows from piling up, since this runs on every start and every
    	// broadcast.
    	mRoot.removeAllViews();

		boolean isMQTTConnected = ConfigData.instance().isMQTTConnected();
		String mqttIP = MQTTHelper.INDOOR_IP;

		addCheckBoxkItem("服務控制器", mqttIP, isMQTTConnected);

		boolean isCommunityConnected = ConfigData.instance().isCommunityConnected();
		// An outdoor IP containing "UNSET" is shown as disconnected, whatever the reported state.
		if( ConfigData.getOutdoorip().contains("UNSET") )
			isCommunityConnected = false;
		addCheckBoxkItem("社區主機", ConfigData.getOutdoorip(), isCommunityConnected);

		// The SIP row is shown only when not outside and useIxdavoTalk() is false.
		if( !ConfigData.isOutSide() &&
				!ConfigData.instance().useIxdavoTalk() )
		{
			boolean isSipRegister = ConfigData.instance().getRegistSip();
			addCheckBoxkItem("通訊整合主機", ConfigData.instance().getSipData().pbxIp, isSipRegister );
		}

		for(ConfigData.ServiceListItem item : ConfigData.instance().getServiceList())
			addCheckBoxkItem(item);
    }

    /**
     * A service row is checked only when both its own service flag and the MQTT connection are
     * true; the non-short-circuit & still evaluates both operands.
     */
    public void addCheckBoxkItem(ConfigData.ServiceListItem item )
	{
		boolean isConnected = ConfigData.instance().isMQTTConnected();
		addCheckBoxkItem(item.name, item.ip, item.service & isConnected);
	}

	/**
	 * Each call inflates a new row and appends it under mRoot, so rows appear in the order
	 * refreshConnectionList adds them.
	 */
	public void addCheckBoxkItem(String name, String ip, boolean checked)
	{
		View viewRoot;
		if( PerfSettingHelper.instance(getApplication()).loadTablet() )
			viewRoot = mInflater.inflate(R.layout.item_system_connection_panel, null);
		else
			viewRoot = mInflater.inflate(R.layout.item_system_connection, null);

		CheckBox box = (CheckBox) viewRoot.findViewById(R.id.checkboxk_name);
		box.setText(name);
		box.setChecked(checked);

		Utils.setText(viewRoot, R.id.textview_ip, ip);
		
		mRoot.addView( viewRoot );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Balances the registration made in onCreate, so the receiver is not left registered after
		// the activity is destroyed.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.imageview_close) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
