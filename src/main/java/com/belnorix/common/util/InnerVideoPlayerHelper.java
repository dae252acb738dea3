/*
 * Records front-camera video with sound into one fixed file in the app's data directory, and plays
 * that file or another path back onto a TextureView. The helper registers itself as the view's
 * surface-texture listener. onSurfaceTextureAvailable stores the SurfaceTexture that both the
 * camera preview and the MediaPlayer draw into, so recording or playback should start only after
 * that callback. startRecording opens the camera, starts its preview and drives a MediaRecorder;
 * stopRecording or releaseRecorder stop it and free the camera. A single MediaPlayer is reused for
 * playback, and destroying the surface releases both player and recorder.
 */
package com.belnorix.common.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.belnorix.MainActivity;

import java.io.File;
import java.io.IOException;

public class InnerVideoPlayerHelper implements TextureView.SurfaceTextureListener {
	/**
	 * Every recording goes to this one name, and startRecording deletes the previous file first,
	 * so only the latest take is kept.
	 */
	private static String VideoName = "TempRec.mp4";
	private MediaPlayer mMediaPlayer;
	public MediaRecorder mRecorder;
	/**
	 * Set before the recorder is configured, and cleared again on a failed start or by
	 * stopRecording.
	 */
	private boolean mIsRecording;
	/**
	 * Stays null until onSurfaceTextureAvailable runs; the camera preview and every playback
	 * Surface are built from it.
	 */
	private SurfaceTexture mSurfaceTexture;
	private TextureView mTextureView;
	private Camera mCamera;
	private Surface mSurface;
	
	/**
	 * Applied to the view in the constructor and again at the start of every recording.
	 */
	private float mCameraRotation;
	/**
	 * Filled only by calculateVideoSize and read by updateTextureViewSize.
	 */
	private float mVideoWidth;
	private float mVideoHeight;
	
	public static interface OnTakePictureDoneListener{
		public void onTakePictureDone(String filePath, Bitmap thumbnail);
	}
	
	public InnerVideoPlayerHelper(TextureView textureView, float phoneRotation) {
		mTextureView = textureView;
		mCameraRotation = phoneRotation;
		
		mTextureView.setRotation(phoneRotation);
		mTextureView.setSurfaceTextureListener(this);
	}
	
	public static String getPath() {
		return Utils.getDataDir(MainActivity.instance().getApplicationContext()) + "/" + VideoName;
	}
	
	//录制
	public void startRecording() throws Exception {
		// A second call while recording returns without touching the recorder or the camera.
		if (mIsRecording) return;
		
		// Any playback is released first so the shared texture is free for the camera preview.
		if(null != mMediaPlayer)
			releasePlayer();
		
		File vFile = new File(getPath());
		 
		if(vFile.exists()) {
			vFile.delete();
		}
		
		mTextureView.setRotation(mCameraRotation);
		// The camera is opened only when none is held, so a camera kept from an earlier failed
		// start is reused with its running preview.
		if( mCamera==null) {
			mCamera = Utils.openFrontFacingCamera();
			Camera.Parameters parameters = mCamera.getParameters();
			// Takes the first supported preview size in whatever order the device reports them.
			Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
			
			parameters.setPreviewSize(size.width, size.height);
			mCamera.setParameters(parameters);
			
	        try {
	        	// An IOException is only printed, and the preview is started anyway.
	        	mCamera.setPreviewTexture(mSurfaceTexture);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
	        mCamera.startPreview();
		}
		 
		if(null == mRecorder)
			mRecorder = new MediaRecorder();
		
		mIsRecording = true;
		// Camera.unlock must precede MediaRecorder.setCamera so the recorder can take the camera;
		// lock first makes sure this process holds it.
		mCamera.lock();
		mCamera.unlock();
		
		try {
			// MediaRecorder needs this order: sources, then output format, then encoders and
			// output file, then prepare before start.
			mRecorder.setCamera(mCamera); 
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mRecorder.setPreviewDisplay(mSurface);
			mRecorder.setOutputFile(getPath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			mIsRecording = false;
			mRecorder.release();
			mRecorder = null;
			throw e;
		} 
	}
	
	public void stopRecording() {
		mIsRecording = false;
		 
		releaseRecorder();
	}
	
	/**
	 * Also runs from onSurfaceTextureDestroyed when nothing is recording; then only the camera, if
	 * held, is locked back and released.
	 */
	public void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		} 
		
		if(mCamera != null) {
			mCamera.lock();
			mCamera.release();
			mCamera = null;
		}
	}
	
