/*
 * Owns the legacy Camera that captures local video. startCamera opens a camera of the wanted
 * facing and sets NV21 preview, a fixed frame rate and a preview size adapted to the requested
 * video size. It then waits for the SDK's local view surface, attaches a new PreviewEncoder bound
 * to the SIP client's video RTP as the buffered preview callback, and starts preview. The
 * synchronized pause, resume, reload, change and release methods close and reopen mCamera around
 * startCamera; they share mCamera, cameraFacing, cameraPaused and the preview size and rotation
 * fields. reloadCamera, and so changeCamera, reopens only when a camera is already open.
 */
package com.norvato.tlsipsdk.communication;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Size;
import android.view.Surface;

import com.norvato.tlsipsdk.SipSDKManager;
import com.norvato.tlsipsdk.video.PreviewEncoder;
import com.norvato.tlsipsdk.session.SipController;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.util.List;

public class CameraController {
    private String TAG = "SipSDK_tlCamera";
    /**
     * Null whenever no camera is open; each teardown path sets it back to null after release.
     */
    Camera mCamera = null; // Android Camera Class
    /**
     * Set only by pauseCamera and cleared by resumeCamera, so resumeCamera restarts the camera
     * only after a pause.
     */
    boolean cameraPaused=false;  // set true when the camera is paused

    int previewRotation=-1;
    /**
     * 320x240 stays the preview size when adaptPreviewSize finds no match, and a rotation of -1
     * means updateRotation has not run yet.
     */
    int previewW=320,previewH=240,displayRotation=-1;
    int cameraFacing=Camera.CameraInfo.CAMERA_FACING_FRONT;
    PreviewEncoder previewCallback=null;

    public Camera getCamera(){
        return mCamera;
    }

    //pause camera
    synchronized public  void pauseCamera(){
        Log.i(TAG, "mCamera01 pauseCamera");
        if (mCamera!=null){
            cameraPaused=true;
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera=null;

            Log.e(TAG, "mCamera01.stopPreview()");
        }
        Log.i(TAG, "mCamera01 pauseCamera done");
    }
    //reload camera
    synchronized public void reloadCamera(){
        Log.i(TAG, "mCamera01 reloadCamera");
        if (mCamera!=null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera=null;
            startCamera();
        }else{
            Log.e(TAG, "reloadCamera error , mCamera01 is null!");
        }
    }

    //change front cam back cam
    synchronized public void changeCamera(){
        Log.i(TAG, "mCamera01 changeCamera");
        if (cameraFacing==Camera.CameraInfo.CAMERA_FACING_FRONT) cameraFacing=Camera.CameraInfo.CAMERA_FACING_BACK;
        else if (cameraFacing==Camera.CameraInfo.CAMERA_FACING_BACK) cameraFacing=Camera.CameraInfo.CAMERA_FACING_FRONT;
        else return;

        reloadCamera();
    }

    //resume a paused camera
    synchronized public  void resumeCamera(){
        Log.i(TAG, "mCamera01 resumeCamera");
        if (cameraPaused){
            startCamera();
            cameraPaused=false;
        }
    }

    //release camera and preview callback
    synchronized public  void releaseCamera(){
        Log.i(TAG, "mCamera01 releaseCamera");
        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            if (previewCallback!=null) previewCallback.release();
            mCamera.release();
            mCamera = null;
        }

