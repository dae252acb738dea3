/*
 * Configures the intercom from a QR code read through the camera. The surface callbacks drive the
 * camera: surfaceCreated opens it and binds the preview, surfaceChanged restarts the preview with
 * this activity as the frame callback and schedules repeated autofocus, and surfaceDestroyed or
 * onStop release it. Each preview frame is decoded with ZXing. A text with at least two '|'
 * sections, and six comma fields in the second, is written to the default shared preferences, and
 * then the activity finishes. The bResult flag makes frames that arrive after success return at
 * once.
 */
package com.ixdavo.v700;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.belnorix.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

public class SysQR2DReaderActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView mPreview = null;
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;

	private Handler mTimer;
	private TimerRunable mTimerRun;
	/**
	 * Editor over the default preferences; nothing put into it is saved until commit() runs after
	 * a fully parsed code.
	 */
	private SharedPreferences.Editor sys_edit = null;

	private Boolean bResult = false;

	/**
	 * One reader is shared by all frames; it is reset after every attempt so no decoding state
	 * carries over to the next frame.
	 */
	private MultiFormatReader qrReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_config_qrcode);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sys_edit = sp.edit();

		mPreview = (SurfaceView) findViewById(R.id.system_config_qrcode_preview);
		mSurfaceHolder = mPreview.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		mSurfaceHolder.addCallback(this);

		mTimer = new Handler();
		mTimerRun = new TimerRunable();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mCamera != null) {
			// The callback is cleared before stopping and releasing so no frame reaches
			// onPreviewFrame afterwards; nulling mCamera also ends the autofocus timer chain.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] mData, Camera camera) {
		if (bResult)
			return;

		Camera.Size camSize = mCamera.getParameters().getPreviewSize();
		mCamera.setDisplayOrientation(90); // rotate preview 90 degrees

		int width = camSize.width;
		int height = camSize.height;

		// Reads the luminance bytes at the start of the preview buffer over the whole frame, with
		// no crop and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(mData, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			// Throws ReaderException when no code is found, the usual outcome for most frames; it
			// is only logged and the next frame tries again.
			Result r = qrReader.decodeWithState(bitmap);
			if (r != null) {
				String result = r.getText();
				Log.e("QR2D Text: ", result);
				// StringTokenizer drops empty tokens, so "a||b" gives two sections and an empty
				// field shifts every later field left by one.
				StringTokenizer st = new StringTokenizer(result, "|");
				String[] line = new String[64];
				String sTmp;
				int nCount = 0;
				while (st.hasMoreTokens() && nCount < line.length) {
					String str = st.nextToken();
					line[nCount] = str;
					nCount++;
				}

				Log.e("QRCode", "total: " + nCount);
				if (nCount >= 2) {
					// parse proxy ip
					st = new StringTokenizer(line[0], ",");
					String[] proxyIP = new String[128];
					nCount = 0;
					while (st.hasMoreTokens() && nCount < proxyIP.length) {
						sTmp = st.nextToken();
						proxyIP[nCount] = sTmp;
						nCount++;
					}
					// Only the first comma field of the first section is kept; any further fields
					// are tokenized and ignored.
					sys_edit.putString("sip.proxy.ip", proxyIP[0]);

					// parse room address and management server ip
					Log.e("QRCode", "be4 second");
					st = new StringTokenizer(line[1], ",");
					String[] temp = new String[128];
					nCount = 0;
					while (st.hasMoreTokens() && nCount < temp.length) {
						sTmp = st.nextToken();
						temp[nCount] = sTmp;
						nCount++;
					}

					// Fields in order are building, unit, floor, family, sync and management
					// server IP; with fewer than six nothing is committed and scanning goes on.
					if (nCount >= 6) {
						try {
							// The user name is the building number followed by unit, floor and
							// family, each padded to two digits: fields 3,1,12,5 give "3011205". A
							// non-numeric field throws here, before any of the puts below or the
							// commit.
							String buffer = String.format("%d%02d%02d%02d", Integer.parseInt(temp[0]), Integer.parseInt(temp[1]),
									Integer.parseInt(temp[2]), Integer.parseInt(temp[3]));

							sys_edit.putString("talk.building", temp[0]);
							sys_edit.putString("talk.unit", temp[1]);
							sys_edit.putString("talk.floor", temp[2]);
							sys_edit.putString("talk.family", temp[3]);
							sys_edit.putString("talk.sync", temp[4]);

							sys_edit.putString("manage.server.ip", temp[5]);

							sys_edit.putString("talk.user", buffer);
							sys_edit.putString("talk.password", "123456");
							sys_edit.commit();
							talk.setConfig(this);
							// Set before finish() because frames keep arriving until the camera is
							// released.
							bResult = true;
							Toast.makeText(this, "配置信息已成功更新", Toast.LENGTH_LONG).show();
							finish();
						} catch (NumberFormatException e) {
							Log.e("QRCode", e.getMessage(), e);
						}
					}
				}
			}
		} catch (ReaderException e) {
			Log.e("QRCode", e.getMessage(), e);
		} finally {
			qrReader.reset();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			// Focus is requested once right away; the 3000 ms repeat is scheduled only when the
			// camera lists the "auto" focus mode.
			mCamera.autoFocus(null);
			Camera.Parameters parameters = mCamera.getParameters();
			List<String> focus = parameters.getSupportedFocusModes();
			if (focus.contains("auto")) {
				parameters.setFocusMode("auto");
				mCamera.setParameters(parameters);
				mTimer.postDelayed(mTimerRun, 3000);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
			} catch (RuntimeException e) {
				Log.e("QRCode", "camera open failed", e);
				mCamera = null;
			}
			// Without a camera the screen cannot scan, so it closes.
			if (mCamera == null) {
				finish();
				return;
			}

			try {
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				// If the preview display cannot be attached, the camera is released and mCamera is
				// null, so the later surfaceChanged does nothing.
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public class TimerRunable implements Runnable {
		@Override
		public void run() {
			if (mCamera != null) {
				// Re-posts itself before focusing; once mCamera is null after release, the chain
				// stops on the next tick.
				mTimer.postDelayed(this, 3000);
				mCamera.autoFocus(null);
			}
		}
	}
}
