/*
 * Shows one stored video message, downloads and plays it, or deletes it. create puts the message
 * ID in the arguments, and onActivityCreated requests that message with OnGetData, which fills
 * mURLVideo and the date. Play downloads mURLVideo to one fixed local mp4 path, and FileDownloaded
 * starts playback from that file. Delete sends a request whose success returns to the message
 * list. A progress dialog covers loading and downloading, and OnGetData and FileDownloaded dismiss
 * it.
 */
package com.belnorix.access;

import android.app.ProgressDialog;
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
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.FileDownloadHelper;
import com.belnorix.webservice.GatewayRelay;
import com.belnorix.webservice.GatewayTask;
import com.belnorix.webservice.RelayFileDownloadHelper;
import com.belnorix.webservice.VideoMessageTask;

public class VideoMessageRecordPlayerFragment extends TabBaseFragment
{
	/**
	 * create stores the message ID under this key and getMessageID reads it back.
	 */
	public static final String MSG_MESSAGE_ID = "VideoMessageMsgLogDetialFragment.MSG_MESSAGE_ID";

	private TextureView mSurfaceviewRecord;

	private Button mButtonPlay;
	private Button mButtonStop;
	private TextView mTextviewDate;
	/**
	 * Stays null until OnGetData succeeds; Play passes whatever is here to the download helper.
	 */
	private String mURLVideo;
	private String mMsgID;
	/**
	 * Holds only the latest dialog, since each Play press replaces the reference.
	 */
	private ProgressDialog mProgressDialog;

	private InnerVideoPlayerHelper mInnerVideoPlayerHelper;
	private VideoMessageTask mVideoMessageTask;
	private FileDownloadHelper mFileDownloadHelper;
	private RelayFileDownloadHelper mRelayFileDownloadHelper;
	