        Log.i(TAG, "mCamera01 releaseCamera done");
    }


    /**
     * When called from reloadCamera or resumeCamera it runs under their lock, so the surface
     * polling and the one-second sleep hold that lock.
     */
    public void startCamera(){
        Log.d(TAG, "startH264");
        try {
            int cameraCount = 0;
            cameraCount=Camera.getNumberOfCameras();
            Log.w(TAG, "cameraCount" + cameraCount);
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // Picks the first camera whose facing matches. With no match the last index checked is
            // used, and with no cameras it stays 0. For cameras 0 back and 1 front, wanting front
            // selects 1.
            int selectCamID=0;
            for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
                Camera.getCameraInfo( camIdx, cameraInfo );
                Log.w(TAG, "cameraID:" + camIdx + ",info.facing:" + cameraInfo.facing+",CAMERA_FACING:"+cameraFacing);
                selectCamID=camIdx; //default to the last checked cam id
                if (cameraInfo.facing == cameraFacing) {
                    selectCamID=camIdx;
                    break;
                }
            }
            try {
                Log.w(TAG, "open cameraID:" + selectCamID);
                // An open failure is only logged, and execution goes on to getParameters. With
                // mCamera null, the outer catch then ends the start.
                mCamera = Camera.open(selectCamID);
            }catch (Exception e){
                Log.e(TAG, "startH264 Camera.open error : ", e);
            }
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<Camera.Size> allSizes =parameters.getSupportedPreviewSizes();
            for (int i = 0; i < allSizes.size(); i++) {
                Log.e(TAG, "getSupportedPreviewSizes -> " + allSizes.get(i).width + ":" + allSizes.get(i).height);
            }
            List<Integer> allFormats = parameters.getSupportedPreviewFormats();
            for (int j = 0; j < allFormats.size(); j++){
                Log.e(TAG, "getSupportedPreviewFormats -> " + allFormats.get(j));
            }

            // Fps ranges are in thousandths of a frame per second. The loop keeps the highest
            // fixed range (min equal to max) not above videoMaxFps. With videoMaxFps 15 and ranges
            // 15000-15000, 30000-30000 and 7500-30000, it sets 15000-15000; if none qualifies, the
            // device default stays.
            int fix_fps=SipController2.videoMaxFps*1000;
            List<int[]> supportFps = parameters.getSupportedPreviewFpsRange();
            Log.w(TAG, "getSupportedPreviewFpsRange -> size : " + supportFps.size());
            int max_fps=0;
            for (int k = 0; k < supportFps.size(); k++) {
                Log.e("getSupportedPreviewFpsRange",  supportFps.get(k)[0]+":"+supportFps.get(k)[1]);
                if(supportFps.get(k)[0] == supportFps.get(k)[1] &&
                        supportFps.get(k)[0] <= fix_fps
                        && max_fps < supportFps.get(k)[1]) {
                    //設定成相同就為定幀率
                    parameters.setPreviewFpsRange(supportFps.get(k)[0],supportFps.get(k)[1]);
                    max_fps = supportFps.get(k)[1];
                    Log.e("set fps", supportFps.get(k)[0] + ":" + supportFps.get(k)[1]);
                }
            }

            Log.e(TAG, "before adapt CameraResolution -> " + SipController2.videoWidth +
                    ":" + SipController2.videoHeight);
            adaptPreviewSize(SipController2.videoWidth, SipController2.videoHeight);
            Log.e(TAG, "after adapt CameraResolution -> " + previewW + ":" + previewH);

            SipController sipClient=SipController2.sipClient;
            Configuration config = SipController.appContext.getResources().getConfiguration();

            parameters.setPreviewSize(previewW, previewH);
            // NV21 holds 12 bits per pixel, so 320x240 needs 115200 bytes, and two such buffers
            // are queued for setPreviewCallbackWithBuffer.
            int mBufferSize = previewW*previewH*3/2; //宽*高*3/2
            mCamera.addCallbackBuffer(new byte[mBufferSize]);
            mCamera.addCallbackBuffer(new byte[mBufferSize]);

            int loopCnt = 0;
            // Polls for the local view surface every 50 ms and gives up after 31 polls, about 1.5
            // s, leaving the camera open without preview.
            while (true){
                if(SipSDKManager.getInstance().getLocalViewSurface() != null){
                    updateRotation();
                    // These models force previewRotation to 0 after updateRotation has set it.
                    if (Build.MODEL.startsWith("MOD503") || Build.MODEL.startsWith("MOD504") || Build.MODEL.startsWith("Hi3798")){
                        previewRotation=0;
                    }
                    Log.d(TAG, "cameraDebug Build.MODEL : " + Build.MODEL);
                    if (previewCallback!=null) previewCallback.release();
                    // In portrait the encoder gets width then height; in landscape the two are
                    // passed swapped.
                    if (config.orientation ==Configuration.ORIENTATION_PORTRAIT){
                        previewCallback = new PreviewEncoder(SipController2.sipClient.videoRtp,
                                previewW, previewH,true, previewRotation);

                    }else{
                        previewCallback = new PreviewEncoder(SipController2.sipClient.videoRtp,
                                previewH, previewW,true,  previewRotation);
                    }
                    mCamera.setPreviewCallbackWithBuffer(previewCallback); //video callback
                    // Parameters, including preview size and fps range, are applied only once the
                    // surface exists and after the callback is set.
                    mCamera.setParameters(parameters);

                    Log.d(TAG, "fix app passed NULL surface : wait 300ms");
                    // Waits one second before attaching the surface holder.
                    Thread.sleep(1000);
                    Log.d(TAG, "fix app passed NULL surface : wait 300ms done");
                    mCamera.setPreviewDisplay(SipSDKManager.getInstance().getLocalViewSurface().getHolder());

                    if(Build.MODEL.startsWith("MOD503")){
                        mCamera.setDisplayOrientation(0);
                    }else if(Build.MODEL.startsWith("MOD504")){
                        mCamera.setDisplayOrientation(0);
                    }else if(Build.MODEL.startsWith("Hi3798")){
                        mCamera.setDisplayOrientation(90);
                    }else{
                        // Display orientation is displayRotation + 90 modulo 360, so 270 gives 0
                        // and 90 gives 180.
                        mCamera.setDisplayOrientation((displayRotation+90)%360);
                    }
                    mCamera.startPreview();

                    Log.d(TAG, "mCamera01.startPreview()");
                    break;
                }
                loopCnt++;
                Log.d(TAG, "waiting LocalViewSurface.....");
                Thread.sleep(50);
                if (loopCnt > 30){
                    Log.d(TAG, "waiting LocalViewSurface.....Failed!!");
                    break;
                }
            }
        }catch(Exception e1){
            Log.e(TAG, "startH264 error : ", e1);
        }
    }

    /**
     * Queries camera "0" through camera2 JPEG output sizes, whatever facing is selected. Three
     * passes set previewW and previewH. The first takes an exact match. The second takes the first
     * size with the same aspect ratio whose width is below the wanted width but at least half of
     * it. The third takes the first size with the wanted height, while smaller heights met earlier
     * may overwrite the pair. For wanted 1280x720 and sizes 1920x1080 and 960x540, the second pass
     * picks 960x540. With no match, the earlier values stay.
     */
    private void adaptPreviewSize(int wantedPreviewW, int wantedPreviewH) {
        try{
            Log.e(TAG, "wanted video resolution -> " + wantedPreviewW + ":" + wantedPreviewH);
            CameraManager mCManager = (CameraManager) SipController2.getContext().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = mCManager.getCameraCharacteristics("0");

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] getDisplaySize = map.getOutputSizes(ImageFormat.JPEG);

            for (int i=0 ; i<getDisplaySize.length ; ++i ){
                String w = String.valueOf(getDisplaySize[i].getWidth());
                String h = String.valueOf(getDisplaySize[i].getHeight());
                Log.e(TAG, "getSupportedPreviewSizes -> " + w + ":" + h);
                if (wantedPreviewW == Integer.parseInt(w) && wantedPreviewH == Integer.parseInt(h)){
                    previewW = Integer.parseInt(w);
                    previewH = Integer.parseInt(h);
                    return;
                }
            }

            float wantedVideoRadio = (float)wantedPreviewW/wantedPreviewH;
            for (int i=0 ; i<getDisplaySize.length ; ++i ){ //找相同比例
                String w = String.valueOf(getDisplaySize[i].getWidth());
                String h = String.valueOf(getDisplaySize[i].getHeight());
                Log.e(TAG, "wanted video size radio :  " + wantedVideoRadio);
                if ((float)Integer.parseInt(w)/Integer.parseInt(h) == wantedVideoRadio){
                    Log.e(TAG, "same radio getSupportedPreviewSizes -> " + w + ":" + h);
                    if (Integer.parseInt(w) < wantedPreviewW && Integer.parseInt(w) >= wantedPreviewW/2){
                        previewW = Integer.parseInt(w);
                        previewH = Integer.parseInt(h);
                        return;
                    }
                }
            }

            for (int i=0 ; i<getDisplaySize.length ; ++i ){
                String w = String.valueOf(getDisplaySize[i].getWidth());
                String h = String.valueOf(getDisplaySize[i].getHeight());
                if (Integer.parseInt(h) == wantedPreviewH){
                    previewW = Integer.parseInt(w);
                    previewH = Integer.parseInt(h);
                    return;
                } else if (Integer.parseInt(h) < wantedPreviewH){
                    if (previewW <= Integer.parseInt(h)){
                        previewW = Integer.parseInt(w);
                        previewH = Integer.parseInt(h);
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop leaves cameraInfo on the first camera of the chosen facing, or on the last camera
     * if none matches.
     */
    private void updateRotation(){
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // the orientation of the camera with the chosen facing
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == cameraFacing) break;
        }
        // This local holds the screen rotation in degrees and shadows the field of the same name.
        int displayRotation=0;
        switch (SipController2.screenRotation){
            case Surface.ROTATION_0: displayRotation=0;   break;
            case Surface.ROTATION_90: displayRotation=90; break;
            case Surface.ROTATION_180:displayRotation=180; break;
            case Surface.ROTATION_270:displayRotation=270; break;
        }

        // For front, displayRotation is (360 - (orientation + screen) mod 360) mod 360; for back,
        // it is (orientation - screen + 360) mod 360. Front with orientation 270 at screen
        // rotation 0 gives 90, and back with orientation 90 gives 90.
        if(cameraFacing==Camera.CameraInfo.CAMERA_FACING_FRONT)
            this.displayRotation = (360 - ((cameraInfo.orientation+displayRotation)%360))%360;
        else    this.displayRotation = (cameraInfo.orientation-displayRotation+360)%360;

        // previewRotation adds 90 to displayRotation and is negated modulo 360 for front. Front
        // with displayRotation 90 gives (360 - 180) mod 360 = 180, and back with 90 gives 180.
        if(cameraFacing==Camera.CameraInfo.CAMERA_FACING_FRONT)
            this.previewRotation = (360-((this.displayRotation+90)%360))%360;
        else if(cameraFacing==Camera.CameraInfo.CAMERA_FACING_BACK)
            this.previewRotation = ((this.displayRotation+90)%360);
        else
            this.previewRotation = this.displayRotation;
    }

}
