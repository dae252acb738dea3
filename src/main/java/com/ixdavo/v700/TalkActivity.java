/*
 * Shows an intercom call. Video is rendered into a SurfaceView handed to talk, a looping ring tone
 * plays, and buttons answer or hang up, unlock, or close by sending talk.request paths.
 * AppContextHelper.isVideoCalling gates the screen: onCreate, onStart and onResume leave when no
 * call is active. The static stop() finishes the screen, stops the tone, calls talk.stop() and
 * clears that flag. The static talk_view and mPlayer let other code end the call or switch from
 * ringing to audio through stop() and playing() without holding the activity.
 */
package com.ixdavo.v700;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.belnorix.MainActivity;
import com.belnorix.R;

import java.util.HashMap;
import java.util.Map;

public class TalkActivity extends Activity {
	private SurfaceView surfaceView = null;

	private Button btn_open;
	private Button btn_close;
	private Button btn_answer;

	private static MediaPlayer mPlayer;

	private Map<String, Integer> vScale = null;
	private static Map<String, Integer> vScaleBig = null;

	public static Intent intent = null;

	public static TalkActivity talk_view = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.talk_layout);

		// finish() does not end onCreate, so the setup below still runs.
		if (!AppContextHelper.isVideoCalling) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		talk_view = this;
		surfaceView = (SurfaceView) findViewById(R.id.talkSurfaceView);

		btn_answer = (Button) findViewById(R.id.talk_answer);
		btn_answer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While talk.mStatus is 1 the button answers: it moves the state to 3, silences
				// the tone, starts the call and both audio streams, and becomes a hang-up button.
				// In any other state it hangs up.
				if (talk.mStatus == 1) {
					talk.mStatus = 3;
					talk.sCallState = 11;

					player_stop();
					talk.request("/talk/start", null);
					audio.start();
					btn_answer.setText(R.string.talk_hangup);
				} else {
					talk.request("/talk/stop", null);
					stop();
					finish();
				}
			}
		});

		btn_open = (Button) findViewById(R.id.talk_unlock);
		btn_open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				talk.request("/talk/open", null);
			}
		});

		btn_close = (Button) findViewById(R.id.talk_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stop();
				finish();
			}
		});

		// Rings for status 1 or 2; player_start itself stays silent when talk_mode is 2.
		if (talk.mStatus == 1) {
			player_start();
		} else if (talk.mStatus == 2) {
			player_start();
		}

		if (talk.mStatus == 1) {
			btn_answer.setText(R.string.talk_answer);
		} else {
			btn_answer.setText(R.string.talk_hangup);
		}
	}

	private void resetVideoSize(Map<String, Integer> m) {
		ViewGroup.LayoutParams lay;
		lay = surfaceView.getLayoutParams();
		lay.width = m.get("width");
		lay.height = m.get("height");
		surfaceView.setLayoutParams(lay);
	}

	public static boolean player_start() {
		if (talk.talk_mode == 2) {
			return false;
		}
		// Any previous player is released first, so at most one MediaPlayer exists.
		player_stop();
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setLooping(true);
			AssetFileDescriptor fd;
			if (talk.talk_mode == 1) {
				// talk_mode 1 plays ringback.wav and every other mode plays ring1.wav. The asset
				// is read by its offset and length within the package file.
				fd = AppContextHelper.mService.getAssets().openFd("ringback.wav");
			} else {
				fd = AppContextHelper.mService.getAssets().openFd("ring1.wav");
			}
			mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			mPlayer.prepare();
			mPlayer.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void player_stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	protected void onStart() {
		super.onStart();

		if (!AppContextHelper.isVideoCalling) {
			finish();
		}

		vScale = getScaleBigSize(this);
		// The render rectangle and the view size come from the same cached size, so the video
		// fills the view exactly.
		talk.setRect(0, 0, vScale.get("width"), vScale.get("height"));
		resetVideoSize(vScale);

		talk.setSurfaceView(surfaceView);
	}

	public void onStop() {
		super.onStop();
		intent = null;
		// Pairs with setSurfaceView in onStart, so talk is detached from the view whenever the
		// screen is hidden.
		talk.stopSurfaceView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!AppContextHelper.isVideoCalling) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without calling super; every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onDestroy() {
		super.onDestroy();
		talk_view = null;
	}

	public static Map<String, Integer> getScaleBigSize(Context context) {
		if (vScaleBig == null) {
			vScaleBig = new HashMap<String, Integer>();
			int widths = getScreenDimension(context)[0];
			// Height keeps a 352:240 ratio to the screen width: a width of 1080 gives 1080*240/352
			// = 736 with integer division. It is computed on the first call only, and later calls
			// return the cached map.
			int heights = widths * 240 / 352;
			vScaleBig.put("width", widths);
			vScaleBig.put("height", heights);
		}
		return vScaleBig;
	}

	public static int[] getScreenDimension(Context context) {
		int[] widthHeight = new int[2];
		widthHeight[0] = context.getResources().getDisplayMetrics().widthPixels;
		widthHeight[1] = context.getResources().getDisplayMetrics().heightPixels;
		return widthHeight;
	}

	public static void playing() {
		player_stop();
		audio.start();
	}

	public static void stop() {
		// Works whether or not a screen is open: talk_view is finished only if set. Clearing
		// isVideoCalling last makes the lifecycle checks close any call screen created afterwards.
		if (talk_view != null) {
			talk_view.finish();
			talk_view = null;
		}
		player_stop();
		talk.stop();
		AppContextHelper.isVideoCalling = false;
	}
}
