/*
 * Lets the user replace a family member's picture. It shows the member's current picture, with a
 * date and time parsed from its file name, beside a live camera preview, and it keeps the file
 * path of the newest photo taken. The arguments set by create supply the picture URL and the
 * family ID. Pressing exchange uploads the kept photo for that ID through FamilyTask; a successful
 * reply, like the back button, replaces this page with a new member list fragment.
 */
package com.belnorix.access;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.InnerCameraHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ApiCenter;
import com.belnorix.webservice.FamilyTask;
import com.belnorix.webservice.GatewayTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoMessageMemberMgrExchangeFragment extends TabBaseFragment 
	implements InnerCameraHelper.OnTakePictureDoneListener {

	public static final String TAG = "VideoMessageMemberMgrExchangeFragment";
	public static final String MSG_FAMILY_PIC = "VideoMessageMemberMgrExchangeFragment.FAMILY_PIC";
	public static final String MSG_FAMILY_ID = "VideoMessageMemberMgrExchangeFragment.MSG_FAMILY_ID";
	
	private TextView mTextviewDate, mTextviewTime;
	private TextView mTextviewDateOld, mTextviewTimeOld;
	private ImageView mImageviewPreview, mImageviewPreviewOld;
	private SurfaceView mSurfaceviewRecord;
	private String mCurPicFile;
	private InnerCameraHelper mInnerCameraHelper;
	private FamilyTask mFamilyTask;
	
	/**
	 * Builds the fragment with the current picture URL and the family ID in its arguments.
	 * getExchangeimageUrl and getExchangeFamilyID read them back and give an empty string when
	 * either is missing.
	 */
	public static TabBaseFragment create(final String familyPic, final String familyID) {
		final TabBaseFragment fragment = new VideoMessageMemberMgrExchangeFragment();
		final Bundle args = new Bundle();
		args.putString(MSG_FAMILY_PIC, familyPic);
		args.putString(MSG_FAMILY_ID, familyID);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_1_2_2_member_mgr_exchange, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setOnClickListener(R.id.button_back);
		setOnClickListener(R.id.button_exchange);
		setOnClickListener(R.id.button_takepic);
		mTextviewDate = setText(R.id.textview_date, "");
		mTextviewTime = setText(R.id.textview_time, "");
		
		mImageviewPreview = (ImageView) getView().findViewById(R.id.imageview_preview);
		mImageviewPreviewOld = (ImageView) getView().findViewById(R.id.imageview_preview_old);
		mSurfaceviewRecord = (SurfaceView) getView().findViewById(R.id.surfaceview_record);
		
		mFamilyTask = new FamilyTask(getActivity());
		
		//setup old image
		String url = getExchangeimageUrl();
		// An empty URL has no path segment, so getTimeFormate returns null and both old-picture
		// labels stay blank.
		String timeformate = getTimeFormate(url);
		mTextviewDateOld = setText(R.id.textview_dateold, timeformate == null ? "" : getDate(timeformate));
		mTextviewTimeOld = setText(R.id.textview_timeold, timeformate == null ? "" : getTime(timeformate));
		
		// The old picture is fetched in the background, and its result string is decoded to a
		// Bitmap and set on the UI thread. requireActivity throws if the fragment has been
		// detached by then, and the catch only logs that. A failed fetch leaves the old preview
		// empty.
		if(!url.isEmpty()) {
			new ApiCenter(new ApiCenter.OnResultCallBack() {
				
				@Override
				public void onSuccess(final Object... commands) {
					Log.d(TAG, "Get image success");
					
					try {
						VideoMessageMemberMgrExchangeFragment.this.requireActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								String str = (String) commands[0];
								Bitmap bitmap = Utils.convertImage(str);
								mImageviewPreviewOld.setImageBitmap(bitmap);
							}
						});
						
					} catch(Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}
				
				@Override
				public void onFailed(Object... commands) {
				}
			}).getImageByUrl(url);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The camera helper is made once, on the first resume, because it needs the surface view
		// found in onActivityCreated, which runs earlier; later resumes reuse it.
		if(mInnerCameraHelper==null) {
			mInnerCameraHelper = new InnerCameraHelper(mSurfaceviewRecord);
			mInnerCameraHelper.setOnTakePictureDoneListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_back) {
			onBackPress();
		} else if (id == R.id.button_exchange) {
			// Exchange does nothing until a picture has been taken, because mCurPicFile is only
			// set in onTakePictureDone.
			if(mCurPicFile!=null)
				mFamilyTask.edit(getExchangeFamilyID(), new File(mCurPicFile), new onExchanged());
		} else if (id == R.id.button_takepic) {
			mInnerCameraHelper.takePicture();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called by the camera helper after a shot. It stamps the new-picture labels with the current
	 * clock, for example 2024/01/05 and 14:30, shows the bitmap in the preview and keeps the file
	 * path for the exchange upload.
	 */
	@Override
	public void onTakePictureDone(String filePath, Bitmap bitmap) {
		final Time t = new Time();
		t.setToNow();
		SimpleDateFormat df_date =  new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat df_time =  new SimpleDateFormat("HH:mm");
		Calendar c = Calendar.getInstance();
		String date = df_date.format(c.getTime());
		String time = df_time.format(c.getTime());
		
		mTextviewDate.setText(date);
		mTextviewTime.setText(time);
		
		((AQuery) mAQuery.id(mImageviewPreview)).image(bitmap);
		mCurPicFile = filePath;
	}
	private String getExchangeimageUrl() {
		Bundle args = getArguments();
		if (args == null) return "";
		return args.getString(VideoMessageMemberMgrExchangeFragment.MSG_FAMILY_PIC, "");
	}
	
	private String getExchangeFamilyID() {
		Bundle args = getArguments();
		if (args == null) return "";
		return args.getString(VideoMessageMemberMgrExchangeFragment.MSG_FAMILY_ID, "");
	}
	
	public class onExchanged extends AjaxCallback<String> {
		
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			// Replies that arrive after the fragment is detached, or that carry no body, are
			// dropped.
			if (!VideoMessageMemberMgrExchangeFragment.this.isAdded() || json==null) {
				return;
			}
			GatewayTask.CallbackInfo info = GatewayTask.getCallbackInfo(json);
			FragmentActivity activity = VideoMessageMemberMgrExchangeFragment.this.getActivity();
			if(activity!=null) {
				// A failed edit keeps the user on this page with the server's description shown as
				// a toast; success returns to the member list.
				if(!info.isSuccess()) {
					Toast.makeText(activity, info.desc, Toast.LENGTH_SHORT).show();
				} else {
					VideoMessageMemberMgrExchangeFragment.this.onBackPress();
				}
			}
		}
	}
	
	@Override
	public boolean onBackPress() {
		// Back replaces this page with a new member list rather than popping a stack, and returns
		// true in every case.
		setCurrentPage(new VideoMessageMemberMgrFragment());
		return true;
	}
	
	/**
	 * Takes the first 12 characters of the URL's last path segment, which must be at least that
	 * long, or null when the URL has no path. For example, ".../202401051430.jpg" gives "202401051430".
	 */
	public String getTimeFormate(String Url){

		Uri uri = Uri.parse(Url);

		String data = uri.getLastPathSegment();
		if (data == null) return null;
		
		data = data.substring(0, 12);
		return data;
				
	}
	/**
	 * Splits the first eight digits into year, month and day, so "202401051430" gives
	 * "2024/01/05"; the input needs at least eight characters.
	 */
	public String getDate(String timeformate){

		timeformate = timeformate.substring(0, 4) + "/" + timeformate.substring(4, 6) + "/" + timeformate.substring(6, 8);

		return timeformate;
				
	}
	/**
	 * Reads characters 8 to 11 as hours and minutes, so "202401051430" gives "14:30".
	 */
	public String getTime(String timeformate){
		
		timeformate = timeformate.substring(8, 10) + ":" + timeformate.substring(10, 12);
		
		return timeformate;
					
				
	}
}
