/*
 * Lets the user photograph a new member and upload the picture through FamilyTask. Views and the
 * task are set up in onActivityCreated, and the camera helper in onResume. Each picture taken
 * fills the date, time and preview, and keeps the file path. Add uploads that path; success
 * returns to member management, and failure shows a toast. onDestroy cancels the task.
 */
package com.belnorix.access;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.InnerCameraHelper;
import com.belnorix.webservice.FamilyTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoMessageMemberMgrAddFragment extends TabBaseFragment implements
        InnerCameraHelper.OnTakePictureDoneListener {

    private InnerCameraHelper mInnerCameraHelper;
    private FamilyTask mFamilyTask;

    private TextView mTextviewDate;
    private TextView mTextviewTime;

    private ImageView mImageviewPreview;
    private SurfaceView mSurfaceviewRecord;

    private String mImageFilePath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_1_2_2_member_mgr_add,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setOnClickListener(R.id.button_back);
        setOnClickListener(R.id.button_add);
        setOnClickListener(R.id.button_takepic);

        mTextviewDate = setText(R.id.textview_date, "");
        mTextviewTime = setText(R.id.textview_time, "");
        
        mImageviewPreview = (ImageView) getView().findViewById(R.id.imageview_preview);
        mSurfaceviewRecord = (SurfaceView) getView().findViewById(R.id.surfaceview_record);

        mFamilyTask = new FamilyTask(getActivity());
    }
    
    @Override
	public void onResume() {
    	super.onResume();
    	
        // Created once per fragment instance, so a later onResume keeps the same helper. It needs
        // mSurfaceviewRecord, which onActivityCreated has already found.
        if (mInnerCameraHelper == null) {
            mInnerCameraHelper = new InnerCameraHelper(mSurfaceviewRecord);
            mInnerCameraHelper.setOnTakePictureDoneListener(this);
        }
	}

	@Override
    public void onDestroy() {
        super.onDestroy();

        if (mFamilyTask != null) {
            mFamilyTask.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                onBackPress();
                break;

            case R.id.button_add:
                // Before any picture is taken, add does nothing.
                if (mImageFilePath != null) {
                    mFamilyTask.add(new File(mImageFilePath), new onPicAdd());
                }
                break;

            case R.id.button_takepic:
                mInnerCameraHelper.takePicture();
                break;
        }
    }
    
    @Override
    public void onTakePictureDone(String pictureFilePath, Bitmap bmp) {
        Time now = new Time();
        now.setToNow();

        // Date is year/month/day with a four-digit year; time is a 24-hour hour:minute, both read
        // from Calendar when the callback runs.
        SimpleDateFormat formatterDate = new SimpleDateFormat ("yyyy/MM/dd");  
        SimpleDateFormat formatterTime = new SimpleDateFormat ("HH:mm");  
        Calendar calendar = Calendar.getInstance();  

        String date = formatterDate.format(calendar.getTime());
        String time = formatterTime.format(calendar.getTime());
        mTextviewDate.setText(date);  
        mTextviewTime.setText(time);  
        
        ((AQuery)mAQuery.id(mImageviewPreview)).image(bmp);
        // Each new picture replaces the path, so add uploads only the latest one.
        mImageFilePath = pictureFilePath;
    }


    @Override
    public boolean onBackPress() {
        // Back always opens a new VideoMessageMemberMgrFragment and reports the press as handled.
        VideoMessageMemberMgrFragment fragment = new VideoMessageMemberMgrFragment();
        setCurrentPage(fragment);
        return true;
    }

    /**
     * The isAdded check keeps a late reply from using getActivity after the fragment has left. A
     * null result counts as failure.
     */
    public class onPicAdd extends AjaxCallback<String> {

        @Override
        public void callback(String url, String object, AjaxStatus status) {
            if (!isAdded()) {
                return;
            } else if (object == null) {
                Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
            } else {
                onBackPress();
            }
        }
    }
}
