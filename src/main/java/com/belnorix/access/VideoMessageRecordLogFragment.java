/*
 * Records a video message from one family member to another, lets the user preview it, and then
 * uploads it or deletes it. create stores the sender and recipient IDs in the arguments bundle.
 * onActivityCreated wires the buttons and an InnerVideoPlayerHelper drawn on a TextureView, and
 * onClick routes taps to record, preview, stop, uploadVideo and doButton2. stop, uploadVideo and
 * removeVideo all work on the one file at InnerVideoPlayerHelper.getPath(). The label of button 2
 * acts as a mode flag: back before a recording exists, remove after one is stopped.
 */
package com.belnorix.access;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.InnerVideoPlayerHelper;
import com.belnorix.common.util.MyOrientaionHelper;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.GatewayTask;
import com.belnorix.webservice.VideoMessageTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoMessageRecordLogFragment extends TabBaseFragment
{
	private Button mButtonRecord;
	private Button mButtonPreview;
	private Button mButtonStop;
	private Button mButton2;
	private TextView mTimeText;
	private TextView mDateText;
	private TextView mLengthText;

	private InnerVideoPlayerHelper mVideoHelper;
	private VideoMessageTask mVideoMessageTask;
	private MyOrientaionHelper mOrientationEventHelper;
	private TextureView mTextureViewPlayer;
	/**
	 * Static, so the angle captured by the last successful record() outlives this fragment
	 * instance. preview and the upload both reuse it, and it stays 0 until a recording starts.
	 */
	public static int mTranspose = 0;

	public static final String MSG_FROM = "VideoMessageRecordLogFragment.FROM";
	public static final String MSG_TO = "VideoMessageRecordLogFragment.TO";
	public static final String MEDIA_STOP = "VideoMessageRecordLogFragment.MEDIA_STOP";
	
	/**
	 * The IDs are read back by getFamilyFrom and getFamilyTo; if either is missing or empty,
	 * uploadVideo does nothing.
	 */
	public static TabBaseFragment create(String familyIDFrom,String familyIDTo)
	{
		TabBaseFragment fragment = new VideoMessageRecordLogFragment();
		Bundle bundle = new Bundle();
		bundle.putString(MSG_FROM, familyIDFrom);
		bundle.putString(MSG_TO, familyIDTo);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The same tablet flag decides which stop and record drawables record() and stop() set, so
		// the two must stay in step.
		if (PerfSettingHelper.instance(getActivity()).loadTablet())
			return inflater.inflate(R.layout.fragment_1_2_3_record_log_panel, container, false);
		else
			return inflater.inflate(R.layout.fragment_1_2_3_record_log, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// When the shared ConfigData is missing, it is reinitialised, this thread waits one
		// second, and the activity is replaced by a new MainActivity. The setup below still runs
		// on this instance.
		if (ConfigData.instance() == null)
		{
			Log.d("xyz", "start ConfigData null");
			ConfigData.init(getActivity());
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			getActivity().finish();
			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
		}

		mVideoMessageTask = new VideoMessageTask(getActivity());
		mTextureViewPlayer = (TextureView) getView().findViewById(R.id.surfaceview_record);
		mOrientationEventHelper = new MyOrientaionHelper(getActivity());
		// The camera orientation is read once, when the helper is built; later rotation reaches
		// the recording only through mTranspose.
		mVideoHelper = new InnerVideoPlayerHelper(mTextureViewPlayer,mOrientationEventHelper.mCameraOrientation);
		mButtonRecord = (Button)setOnClickListener(R.id.button_record);
		mButtonPreview = (Button)setOnClickListener(R.id.button_preview);
		mButtonStop = (Button)setOnClickListener(R.id.button_stop);
		mButton2 = (Button)setOnClickListener(R.id.button_2);

		// The date and length fields start empty and are filled only by refreshTimeText after
		// stop.
		mDateText = setText(R.id.textview_date, "");
		mLengthText = setText(R.id.textview_length, "");

		setOnClickListener(R.id.button_preview);
		setOnClickListener(R.id.button_1);
		// Initial state: only Record is shown and enabled, and Preview stays disabled until a
		// recording has been stopped.
		setButtonEnable(true, false, false);
		setButtonVisibility(View.VISIBLE, View.GONE);
		// When playback ends, Record comes back and both Record and Preview are enabled, so the
		// same file can be previewed again.
		mVideoHelper.setOnCompleteListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				setButtonVisibility(View.VISIBLE, View.GONE);
				setButtonEnable(true, true, false);
			}
		});
}

	@Override
	public void onPause()
	{
		super.onPause();
		// Orientation tracking runs only between onResume and onPause, which is the window in
		// which record() reads mOrientationAngle.
		mOrientationEventHelper.disable();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mOrientationEventHelper.enable();
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.button_record)
			record();
		else if (id == R.id.button_preview)
			preview();
		else if (id == R.id.surfaceview_record)
			;
		else if (id == R.id.button_stop)
			stop();
		else if (id == R.id.button_1)
			uploadVideo();
		else if (id == R.id.button_2)
		{
			doButton2();
		}
	}

	@Override
	public boolean onBackPress()
	{
		// Back always returns to the member selector, whose onStart resets it to step 1. Returning
		// true marks the press as handled.
		setCurrentPage(new VideoMessageRecordMemberSelectorFragment());
		return true;
	}


	/**
	 * Swaps Record for Stop and leaves only Stop enabled. If recording fails to start, the
	 * page goes back to its initial state, as startRecording has already deleted the last file.
	 */
	public void record()
	{
		setButtonVisibility(View.GONE, View.VISIBLE);
		setButtonEnable(false, false, true);
		if (PerfSettingHelper.instance(getActivity()).loadTablet())
			mButtonStop.setBackgroundResource(R.drawable.drawable_btn_record_stop_panel);
		else
			mButtonStop.setBackgroundResource(R.drawable.drawable_btn_record_stop);

		try {
			mVideoHelper.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "錄影失敗", Toast.LENGTH_SHORT).show();
			setButtonVisibility(View.VISIBLE, View.GONE);
			setButtonEnable(true, false, false);
			mButton2.setText(R.string.back);
			return;
		}
		// The angle is saved only after startRecording succeeds, so a failed start keeps the
		// previous mTranspose.
		mTranspose = mOrientationEventHelper.mOrientationAngle;
		MyOrientaionHelper.setPhoneRotation();
		// The label stays back while recording, so button 2 leaves the page rather than deleting
		// the file being written.
		mButton2.setText(R.string.back);
	}

	public void preview()
	{
		// Stop is reused to end a preview, and that goes through stop(), which also calls
		// stopRecording, sets button 2 to remove and refreshes the date and length.
		mVideoHelper.startPreview(mTranspose);
		setButtonVisibility(View.GONE, View.VISIBLE);
		setButtonEnable(false, false, true);
	}

	public void stop()
	{
		setButtonVisibility(View.VISIBLE, View.GONE);
		setButtonEnable(true, true, false);
		if (PerfSettingHelper.instance(getActivity()).loadTablet())
			mButtonRecord.setBackgroundResource(R.drawable.drawable_btn_record_panel);
		else
			mButtonRecord.setBackgroundResource(R.drawable.drawable_btn_record);

		mVideoHelper.stopRecording();
		// From here on, button 2 deletes the recorded file instead of going back.
		mButton2.setText(R.string.remove);
		refreshTimeText();
	}

	public void uploadVideo()
	{
		String from = getFamilyFrom();
		// With no arguments bundle, getFamilyFrom returns "", so the upload silently does nothing.
		if (from.isEmpty())
			return;

		String to = getFamilyTo();
		if (to.isEmpty())
			return;

		// step.1 stop recording.
		mVideoHelper.stopRecording();

		// step.2 upload the recorded file.
		File payload = new File(InnerVideoPlayerHelper.getPath());
		// The reply is handled by OnAddFile, which leaves the page only when the server reports
		// success.
		mVideoMessageTask.add(from, to, payload, new OnAddFile(), mTranspose);
	}

	public void removeVideo()
	{
		File file = new File(InnerVideoPlayerHelper.getPath());
		// The page resets to its initial state only when a file was found at the recording path;
		// otherwise only the failure toast is shown.
		if (file.exists())
		{
			file.delete();
			Toast.makeText(getActivity(), "檔案已刪除", Toast.LENGTH_SHORT).show();
			mVideoHelper.releasePlayer();
			setButtonVisibility(View.VISIBLE, View.GONE);
			setButtonEnable(true, false, false);
			mButton2.setText(R.string.back);
		} 
		else
			Toast.makeText(getActivity(), "檔案刪除失敗", Toast.LENGTH_SHORT).show();
	}

	private void doButton2()
	{
		// The label is either back or remove, so at most one of these two checks matches.
		if (mButton2.getText().equals(getString(R.string.back)))
			onBackPress();
		if (mButton2.getText().equals(getString(R.string.remove)))
			removeVideo();
	}

	/**
	 * The arguments apply in order to Record, Preview and Stop.
	 */
	public void setButtonEnable(boolean enable1, boolean enable2, boolean enable3)
	{
		mButtonRecord.setEnabled(enable1);
		mButtonPreview.setEnabled(enable2);
		mButtonStop.setEnabled(enable3);
	}

	/**
	 * The first value applies to Record and the second to Stop; Preview's visibility is never
	 * changed here.
	 */
	public void setButtonVisibility(int visibility1, int visibilty2)
	{
		mButtonRecord.setVisibility(visibility1);
		mButtonStop.setVisibility(visibilty2);
	}

	/**
	 * Never returns null, because a missing bundle or key yields "".
	 */
	private String getFamilyFrom()
	{
		Bundle bundle = getArguments();
		if (bundle == null)
			return "";
		else
			return bundle.getString(MSG_FROM, "");
	}

	private String getFamilyTo()
	{
		Bundle bundle = getArguments();
		if (bundle == null)
			return "";
		else
			return bundle.getString(MSG_TO, "");
	}

	private void refreshTimeText()
	{
		Calendar c = Calendar.getInstance();
		System.out.println("Current time => " + c.getTime());

		// The timestamp is taken when stop runs, not when recording began.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String formattedDate = df.format(c.getTime());
		mDateText.setText(formattedDate);

		mLengthText.setText(mVideoHelper.getVideoLength() + "秒");
	}

	public class OnAddFile extends AjaxCallback<String>
	{
		@Override
		public void callback(String url, String json, AjaxStatus status)
		{
			// Replies arriving after the fragment is detached are dropped, since getActivity could
			// no longer back a toast.
			if (!isAdded())
				return;

			if (json == null)
				return;

			GatewayTask.CallbackInfo info = GatewayTask.getCallbackInfo(json);
			// On failure, the server's desc text is shown and the user stays on this page with the
			// file still present.
			if (!info.isSuccess())
			{
				Toast.makeText(getActivity(), info.desc, Toast.LENGTH_SHORT).show();
				return;
			}

			setCurrentPage(0);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The task is cancelled on destroy; OnAddFile's isAdded check covers replies that still
		// arrive.
		if (mVideoMessageTask != null)
			mVideoMessageTask.cancel();
	}
}