	static TabBaseFragment create(String rowID)
	{
		TabBaseFragment fragment = new VideoMessageRecordPlayerFragment();
		Bundle bundle = new Bundle();
		bundle.putString(MSG_MESSAGE_ID, rowID);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (PerfSettingHelper.instance(getActivity()).loadTablet())
			return inflater.inflate(R.layout.fragment_1_2_1_msg_log_detial_panel, container, false);
		else
			return inflater.inflate(R.layout.fragment_1_2_1_msg_log_detial, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Same recovery as the other pages: reinitialise ConfigData, wait a second and restart
		// MainActivity, with setup continuing afterwards.
		if (ConfigData.instance() == null)
		{
			Log.d("xyz", "start ConfigData null");
			ConfigData.init(getActivity());
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				Log.e("", e.getMessage());
			}
			getActivity().finish();
			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
		}

		mMsgID = this.getMessageID();
		
		mVideoMessageTask = new VideoMessageTask(getActivity());
		// Without a message ID no request is sent, so the URL and date stay unset.
		if (!mMsgID.isEmpty())
			mVideoMessageTask.get(mMsgID, new OnGetData());
		mSurfaceviewRecord = (TextureView) getView().findViewById(R.id.surfaceview_record);
		mButtonPlay = (Button) getView().findViewById(R.id.button_play);
		mButtonStop = (Button) getView().findViewById(R.id.button_stop);
		// Playback uses a fixed orientation of 0.
		mInnerVideoPlayerHelper = new InnerVideoPlayerHelper(mSurfaceviewRecord, 0.0F);
		mTextviewDate = (TextView) getView().findViewById(R.id.textview_date);

		// The dialog is shown while the message data loads, so only when a request was sent.
		// OnGetData dismisses it once a response arrives.
		if (!mMsgID.isEmpty())
			mProgressDialog = newProgressDialog();
		
		setOnClickListener(R.id.button_play);
		setOnClickListener(R.id.button_stop);
		setOnClickListener(R.id.surfaceview_record);
		setOnClickListener(R.id.button_delete);
		setOnClickListener(R.id.button_back);
		
		// Play starts enabled and Stop disabled; Play disables itself as soon as it is pressed.
		setButtonEnable(true, false);
		mInnerVideoPlayerHelper.setOnCompleteListener(new MediaPlayer.OnCompletionListener()
		{

			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Playback is stopped explicitly at the end and Play is re-enabled; each later
				// Play downloads the file again.
				mInnerVideoPlayerHelper.stopPlaying();
				setButtonEnable(true, false);
			}
		});
	}

	public String getMessageID()
	{
		Bundle bundle = this.getArguments();
		if (bundle == null)
			return "";

		return bundle.getString(MSG_MESSAGE_ID, "");
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.button_play)
		{
			mProgressDialog = newProgressDialog();
			// The relay downloader is used only when ConfigData reports outside access and relay
			// use is on; otherwise the direct helper fetches the file.
			if (ConfigData.isOutSide() && GatewayRelay.getUseRelay())
			{
				mRelayFileDownloadHelper = new RelayFileDownloadHelper();
				mRelayFileDownloadHelper.execute(mURLVideo, getMP4Path(), new FileDownloaded());
			} else
			{
				mFileDownloadHelper = new FileDownloadHelper();
				mFileDownloadHelper.execute(mURLVideo, getMP4Path(), new FileDownloaded());
			}
			// Stop is enabled right away, before the download has finished.
			setButtonEnable(false, true);
		} else if (id == R.id.button_stop)
		{
			mInnerVideoPlayerHelper.stopPlaying();
			setButtonEnable(true, false);
		} else if (id == R.id.button_delete)
		{
			// Sends mMsgID as it stands, which is "" when no ID was passed.
			mVideoMessageTask.del(mMsgID, new OnDeleted());
		} else if (id == R.id.button_back)
		{
			onBackPress();
		}
	}

	@Override
	public boolean onBackPress()
	{
		setCurrentPage(new VideoMessageRecordListFragment());
		return true;
	}

	public ProgressDialog newProgressDialog()
	{
		ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "讀取中", "", true);
		// The dialog cannot be cancelled, so it stays up until a callback dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return progressDialog;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mVideoMessageTask != null)
			mVideoMessageTask.cancel();
	}

	/**
	 * Dismisses the dialog and fills in the video URL and date. Nothing is filled in if the
	 * fragment is detached, or if the response is empty or not a message.
	 */
	public class OnGetData extends AjaxCallback<String>
	{
		@Override
		public void callback(String url, String json, AjaxStatus status)
		{
			if (!isAdded())
				return;

			if (mProgressDialog != null)
				mProgressDialog.dismiss();
            VideoMessageTask.VideoData data = VideoMessageTask.convertToVideoData(json);
			if (data == null)
				return;

			mURLVideo = Utils.getFullUrlVideoPath(data.url);
			mTextviewDate.setText(data.dateTime);
		}
	}

	public class FileDownloaded extends AjaxCallback<String>
	{
		@Override
		public void callback(String url, String result, AjaxStatus status)
		{
			// Only a non-null result is handled, and only the exact string "success" starts
			// playback. Any other value shows the failure toast, and the dialog is dismissed in
			// both cases.
			if (result != null)
			{
				if (result.equals("success"))
				{
					// Plays the same path the download wrote to, so getMP4Path must not change
					// between the two.
					mInnerVideoPlayerHelper.startPlaying(getMP4Path());
				} else
				{
					Toast.makeText(getActivity(), "留言下載失敗", Toast.LENGTH_SHORT).show();
				}
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
			}
		}
	}

	public void setButtonEnable(boolean enable1, boolean enable2)
	{
		mButtonPlay.setEnabled(enable1);
		mButtonStop.setEnabled(enable2);
	}

	public class OnDeleted extends AjaxCallback<String>
	{
		@Override
		public void callback(String url, String json, AjaxStatus status)
		{
			// Replies arriving after detach, or with no body, are ignored. A failed delete shows
			// the server's desc, and a successful one returns to the list.
			if (!isAdded())
				return;

			if (json == null)
				return;
			
			GatewayTask.CallbackInfo info = GatewayTask.getCallbackInfo(json);
			if (!info.isSuccess())
			{
				Toast.makeText(getActivity(), info.desc, Toast.LENGTH_SHORT).show();
				return;
			}
			onBackPress();
		}
	}
	
	public static String getMP4Path()
	{
		// Every download overwrites this one file in the app's data directory, whose location
		// depends on MainActivity.instance().
		return Utils.getDataDir(MainActivity.instance().getApplicationContext()) + "/" + getMP4FileName();
	}

	public static String getMP4FileName()
	{
		return "TempVideoMessage.mp4";
	}
}
