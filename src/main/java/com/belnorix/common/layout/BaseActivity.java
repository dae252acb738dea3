/*
 * Serves as the base screen for the app's activities. It picks a theme and a custom action bar
 * layout from the tablet setting, caps the system font scale, and shows security on/off and
 * system-connection lights in that bar. onCreate sets the theme before super.onCreate and reads
 * the display metrics before building the bar. It then registers a receiver whose two actions both
 * redraw the lights through refreshSecurityState; onStart redraws them too, and onDestroy
 * unregisters the receiver. On tablet layouts, the home and info icons go through onClick, which
 * either finishes the screen or opens the info screen with the shared infoKey.
 */
package com.belnorix.common.layout;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.belnorix.InfoImageActivity;
import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTSecurityList;
import com.belnorix.mqtt.MQTTSecurityOnOff;
import com.belnorix.temp.ConfigData;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "BaseActivity";
	/**
	 * Inflated by initActionbar and installed as the action bar's custom view, so subclasses can
	 * look up their own views in it.
	 */
	protected ViewGroup mLayoutActionBar;
	private ImageView mImageviewSecurity;
	private ImageView mImageviewSystem;
	private TextView mTextviewSecurity;
	private TextView mTextviewSystem;

	private ImageView imageview_home;
	private ImageView imageview_info;

	private TextView mActionBarTitle;

	/**
	 * Filled in onCreate before initActionbar runs, because initActionbarDefaultLayout reads it.
	 */
	protected DisplayMetrics dm;

	protected AQuery mAQuery;
	
	/**
	 * Static, so every instance shares it. Whatever was set last is what the info icon passes on,
	 * and it defaults to empty.
	 */
	protected static String infoKey = "";

	/** 安全狀態及系統狀態變化監控廣播 */
	private BroadcastReceiver mReceiverSecurityChange = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (MQTTSecurityOnOff.class.toString().equals(intent.getAction())) {
				refreshSecurityState();
			}
			if (MQTTSecurityList.class.toString().equals(intent.getAction())) {
				refreshSecurityState();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The theme has to be set before super.onCreate so the window is built with it; the
			// tablet theme is the one meant for the custom bar.
			if(PerfSettingHelper.instance(getApplication()).loadTablet()) {
				//tablet panel：使用自製ActionBar的theme
				setTheme(R.style.ActBarTheme);
			} else {
				setTheme(R.style.AppBaseTheme);
			}
			
			Log.d(TAG, "base activey");
			
			super.onCreate(savedInstanceState);

			// 取得螢幕大小
			dm = new DisplayMetrics();
			// Taken before initActionbar because the bar setup reads dm.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
	
			// 取得系統文字縮放設定
			adjustFontScale(getResources().getConfiguration());
			
			initActionbar();
	
			mAQuery = new AQuery(this);
	       
            IntentFilter iFilterSecurity = new IntentFilter();
            iFilterSecurity.addAction(MQTTSecurityOnOff.class.toString());
            iFilterSecurity.addAction(MQTTSecurityList.class.toString());
            Utils.registerIntentToReceiver(mReceiverSecurityChange, this, iFilterSecurity);						
			
		} catch(Exception e) {
			// A failure anywhere in setup is only logged, and the remaining steps are skipped. For
			// example, if initActionbar throws, the receiver is never registered and mAQuery stays
			// null.
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "base activey start");
		
		super.onStart();
		try  {
			// 顯示安防狀態
			refreshSecurityState();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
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

	@Override
	public void onDestroy() {
		Log.d(TAG, "base activey destroy");
		
		try {
			super.onDestroy();
			
			// If onCreate failed before registering, unregisterReceiver throws
			// IllegalArgumentException here, which the catch logs.
			unregisterReceiver(mReceiverSecurityChange);			
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Subclasses may override this to inflate another layout, but mLayoutActionBar must be set
	 * before initActionbarDefaultLayout runs.
	 */
	protected void initActionbar() {
		//tablet panel：使用自製ActionBar
		if(PerfSettingHelper.instance(getApplication()).loadTablet()) {
			mLayoutActionBar = (ViewGroup)getLayoutInflater().inflate(R.layout.actionbar_custom_panel, null);
		} else {
			mLayoutActionBar = (ViewGroup)getLayoutInflater().inflate(R.layout.actionbar_custom, null);
		}
		initActionbarDefaultLayout();
	}

	protected void initActionbarDefaultLayout()
	{
		ActionBar actionBar = getActionBar();
		
		// With no action bar, none of the view fields are assigned, so setTitle and
		// refreshSecurityState silently skip their updates.
		if (actionBar != null) {
			mActionBarTitle = (TextView)mLayoutActionBar.findViewById(R.id.textview_title);
			
			mImageviewSecurity = (ImageView)mLayoutActionBar.findViewById(R.id.imageview_security);
			mImageviewSystem = (ImageView)mLayoutActionBar.findViewById(R.id.imageview_system);
			mTextviewSecurity = (TextView)mLayoutActionBar.findViewById(R.id.textview_security);
			mTextviewSystem = (TextView)mLayoutActionBar.findViewById(R.id.textview_system);

			// The home and info icons are looked up only in the tablet layout; on phones they stay
			// null and never reach onClick.
			if (PerfSettingHelper.instance(getApplication()).loadTablet()) {
				imageview_home = (ImageView)mLayoutActionBar.findViewById(R.id.imageview_home);
				imageview_info = (ImageView)mLayoutActionBar.findViewById(R.id.imageview_info);

				imageview_home.setOnClickListener(this);
				imageview_info.setOnClickListener(this);				
			}

			// hide the default action bar title
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			// enable the activity to use the custom view as the action bar
			actionBar.setDisplayShowCustomEnabled(true);

			int heightPixels = dm.heightPixels;

			ActionBar.LayoutParams actionBarParams = null;
			
			if (PerfSettingHelper.instance(getApplication()).loadTablet()) {
				actionBarParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else {
				actionBarParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			actionBar.setCustomView(mLayoutActionBar, actionBarParams);
		}
	}
	
	/**
	 * A String argument resolves to this overload rather than Activity's CharSequence one, so the
	 * text goes into the custom bar's title view.
	 */
	public void setTitle(String strTitle) {
		if(mActionBarTitle != null) {
			mActionBarTitle.setText(strTitle);
		}
	}
	
	@Override  
	public void setTitle(int resID) {
		if(mActionBarTitle != null) {
			mActionBarTitle.setText(resID);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	public void startActivity(Class<?> cls)
	{
		Intent intent = new Intent(this, cls);
		startActivity(intent);			
	}

	public void startActivity(Class<?> cls, String strInfoKey) {
		Intent intent = new Intent(this, cls);
		Bundle bundle = new Bundle();
		// The receiving screen reads the value under the "infoKey" extra.
		bundle.putString("infoKey", strInfoKey);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void refreshSecurityState()
	{
		//refresh safety security
		ConfigData cd = ConfigData.instance();

		// When the config singleton or its security data is null, the whole method returns without
		// changes and the previous lights stay.
		if ((cd != null) && (cd.getSecurityData() != null)) {
			boolean onOff = ConfigData.instance().getSecurityData().onOff;
			boolean connectOK = ConfigData.instance().allConnectOK();
			int imgIDSafety;
			int imgIDSystem;
			int txtIDSafety;
			int txtIDSystem;

			// For example, onOff true and connectOK false, when not outside, gives a green
			// security light with security_open and a red system light with system_close.
			if (onOff) {
				imgIDSafety = R.drawable.ic_green_light;
				txtIDSafety = R.string.security_open;
			} else {
				imgIDSafety = R.drawable.ic_red_light;
				txtIDSafety = R.string.security_close;
			}

			if (mImageviewSecurity != null) {
				mImageviewSecurity.setImageResource(imgIDSafety);
			}
			if (mTextviewSecurity != null) {
				mTextviewSecurity.setText(txtIDSafety);
			}

			if (connectOK) {
				imgIDSystem = R.drawable.ic_green_light;
				txtIDSystem = R.string.system_open;
			} else {
				imgIDSystem = R.drawable.ic_red_light;
				txtIDSystem = R.string.system_close;
			}

			// This method only hides the system views; the other branch changes their image and
			// text but never their visibility.
			if (ConfigData.isOutSide()) {
				if (mImageviewSystem != null) {
					mImageviewSystem.setVisibility(View.GONE);
				}
				if(mTextviewSystem != null) {
					mTextviewSystem.setVisibility(View.GONE);
				}
			} else {
				if (mImageviewSystem != null) {
					mImageviewSystem.setImageResource(imgIDSystem);
				}
				if (mTextviewSystem != null) {
					mTextviewSystem.setText(txtIDSystem);
				}
			}
		}
	}

	//override if you have other needs for adjusting font scale.
	public void adjustFontScale(Configuration configuration) {
		Log.d(TAG, "fontScale=" + configuration.fontScale);
		Log.d(TAG, "font too big. scale down...");

		// 文字縮放最大限制為 1.1
		if (configuration.fontScale > 1.1) {
			configuration.fontScale = (float) 1.10;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			metrics.scaledDensity = configuration.fontScale * metrics.density;
			getBaseContext().getResources().updateConfiguration(configuration, metrics);
		}
	}

	@Override
	public void onClick(View v) {
		// 按鍵用
		switch(v.getId()) {
		// Finishing returns to the screen below; the info case passes the static infoKey.
		case R.id.imageview_home:
			finish();
			break;
		case R.id.imageview_info:
			startActivity(InfoImageActivity.class, infoKey);
			break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