	//播放
	public void startPreview(int rotation) {
		String path = getPath();
		if( path == null)
			return;
		
		if(null == mMediaPlayer)
			mMediaPlayer = new MediaPlayer();
		
		if( null != listener)
			mMediaPlayer.setOnCompletionListener(listener);
		
		try {
			// Combines the rotation saved by MyOrientaionHelper.setPhoneRotation with the
			// argument, e.g. phone 90 and rotation 0 give (90 - 0 + 360) % 360 = 90, then 360 - 90
			// = 270 degrees for the view.
			rotation = (MyOrientaionHelper.mPhoneRotation - rotation + 360) % 360;
			rotation = 360 - rotation;
			mTextureView.setRotation(rotation);
			
			// prepare is synchronous here, so start can follow right after the try block.
			mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = null;
			return;
		} 
		 
		mMediaPlayer.start();
	}
	
	public void startPlaying() {
		startPlaying(getPath());
	}
	
	/**
	 * Unlike startPreview, the path is parsed as a Uri, the view rotation is left alone and
	 * preparation is asynchronous; playback starts in onPrepared. Errors are only printed, and the
	 * player is kept.
	 */
	public void startPlaying(String path) {
		if(null == path)
			return;
		
		if(null == mMediaPlayer)
			mMediaPlayer = new MediaPlayer();
		
		if( null != listener)
			mMediaPlayer.setOnCompletionListener(listener);

		try {
			mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
			Context context = mTextureView.getContext().getApplicationContext();
			mMediaPlayer.setDataSource(context, Uri.parse(path));
			mMediaPlayer.setLooping(false);
			try{
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						player.start();
					}
				});
				mMediaPlayer.prepareAsync();
			}catch (Exception e){
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}   
	}
	
	/**
	 * Releases the player whenever one exists, whether or not it is playing.
	 */
	public void stopPlaying() {
		if (null == mMediaPlayer)
			return;
		if( mMediaPlayer.isPlaying() || null != mMediaPlayer ) {
			releasePlayer();
		}
	}
	
	public void releasePlayer() {
		if (null != mMediaPlayer) {
			// stop comes before release; the field is nulled so the next start builds a new
			// player.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer =null;
		}
	}
	
	public boolean isRecording() {
		return mIsRecording;
	}
     
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) { 
		mSurfaceTexture = surface;
		// Enlarges the view by 1.5 about its pivot each time a surface becomes available.
		mTextureView.setScaleX(1.5f);
		mTextureView.setScaleY(1.5f);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		releasePlayer();
		releaseRecorder();
		// Returning false leaves releasing the SurfaceTexture to the caller instead of the view.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}
	
	/**
	 * Reads the height and width metadata of the recorded file; on an IO or parse error the fields
	 * keep their earlier values.
	 */
	private void calculateVideoSize() {
		try {
			
			AssetFileDescriptor afd = mTextureView.getContext().getAssets().openFd(getPath());
			MediaMetadataRetriever rct = new MediaMetadataRetriever();
			rct.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			String strHeight = rct.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String strWidth = rct.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			mVideoHeight = Float.parseFloat(strHeight);
			mVideoWidth = Float.parseFloat(strWidth);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Scales the texture about the view's centre. For example, a 1280x720 view showing 640x1080
	 * video skips the first two branches, and the third gives scaleY = (1280 / 640) / (720 / 1080)
	 * = 3. The pivot is then (640, 360). Layout params are then reset to the given size.
	 */
	private void updateTextureViewSize(int viewWidth, int viewHeight) {
		float scaleX = 1.0f, scaleY = 1.0f;
			 
		if (mVideoWidth > viewWidth && mVideoHeight > viewHeight) {
			scaleX = mVideoWidth / viewWidth;
			scaleY = mVideoHeight / viewHeight;
		} else if (mVideoWidth < viewWidth && mVideoHeight < viewHeight) {
			scaleY = viewWidth / mVideoWidth;
			scaleX = viewHeight / mVideoHeight;
		} else if (viewWidth > mVideoWidth) {
			scaleY = (viewWidth / mVideoWidth) / (viewHeight / mVideoHeight);
		} else if (viewHeight > mVideoHeight) {
			scaleX = (viewHeight / mVideoHeight) / (viewWidth / mVideoWidth);
		}
		 
		// Calculate pivot points, in our case crop from center
		int pivotPointX = viewWidth / 2;
		int pivotPointY = viewHeight / 2;
		 
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
		 
		mTextureView.setTransform(matrix);
		mTextureView.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
	}
	
    /** Returns the length of the recorded video in seconds. */
    public long getVideoLength(){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getPath());
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        
        if(duration == null){
            return 0;
        }
        
        // Integer division truncates, e.g. 2999 ms gives 2 seconds; missing duration metadata
        // gives 0.
        long millis = Long.parseLong(duration);
        
        long sec = millis / 1000;
        long minutes = sec / 60 % 60;
        
        return millis/1000;
    }
    
	/**
	 * Attached to the player at each startPreview or startPlaying call, so it must be set before
	 * those calls to take effect.
	 */
	private MediaPlayer.OnCompletionListener listener;
	
	public void setOnCompleteListener(MediaPlayer.OnCompletionListener listener) {
		this.listener = listener;
	}
}
