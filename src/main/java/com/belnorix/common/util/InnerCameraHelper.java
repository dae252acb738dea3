/*
 * Runs a front camera preview inside a given SurfaceView and saves still pictures as JPEG files.
 * The surface callbacks drive the camera's lifetime: creation opens the camera and starts the
 * preview, a change resets the preview size, and destruction stops and releases it. takePicture
 * therefore works only while the surface exists. Each shot is rotated, written to the app data
 * directory under a timestamped name and handed to the listener, and then the preview resumes.
 */
package com.belnorix.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class InnerCameraHelper implements SurfaceHolder.Callback {

	private Camera mCamera;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;

	private Camera.PictureCallback mTakePciterListener = new TakePicture();
	private Camera.AutoFocusCallback mAutoFocusListener = new AutoFocus();
	private OnTakePictureDoneListener mOnTakePictureDoneListener;

	/**
	 * The angle by which each decoded picture is turned back. The preview's display orientation is
	 * set to 90 separately.
	 */
	private static final int FIX_ROTATE = 90;

	public InnerCameraHelper(SurfaceView sv) {
		mSurfaceView = sv;
		SurfaceHolder sh = sv.getHolder();
		// Sets the push-buffer surface type that camera previews need on older Android versions.
		sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		sh.addCallback(this);
		mSurfaceHolder = sh;
	}

	public void setOnTakePictureDoneListener(
			OnTakePictureDoneListener onTakePictureDoneListener) {
		mOnTakePictureDoneListener = onTakePictureDoneListener;
	}

	/* 拍照 */
	public void takePicture() {
		// Needs surfaceCreated to have opened the camera first. Only the JPEG callback is passed;
		// the shutter and raw callbacks are null.
		mCamera.takePicture(null, null, mTakePciterListener);
	}

	/*
	 * 自动对焦回调，对焦成功后拍照
	 */
	private class AutoFocus implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// A failed focus takes no picture.
			if (success)
				camera.takePicture(null, null, mTakePciterListener);
		}
	}

	/* 拍照回调：旋转后保存到数据目录并通知监听器 */
	private class TakePicture implements Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Decodes the JPEG bytes, and rotating by -90 degrees then makes a second bitmap with
			// width and height swapped. For example, a 640x480 shot is saved as 480x640.
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			/* 旋转矩阵 */
			Matrix matrix = new Matrix();
			matrix.postRotate(-FIX_ROTATE);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
					matrix, false);
			String path = getPath();
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(path);
				// Quality 100 gives the least JPEG loss. A write failure is only printed, and the
				// listener still receives the path and the bitmap.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				fileOutputStream.close();
				System.out.println("拍照成功");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.out.println("FileNotFoundException");
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("IOException");
			}
			if (mOnTakePictureDoneListener != null)
				mOnTakePictureDoneListener.onTakePictureDone(path, bm);
			// 拍照后继续预览
			camera.startPreview();
		}
	}

	public interface OnTakePictureDoneListener {
		void onTakePictureDone(String path, Bitmap bm);
	}

	/*
	 * 生成图片文件路径
	 */
	private String getPath() {
		String dir = Utils.getDataDir(mSurfaceView.getContext());
		// Builds a timestamped name such as dir/Img<millis>.jpeg, using the current time in
		// milliseconds.
		String path = dir + "/" + "Img" + System.currentTimeMillis() + ".jpeg";
		return path;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		/* 相机参数 */
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

		// Uses the first supported preview size whatever the surface size is. The width and height
		// arguments are ignored, which lets surfaceCreated call this method with zeros.
		Camera.Size aCamera_Size = sizes.get(0);

		parameters.setPreviewSize(aCamera_Size.width, aCamera_Size.height);
		mCamera.setParameters(parameters);

		// Rotates only the on-screen preview by 90 degrees. Saved pictures are turned by
		// FIX_ROTATE in the picture callback instead.
		mCamera.setDisplayOrientation(90);

		mCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		mCamera = Utils.openFrontFacingCamera();
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
			// Calls surfaceChanged directly, so the preview starts before the system reports a
			// size.
			surfaceChanged(mSurfaceHolder, 0, 0, 0);

		} catch (IOException e) {
			// If the preview display cannot be attached, the camera is released.
			mCamera.release();
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("surfaceDestroyed");
		// The preview is stopped before release, and mCamera is cleared afterwards.
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
}
