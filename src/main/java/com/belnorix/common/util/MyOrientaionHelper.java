/*
 * Tracks device orientation from the sensor listener, snapping each reading to the nearest 90
 * degrees. The result goes into static mPhoneAngle, and its angle relative to the camera sensor
 * into mOrientationAngle. setPhoneRotation freezes the current angle into mPhoneRotation, which
 * InnerVideoPlayerHelper.startPreview reads. The constructor enables the listener at once when the
 * sensor works; otherwise it defaults mOrientationAngle to 90. It also records the front camera's
 * orientation.
 */
package com.belnorix.common.util;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.widget.Toast;

public class MyOrientaionHelper extends OrientationEventListener {
	public int mOrientationAngle;
	public static int mPhoneAngle;
	public static int mPhoneRotation;
	public int mCameraOrientation;
	private Context mCtx;
	private CameraInfo mCameraInfo = new CameraInfo();

	public MyOrientaionHelper(Context ctx) {
		super(ctx, SensorManager.SENSOR_DELAY_NORMAL);
		mCtx = ctx;
		
		if (canDetectOrientation()) {
			enable();
		} else {
			Toast.makeText(mCtx, "Can't Detect Orientation!", Toast.LENGTH_LONG).show();
			mOrientationAngle = 90;
			Log.e(getClass().getSimpleName(), "Cannot detect orientation. Video may be oriented.");
		}

		int front = CameraInfo.CAMERA_FACING_FRONT;
		int numberOfCameras = Camera.getNumberOfCameras();
		// mCameraInfo keeps the last camera queried: the front camera if one is found, otherwise
		// the last camera listed.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, mCameraInfo);
			if (mCameraInfo.facing == front) {
				// Converts the sensor orientation to the opposite direction, e.g. 270 becomes 90
				// and 0 stays 0.
				mCameraOrientation = (360 - mCameraInfo.orientation) % 360;
				break;
			}
		}
	}

	/**
	 * 将手机方向存入两个变量：<br/>
	 * MyOrientationHelper.mOrientationAngle：手机当前方向与摄像头方向的夹角；<br>
	 * MyOrientationHelper.mPhoneAngle：手机当前方向与手机正方向的夹角。
	 */
	@Override
	public void onOrientationChanged(int orientation) {

		/*
		 * Round to closest 90 degrees then convert to one of ROTATION_X
		 * In portrait 0 degrees, in left hand landscape 90, in right hand
		 * landscape 270
		 */
		mPhoneAngle = ((orientation + 45) / 90 * 90) % 360;

		// Example: a reading of 50 snaps to (95 / 90) * 90 = 90; with a camera orientation of 270
		// this gives 180. A reading of 350 snaps to 360 % 360 = 0. ORIENTATION_UNKNOWN (-1) also
		// snaps to 0.
		mOrientationAngle = mCameraInfo.orientation - mPhoneAngle;
		mOrientationAngle = (mOrientationAngle + 360) % 360;
	}

	/**
	 * Must be called to capture the angle; mPhoneRotation otherwise stays at its last snapshot, or
	 * 0.
	 */
	public static void setPhoneRotation() {
		mPhoneRotation = mPhoneAngle;
	}
}
