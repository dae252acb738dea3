/*
 * Main home screen of a door-phone and smart-home client: it shows the clock and home/away mode,
 * offers buttons for door, entrance, elevator and away-scenario actions, and receives SIP call and
 * registration events. onCreate either sends the user to LoginActivity or builds a tablet or phone
 * layout, registers a receiver, and fetches an FCM token. Mode changes arrive by broadcast and
 * rebuild the pager or fragment through refreshMode. startService and doRegister set up the
 * ehomeManager SIP stack, whose callbacks are moved onto the UI thread to open or close
 * CallActivity and log calls. Logout and push registration run through PostGcmTask, ApiCenter and
 * MQTTHelper.
 */
package com.belnorix;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.norvato.tlsipsdk.callback.CallStateListener;
import com.norvato.tlsipsdk.callback.RegisterStateListener;
import com.norvato.tlsipsdk.object.CallState;
import com.norvato.tlsipsdk.object.RegisterState;
import com.norvato.tlsipsdk.sdk.ehomeManager;
import com.ixdavo.v700.SmarthomeService;
import com.belnorix.common.layout.CallActivity;
import com.belnorix.common.layout.LoginMaskActivity;
import com.belnorix.common.util.Clock;
import com.belnorix.common.util.ExceptionRestart;
import com.belnorix.common.util.FragmentTransaction;
import com.belnorix.common.util.InOutDoorHelper;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.PhoneStateMgr;
import com.belnorix.common.util.Utils;
import com.belnorix.database.DataBaseOpebHelper;
import com.belnorix.dp3000.DP3000Helper;
import com.belnorix.mqtt.MQTTDeviceWrite;
import com.belnorix.mqtt.MQTTHelper;
import com.belnorix.mqtt.MQTTScenarioCnoSet;
import com.belnorix.temp.ApiCenter;
import com.belnorix.temp.ConfigData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixnotec.speechkit.PcmFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Deprecated APIs such as Time, Camera and AsyncTask are used throughout, so their warnings are
 * suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, Clock.OnClockTickListner, RegisterStateListener, CallStateListener{
	private final String TAG = "MainActivity";
	public static final String MSG_CHANGE_MODE = "MainInsideActivity.CHANGE_MODE";
	/**
	 * Both action strings are registered in onCreate's filter; other code sends them to make this
	 * screen re-read the mode (MSG_CHANGE_MODE) or rebuild the tablet buttons (RECEIVE_UIREFRESH).
	 */
	public static final String RECEIVE_UIREFRESH = "MainActivity.RECEIVE_UIREFRESH";

	/**
	 * Set in onCreate only when the normal (non-login) branch runs; setVideoCallView and
	 * setMainView start activities and send broadcasts through it.
	 */
	private static MainActivity instance = null;

	private AQuery mAQuery;
	private Clock mClock;
	private ViewPager mPager;
	private TextView mTextviewInout;
	/**
	 * Indexed by the pager position in onPageSelected, so it needs one entry per page; both
	 * adapters report exactly 2 pages.
	 */
	private static final int[] IMAGE_PAGE = { R.drawable.ic_arrow_left,
			R.drawable.ic_arrow_right };
	private ImageView mImageviewPageSelector;
	private String deviceNo;
	private Intent mIxdavoServiceIntent;

	/**
	 * Tracks the direction of the current call: 0 none, 1 outgoing (set on state 1), 2 incoming
	 * (set on states 3 and 9). On state 0 it decides which call-log entry to write, and it is then
	 * reset to 0.
	 */
	private int decide_Call_in_Out = 0;
	/**
	 * Copy of callActivity.gettakecall() taken when a call ends; it tells apart an answered
	 * incoming call from a missed one.
	 */
	private boolean istakecall = false;
	CallActivity callActivity = new CallActivity();

	/**
	 * Public and static so the same sample format, built from SignedLinear16, 16000 and 1, can be
	 * read without an activity instance.
	 */
	public static final PcmFormat PCM_FORMAT = new PcmFormat(
			PcmFormat.SampleFormat.SignedLinear16, 16000, 1);

	/**
	 * Loaded from preferences in onCreate and copied into ConfigData; it selects the tablet layout
	 * with a fragment container or the phone layout with a ViewPager.
	 */
	boolean isTablet = false;
	protected DisplayMetrics dm;
	protected FragmentTransaction ft;
	private ImageView imageView1;
	private static FrameLayout container1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// avoid font size too big issue.
		adjustFontScale(getResources().getConfiguration());
		Log.d(TAG, "" + PerfSettingHelper.instance(this).loadCloseFromBack());

		ft = new FragmentTransaction();

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);


		Camera camera = null;
		try {
			// Opens the default camera and releases it at once; if opening throws, the error is
			// only logged and startup goes on.
			camera = Camera.open();
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
		if (camera != null) {
			camera.release();
		}

		// Let the login activity to determine if autologin.
		if (PerfSettingHelper.instance(MainActivity.this)
				.loadCloseFromBack()) {
			// In this branch no layout is set and instance stays unassigned; the activity only
			// hands over to LoginActivity, clearing the current task.
			Intent intent = new Intent(
					getApplicationContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			getApplicationContext().startActivity(intent);
		} else {

			try {
				isTablet = PerfSettingHelper.instance(MainActivity.this).loadTablet();
				ConfigData.instance().setTablet(isTablet);
				ActionBar actionBar = getActionBar();
				actionBar.hide();
				if (isTablet) { // 平板
					setContentView(R.layout.activity_main_inside_panel);
					initView();
				} else { // 非平板
					setContentView(R.layout.activity_main_inside);
					mPager = (ViewPager) findViewById(R.id.pager);
					mPager.setOnPageChangeListener(this);

					mImageviewPageSelector = (ImageView) findViewById(R.id.imageview_page_selector);
					mImageviewPageSelector.setOnClickListener(this);
				}
				
				// permitAll disables StrictMode checks for this thread, so disk and network calls
				// on the main thread are not flagged.
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.permitAll().build());

				mTextviewInout = (TextView) findViewById(R.id.textview_inout);

				mAQuery = new AQuery(this);
				refreshTime();

				// Assigned before the mask activity starts and the SIP callbacks can arrive,
				// because setVideoCallView and setMainView dereference it.
				instance = this;

				// After login: the mask stays up while the configuration, MQTT and SIP come in
				startActivity(new Intent(this, LoginMaskActivity.class));
				new InOutDoorHelper(this).start();

				IntentFilter filter = new IntentFilter();
				filter.addAction(MainActivity.MSG_CHANGE_MODE);
				filter.addAction(MainActivity.RECEIVE_UIREFRESH);

				// This receiver is unregistered in onDestroy; in the login branch above it is
				// never registered, which is why that unregister sits in a try.
				Utils.registerIntentToReceiver(mReceiverChangeMode,
						MainActivity.this, filter);

				// init & get FCM device token
				Log.d(TAG, "Firebase initializeApp");
				FirebaseApp.initializeApp(this);
				Log.d(TAG, "Firebase getToken");
				// The token arrives asynchronously; on success it is stored with saveGCMID, and
				// only when push is switched on is it sent to the server through PostGcmTask with
				// "add". A failed task is silently ignored.
				FirebaseMessaging.getInstance().getToken()
						.addOnCompleteListener(new OnCompleteListener<String>() {
							@Override
							public void onComplete(Task<String> task) {
								if (task.isSuccessful()) {
									String msg = getString(
											R.string.fcm_token,
											task.getResult());
									Log.d(TAG, "get fcm Token:" + msg);
									PerfSettingHelper
											.instance(MainActivity.this)
											.saveGCMID(task.getResult());

									// 推播開啟時登記
									if (PerfSettingHelper
											.instance(MainActivity.this)
											.loadPushstatus()) {
										// add
										PostGcmTask task2 = new PostGcmTask();

										task2.execute("add");
									}
								}
							}
						});
				Log.d(TAG, "Firebase getID end");
			} catch (Exception e) {
				Log.e("MainActivity", "onCreate: " + e.getMessage());
			}
		}

		// Runs in both branches, so the database helper is ready even when startup only redirects
		// to login.
		DataBaseOpebHelper.init(getApplication());
	}

	/**
	 * Replacing the adapter makes the pager drop its current fragments and build new ones from the
	 * indoor adapter.
	 */
	private void setIndoorAdapter() {
		ScreenIndoorSlidePagerAdapter mSliderAdapter = new ScreenIndoorSlidePagerAdapter(
				getSupportFragmentManager());
		mPager.setAdapter(mSliderAdapter);
	}

	private void setOutdoorAdapter() {
		ScreenOutdoorSlidePagerAdapter mSliderAdapter = new ScreenOutdoorSlidePagerAdapter(
				getSupportFragmentManager());
		mPager.setAdapter(mSliderAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// must be here for tablet view.
		stopClock();

		// A fresh Clock is made on each start; calling notifyOnTickListeners right away paints the
		// time without waiting for the next minute tick.
		mClock = new Clock(this);
		mClock.setClockTickListener(this);
		mClock.notifyOnTickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// refreshMode touches mPager or the fragment container, which do not exist if onCreate
			// took the login branch; the exception is caught and logged.
			refreshMode();
		} catch (Exception e) {
			Log.e(TAG, " onResume: " + e.getMessage());
		}

	}

	@Override
	public void onDestroy() {
		try {
			stopClock();
			// unregisterReceiver throws a RuntimeException when the receiver was never registered
			// (login branch), so it is caught to let the SIP cleanup below still run.
			unregisterReceiver(mReceiverChangeMode);
		} catch (RuntimeException e) {
			Log.e(TAG, "onDestroy: " + e.getMessage());
		}
		
		try {
            // 移除 SIP 狀態監聽
            ehomeManager.getInstance().removeRegistrationStatesListener(this);
            ehomeManager.getInstance().removeCallStatesListener(this);
        }
        catch(Exception e)
        {
            Log.e(TAG, "onDestroy ehomeManager remove listener error: " + e.getMessage());

        }
        // 停止 SIP服務
        ehomeManager.getInstance().stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageview_select_01) { // 外出情境連動
			openOutdoorMode();
		} else if (id == R.id.imageview_select_02) { // 門口機開窗
			// When the home-scenario button is configured, the second button publishes the home
			// scenario number over MQTT instead of opening the entrance doors.
			if (ConfigData.instance().getButtonHomeScenario()) {
				MQTTScenarioCnoSet.publish(ConfigData.instance().getHomeCno());
			} else {
				openEntrance();
			}
		} else if (id == R.id.imageview_select_03) { // 社區門禁
			openFrontDoor();
		} else if (id == R.id.imageview_select_04) { // 一鍵呼梯
			callElevator();
		} else if (id == R.id.imageview_page_selector) { // 頁籤
			// Toggles between the two pages: from page 0 it goes to 1, from page 1 back to 0.
			int item = (mPager.getCurrentItem() + 1) % 2;
			mPager.setCurrentItem(item);
		}
	}

	private BroadcastReceiver mReceiverChangeMode = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MSG_CHANGE_MODE.equals(intent.getAction())) {
				refreshMode();
			}
			if (RECEIVE_UIREFRESH.equals(intent.getAction())) {
				initView();
			}
		}
	};

	/**
	 * Tablets always get a new MainPage1Fragment in container1; phones keep the current adapter
	 * when its type already matches the mode and only swap it when the mode changed or no adapter
	 * is set yet. The mode label is then set for the stored language.
	 */
	public void refreshMode() {
		if (isTablet) {
			ft.replaceFragment(getSupportFragmentManager(), R.id.container1,
					new MainPage1Fragment(), false, "Main_Page1_Fragment",
					0);
		} else {
			PagerAdapter mAdapter = mPager.getAdapter();
			// The adapter class is what marks the mode, since both adapters return the same two
			// fragments; swapping rebuilds those fragments after a mode change.
			if (ConfigData.isOutSide()) { // 外出模式
				if (mAdapter == null) {
					setOutdoorAdapter();
				} else if (mAdapter instanceof ScreenIndoorSlidePagerAdapter) {
					setOutdoorAdapter();
				}
				mImageviewPageSelector.setVisibility(View.VISIBLE);
			} else { // 居家模式
				if (mAdapter == null) {
					setIndoorAdapter();
				} else if (mAdapter instanceof ScreenOutdoorSlidePagerAdapter) {
					setIndoorAdapter();
				}
				mImageviewPageSelector.setVisibility(View.VISIBLE); // 首頁
			}
		}
		// 多國語言
		if (PerfSettingHelper.instance(this).loadMultiLang().equals("zhTW")) {
			mTextviewInout
					.setText(ConfigData.isOutSide() ? "宅外模式" : "宅內模式");
		} else if (PerfSettingHelper.instance(this).loadMultiLang()
				.equals("zhCN")) {
			mTextviewInout
					.setText(ConfigData.isOutSide() ? "宅外模式" : "宅內模式");
		} else if (PerfSettingHelper.instance(this).loadMultiLang()
				.equals("enUS")) {
			mTextviewInout.setText(ConfigData.isOutSide() ? "Outdoor"
					: "Indoor");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopClock();
	}

	@Override
	public void onPageSelected(int index) {
		// index is 0 or 1, picking the left or right arrow so the selector shows where the next
		// tap goes.
		mImageviewPageSelector.setImageResource(IMAGE_PAGE[index]);
	}

	@Override
	public void onMinuteTick(Time t) {
		String weekDayList[] = { "SUN", "MON", "TUE", "WED", "THU", "FRI",
				"SAT" };
		String aa = "";
		// Integer division splits the day: hours 0 to 11 give 0 (AM), hours 12 to 23 give 1 (PM).
		int hour = t.hour / 12;
		if (hour == 0) {
			aa = "AM";
		} else {
			aa = "PM";
		}
		try {

			mAQuery.id(R.id.textview_monthday).getTextView()
					.setText(String.format("%02d", t.monthDay));
			mAQuery.id(R.id.textview_month).getTextView()
					.setText(String.format("%02d", t.month + 1));
			mAQuery.id(R.id.textview_weekday).getTextView()
					.setText(weekDayList[t.weekDay]);

			getContentResolver();
			// The hour format follows the system 24-hour setting; minutes, day and month are
			// zero-padded to two digits but the hour is not.
			if (DateFormat.is24HourFormat(this)) {
				Log.d(TAG, "time: 24小時制");
				Utils.setText(MainActivity.this, R.id.textview_hour,
						String.format("%d", t.hour));
			} else {
				Log.d(TAG, "time: 12小時制");
				// Worked cases: 13 gives 1; 12 gives 12 because it is PM; 0 gives 0 because it is
				// AM; 9 gives 9.
				int hour2 = (t.hour % 12) == 0 ? (aa.equals("PM") ? 12 : 0) : t.hour % 12;
				Utils.setText(MainActivity.this, R.id.textview_hour,
						String.format("%d", hour2));
			}

			mAQuery.id(R.id.textview_aa).getTextView().setText(aa);
			mAQuery.id(R.id.textview_minute).getTextView()
					.setText(String.format("%02d", t.minute));
		} catch (Exception e) {
			Log.e(TAG, "onMinuteTick: " + e.getMessage());
		}
	}

	@Override
	public void onSecondTick(Time t) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Used once in onCreate to fill the clock views before the first Clock tick arrives.
	 */
	public void refreshTime() {
		Time time = new Time();
		time.setToNow();
		onMinuteTick(time);
	}

	/**
	 * Returns the activity recorded by onCreate; when none is recorded it stores and returns an
	 * object built with the constructor, which has not gone through the activity lifecycle.
	 */
	public static final MainActivity instance() {
		if (null != instance) {
			return instance;
		}
		instance = new MainActivity();
		return instance;
	}

	@SuppressWarnings("unused")
	public final boolean isInstanciated() {
		if (instance != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Used while in home mode; refreshMode uses its class to tell the pager's mode.
	 */
	private class ScreenIndoorSlidePagerAdapter extends
			FragmentStatePagerAdapter {
		public ScreenIndoorSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions past 1 never occur because getCount returns 2.
			if (position == 0) {
				return new MainPage1Fragment();
			} else if (position == 1) {
				return new MainPage2Fragment();
			} else {
				return null;
			}
		}
	}

	/**
	 * Used while in away mode; it returns the same fragments as the indoor adapter, so only its
	 * class differs.
	 */
	private class ScreenOutdoorSlidePagerAdapter extends
			FragmentStatePagerAdapter {
		public ScreenOutdoorSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return new MainPage1Fragment();
			} else if (position == 1) {
				return new MainPage2Fragment();
			} else {
				return null;
			}
		}
	}

	/**
	 * init must run first; the video, audio, certificate and debug settings and the two listeners
	 * are then applied to the initialized singleton. A failure while adding listeners or setting
	 * the certificate is logged and skips the remaining steps.
	 */
	public void startService() {
		Log.d(TAG, "startService!");
		ehomeManager.getInstance().init(this);

		ehomeManager.getInstance().setVideoResolution(2, 500);
		ehomeManager.getInstance().setCallHoldAudio(R.raw.toy_mono);
		ehomeManager.getInstance().setCallBackAudio(R.raw.ringback);
		ehomeManager.getInstance().setCalledAudio(R.raw.oldphone_mono);
		try {
			ehomeManager.getInstance().addRegistrationStatesListener(this);
			ehomeManager.getInstance().addCallStatesListener(this);

			ehomeManager.getInstance().setCertificateID(R.raw.cs031104);

			// 關閉除錯 log
			ehomeManager.getInstance().setIsDebugLog(false);

		} catch (Exception e) {
			Log.e(TAG, "startService: " + e.getMessage());
		}
	}

	// SIP 登入
	public void doRegister() {
		// 如果是使用DNAKE電話功能
		if(ConfigData.instance().useIxdavoTalk()) {
			Log.d(TAG,"[setConfig] change to Ixdavo's talk module");
			mIxdavoServiceIntent = new Intent(this, SmarthomeService.class);
			startService(mIxdavoServiceIntent);
			return;
		}

		Log.d(TAG, "doRegister start");

		ConfigData.SipData sipData = ConfigData.instance().getSipData();
		// Registration is skipped if any of server, account or password is empty, so ConfigData
		// must be filled before this call.
		if (sipData.pbxIp.isEmpty() || sipData.acc.isEmpty() || sipData.pd.isEmpty()) {
			return;
		}

		// pbxIp is passed for both server arguments, with port 5060.
		ehomeManager.getInstance().setSipAccount(1, false, sipData.acc, sipData.pd, sipData.pbxIp, sipData.pbxIp, 5060);
		ehomeManager.getInstance().doSipRegister();

	}

	/**
	 * Both onStart and onStop call this, so a clock is never left ticking when a new one replaces
	 * it; nulling the field makes repeat calls do nothing.
	 */
	public void stopClock() {
		if (mClock != null) {
			mClock.stopTick();
			mClock = null;
		}
	}

	/**
	 * Reads the configuration's screen size class; LARGE or XLARGE counts as a tablet.
	 */
	private boolean isTabletDevice(Context activityContext) {
		// Verifies if the Generalized Size of the device is LARGE or bigger
		// to be considered a Tablet
		boolean large = ((activityContext.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		return large;
	}

	@Override
	public void onBackPressed() {
		// Back never closes the screen directly; it always asks for logout confirmation.
		showConfirmDialog();
	}

	/**
	 * Blanks the stored URL and credential fields and sets the dialog and auto-login flags to
	 * false, so the next login screen starts without them.
	 */
	public void clearAllTemp() {
		PerfSettingHelper.instance(getApplicationContext()).saveOutdoorURL("");
		PerfSettingHelper.instance(getApplicationContext()).saveUid("");
		PerfSettingHelper.instance(getApplicationContext()).saveTn("");
		PerfSettingHelper.instance(getApplicationContext()).savePd("");

		PerfSettingHelper.instance(getApplicationContext()).saveShowDialog(false);
		PerfSettingHelper.instance(getApplicationContext()).saveAutoLogin(false);
	}

	public void showInternetError(String error_message) {
		Toast.makeText(MainActivity.this, error_message, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * SIP CALL 狀態通知
	 * 
	 * myCall.getCallState(); 0 = 待機中(通話結束、取消、發話失敗); 1 = 發話中;
	 * myCall.getCallState(); 2 = 通話中; 3 = 來話中; 9 = 自動接聽;
	 */
	@Override
	public void callStateChanged(final CallState myCall) {
		// SDK callbacks may come from a non-UI thread; all handling, including starting
		// CallActivity and writing the call log, runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "getCallFrom = " + myCall.getCallFrom());
					Log.d(TAG, "getCallTo = " + myCall.getCallTo());
					Log.d(TAG, "getCallState = " + myCall.getCallState());

					if (myCall.getCallState() == 0) { // 待機中(通話結束、取消、發話失敗)
						Log.d(TAG, "待機中(通話結束、取消、發話失敗)");

						// The flag is read from the callActivity field held by this activity, and
						// reset after each log entry so it does not carry into the next call.
						istakecall = callActivity.gettakecall();
						Log.d(TAG, "callIstakephone:"+callActivity.gettakecall());

						// An outgoing call that ends writes no log entry; only the direction is
						// reset.
						if (decide_Call_in_Out == 1) { // 發話中 -- 結束發話狀況
							Log.d(TAG, "decide_Call_in_Out: 1");

							decide_Call_in_Out = 0;
						} else if (decide_Call_in_Out == 2&&istakecall) { // 來話已接聽
							//在通話結束後的動作，需要判斷是否已通話
							Log.d(TAG, "decide_Call_in_Out: 2, istakecall: " + istakecall);
							// Answered and missed incoming calls both log the caller as name and
							// number with the end time; they differ only in state, 2 for answered
							// and 3 for missed.
							PhoneStateMgr.PhoneStateInfo phoneStateInfo = new PhoneStateMgr.PhoneStateInfo();
							phoneStateInfo.id = 1;
							phoneStateInfo.name = myCall.getCallFrom();
							phoneStateInfo.phoneNumber = myCall.getCallFrom();
							phoneStateInfo.dateInComing = System
									.currentTimeMillis();
							phoneStateInfo.state = 2; // 已接來電
							PhoneStateMgr.instance().addPhoneBook(
									phoneStateInfo);

							decide_Call_in_Out = 0;
							callActivity.resettakecall();
						} else if (decide_Call_in_Out == 2&&!istakecall) { // 來話未接聽
							Log.d(TAG, "vdecide_Call_in_Out: 2, istakecall: " + istakecall);
							PhoneStateMgr.PhoneStateInfo phoneStateInfo = new PhoneStateMgr.PhoneStateInfo();
							phoneStateInfo.id = 1;
							phoneStateInfo.name = myCall.getCallFrom();
							phoneStateInfo.phoneNumber = myCall.getCallFrom();
							phoneStateInfo.dateInComing = System
									.currentTimeMillis();
							phoneStateInfo.state = 3; // 未接來電
							PhoneStateMgr.instance().addPhoneBook(
									phoneStateInfo);

							decide_Call_in_Out = 0;
							callActivity.resettakecall();
						}
						// Sent on every state 0, whatever the direction, so any open call screen
						// gets the close broadcast.
						setMainView(); // 關閉通話視窗

					} else if (myCall.getCallState() == 1) { // 發話中
						Log.d(TAG, "發話中 - 1");

						decide_Call_in_Out = 1;

					} else if (myCall.getCallState() == 2) { // 通話中
						Log.d(TAG, "通話中 - 2");
					} else if (myCall.getCallState() == 3) {
						Log.d(TAG, "來話中1 - 3 ...");
						// States 3 and 9 both mark the call as incoming and open the call screen
						// with the door phone's display name; state 2 only logs.
						decide_Call_in_Out = 2;

						// 來電
						setVideoCallView(myCall.getCallID(),
								Utils.getDoorPhonename(myCall.getCallFrom()),
								myCall.getCallID());
						Log.d(TAG, "getPackageName..." + getPackageName());

						Log.d(TAG, "來話中2 - 3 ...");
					} else if (myCall.getCallState() == 9) {
						Log.d(TAG, "自動接聽 - 9 ...");
						decide_Call_in_Out = 2;
						// 通話建立
						setVideoCallView(myCall.getCallID(),
								Utils.getDoorPhonename(myCall.getCallFrom()),
								myCall.getCallID());
					}
				} catch (Exception e) {
					Log.e(TAG, "callStateChanged Exception:" + e.getMessage());
				}
			}
		});
	}

	@Override
	public void registerStateChanged(final RegisterState myRegisterState) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "receive regState = "
							+ myRegisterState.getRegState());

					// Only state 2 counts as registered and triggers the light refresh broadcast;
					// 0 and every other value mark SIP as not registered.
					if (myRegisterState.getRegState() == 2) { // 向 SIP Server 註冊成功
						ConfigData.instance().setRegistSip(true);
						refreshLight();
					} else if (myRegisterState.getRegState() == 0) { // 向 SIP
																		// Server
																		// 註冊失敗
						ConfigData.instance().setRegistSip(false);
					} else { // 向 SIP Server 註冊註銷
						ConfigData.instance().setRegistSip(false);
					}
				} catch (Exception e) {
					Log.e(TAG,
							"registerStateChanged Exception:" + e.getMessage());
				}
			}
		});
	}

	// 通話建立通知
	public void setVideoCallView(String callid, String callfrom, String call) {
		Intent intent = new Intent();
		// The intent is started from the instance field with FLAG_ACTIVITY_NEW_TASK; the call ID
		// goes into both "callID" and "title", and the door phone name goes into "state".
		intent.setClass(instance, CallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("callID", callid);
		intent.putExtra("state", callfrom);
		intent.putExtra("title", call);
		instance.startActivity(intent);
	}

	/** 關閉原先的通話視窗 **/
	private void setMainView() {
		Intent intent = new Intent();
		intent.setAction("CallActivity.RECEIVE_CLOSECALL");
		// The broadcast carries a permission, so only receivers holding that permission get the
		// close-call action.
		instance.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");
	}

	/**
	 * avoid font size issue.
	 */
	public void adjustFontScale(Configuration configuration) {
		Log.d(TAG, "fontScale=" + configuration.fontScale);
		Log.d(TAG, "font too big. scale down...");
		// Only scales above 1.1 are changed. Example: density 2.0 and fontScale 1.3 are capped to
		// 1.1, giving scaledDensity 2.2, so text is drawn at 1.1 times normal instead of 1.3.
		if (configuration.fontScale > 1.1) // 0.85 small, 1.0 normal, 1.15
											// large, 1.30 larger (huge)
		{
			configuration.fontScale = (float) 1.1;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			metrics.scaledDensity = configuration.fontScale * metrics.density;
			getBaseContext().getResources().updateConfiguration(configuration,
					metrics);
		}
	}

	private void initView() {
		try {
			// set imageView1
			int imageView1_width = (int) (dm.widthPixels*0.24);
			final double screen_height_rate = 0.1886792452830189;
			int imageView1_height = (int) ((double)dm.heightPixels * screen_height_rate * (0.85));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageView1_width, imageView1_height);
			imageView1 = (ImageView) findViewById(R.id.imageView1);
			imageView1.setLayoutParams(params);

			// 首頁功能
			RelativeLayout button01 = (RelativeLayout) findViewById(R.id.button_select_01);
			RelativeLayout button02 = (RelativeLayout) findViewById(R.id.button_select_02);
			RelativeLayout button03 = (RelativeLayout) findViewById(R.id.button_select_03);
			RelativeLayout button04 = (RelativeLayout) findViewById(R.id.button_select_04);
			// The second button is shown when either away mode or the home scenario is enabled,
			// matching onClick, where it runs the home scenario or opens the entrance.
			button01.setVisibility(ConfigData.instance().getButtonAwayMode() ? View.VISIBLE
					: View.INVISIBLE);
			button02.setVisibility((ConfigData.instance().getButtonAwayMode() || ConfigData
					.instance().getButtonHomeScenario()) ? View.VISIBLE
					: View.INVISIBLE);
			button03
					.setVisibility(ConfigData.instance()
							.getButtonCommunityDoor() ? View.VISIBLE
							: View.INVISIBLE);
			button04.setVisibility(ConfigData.instance().getButtonElevator() ? View.VISIBLE
					: View.INVISIBLE);

			Log.d(TAG, "ConfigData - " + ConfigData.instance()
							.getButtonAwayMode() + "|"
					+ ConfigData.instance().getButtonHomeScenario() + "|"
					+ ConfigData.instance().getButtonCommunityDoor() + "|"
					+ ConfigData.instance().getButtonElevator());
		} catch (Exception e) {
			Log.e(TAG, "initView: " + e.getMessage());
			// A failure here, such as a view missing from the current layout, restarts the app
			// through ExceptionRestart instead of leaving a partly set up screen.
			ExceptionRestart.restart(getApplicationContext());
		}
	}

	private void refreshLight() {
		Intent intent = new Intent();
		// Sent through the application context with the in-app permission; this is how a
		// successful SIP registration makes the first page reload its lights.
		intent.setAction("MainPage1Fragment.RECEIVE_LIGHTREFRESH");
		getApplicationContext().sendBroadcast(intent,
				"com.belnorix.IN_APP_BROADCAST");
		Log.d(TAG, "refreshLight");
	}

	public void openEntrance() {
		// Each CID is tried in this order on its own; a missing device is skipped and an error is
		// logged inside openEntranceFromExt, so one failure does not stop the rest.
		openEntranceFromExt(60106);
		openEntranceFromExt(60104);
		openEntranceFromExt(60105);
		openEntranceFromExt(60110);
		openEntranceFromExt(60107);
		openEntranceFromExt(60109);
	}

	// 為了要開門分成兩類
	public void openEntranceFromExt(int cid) {
		try {
			Log.d(TAG, "cid:" + String.valueOf(cid));

			ConfigData.DeviceState deviceExt = ConfigData.instance()
					.getFirstDeviceFromCID(cid);
			if (deviceExt != null) {
				Log.d(TAG, "in state");
				//找到定義的cid
				//如果為DP3000的control，透過DP3000 api
				if (deviceExt.ext == 11 || deviceExt.ext == 12) {
					String dp3000Address = "";
					// Only the first device that ConfigData finds for the CID is used; any other
					// devices with the same CID are not opened.
					ConfigData.Extenstion extenstion;
					if (deviceExt.ext == 11) {
						extenstion = ConfigData.instance().getExtenstion(11);
					} else {
						extenstion = ConfigData.instance().getExtenstion(12);
					}
					dp3000Address = extenstion.ip + ":" + extenstion.port;
					Log.d(TAG, "ip: "+ dp3000Address);
					DP3000Helper.instance(getApplication())
							.openEntranceDoor(dp3000Address);
					Log.d(TAG, "DP3000 ok");
				} else {
					MQTTDeviceWrite.publish(deviceExt.tagId, 100);
					Log.d(TAG, "MQ write: ok");
				}
			}
			Log.d(TAG, "out state");
		} catch (Exception e) {
			Log.e(TAG, "openEntranceFromExt: " + e.getMessage());
		}
	}

	public void openFrontDoor() {
		try {
			Utils.openFrontDoor(getApplication());
		} catch (Exception e) {
			Log.e(TAG, "openFrontDoor: " + e.getMessage());
		}
	}

	public void callElevator() {
		try {
			ConfigData.DeviceState deviceExt = ConfigData.instance()
					.getFirstDeviceFromCID(60102);
			if (deviceExt != null) {
				MQTTDeviceWrite.publish(deviceExt.tagId, 100);
			}
		} catch (Exception e) {
			Log.e(TAG, "callElevator: " + e.getMessage());
		}

	}
	public void openOutdoorMode() {
		try {
			// The away scenario number is read from the URL setting "AwayScenarioID" and published
			// as-is; without that setting the tap does nothing.
			ConfigData.UrlSetting urlbutton = ConfigData.instance().getUrlSetting(
					"AwayScenarioID");
			if (urlbutton != null) {
				MQTTScenarioCnoSet.publish(urlbutton.value);
			}
		} catch (Exception e) {
			Log.e(TAG, "openOutdoorMode: " + e.getMessage());
		}

	}

	public void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("登出確認");
		builder.setMessage("您確定要登出?");
		builder.setPositiveButton("確定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// In no-login mode confirming just closes this screen; otherwise the
							// full logout below runs.
							if (ConfigData.isNoLogin()) {
								finish();
							} else {
								Log.d(TAG, "登出");
								// The server logout runs on its own thread while the UI goes on to
								// the login screen, clears the stored credentials and tears down
								// MQTT: watch first, then subscriptions, then the connection.
								Parameter_logout();
								Intent intent = new Intent(
										getApplicationContext(),
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								getApplicationContext().startActivity(intent);
								clearAllTemp();
								MQTTHelper.instance().stopWatchconnect();
								MQTTHelper.instance().unregistAll();
								MQTTHelper.instance().disconnect();
								// delete
								if (PerfSettingHelper
										.instance(getApplicationContext())
										.loadPushstatus()) {
									PostGcmTask task2 = new PostGcmTask();

									task2.execute("del");
								}
								try{
									// Waits 2000 ms on the dialog's click thread before marking
									// the login state as "out".
									Thread.sleep(2000);
								}catch(InterruptedException e){
									Log.e(TAG, e.getMessage());
								}
								ConfigData.setLogin("out");
								
							}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
						}
					}
				});
		builder.setNeutralButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Runs the push-token requests off the UI thread: "add" calls postData and any other value
	 * calls deleteData; onPostExecute then reports the outcome with a toast.
	 */
	private class PostGcmTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			String getdata = "";
			if (arg0[0].equals("add")) {
				Log.d(TAG, "PostGcmTask add: "
						+ PerfSettingHelper.instance(MainActivity.this)
								.loadGCMID());
				getdata = postData();
			} else {
				Log.d(TAG, "PostGcmTask del");
				getdata = deleteData();
			}
			Log.d(TAG, "PostGcmTask: " + getdata);

			return getdata;
		}

		@Override
		protected void onPostExecute(String data) {
			// null means the server answered with something other than HTTP 200, and nothing is
			// shown; "error" means an exception, shown only when the show-dialog preference is on.
			if (data != null) {
				if (data.equals("error")) {
					// 通知讀取失敗
					if (PerfSettingHelper.instance(MainActivity.this)
							.loadShowDialog()) {
						showInternetError("網路服務異常");
					}
				} else {
					// Any other body counts as success only if it contains "Success" with that
					// exact case.
					if (data.contains("Success")) {
						Toast.makeText(MainActivity.this, "設定推播成功",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MainActivity.this, "設定推播失敗",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		protected void onProgressUpdate(Integer... values) {
		}

		private String readResponse(InputStream inputStream)
				throws IOException {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream));
			StringBuilder sb = new StringBuilder();
			String output = "";
			// Each line gets a trailing newline, so a one-line body "OK" comes back as "OK\n".
			while ((output = reader.readLine()) != null) {
				sb.append(output).append("\n");
			}
			String result = sb.toString();
			reader.close();
			return result;
		}

		public String postData() {
			OutputStream outputStream = null;
			InputStream inputStream = null;
			try {
				// add gcmid
				String url = String.format(
						"https://" + System.getProperty("belnorix.host.web", "push-api.example") + "/APP/%s/addGCMID", ConfigData.getAccessToken());
				URL urlObject = new URL(url);
				String imei = ConfigData.instance().getIMEINumber();
				// 建立連線物件
				HttpURLConnection conn = (HttpURLConnection) urlObject
						.openConnection();
				// 設定連線超過 timeout 該時間會丟出例外
				conn.setConnectTimeout(1000);
				// 設定連線的方法為 POST
				conn.setRequestMethod("POST");
				// 設定要 POST 的內容為 json
				conn.setRequestProperty("Content-Type", "text/json");
				// 不使用 Cache
				conn.setUseCaches(false);
				// 設定要 input ，即接收資料
				conn.setDoInput(true);
				// 設定要 output ，即要傳送資料
				conn.setDoOutput(true);

				// 取得輸出資料串流
				outputStream = conn.getOutputStream();
				OutputStreamWriter out = new OutputStreamWriter(outputStream);

				// 要傳送的資料
				JSONObject json = new JSONObject();

				json.put("ServiceID", ConfigData.getUID());
				json.put("GCMID", PerfSettingHelper.instance(MainActivity.this)
						.loadGCMID());
				// The device ID comes from ConfigData, while deleteData sends
				// Settings.Secure.ANDROID_ID in the same field.
				json.put("IMEI", imei);
				json.put("AppType", "1");
				json.put("PhoneModel", Build.BRAND + Build.MODEL);
				json.put("PhoneOS", Build.VERSION.RELEASE);
				json.put("APPVer",
						PerfSettingHelper.instance(MainActivity.this)
								.loadVersion());

				json.put("AccessToken", ConfigData.getAccessToken());

				String stringData = json.toString();
				// the URL path carries the access token, so only the host is logged
				Log.d("xyzGcmAdd", "url :" + urlObject.getHost());
				// 將資料送出
				out.write(stringData);
				out.flush();
				out.close();
				String response = null;

				// 取得回傳資料
				int responseCode = conn.getResponseCode();

				// Only HTTP 200 reads the body; other codes return null, and any exception falls
				// through to the "error" return after the streams are closed.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// 當正確接收伺服器回傳資料時
					inputStream = conn.getInputStream();
					response = readResponse(inputStream);
					Log.d("xyzGcmAdd", "response :" + response);

				}
				return response;
			} catch (Exception e) {
				Log.e(TAG, "postData: " + e.getMessage());
			}finally {
				// Runs on every path, closing whichever streams were opened; a failure while
				// closing is only logged.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "inputStream: " + e.getMessage());
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "outputStream: " + e.getMessage());
					}
				}
			}
			return "error";
		}

		public String deleteData() {
			OutputStream outputStream = null;
			InputStream inputStream = null;
			try {
				String url = String.format(
						"https://" + System.getProperty("belnorix.host.web", "push-api.example") + "/APP/%s/deleteGCMID", ConfigData.getAccessToken());
				URL urlObject = new URL(url);

				String android_id = Settings.Secure.getString(
						getContentResolver(), Settings.Secure.ANDROID_ID);
				// 建立連線物件
				HttpURLConnection conn = (HttpURLConnection) urlObject
						.openConnection();
				// 設定連線超過 timeout 該時間會丟出例外
				conn.setConnectTimeout(1000);
				// 設定連線的方法為 POST
				conn.setRequestMethod("POST");
				// 設定要 POST 的內容為 json

				conn.setRequestProperty("Content-Type", "text/json");
				// 不使用 Cache
				conn.setUseCaches(false);
				// 設定要 input ，即接收資料
				conn.setDoInput(true);
				// 設定要 output ，即要傳送資料
				conn.setDoOutput(true);

				// 取得輸出資料串流
				outputStream = conn.getOutputStream();
				OutputStreamWriter out = new OutputStreamWriter(outputStream);

				JSONObject json = new JSONObject();

				json.put("ServiceID", ConfigData.getUID());
				json.put("GCMID", PerfSettingHelper.instance(MainActivity.this)
						.loadGCMID());
				json.put("IMEI", android_id);

				json.put("AccessToken", ConfigData.getAccessToken());

				String stringData = json.toString();
				// 將資料送出
				out.write(stringData);
				out.flush();
				out.close();
				String response = null;

				// 取得回傳資料
				int responseCode = conn.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) { // 當正確接收伺服器回傳資料時
					inputStream = conn.getInputStream();
					response = readResponse(inputStream);
					Log.d(TAG, "GcmDel response :" + response);
					// The stored token is cleared only when the body contains lowercase "success";
					// contains is case-sensitive.
					if (response.contains("success")) {
						PerfSettingHelper.instance(MainActivity.this)
								.saveGCMID("");
					}
				}

				return response;
			} catch (Exception e) {
				Log.e(TAG, "deleteData: " + e.getMessage());
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "inputStream: " + e.getMessage());
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "outputStream: " + e.getMessage());
					}
				}
			}
			return "error";
		}
	}
	public void Parameter_logout() {
		// The logout request runs on a separate thread and both callbacks are empty, so its result
		// never reaches the UI or changes local state.
		final Thread thread = new Thread() {
			@Override
			public void run() {
				Log.d(TAG, "Parameter_logout run");
				ApiCenter vivifyApi = new ApiCenter(
						new ApiCenter.OnResultCallBack() {
							@Override
							public void onSuccess(Object... objs) {
							}

							@Override
							public void onFailed(Object... objs) {
							}
						});
				vivifyApi.Logout();
			}
		};
		thread.start();
	}
}
