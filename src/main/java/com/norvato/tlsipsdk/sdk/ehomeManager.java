/*
 * Gives an Android app one facade for driving a SIP calling stack: registration, placing,
 * accepting, holding and ending calls, key tones, mute, video surfaces, certificates and tone
 * resources. Most methods forward straight to SipSDKManager.getInstance(). A few write static
 * fields on SipController2 instead, such as tone resource ids, the payload type and the
 * audio-started flag. init hands the application context to SipSDKManager, sets the default codec
 * list and turns RTCP off. The only state kept here is the mute toggle and two fixed strings.
 */
package com.norvato.tlsipsdk.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceView;

import com.norvato.tlsipsdk.SipSDKManager;
import com.norvato.tlsipsdk.callback.CallStateListener;
import com.norvato.tlsipsdk.callback.RegisterStateListener;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ehomeManager {
    /**
     * Created eagerly at class load, so getInstance never returns null and every caller shares the
     * one mute flag.
     */
    private static ehomeManager instance = new ehomeManager();

    public static ehomeManager getInstance() {
        return instance;
    }

    private final String tag = "ehomeManager";
    private final String version = "2021060201";
    /**
     * Flipped only by muteAudio; it starts false, so the first muteAudio call mutes.
     */
    boolean muted = false;

    private ehomeManager() {
    }

    /**
     * Always returns 0 whatever the SDK does, unlike addRegistrationStatesListener, which passes
     * the SDK's result through.
     */
    public int addCallStatesListener(CallStateListener listener) {
        SipSDKManager.getInstance().addCallStatesListener(listener);
        return 0;
    }

    public int addRegistrationStatesListener(RegisterStateListener listener) {
        return SipSDKManager.getInstance().addRegistrationStatesListener(listener);
    }

    /**
     * Both flags go to doCallHold unchanged; only handOn is logged, and 0 is returned regardless
     * of the outcome.
     */
    public int callHold(String callId, boolean b, boolean handOn) {
        Log.d(tag, "callHold : " + handOn);
        SipSDKManager.getInstance().doCallHold(callId, b, handOn);

        return 0;
    }


    /**
     * Builds /data/data/<package>/TLSipLibrary/Certification from SipController2's context,
     * creates any missing directories and returns a handle to ca.pem inside it; the file itself
     * may not exist yet.
     */
    private File getCertFile() {
        String fileAbsPath = String.format("/data/data/%s", SipController2.getContext().getApplicationContext().getPackageName()) +
                File.separator + "TLSipLibrary" + File.separator + "Certification";
        File dir = new File(fileAbsPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File cert = new File(dir.getAbsolutePath(), "ca.pem");

        return cert;
    }

    public void captureScreen(Bitmap b) {
        SipSDKManager.getInstance().captureScreen(b);
    }

    /**
     * Copies the stream into ca.pem and returns the file's absolute path, or null when opening or
     * writing fails, so a null result means no certificate path is available to pass on.
     */
    public String copyCertRawToFile(InputStream inputStream) {
        Log.d(tag, "copyCertRawToFile()");

        String result = null;
        InputStream in = inputStream;
        OutputStream out = null;
        File outFile = getCertFile();

        try {
            if (outFile.exists()) {
                outFile.delete();
            }

            out = new FileOutputStream(outFile);

            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1024-byte chunks until read reports end of stream.
            while ((read = in.read(bytes)) > 0) {
                out.write(bytes, 0, read);
            }
            // The input is closed here only after a complete copy; the output is closed in the
            // finally block on every path.
            in.close();
            Log.d(tag, "CertFile Update finish");
            result = outFile.getAbsolutePath();

        } catch (FileNotFoundException e) {
            Log.d(tag, "copyCertRawToFile() FileNotFoundException:" + e.toString());
        } catch (IOException e) {
            Log.d(tag, "copyCertRawToFile() IOException:" + e.toString());
        } finally {
            try {
                // Any exception raised while closing is logged and swallowed, so it never changes
                // the returned value.
                out.close();
            } catch (Exception e) {
                Log.d(tag, "copyCertRawToFile() io close Error:" + e.toString());
            }
        }
        return result;
    }

    /**
     * When SipController2.audioStarted is set, the SDK accept is skipped: the flag is cleared, key
     * code 11 ('#') goes through doSendDTMF, ringing and vibration stop, and true is returned.
     * Otherwise the SDK's accept result is returned as is.
     */
    public boolean doAcceptACall(String callId) {

        if (SipController2.audioStarted) {
            SipController2.audioStarted = false;
            doSendDTMF(11);
            SipController2.stopRingtoneAndVibrator();
            return true;
        }
        return SipSDKManager.getInstance().doAcceptCall(callId);
    }

    /**
     * Turns the SDK's int status into a boolean: 0 gives true, any other value false.
     */
    public boolean doMakeACall(String calledNumber, boolean makeVideoCall) {
        int result = SipSDKManager.getInstance().doMakeCall(calledNumber, makeVideoCall);

        return result == 0 ? true : false;
    }

    /**
     * Turns a key code into one character and hands it to setCalledNumberDuringCall: 0 to 9 become
     * the digits, 10 '*', 11 '#', 12 to 15 'A' to 'D'. For example, 10 passes "*". Codes outside 0
     * to 15 pass nothing on, yet every input returns true.
     */
    public boolean doSendDTMF(int dtmf) {
        Log.d(tag, "doSendDTMF : " + dtmf);

        String dtmfString = "";
        if (dtmf == 0) {
            dtmfString = "0";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 1) {
            dtmfString = "1";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 2) {
            dtmfString = "2";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 3) {
            dtmfString = "3";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 4) {
            dtmfString = "4";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 5) {
            dtmfString = "5";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 6) {
            dtmfString = "6";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 7) {
            dtmfString = "7";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 8) {
            dtmfString = "8";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 9) {
            dtmfString = "9";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 10) {
            dtmfString = "*";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 11) {
            dtmfString = "#";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 12) {
            dtmfString = "A";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 13) {
            dtmfString = "B";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 14) {
            dtmfString = "C";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        } else if (dtmf == 15) {
            dtmfString = "D";
            SipSDKManager.getInstance().setCalledNumberDuringCall(dtmfString);
        }
        return true;
    }

    public int doSipRegister() {
        return SipSDKManager.getInstance().doSipRegister();
    }

    public int doSipUnRegister() {
        return SipSDKManager.getInstance().doSipUnRegister();
    }

    public int doSnapAnImage() {
        return SipSDKManager.getInstance().doSnapAnImage();
    }

    public void enableSrtp(boolean enable){
        Log.d(tag, "enableSrtp : " + enable);
        SipSDKManager.getInstance().enableSrtp(enable);
    }

    /**
     * Returns the last state held by SipController2.callState; any exception while reading it,
     * including a null callState, becomes 0.
     */
    public int getCallResult() {

        Log.d(tag, "getLastCallStates");
        try {
            return SipController2.callState.getLastCallState();
        } catch (Exception e) {
            return 0;
        }

    }

    public SurfaceView getLocalViewSurface() {
        return SipSDKManager.getInstance().getLocalViewSurface();
    }

    public Surface getRemoteSurface(){
        return SipSDKManager.getInstance().getRemoteSurface();
    }

    /**
     * True only when doEndCall reports 0.
     */
    public boolean hangUp(String callId) {
        Log.d(tag, "hangUp");
        int result = SipSDKManager.getInstance().doEndCall(callId);

        return (result == 0 ? true : false);
    }

    /**
     * Sets ringbackPlaying first, then gives the SDK the application context rather than the
     * Activity, installs the codec list {0, 8} and disables RTCP.
     */
    public void init(Activity activity) {
        Log.d(tag, "init ehomeManager");
        SipController2.ringbackPlaying = true;

        SipSDKManager.getInstance().initContext(activity.getApplicationContext());

        int[] codecList = {0, 8};
        SipSDKManager.getInstance().setCodecs(codecList);
        SipSDKManager.getInstance().enableRtcp(false);
    }

    /**
     * Flips the local flag and sends the new value, so calls alternate: the first sends true, the
     * second false. Always returns 0.
     */
    public int muteAudio() {
        if (!muted) {
            muted = true;
        } else {
            muted = false;
        }
        SipSDKManager.getInstance().setMute(muted);
        return 0;
    }

    public int removeCallStatesListener(CallStateListener listener) {
        SipSDKManager.getInstance().removeCallStatesListener(listener);
        return 0;
    }

    public int removeRegistrationStatesListener(RegisterStateListener listener) {
        SipSDKManager.getInstance().removeRegistrationStatesListener(listener);
        return 0;
    }

    public int setCallBackAudio(int dialToneId) {
        Log.d(tag, "setCallBackAudio : " + dialToneId);

        // The resource id is stored as given in a static SipController2 field, with no check, and
        // 0 is always returned.
        SipController2.dialToneRes = dialToneId;

        return 0;
    }

    public int setCallHoldAudio(int holdAudioId) {
        Log.d(tag, "setCallHoldAudio : " + holdAudioId);

        return 0;
    }

    public int setCalledAudio(int ringbackId) {
        Log.d(tag, "setCallHoldAudio : " + ringbackId);

        // Stores the ringback resource id in SipController2.ringbackToneRes and always returns 0.
        SipController2.ringbackToneRes = ringbackId;

        return 0;
    }

    public void setCertificateID(int id) {
        Log.d(tag, "setCertificateID : " + id);
        SipSDKManager.getInstance().setCertificateID(id);
    }

    public void setCertificatePath(String path){
        SipSDKManager.getInstance().setCertificatePath(path);
    }

    public int setH264PT(int pt) {
        Log.d(tag, "setH264PT : " + pt);
        // Stored without any range check.
        SipController2.rtpPayloadType = pt;
        return 0;
    }

    public void setIsDebugLog(boolean logFlag) {

        SipSDKManager.getInstance().setIsDebugLog(logFlag);
    }

    public void setLocalViewSurface(SurfaceView view) {
        SipSDKManager.getInstance().setLocalViewSurface(view);
    }

    public void setRemoteGLSurfaceView(GLSurfaceView glSurfaceView){
        SipSDKManager.getInstance().setRemoteGLSurfaceView(glSurfaceView);
    }

    public int setSipAccount(int userId, boolean useProxy, String id, String passCode, String realm, String proxy, int port) {

        // the pass code is masked so that it never reaches the logs
        Log.d(tag, "setSipAccount account: " + id + ",code:" + "****" + ",domain:" + realm + ",proxy:" + proxy);
        // The server passed on depends on useProxy: with realm "r" and proxy "p", useProxy true
        // gives "p" and false gives "r". Realm is still sent on its own in both cases, and the
        // SDK's result is returned.
        String server = realm;
        if (useProxy) {
            server = proxy;
        } else {
            server = realm;
        }
        return SipSDKManager.getInstance().setSipAccount(userId, useProxy, id, passCode, realm, server, port);
    }

    public int setVideoResolution(int width, int height) {

        Log.d(tag, "setVideoResolution : " + width + ",bitrate :" + height);
        SipSDKManager.getInstance().setVideoResolution(width, height);
        return 0;
    }

    public void showVersion() {
        // Logs this facade's fixed version string, then asks the SDK to report its own.
        Log.d(tag, "version : " + version);
        SipSDKManager.getInstance().showVersion();
    }

    public void startRingAndVibrate() {

        try {
            // Passes 1 and discards any exception, so a failure to ring never reaches the caller.
            SipSDKManager.getInstance().startRingAndVibrate(1);
        } catch (Exception e) {

        }
    }

    public void stop() {
        // Shutdown uses the context SipController2 already holds, not one passed in.
        SipController2.stopProgram(SipController2.getContext());
    }

    public int switchLocalVideo(boolean isOpen) {
        Log.d(tag, "openLocalCamera");
        // Reaches through SipController2.sipClient to its local camera, so both must be set or
        // this throws; 0 is returned otherwise.
        SipController2.sipClient.localCamera.setOpen(isOpen);
        return 0;
    }

}
