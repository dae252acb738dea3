/*
 * Shows a full-screen warning mask with the alert text, date, a looping alarm sound and an
 * optional countdown, and closes it through a tap or password flow or when relieve broadcasts
 * arrive. onCreate registers one receiver for four actions. onResume parses the launch extras,
 * picks the sound and tint, stores or reuses the shown text in the shared ConfigData singleton,
 * then starts the countdown. ConfigData's warning fields are shared by every mask instance and are
 * cleared on finish and on destroy.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTGasAlertTime;
import com.belnorix.mqtt.MQTTRelieveAlert;
import com.belnorix.mqtt.MQTTRelieveAlertEmergency;
import com.belnorix.mqtt.MQTTRelieveAlertGateway;
import com.belnorix.mqtt.MQTTRelieveGfAlert;
import com.belnorix.temp.ConfigData;

public class WarningMaskActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "WarningMaskActivity";

	public static final String KEY_CLOSE_MASK = "WarningMaskActivity.KEY_CLOSE_MASK";
	public static final String KEY_WARNING_DESC = "WarningMaskActivity.KEY_WARNING_DESC";
	public static final String KEY_WARNING_DATE = "WarningMaskActivity.KEY_WARNING_DATE";
	public static final String MSG_CLOSE_WARNING = "WarningMaskActivity.MSG_CLOSE_WARNING";
	public static final String KEY_WARNING_PDISABLE = "WarningMaskActivity.KEY_WARNING_PDISABLE";
	
	/**
	 * Shared by all instances; onCreate increments it only after this instance's field
	 * initializers have already read it.
	 */
	static int WARNING_COUNT = 0;
	private int mAlertTime;
	private CountDownTimer mCountDownTimer, mMusicCountDown;
	private TextView mtextviewCountdown;
	private RelativeLayout maskLayout;
	private MediaPlayer mMediaPlayer;
	/**
	 * Cleared when the encoded sound name is "null" or its duration is "0"; startCountDown starts
	 * the player only while this is true.
	 */
	public boolean mMusicOnOff = true;

	/**
	 * Its own action relieves the alerts. The two MQTT actions close the mask only when the
	 * matching static relieve flag is true, while KEY_CLOSE_MASK always closes it.
	 */
	private final BroadcastReceiver mReceiverChkPwd = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(mMsgWarningCount)) {
				relieveAlerts();
			} else if (action.equals(MQTTRelieveAlert.class.toString())) {
				if (MQTTRelieveAlert.getrelieveAlert() == true) {
					finishWarningMask();
				}
			} else if (action.equals(MQTTRelieveGfAlert.class.toString())) {
				if (MQTTRelieveGfAlert.getrelieveGfAlert() == true) {
					finishWarningMask();
				}
			} else if (action.equals(KEY_CLOSE_MASK)) {
				finishWarningMask();
				Log.d(TAG, "KEY_CLOSE_MASK: YES");
			}

		}
	};

	/**
	 * While true, a tap on the mask asks for a password instead of relieving directly; onResume
	 * sets the real value.
	 */
	private boolean mChkPwdDisable = true;
	/**
	 * Built at construction, so the instance made after two earlier ones listens for
	 * "WarningMaskActivity.MSG_CLOSE_WARNING2".
	 */
	private final String mMsgWarningCount = MSG_CLOSE_WARNING + WARNING_COUNT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning);
		
		Utils.setOnClickListener(this, R.id.layout_close, this);

		WARNING_COUNT++;

		IntentFilter filter = new IntentFilter();
		filter.addAction(mMsgWarningCount);
		filter.addAction(MQTTRelieveAlert.class.toString());
		filter.addAction(MQTTRelieveGfAlert.class.toString());
		filter.addAction(KEY_CLOSE_MASK);

		Utils.registerIntentToReceiver(mReceiverChkPwd, this, filter);
		
		mtextviewCountdown = (TextView) findViewById(R.id.textview_countdown);
		maskLayout = (RelativeLayout) findViewById(R.id.layout_close);
	}

	@Override
	public void onResume() {
		super.onResume();

		Intent intent = getIntent();
		
		// Without extras nothing is shown, played or counted down on this resume.
		if (intent == null || intent.getExtras() == null)
			return;


		String desc = intent.getExtras().getString(KEY_WARNING_DESC, "");
		String date = intent.getExtras().getString(KEY_WARNING_DATE, "");
		boolean pwDisable = intent.getExtras().getBoolean(KEY_WARNING_PDISABLE, true);
		// Encoded desc: one leading char, then "sound@musicMillis@<c>rrggbb*text"
		if(desc.contains("*")&&desc.contains("@")){
			Log.d(TAG, "Resume.desc: "+desc);
		// Example: "Xfrontdoor@5000@#ff0000*Door open" becomes sound "frontdoor", sound time
		// "5000", colour "#ff0000" and text "Door open".
		String desc1 = desc.substring(1);
		String[] split=desc1.split("\\*");
		String[] newSplit=split[0].split("@");
		desc=split[1];
		
		if(newSplit[0].equals("null")||newSplit[1].equals("0")){
			mMusicOnOff = false;
		}else{
		mMusicOnOff = true;
		try{
		releasePlayer();
		// The old player is released first so that only one player is held at a time.
		mMediaPlayer = MediaPlayer.create(this, nameToResource(newSplit[0]));
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
		mMediaPlayer.setLooping(true);
		// This timer stops the sound after the encoded milliseconds, separately from the alert
		// countdown.
		mMusicCountDown = new CountDownTimer(Integer.parseInt(newSplit[1]), 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				stopPlay();
			}
		}.start();

		}
		// substring(1) drops the first character, so "#ff0000" gives "#55ff0000", a red with 0x55
		// alpha.
		maskLayout.setBackgroundColor(Color.parseColor("#55"+newSplit[2].substring(1)));
		}else{
		// Text without the "*" and "@" markers plays the default alarm.
		releasePlayer();
		mMediaPlayer = MediaPlayer.create(this, R.raw.alarm);
		mMediaPlayer.setLooping(true);
		}
		
		// The first mask to resume stores its text, and later resumes show that stored text
		// instead of their own.
		if (ConfigData.instance().getWdesc().equals("")) {
			ConfigData.instance().setWdesc(desc);
			ConfigData.instance().setWdate(date);
			// A true flag is stored, but a false one never clears an earlier true.
			if (pwDisable == true)
				ConfigData.instance().setWpw(pwDisable);
			
			Utils.setText(this, R.id.textview_desc, desc);
			Utils.setText(this, R.id.textview_date, date);
			mChkPwdDisable = pwDisable;
		} else {
			Utils.setText(this, R.id.textview_desc, ConfigData.instance().getWdesc());
			Utils.setText(this, R.id.textview_date, ConfigData.instance().getWdate());
			if (pwDisable == true)
				ConfigData.instance().setWpw(pwDisable);
			mChkPwdDisable = ConfigData.instance().getWpw();
		}
		

		// Removing the extras makes a later resume with the same intent read defaults and rely on
		// ConfigData, until onNewIntent supplies new extras.
		intent.removeExtra(KEY_WARNING_DESC);
		intent.removeExtra(KEY_WARNING_DATE);
		intent.removeExtra(KEY_WARNING_PDISABLE);

		// alertTime is in seconds, so 30 becomes 30000 ms.
		mAlertTime = ConfigData.instance().getSecurityData().alertTime * 1000;
		startCountDown();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPlay();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlay();
		releasePlayer();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiverChkPwd);
		mChkPwdDisable = false;
		ConfigData.instance().setWdesc("");
		ConfigData.instance().setWdate("");
		ConfigData.instance().setWpw(false);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.layout_close) {
			if (mChkPwdDisable == true) {
				openPasswordInput();
			} else {
				relieveAlerts();
			}
		}
	}

	public void relieveAlerts() {
		Log.d(TAG, "AlertListSize: " + ConfigData.instance().getAlertList().size());
		Log.d(TAG, "GasAlertListSize: " + ConfigData.instance().getGasAlertList().size());
		Log.d(TAG, "GatewayAlertListSize: " + ConfigData.instance().getGatewayAlertList().size());
		
		// One alert that is also the single gas alert sends its time and a gas relieve. Alerts
		// without gas send the gateway and emergency relieves if needed, then the general relieve.
		// More than one alert with gas sends every gas time and then all the relieves. Other
		// counts send nothing.
		if( ConfigData.instance().getAlertList().size() == 1 && ConfigData.instance().getGasAlertList().size() == 1){
			MQTTGasAlertTime.publish(((ConfigData.AlertData) ConfigData.instance().getAlertList().get(0)).tagId, ((ConfigData.AlertData) ConfigData.instance().getAlertList().get(0)).alertTime);
			MQTTRelieveGfAlert.publish();
		}else if ( ConfigData.instance().getAlertList().size() > 0 && ConfigData.instance().getGasAlertList().size() == 0){
			if(ConfigData.instance().getGatewayAlertList().size() > 0)
				MQTTRelieveAlertGateway.publish();
			if(ConfigData.instance().getEmergencyAlertList().size() > 0)
				MQTTRelieveAlertEmergency.publish();
			
			MQTTRelieveAlert.publish();
		}
		else if ( ConfigData.instance().getAlertList().size() > 1 && ConfigData.instance().getGasAlertList().size() > 0){
			for (int i=0;i<ConfigData.instance().getGasAlertList().size();i++){
				MQTTGasAlertTime.publish(((ConfigData.AlertData) ConfigData.instance().getGasAlertList().get(i)).tagId, ((ConfigData.AlertData) ConfigData.instance().getGasAlertList().get(i)).alertTime);
			}
			MQTTRelieveGfAlert.publish();
			
			if(ConfigData.instance().getGatewayAlertList().size() > 0)
				MQTTRelieveAlertGateway.publish();
			if(ConfigData.instance().getEmergencyAlertList().size() > 0)
				MQTTRelieveAlertEmergency.publish();
			
			MQTTRelieveAlert.publish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always asks for the password, whatever the flag says.
		openPasswordInput();
	}

	public void openPasswordInput() {
		Intent intent = new Intent(this, PasswordInputActivity.class);
		// Passes the same action string the receiver listens for.
		intent.putExtra("PasswordInputActivity.PASSWORD_CHECK_PARAM", mMsgWarningCount);
		startActivity(intent);
	}

	public void startCountDown() {
		Log.d(TAG, "startCountDown 1");
		// Cancels any running countdown, so each resume restarts the countdown from the full time.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}

		// Zero means neither sound nor countdown.
		if (mAlertTime == 0)
			return;

		if (mMusicOnOff==true&&mMediaPlayer!=null&&!mMediaPlayer.isPlaying()) {
			Log.d(TAG, "startCountDown 2");
			mMediaPlayer.start();
		}

		// At 86400 seconds (a day), or -1 (no time limit), the sound keeps playing with no
		// countdown to stop it.
		if (mAlertTime == 86400 * 1000 || mAlertTime < 0)
			return;
		mCountDownTimer = new CountDownTimer(mAlertTime, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Shows whole seconds left, so 29500 ms displays "29".
				mtextviewCountdown.setText(String.valueOf(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				stopPlay();
				mtextviewCountdown.setText("");
			}
		}.start();
		Log.d(TAG, "startCountDown 3");
		// A later direct call then does nothing until onResume reloads the time.
		mAlertTime = 0;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, onResume would keep reading the original launch intent.
		setIntent(intent);
	}

	public void stopPlay() {
		if (mMediaPlayer == null)
			return;
		mMediaPlayer.stop();
		// After reset the player has no source to play, which is why onResume creates a new one.
		mMediaPlayer.reset();
	}

	private void releasePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void finishWarningMask() {
		finish();
		stopPlay();
		ConfigData.instance().setWdesc("");
		ConfigData.instance().setWdate("");
		ConfigData.instance().setWpw(false);
	}

	private int nameToResource(String resousreName) {
		// Any unknown name plays the default alarm.
		switch (resousreName) {
		case "gasdetector":
			return R.raw.gasdetector;
		case "window":
			return R.raw.window;
		case "emergencybtn1":
			return R.raw.emergencybtn1;
		case "emergencybtn2":
			return R.raw.emergencybtn2;
		case "frontdoor":
			return R.raw.frontdoor;
		case "bdoornhswin":
			return R.raw.bdoornhswin;
		case "bdoorsnhswin":
			return R.raw.bdoorsnhswin;
		case "backdoor":
			return R.raw.backdoor;
		case "bdoornpwin":
			return R.raw.bdoornpwin;
		default:
			return R.raw.alarm;
		}
	}
	@Override
	public void onStop() {
		super.onStop();
	}
}
