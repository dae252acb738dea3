/*
 * Runs the call screen for the SIP manager. It reads callID, state and title from the launch
 * intent, registers as a call-state listener, picks the tablet or phone layout, and hands the
 * video surfaces to the manager. It then sets up the buttons from the state string: four numeric
 * codes and two door labels are treated as incoming, and "callout" as outgoing. The buttons hang
 * up, answer, toggle the speaker, toggle local video, and send a DTMF tone once a door call is
 * answered. A RECEIVE_CLOSECALL broadcast finishes the screen, and onDestroy undoes the
 * registrations made in onCreate.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvato.tlsipsdk.callback.CallStateListener;
import com.norvato.tlsipsdk.object.CallState;
import com.norvato.tlsipsdk.sdk.ehomeManager;
import com.norvato.tlsipsdk.session.SipController2;
import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;

public class CallActivity extends Activity implements CallStateListener {
 
	private static final String TAG = "CallActivity";
 
 	private LinearLayout videoCallView;
 	private ImageView call_direction;
 	private TextView incomingNum;
 	
	private Button btnStopCall;
	private Button btnAnswerCall;
	private Button btnSpeaker;
	private Button btnLocalVideo;
	private Button btnOpenDoor;
	
	public SurfaceView mSurfaceView1;
	public SurfaceView mOverlaySurfaceView1;
	
	/**
	 * Starts as the intent's id, is replaced by the SDK's current id when that is absent, and is
	 * overwritten by every callStateChanged, so hang-up always targets the latest id reported.
	 */
	private String callID ="";
	/**
	 * Matched by substring below, so any state text that contains a code matches it. It must be
	 * non-null by the time the branch chain runs, since contains is called on it directly.
	 */
	private String callState = "";
	private String callTitle = "";
	private boolean isOpenLocalCamera = false ;
	private boolean isSpeakerOn = false ;
	/**
	 * Static, so it outlives this screen. takecall sets it, and only resettakecall clears it.
	 */
	public static boolean Istakephone;
    public GLSurfaceView remoteGLSurfaceView;
    public static final String RECEIVE_CLOSECALL = "CallActivity.RECEIVE_CLOSECALL";

 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		Intent intent = getIntent();
		if(intent != null) {
			callID = intent.getStringExtra("callID"); 
			callState = intent.getStringExtra("state"); 
			callTitle = intent.getStringExtra("title"); 
		}
		// A call out brings no id: the SDK reported it (and may have had it answered) before this
		// screen listened, so the screen takes the SDK's current call.
		if (callID == null)
			callID = SipController2.currentCallId;
		Log.d(TAG,"callID: " + callID);
		Log.d(TAG,"callState: " + callState);
		Log.d(TAG,"callTitle: " + callTitle);
		
		// Registered before the views exist; an early callback only updates callID.
		ehomeManager.getInstance().addCallStatesListener(this);
		
		if(PerfSettingHelper.instance(getApplication()).loadTablet()) {
			setContentView(R.layout.video_panel);			
		} else {
			setContentView(R.layout.video);
		}
		
		videoCallView = (LinearLayout)this.findViewById(R.id.videoCallView);
		btnStopCall = (Button)this.findViewById(R.id.btnStopCall);
		btnAnswerCall = (Button)this.findViewById(R.id.btnAnswerCall);
		btnSpeaker = (Button)this.findViewById(R.id.btnSpeaker);
		btnLocalVideo = (Button)this.findViewById(R.id.btnLocalVideo);
		btnOpenDoor = (Button)this.findViewById(R.id.door_switch_btn);
		mSurfaceView1 = (SurfaceView)this.findViewById(R.id.mSurfaceView1);
		mOverlaySurfaceView1 = (SurfaceView)this.findViewById(R.id.mOverlaySurfaceView1);
		remoteGLSurfaceView = (GLSurfaceView) this.findViewById(R.id.remoteGLSurfaceView);	
		call_direction = (ImageView) findViewById(R.id.call_direction);
		incomingNum = (TextView) findViewById(R.id.new_incoming_state);
		
		// The manager draws into these surfaces; onDestroy clears only the local one.
		ehomeManager.getInstance().setLocalViewSurface(mSurfaceView1);
		ehomeManager.getInstance().setRemoteGLSurfaceView(remoteGLSurfaceView);
		// Applies the starting value false, so the call begins with the speakerphone off.
		setPhoneSpeaker(isSpeakerOn);
		
		//預設為開門按鈕disable
		btnOpenDoor.setEnabled(false);
		btnOpenDoor.setTextColor(Color.DKGRAY);
		btnOpenDoor.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
				R.drawable.interphonebtn01_dis_panel:R.drawable.interphonebtn01_dis);
		
		//未接狀態：戶來電/大門口機/小門口機
		if(callState.contains("802") ||
	       callState.contains("804")    || 
		   callState.contains("805")    ||
		   callState.contains("806")    ){
			Log.d(TAG,"callState: 802||804||805||806");
			
			call_direction.setImageResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
											R.drawable.arrowicon02_panel:R.drawable.arrowicon02);
			incomingNum.setText(getString(R.string.ui_word_households)+callState+getString(R.string.ui_word_incoming_call));
			btnAnswerCall.setEnabled(true);
			btnAnswerCall.setTextColor(Color.WHITE);
			btnAnswerCall.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
					R.drawable.new_answer_switch_panel:R.drawable.new_answer_switch);
			btnLocalVideo.setEnabled(true);
		
		} else if (callState.contains("小門口機") || callState.contains("大門口機")){
			Log.d(TAG,"callState: sDoor||bDoor");
			
			call_direction.setImageResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
											R.drawable.arrowicon02_panel:R.drawable.arrowicon02);
			
			// If both door labels appear, the big-door text wins.
			if(callState.contains("大門口機")) {
				incomingNum.setText("大門口機"+getString(R.string.ui_word_incoming_call));
			} else {
				incomingNum.setText("小門口機"+getString(R.string.ui_word_incoming_call));
			}
			
			btnAnswerCall.setEnabled(true);
			btnAnswerCall.setTextColor(Color.WHITE);
			btnAnswerCall.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
												R.drawable.new_answer_switch_panel:R.drawable.new_answer_switch);
			
			//門口機：需預設為未開影像
			isOpenLocalCamera = false; 
			btnLocalVideo.setText(getString(R.string.ui_word_open_video));
			btnLocalVideo.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
											    R.drawable.interphonebtn02_click:R.drawable.interphonebtn02_click);
			btnLocalVideo.setEnabled(false);
			mOverlaySurfaceView1.setVisibility(View.VISIBLE);
			
		} else if(callState.equals("callout")) {
			Log.d(TAG,"callState: callout");
	    	
			call_direction.setImageResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
											R.drawable.arrowicon01_panel:R.drawable.arrowicon01);
			incomingNum.setText("撥打中...");
			btnAnswerCall.setEnabled(false);
			btnAnswerCall.setTextColor(Color.DKGRAY);
			btnAnswerCall.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
												R.drawable.interphonebtn04_dis_panel:R.drawable.interphonebtn04_dis);
			btnLocalVideo.setEnabled(true);
			mOverlaySurfaceView1.setVisibility(View.VISIBLE);
		}
		
		btnStopCall.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				try{
					Log.d(TAG, "btnStopCall||callID=" + callID);
					// Hanging up does not close the screen; that happens only through the close
					// broadcast or back.
					ehomeManager.getInstance().hangUp(callID);
				} catch (Exception e){
					Log.e(TAG,"hangUp: " + e.getMessage());  
				}
			}
		});
		
		btnAnswerCall.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Sets the static flag before accepting. The accept call is passed callTitle, not
				// callID, and its result is not checked.
				CallActivity.takecall();	
				ehomeManager.getInstance().doAcceptACall(callTitle);
				
				// Disabling the button right away stops a second accept on the same call.
				btnAnswerCall.setEnabled(false);
				btnAnswerCall.setTextColor(Color.DKGRAY);
				btnAnswerCall.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
						R.drawable.interphonebtn04_dis_panel:R.drawable.interphonebtn04_dis);				
				
				//門口機：接起後啟用門控開啟
				if(callState.contains("小門口機") || callState.contains("大門口機")) {
					btnOpenDoor.setEnabled(true);
					btnOpenDoor.setTextColor(Color.WHITE);
					btnOpenDoor.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
							R.drawable.new_door_switch_panel:R.drawable.new_door_switch);
				}
			}
		});

		btnSpeaker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Flips the flag, shows the label for the opposite action, and then applies the
				// new value to the audio route.
				if(isSpeakerOn) {
					isSpeakerOn = false;
					btnSpeaker.setText(getString(R.string.ui_word_open_speaker));
					btnSpeaker.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
													R.drawable.new_video_on_switch_panel:R.drawable.new_video_on_switch);
				}else{
					isSpeakerOn = true;
					btnSpeaker.setText(getString(R.string.ui_word_close_speaker));
					btnSpeaker.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
							                        R.drawable.new_video_off_switch_panel:R.drawable.new_video_off_switch);
				}
				setPhoneSpeaker(isSpeakerOn);
			}
		});
	
		btnLocalVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
				// The overlay covers the local preview while the camera is off and is hidden while
				// it is on. The manager is then told the new state.
				if(isOpenLocalCamera) {
					isOpenLocalCamera = false;
					btnLocalVideo.setText(getString(R.string.ui_word_open_video));
					btnLocalVideo.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
														R.drawable.new_video_on_switch_panel:R.drawable.new_video_on_switch);
					mOverlaySurfaceView1.setVisibility(View.VISIBLE);
				} else {
					isOpenLocalCamera = true;
					btnLocalVideo.setText(getString(R.string.ui_word_close_video));
					btnLocalVideo.setBackgroundResource(PerfSettingHelper.instance(getApplication()).loadTablet()?
														R.drawable.new_video_off_switch_panel:R.drawable.new_video_off_switch);		
					mOverlaySurfaceView1.setVisibility(View.INVISIBLE);
				}
				ehomeManager.getInstance().switchLocalVideo(isOpenLocalCamera); 
			}
		});
		
		btnOpenDoor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// Sends DTMF code 11 through the manager; the button is enabled only after a door
				// call is answered.
				ehomeManager.getInstance().doSendDTMF(11);
			}
		});		

        Utils.registerIntentToReceiver(mReceiver, this, new IntentFilter(RECEIVE_CLOSECALL));	
	}
	
	public static void takecall(){
		// This method, gettakecall and resettakecall are static, so other code can read and clear
		// the flag without an instance.
		Istakephone =true;
		Log.d(TAG,"Istakephone: " + Istakephone);
	}
    public static boolean gettakecall() {
		return Istakephone;
	}
    public static void resettakecall() {
		Istakephone =false;
	}
	
    @Override
	public void callStateChanged(final CallState myCall) {
		// The SDK callback may arrive off the main thread; posting it keeps callID writes on the
		// thread where the button handlers read it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"callStateChanged||myCall.getCallID()=" + myCall.getCallID());
				callID = myCall.getCallID();
			}
		});
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
        	
			if (RECEIVE_CLOSECALL.equals(intent.getAction())) {
        		// Any sender of this action closes the screen, whatever the current call state is.
        		finish();
			}
		}
	};

    @Override
	protected void onDestroy() {
		super.onDestroy();
		
        // Mirrors onCreate's registrations. The remote GL view is not cleared here.
        unregisterReceiver(mReceiver);
		ehomeManager.getInstance().removeCallStatesListener(this);
		ehomeManager.getInstance().setLocalViewSurface(null);
	}
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void setPhoneSpeaker(boolean bSpeakerOn) {
		// Any failure is logged and swallowed. If a later step throws, the speakerphone change
		// already made stays in effect.
		try {
			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setSpeakerphoneOn(bSpeakerOn);

            // Opens the default camera, sets its display orientation to 90 degrees, and releases
            // it in finally, even if setting the orientation fails.
            Camera camera = Camera.open();
            try {
                camera.setDisplayOrientation(90);
            } finally {
                camera.release();
            }
			Log.d(TAG, "setSpeaker to " + bSpeakerOn + " finished");
		} catch(Exception e) {
			Log.e(TAG, "setSpeaker to " + bSpeakerOn + " failed: " + e.getMessage());
		}
	}
}
