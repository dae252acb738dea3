/*
 * Shows a door alert screen that keeps the display on, loops a doorbell sound and closes after ten
 * seconds, on a tap, or when an END_DOORBELL_MASK broadcast arrives. Each of those paths ends in
 * relieveMask, and onDestroy then unregisters the receiver, cancels the countdown and releases the
 * player.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTDoorAlert;

public class DoorAlertMaskActivity extends Activity {

	/**
	 * Countdown text; %d receives the whole seconds left.
	 */
	public final static String STR_TEMPLATE_REMAINING_TIME = "畫面將於 %d 秒後自動關閉";
	public final static String END_DOORBELL_MASK = "DoorAlertMaskActivity.END_DOORBELL_MASK";

	/**
	 * Total lifetime of the screen; the countdown ticks once every 1000 ms within it.
	 */
	private final static int TIME_FINISH_ACTIVITY_MS = 10000;
	private final static String TAG = "DoorAlertMaskActivity";

	private RelativeLayout mBackgroundRelativeLayout;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the end-mask action closes the screen, matching the single action in the filter
			// registered in onCreate.
			if (END_DOORBELL_MASK.equals(intent.getAction()))
			{
		            	
		        relieveMask();
		        Log.d(TAG, "END_DOORBELL_MASK: YES");
			}
		}
	};
	
	private TextView textViewTime;
	private CountDownTimer mCountDownTimer;
	private MediaPlayer mMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dooralert_mask);
		
		// Paired with unregisterReceiver in onDestroy, so registration has to happen here before
		// the activity can be destroyed.
		Utils.registerIntentToReceiver(mReceiver, this, new IntentFilter(END_DOORBELL_MASK));
		
		try {
			getWindow().addFlags(
				      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		mBackgroundRelativeLayout = (RelativeLayout) findViewById(R.id.layout_dooralert_mask);
		// Only a tap publishes the door alert over MQTT before closing; the timeout and broadcast
		// paths close without publishing.
		mBackgroundRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MQTTDoorAlert.publish();
				relieveMask();
			}
		});

		textViewTime = (TextView) findViewById(R.id.textview_door_time);
		mCountDownTimer = new CountDownTimer(TIME_FINISH_ACTIVITY_MS, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates; for example, 9500 ms left shows 9 seconds.
				String remainingTime = String.format(STR_TEMPLATE_REMAINING_TIME, millisUntilFinished / 1000);
				textViewTime.setText(remainingTime);
			}

			@Override
			public void onFinish() {
				relieveMask();
			}
		};
		mCountDownTimer.start();
		
		try {
		   // MediaPlayer.create returns null when it cannot prepare the sound; the next calls then
		   // throw, and the failure is only logged, so the screen stays silent.
		   mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.doorbell);
	       mMediaPlayer.setLooping(true);
	       mMediaPlayer.start();
		} catch (Exception e) {
		   Log.e(TAG, "doorBellPlay - Error initializing MediaPlayer: ", e);
		}
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
	        unregisterReceiver(mReceiver);
	        mCountDownTimer.cancel();
	        
	        // Also catches a player that was never created, so onDestroy still completes.
	        try {
		        mMediaPlayer.stop();
		        mMediaPlayer.release();
	        } catch (Exception e) {
		           Log.e(TAG, "doorBellPlay - Error releasing MediaPlayer: ", e);
		    }
	        
	        Log.d(TAG, "onDestroy");
	    }

	public void relieveMask() {
		finish();
	}
}
