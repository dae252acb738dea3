/*
 * Blocking screen that stays up until a RECEIVE_END_MASK broadcast arrives, then finishes. The
 * receiver is registered in onCreate and unregistered in onDestroy. Pressing back abandons the
 * login: it returns to LoginActivity, clears LoginTask temporary data, tears down MQTTHelper and
 * marks ConfigData as logged out.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.belnorix.LoginActivity;
import com.belnorix.R;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTHelper;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.LoginTask;

/**
 * 加载用户信息
 * 屏障
 */
public class LoginMaskActivity extends Activity {
	
	private static final String TAG= "LoginMaskActivity";
	
	public static final String RECEIVE_GET_UID = "LoginMaskActivity.GET_UID";
	public static final String KEY_GET_UID = "LoginMaskActivity.KEY_GET_UID";
	
	public static final String RECEIVE_GET_CONFIG = "LoginMaskActivity.GET_CONFIG";
	public static final String KEY_GET_CONFIG = "LoginMaskActivity.KEY_GET_CONFIG";
	
	public static final String RECEIVE_GET_MQTT = "LoginMaskActivity.GET_MQTT";
	public static final String KEY_GET_MQTT = "LoginMaskActivity.KEY_GET_MQTT";
	
	public static final String RECEIVE_END_MASK = "LoginMaskActivity.KEY_RELEIVE_MASK";
	
	private LoginTask mLogin;
	
	private TextView text_uid, text_config, text_mqtt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_mask);

		mLogin = new LoginTask(this);
		
		IntentFilter filter = new IntentFilter(RECEIVE_END_MASK);
		// Must stay paired with unregisterReceiver in onDestroy.
		Utils.registerIntentToReceiver(mReceiver, this, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public void onBackPressed() {
		leaveApp();
	}
	
	public void relieveMask() {
		finish();
	}

	private void leaveApp() {
		finish();
		startActivity(new Intent(LoginMaskActivity.this, LoginActivity.class));
		mLogin.clearAllTemp();
		// MQTT teardown runs in this order: stop watching the connection, unregister everything,
		// then disconnect.
		MQTTHelper.instance().stopWatchconnect();
		MQTTHelper.instance().unregistAll();
		MQTTHelper.instance().disconnect();
		// Blocks the calling thread for two seconds; ConfigData.setLogin("out") runs only after
		// this pause.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
		ConfigData.setLogin("out");
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action check means only the end-mask broadcast closes the screen.
			if(RECEIVE_END_MASK.equals(intent.getAction())) {
				relieveMask();
				Log.d(TAG, "RECEIVE_END_MASK: YES");
			}
		}
		
	};
}
