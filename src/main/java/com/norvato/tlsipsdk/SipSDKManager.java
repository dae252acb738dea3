/*
 * Public entry point of the SIP SDK, used through one shared instance. setSipAccount validates
 * account data into a SipParameter, and doSipRegister then starts or restarts the SIP program from
 * it. Call, hold, messaging and listener methods act on the resulting SipController2.sipClient.
 * Most results are numeric codes, with 0 for success. Audio routing depends on the AudioManager
 * fetched in initContext, and remote video depends on the renderer built in
 * setRemoteGLSurfaceView, so those two calls must come before the methods that use them.
 */
package com.norvato.tlsipsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;

import com.norvato.tlsipsdk.callback.CallStateListener;
import com.norvato.tlsipsdk.callback.RegisterStateListener;
import com.norvato.tlsipsdk.callback.SDKLogListener;
import com.norvato.tlsipsdk.callback.SdkEventListener;
import com.norvato.tlsipsdk.callback.SinglelEventListener;
import com.norvato.tlsipsdk.callback.VideoStateListener;
import com.norvato.tlsipsdk.communication.srtp2.SrtpManager;
import com.norvato.tlsipsdk.communication.rtcp.RtcpManager;
import com.norvato.tlsipsdk.communication.rtcp.monitor.RtcpMonitor;
import com.norvato.tlsipsdk.jni.libyuvJni;
import com.norvato.tlsipsdk.media.video.render.RemoteVideoRenderer;
import com.norvato.tlsipsdk.object.CallLogItem;
import com.norvato.tlsipsdk.object.CallState;
import com.norvato.tlsipsdk.object.RegisterState;
import com.norvato.tlsipsdk.object.SipParameter;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Singleton facade whose setters write static fields of SipController2. Call, hold, listener and
 * messaging methods use SipController2.sipClient directly, so registration must have created it
 * first.
 */
public class SipSDKManager {
	private final String logTag = "SipSDK_SipSDKManager";
	private final String sdkVersionCode = "2021060201";
	/**
	 * Created eagerly when the class loads; the private constructor keeps getInstance returning
	 * this one object.
	 */
	private static SipSDKManager instance = new SipSDKManager();
	private int initState = 1;
	/**
	 * Compared by reference in setRemoteGLSurfaceView, so passing the same view again does not
	 * build a second renderer.
	 */
	public GLSurfaceView remoteGLSurfaceView;
	/**
	 * Built only by setRemoteGLSurfaceView; doSnapAnImage and getRemoteSurface dereference it
	 * without a null check.
	 */
	private RemoteVideoRenderer remoteRenderer;
	/**
	 * Assigned only in initContext; before that, setSpeaker and isSpeakerOn hit their catch blocks
	 * and do nothing or report false.
	 */
	AudioManager audioManager;
	/**
	 * Supplies the strings returned by getEncryptKey1, getEncryptKey2 and getEncryptKey3.
	 */
	libyuvJni encryptKeyProvider = new libyuvJni();
	public android.view.SurfaceView localViewSurface;

	private SipSDKManager() {
	}

	public static SipSDKManager getInstance() {
		return instance;
	}

	/**
	 * Must run before registration and audio calls: it initialises SipController2 with the
	 * context, fetches the AudioManager and records the host app's package name.
	 */
	public void initContext(Context c){
        Log.d(logTag, "initContext()");
		SipController2.init(c);
        audioManager = (AudioManager) c
                .getSystemService(Context.AUDIO_SERVICE);
		SipController2.APP_NAME_WHO_USE_SDK = c.getPackageName();
		Log.d(logTag, "APP_NAME_WHO_USE_SDK: " + SipController2.APP_NAME_WHO_USE_SDK);
	}

	/**
	 * Writes jitterDelayMs, the same field that getVideoBitRate reads and that both
	 * setVideoResolution overloads overwrite.
	 */
	public void setVideoBitRate(int a){
		SipController2.jitterDelayMs=a;
	}

	public void setMicVolumn(float volumn){
		try {
				SipController2.volumeGain = volumn;
		}catch (Exception e){
			Log.e(logTag,"setMicVolumn() error: "+e.toString());
		}
	}

	public float getMicVolumn(){
		try {
				return  SipController2.volumeGain;
		}catch (Exception e){
			Log.e(logTag,"getMicVolumn() error: "+e.toString());
			// Fallback gain reported when reading the shared value throws.
			return (float)1.3;
		}
	}

	public void setCallDuration(int secToCalculateSpentCallingTime){
		SipController2.SEC_to_calculate_spent_calling_time = secToCalculateSpentCallingTime;
	}

	/**
	 * The first argument is the audio index and the second the video index; both are stored as
	 * given, without range checks.
	 */
	public void setAudioBitrateBound(int audioBitrateBoundIndex,int videoBitrateBoundIndex){
		SipController2.videoBitrateBoundIndex = videoBitrateBoundIndex;
		SipController2.audioBitrateBoundIndex = audioBitrateBoundIndex;
	}

	public void setVideoBitrateBound(int videoFpsBoundIndex,int videoScreenSizeBoundIndex){
		SipController2.videoFpsBoundIndex = videoFpsBoundIndex;
		SipController2.videoScreenSizeBoundIndex = videoScreenSizeBoundIndex;
	}

	public void setIsDebugLog(boolean isDebugLog){
		SipController2.sipStarted=isDebugLog;
		Log.setShowDebugLog(SipController2.sipStarted);
	}

	public void setIsSendLogToApp(boolean isSendLogToApp){
		SipController2.registered = isSendLogToApp;
		Log.setSendToApp(SipController2.registered);
	}

	public void setIsOutputLogFile(boolean isOutputLogFile){
		SipController2.callConnected = isOutputLogFile;
		Log.setOuputFile(SipController2.callConnected);
	}

	public void setIsSaveLogToString(boolean isSaveLogToString){
		SipController2.muted = isSaveLogToString;
	}

	/**
	 * Reads back the same SipController2 field that setIsOutputLogFile writes.
	 */
	public boolean getIsOutputLogFile(){
		return SipController2.callConnected;
	}

	public boolean getIsSaveLogToString(){
		return SipController2.muted;
	}

	/**
	 * Returns the text that deleteLogString resets to an empty string.
	 */
	public String getLogString(){
		return SipController2.lastCalledNumber;
	}

	public void setIs100TryPlayLocalRing(boolean is100TryPlayLocalRing){
		SipController2.ringbackPlaying = is100TryPlayLocalRing;
	}

	public void setCertificateID(int certificateID){
		SipController2.callStateCode = certificateID;
	}

	public void setAppUUID(String appuuid) {
		SipController2.appuuid = appuuid;
	}

	public String getSDKVersion() {
		return SipController2.sdkVersion;
	}

	/**
	 * Yields null when sipClient is null, because the resulting NullPointerException is caught, or
	 * when the lookup itself throws.
	 */
	public CallState getCallState(String callId){
		CallState cs = null;
		try {
			cs = SipController2.sipClient.getCallState(callId);
			return cs;
		}
		catch (Exception e){
               return cs;
		}
	}

	public CallState getLastCallState(){
		Log.d(logTag, "getLastCallState");
		return SipController2.callState;
	}

	/**
	 * Like getCallState, this turns a missing sipClient into a null result instead of an
	 * exception.
	 */
	public RegisterState getRegisterState(){
		RegisterState rs = null;
		try {
			rs = SipController2.sipClient.getRegisterState();
			return rs;
		}
		catch (Exception e){
              return rs;
		}
	}

	/**
	 * Rates audio quality from packet loss: 0 means no client, no call in state 2, no audio
	 * stream, or an error. Loss above 8 gives 1, above 3 gives 2, and anything else gives 3. The
	 * cast truncates first, so a loss of 8.9 becomes 8 and gives 2, and 3.7 becomes 3 and gives 3.
	 */
	public int getRtpStatus(String to_callId){
		int rtpStatus = 0;
		try {
			if (SipController2.sipClient != null && SipController2.sipClient.getCallState(to_callId) != null &&
					SipController2.sipClient.getCallState(to_callId).getCallState()== 2 && SipController2.sipClient.audioRtp != null) {
				int pLossrate;
				// With RTCP enabled, loss comes from the RTCP monitor; otherwise it comes from the
				// audio RTP stream's own fraction-lost counter.
				if(RtcpManager.getInstance().isEnabled()){
					pLossrate = (int) RtcpMonitor.getInstance().getAudioPacketLossRate();
				}
				else{
					pLossrate = (int) SipController2.sipClient.audioRtp.getFractionLost();
				}
				Log.v(logTag, "Audio FractionLost=" + pLossrate);
				if( pLossrate > 8 ){
					rtpStatus = 1;
				}
				else if( pLossrate > 3 ){
					rtpStatus = 2;
				}
				else{
					rtpStatus = 3;
				}
			}
		} catch (Exception e) {
		}
		return rtpStatus;
	}

	public int getVideoBitRate(){
		return SipController2.jitterDelayMs;
	}

	/**
	 * Returns 301 for a null or empty number, 302 when no client exists, 303 while the register
	 * state is below 2, 310 when startCall fails, and 0 otherwise.
	 */
	public int doMakeCall(String call, boolean isVideo) {
		Log.d(logTag, (isVideo ? "doMakeACall(Video) : " : "doMakeACall(Audio) : ")+ call);
		if (call==null || call.equals(""))
			return 301;
		// Stored before the client checks, so the number is kept even when the call is rejected
		// with 302 or 303.
		SipController2.calledNumber = call;
		if (SipController2.sipClient == null){
			Log.d(logTag, "未進行註冊");
			return 302;
		}
		if (SipController2.sipClient.getRegisterState().getRegState()<2)
		{
			Log.d(logTag, "尚未註冊成功");
			return 303;
		}
		if (!SipController2.sipClient.startCall(call, isVideo)){
			return 310;
		}
		return 0;
	}

	/**
	 * Requires sipClient to exist; if it is null, the NullPointerException reaches the caller.
	 * Returns 320 when endCall reports failure.
	 */
	public int doEndCall(String callId) {//掛斷電話
		Log.d(logTag, "doReleaseCall, callID= " + callId);
		if (!SipController2.sipClient.endCall(callId)){
			return 320;
		}
		return 0;
	}

	public boolean doAcceptCall(String callId) {
		Log.d(logTag, "doAcceptACall, callID= " + callId);
		// When audioStarted is set, the flag is cleared, "#" is passed to
		// setCalledNumberDuringCall and ringing stops, and true is returned without calling
		// answerCall.
		if (SipController2.audioStarted) {
			SipController2.audioStarted = false;
			setCalledNumberDuringCall("#");
			SipController2.stopRingtoneAndVibrator();
		} else {
			if (!SipController2.answerCall(callId)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * isRemote only changes the log label here and is passed on to holdCall; a failed hold returns
	 * 410.
	 */
	public int doCallHold(String callId, boolean isRemote, boolean isOnHold){
		if(isRemote)
			Log.d(logTag, "doCallHold(Video) on_off: " + isOnHold);
		else
			Log.d(logTag, "doCallHold(Audio) on_off: " + isOnHold);
		if (!SipController2.sipClient.holdCall(callId, isRemote, isOnHold)){
			return 410;
		}
		return 0;
	}

	/**
	 * Returns 420 when forwardCall reports failure.
	 */
	public int doCallForward(String callId, String callTo){
		if (!SipController2.sipClient.forwardCall(callId, callTo))
			return 420;
		return 0;
	}


	/**
	 * This two-argument form sends through sendTextMessage, while the three-argument overload
	 * sends through sendInfoWithSdp with an explicit content type.
	 */
	public void doSendInfoWithSDP(String to_callId, String sdp){
		Log.d(logTag, "doSendInfo, callID= " + to_callId+", sdpData= " + sdp);
		SipController2.sipClient.sendTextMessage(to_callId, sdp) ;
	}

	public void doSendInfoWithSDP(String to_callId,String content_type, String sdp){
		Log.d(logTag, "doSendInfo, callID= " + to_callId+", cType= " + content_type + ", sdpData= " + sdp);
		SipController2.sipClient.sendInfoWithSdp(to_callId, content_type, sdp) ;
	}

	public void doSendMessageWithSDP(String to_callId,String sdp){
		Log.d(logTag, "doSendMessage, callID= " + to_callId+", sdpData= " + sdp);
		SipController2.sipClient.sendMessageWithSdp(to_callId, sdp) ;
	}

	public List<CallLogItem> readLogs() {
		List<CallLogItem> callLogList;
		callLogList = SipController2.getCallLogs();
		return  callLogList;
	}

	public boolean deleteLogFile(String fileName){
		boolean fileDelete = false;
		fileDelete = SipController2.deleteLogFile2(fileName);
		return fileDelete;
	}

	public void deleteLogString(){
		SipController2.lastCalledNumber = "";
	}

	public void deleteLog(int dataId){
		SipController2.deleteCallLog(dataId);
	}

	public void deleteLogs(List<Integer> callLogList){
		SipController2.deleteCallLogs(callLogList);
	}

	/**
	 * Arguments are reordered for addCallLog: recordFile moves before SendCallLogToApp, and
	 * callOutXY moves to the end.
	 */
	public void writeCallLog(final int user_action, final String calledNumber, final long spentCallingTime, final long ts,
							 final boolean VideoCall, final String callOutXY, final boolean SendCallLogToApp,final String recordFile){
		SipController2.addCallLog(user_action, calledNumber, spentCallingTime, ts, VideoCall, recordFile, SendCallLogToApp, callOutXY);
	}

	/**
	 * The first codec replaces the list through setCall and later codecs are appended through
	 * addCall; only 8 (PCMA), 0 (PCMU) and 111 (opus) are accepted. For example, {111, 8} yields
	 * opus, PCMA and then telephone-event 101. For {0, 9}, PCMU is already set when 112 is
	 * returned, and telephone-event is not appended.
	 */
	public int setCodecs(int[] codecs){
		Log.d(logTag, "setCodecs()");
		// With no codecs, the list is set to telephone-event alone, and 111 is returned.
		if(codecs == null || codecs.length == 0){
			Log.e(logTag, "沒有可用的Codec");
			SipController2.setCall(101, "telephone-event");
			return  111;// 'No codec available!',
		}
		for(int i=0;i<codecs.length;i++){
			if(i == 0){
				if(codecs[0] == 8){
					SipController2.setCall(8, "PCMA");
				}
				else if(codecs[0] == 0){
					SipController2.setCall(0, "PCMU");
				}
				else if(codecs[0] == 111){
					SipController2.setCall(111, "opus");
				}
				else{
					return  112;// 'Codec not supported!'
				}
			}
			else{
				if(codecs[i] == 8){
					SipController2.addCall(8, "PCMA");
				}
				else if(codecs[i] == 0){
					SipController2.addCall(0, "PCMU");
				}
				else if(codecs[i] == 111){
					SipController2.addCall(111, "opus");
				}
				else{
					return  112;// 'Codec not supported!'
				}
			}
		}
		SipController2.addCall(101, "telephone-event");
		return 0;
	}

	/**
	 * stopProgram runs in both branches; the result is 203 when the register state is not 2, and 0
	 * otherwise. A null sipClient throws before either branch.
	 */
	public int doSipUnRegister(){
		Log.d(logTag, "doSipUnRegister");
		if (SipController2.sipClient.getRegisterState().getRegState()!= 2)
		{
			SipController2.stopProgram(SipController2.getContext());
			return 203;
		}
		SipController2.stopProgram(SipController2.getContext());
		return 0;
	}

    /**
     * Depends on setSipAccount having stored sipParameter. It returns 201 when no parameter
     * exists, 202 when the account name, password or server host is null, and 0 once the program
     * has been started or restarted.
     */
    public int doSipRegister(){
		Log.d(logTag, "doSipRegister");
		if (SipController2.sipParameter == null)
		{
			Log.d(logTag, "doSipRegister fail: define.SipParam == null");
			SipController2.showShortToast("無註冊資訊");
			return 201;
		}
		if(SipController2.sipParameter.getAssignName() == null ||
				SipController2.sipParameter.getImspd() == null ||
				SipController2.sipParameter.getServerhost() == null)
		{
			Log.d(logTag, "doSipRegister fail: one of SipParam is null");
			SipController2.showShortToast("註冊資訊有誤");
			return 202;
		}
		// An existing client is restarted rather than started a second time; in that case the
		// stored parameter is not passed here.
		if (SipController2.sipClient!=null)
		{
			SipController2.restartProgram(SipController2.getContext());
		}
		else
		{
			SipController2.startProgram(SipController2.getContext(), SipController2.sipParameter);
		}
		return 0;
    }

	/**
	 * This and every other add or remove listener method below need a non-null sipClient;
	 * otherwise a NullPointerException propagates and no code is returned.
	 */
	public int addRegistrationStatesListener(RegisterStateListener registerStateListener) {
		Log.d(logTag, "addRegistrationStatesListener");
		SipController2.sipClient.addRegisterStateListener(registerStateListener);
		return 0;
	}

    public int removeRegistrationStatesListener(RegisterStateListener registerStateListener) {
		Log.d(logTag, "removeRegistrationStatesListener");
		SipController2.sipClient.removeRegisterStateListener(registerStateListener);
		return 0;
    }

    public int addCallStatesListener(CallStateListener callStateListener) {
		Log.d(logTag, "addCallStatesListener");
		SipController2.sipClient.addCallStateListener(callStateListener);
		return 0;
    }

    public int removeCallStatesListener(CallStateListener callStateListener) {
		Log.d(logTag, "removeCallStatesListener");
		SipController2.sipClient.removeCallStateListener(callStateListener);
		return 0;
    }

	public int addVideoStatesListener(VideoStateListener videoStateListener) {
		Log.d(logTag, "addVideoStatesListener");
		SipController2.sipClient.addVideoStateListener(videoStateListener);
		return 0;
	}

	public int removeVideoStatesListener(VideoStateListener videoStateListener) {
		Log.d(logTag, "removeVideoStatesListener");
		SipController2.sipClient.removeVideoStateListener(videoStateListener);
		return 0;
	}

	public int callHold(){
		Log.d(logTag, "callHold");
		return 0;
	}

	/**
	 * Needs setRemoteGLSurfaceView to have built remoteRenderer first.
	 */
	public int doSnapAnImage(){
		Log.d(logTag, "doSnapAnImage");
		remoteRenderer.takeSnapshot();
		return 0;
	}

	public int addSipInfoListener(SdkEventListener sdkEventListener) {
		Log.d(logTag, "addSipInfoListener");
		SipController2.sipClient.addGeneralListener(sdkEventListener);
		return 0;
	}

	public int removeSipInfoListener(SdkEventListener sdkEventListener) {
		Log.d(logTag, "removeSipInfoListener");
		SipController2.sipClient.removeGeneralListener(sdkEventListener);
		return 0;
	}

	/**
	 * Listeners are registered per notice type, so removal must pass the same notice_type to find
	 * them.
	 */
	public int addSingleEventListener(int notice_type, SinglelEventListener singlelEventListener) {
		Log.d(logTag, "addSinglelEventListener");
		SipController2.sipClient.addSingleEventListener(notice_type, singlelEventListener);
		return 0;
	}

	public int removeSingleEventListener(int notice_type, SinglelEventListener singlelEventListener) {
		Log.d(logTag, "removeSinglelEventListener");
		SipController2.sipClient.removeSingleEventListener(notice_type, singlelEventListener);
		return 0;
	}

	/**
	 * Checks run in order and the first failure is returned: 101 when transport is outside 1 to 4,
	 * 102 to 104 for an empty account, password or server, 105 for the port, and 106 for a missing
	 * proxy when isProxy is true. The parameter is replaced only when every check passes.
	 */
	public int setSipAccount(int transportMode, boolean isProxy, String sipAccount, String sipPswd,
							 String sipServer, String sipProxy, int sipServerPort) {
		Log.d(logTag, "setSipAccount"
				+ " sipAccount: " + sipAccount
				+ ",sipServer:" + sipServer
				+ ",sipProxy:" + sipProxy
				+ ",sipServerPort:" + sipServerPort);
		if(transportMode < 1 || transportMode > 4){
			return 101;//"Initialization FAILED: Invalid transport type;",
		}
		// sipaccount 空白
		if(sipAccount == null || sipAccount.equals("")){
			return 102;//"Initialization FAILED: Invalid sip name;",
		}
		// sipPswd 空白
		if(sipPswd == null || sipPswd.equals("")){
			return 103;//"Initialization FAILED: Invalid sip pass;",
		}
		// sipServer 空白
		if(sipServer == null || sipServer.equals("")){
			return 104;//"Initialization FAILED: Invalid serverhost;",
		}
		// sipServerPort <= 25 或 > 65535
		if(sipServerPort <= 25 || sipServerPort > 65535){
			return 105;//"Initialization FAILED: Invalid server port;",
		}
		// 有使用Proxy 且 Proxy Server 為空
		if(isProxy && ( sipProxy == null || sipProxy.equals(""))){
			return 106;//"Initialization FAILED: Invalid proxy address;",
		}

		SipController2.sipParameter = new SipParameter(transportMode, isProxy, false,
				sipAccount, sipPswd, sipServer, sipProxy, sipServerPort);
		return 0;
	}

	public String getSipServerIP() {
		Log.d(logTag, "getSipServerIP");
		if(SipController2.sipParameter != null)
			return SipController2.sipParameter.getServerhost();
		else
			return null;
	}

	/**
	 * Maps stored transport 1, 2 and 3 to UDP, TCP and TLS; transport 4, which setSipAccount also
	 * accepts, falls through to null.
	 */
	public String getProtocolType() {
		Log.d(logTag, "getSipServerPort");
		if(SipController2.sipParameter != null){
			if(SipController2.sipParameter.getProtocolType() == 1) return "UDP";
			else if(SipController2.sipParameter.getProtocolType() == 2) return "TCP";
			else if(SipController2.sipParameter.getProtocolType() == 3) return "TLS";
		}
		return null;
	}

	public String getSipServerPort() {
		Log.d(logTag, "getSipServerPort");
		if(SipController2.sipParameter != null)
			return String.valueOf(SipController2.sipParameter .getServerPort() );
		else
			return null;
	}

	public String getSipProxyIP() {
		Log.d(logTag, "getSipProxyIP");
		if(SipController2.sipParameter != null)
			return SipController2.sipParameter.getSipproxy();
		else
			return null;
	}

	public String getSipAccount() {
		Log.d(logTag, "getSipAccount");
		if(SipController2.sipParameter != null)
			return SipController2.sipParameter.getAssignName();
		else
			return null;
	}

	public String getSipPswd() {
		Log.d(logTag, "getSipPswd");
		if(SipController2.sipParameter != null)
			return SipController2.sipParameter.getImspd();
		else
			return null;
	}
	
	/**
	 * Stores the display's rotation constant, read from the activity's default display, for the
	 * video code that uses SipController2.screenRotation.
	 */
	public void setCemaraOrientation(final Activity mActivity) {
		Log.d(logTag, "setCemaraOrientation");
		SipController2.screenRotation= mActivity.getWindowManager().getDefaultDisplay().getRotation();
	}

	/**
	 * Releases the camera, records the new rotation and, when a video stream exists, restarts the
	 * camera on a separate thread after 500 ms. setCamera(true) therefore runs off the caller's
	 * thread.
	 */
	public void changeOrientationVideoCall(final Activity mActivity) {
		getInstance().setCamera(false);
		setCemaraOrientation(mActivity);
		if (SipController2.sipClient.videoRtp != null) {
			// turn the camera back on after the rotation has been applied
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The pause separates camera release from the restart; an interrupt skips
						// the restart.
						Thread.sleep(500);
						getInstance().setCamera(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}

	public int setCallBackAudio(final int on_off){
		Log.d(logTag, "setCallHoldAudio : "+ on_off);
		return 0;
	}

	public int setCallHoldAudio(final int on_off){
		Log.d(logTag, "setCallHoldAudio : "+ on_off);
		return 0;
	}

	public int muteAudio(){
		Log.d(logTag, "muteAudio : ");
		return 0;
	}

	/**
	 * Without initContext, audioManager is null, and the resulting exception is only logged.
	 */
	public void setSpeaker(boolean isSpeaker) {
		try {
			Log.d(logTag, "isSpeaker: " + isSpeaker);
			if (isSpeaker)
				audioManager.setSpeakerphoneOn(true);
			else
				audioManager.setSpeakerphoneOn(false);
		}catch (Exception e){
			Log.d(logTag, "setSpeaker Exception:"+e.toString());
		}
	}

	/**
	 * Reports false both when the speaker is off and when audioManager is missing.
	 */
	public boolean isSpeakerOn(){
        boolean boolSpeaker = false;
        try {
            if (audioManager.isSpeakerphoneOn()) {
                Log.d(logTag, "isSpeakerphoneOn: Speaker On!");
                boolSpeaker = true;
            } else {
                Log.d(logTag, "isSpeakerphoneOn: Speaker Off!");
                boolSpeaker = false;
            }
        }catch (Exception e){
        }
        return boolSpeaker;
	}

	/**
	 * With no client or no audio RTP stream, the exception is logged and the mute state is left as
	 * it was.
	 */
	public void setMute(boolean isMute) {
		try
		{
			if(isMute){
				SipController2.sipClient.audioRtp.setMute(true);
				Log.d(logTag, "Set Mute OK");
			}
			else{
				SipController2.sipClient.audioRtp.setMute(false);
				Log.d(logTag, "Set UnMute OK");
			}
		}
		catch (Exception e)
		{
			Log.d(logTag, "setMute Exception:"+e.toString());
		}
	}

	/**
	 * False is also the answer when there is no client or audio stream.
	 */
	public boolean isMuteOn() {
        boolean boolMute = false;
        try {
            if (SipController2.sipClient.audioRtp.isMuted()) {
                Log.d(logTag, "Mute On!");
                boolMute = true;
            } else {
                Log.d(logTag, "Mute Off!");
                boolMute = false;
            }
        }catch (Exception e){
        }
        return boolMute;
	}

	/**
	 * Sends a re-INVITE asking for video; changeAudio sends the same request with false. The log
	 * line only reports whether a video stream currently exists.
	 */
	public void changeVideo(String callId){
		Log.d(logTag, "changeVideo()");
		Log.d(logTag, SipController2.sipClient.videoRtp == null?"define.tlSipC.videoRtp == null":"define.tlSipC.videoRtp != null");
		SipController2.sipClient.sendReinvite(callId, true);
	}

	public void changeAudio(String callId) {
		Log.d(logTag, "changeAudio()");
		Log.d(logTag, SipController2.sipClient.videoRtp == null?"define.tlSipC.videoRtp == null":"define.tlSipC.videoRtp != null");
		SipController2.sipClient.sendReinvite(callId, false);
	}

	public void setLocalViewSurface(android.view.SurfaceView localViewSurface) {
		Log.d(logTag, "setLocalViewSurface");
		Log.d(logTag,localViewSurface==null?"setLocalViewSurface1 null":"setLocalViewSurface1 not null");
		this.localViewSurface = localViewSurface;
	}

	public SurfaceView getLocalViewSurface() {
		Log.d(logTag, "getLocalViewSurface");
		if (localViewSurface == null)
			Log.d(logTag, "getLocalViewSurface = null");
		return localViewSurface;
	}

	/**
	 * Building a new renderer for each new view keeps remoteRenderer paired with the view it draws
	 * on. Setting the GLES 2 client version must happen before setRenderer, as GLSurfaceView
	 * requires. Under RENDERMODE_WHEN_DIRTY, frames are drawn only when a render is requested, not
	 * continuously.
	 */
	public void setRemoteGLSurfaceView(final GLSurfaceView remoteGLSurfaceView) {
		Log.d(logTag, "setRemoteGLSurfaceView");
		if (this.remoteGLSurfaceView == remoteGLSurfaceView) {
			Log.d(logTag, "setRemoteGLSurfaceView duplicated!!! skip");
		} else {
			this.remoteGLSurfaceView = remoteGLSurfaceView;
			try {
				this.remoteGLSurfaceView.setEGLContextClientVersion(2);
				remoteRenderer = new RemoteVideoRenderer(this.remoteGLSurfaceView);
				this.remoteGLSurfaceView.setRenderer(remoteRenderer);
				this.remoteGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			}catch (Exception e){
				Log.d(logTag, "setRemoteGLSurfaceView error");
				e.printStackTrace();
			}
			Log.d(logTag, "remoteGLSurfaceView.isHardwareAccelerated()"+this.remoteGLSurfaceView.isHardwareAccelerated());
		}
	}

	/**
	 * Valid only after setRemoteGLSurfaceView has created remoteRenderer.
	 */
	public Surface getRemoteSurface() {
		return remoteRenderer.getSurface();
	}

	/**
	 * Starts or releases the camera through the video stream's camera controller. Without a video
	 * stream, only "Not Video Call" is logged, and any exception is logged rather than thrown.
	 */
	public void setCamera(boolean isOn) {
		try
		{
			if(isOn)
			{
				if(SipController2.sipClient.videoRtp != null) {
					SipController2.sipClient.videoRtp.getCameraController().startCamera();
					Log.d(logTag, "Set Camera On");
					return;
				}
			}
			else
			{
				if(SipController2.sipClient.videoRtp != null)
				{
					SipController2.sipClient.videoRtp.getCameraController().releaseCamera();
					Log.d(logTag, "Set Camera Off");
					return;
				}
			}
			Log.d(logTag, "Not Video Call");
		}
		catch (Exception e)
		{
			Log.d(logTag, "setCamera Exception:"+e.toString());
		}
	}

	/**
	 * Does nothing when there is no video stream, but a null sipClient throws.
	 */
	public void changeCamera()
	{
		if(SipController2.sipClient.videoRtp != null)
		{
			SipController2.sipClient.videoRtp.getCameraController().changeCamera();
		}
	}

	/* mark calling number after call is connected */ 
	public void setCalledNumberDuringCall(String calledNumberDuringCall) {
		// Forwards the string to sipClient.onRegisterError; doAcceptCall passes "#" here.
		SipController2.sipClient.onRegisterError(calledNumberDuringCall) ;
	}

	public int addSDKLogListener(SDKLogListener sdkLogListener) {
		Log.d(logTag, "addSDKLogListener");
		Log.addSDKLogListener(sdkLogListener);
		return 0;
	}

	public  int removeSDKLogListener(SDKLogListener sdkLogListener) {
		Log.d(logTag, "removeSDKLogListener");
		Log.removeSDKLogListener(sdkLogListener);
		return 0;
	}

	/**
	 * A null or empty path is ignored and keeps the previous certificate. The file's bytes are kept in
	 * SipController2.inputStream, which each TLS connection reads again; a missing file is logged and
	 * leaves that field unchanged.
	 */
	public  void setCertificatePath(String absCertPath) {
		if(absCertPath == null || absCertPath.equals("")){
			return;
		}
		File filePath = new File(absCertPath);
		try {
			// The whole file is read into memory at once; java.nio.file.Files is available on
			// Android only from API level 26.
			SipController2.inputStream = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(filePath.toPath()));
			Log.d(logTag, "Set TLS certificates Success!!");
		} catch (IOException e) {
			Log.d(logTag, "setCertificatePath IOException: " + e.toString());
		}
	}

	public String getEncryptKey1(){
		return encryptKeyProvider.getCs210Key();
	}

	public String getEncryptKey2(){
		return encryptKeyProvider.getEcallKey();
	}

	public String getEncryptKey3(){
		return encryptKeyProvider.getNorvatoKey();
	}

	/**
	 * Both ports must lie between 100 and 65530, and start must not exceed end. For example, 10000
	 * and 20000 are stored, 20000 and 10000 return 121, and equal ports are allowed.
	 */
	public int setRTPPortRange(int start_port, int end_port){
		if(start_port < 100 || end_port < 100 || start_port > 65530 || end_port > 65530 || (start_port > end_port)){
			return 121;
		}
		SipController2.udpPortStart = start_port;
		SipController2.udpPortEnd = end_port;
		return 0;
	}

	public void showVersion() {
		Log.d(logTag,"version : " + getSDKVersion());
	}

	/**
	 * Any exception from starting the ringtone or vibrator is silently dropped; stopRingAndVibrate
	 * below does the same.
	 */
	public void startRingAndVibrate(int user_action)
	{
		try
		{
			SipController2.startRingtoneAndVibrator(user_action);
		}
		catch (Exception e)
		{
		}
	}

	public void stopRingAndVibrate()
	{
		try
		{
			SipController2.stopRingtoneAndVibrator();

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Lists JPEG output sizes of camera id "0" and logs each one. A CameraAccessException leaves
	 * the empty array to be returned, but any other exception reaches the caller.
	 */
	public Size[] getVideoSizes(){
		Size [] localCamera = new Size[0];
		try{

			CameraManager cameraManager = (CameraManager)SipController2.getContext().getSystemService(Context.CAMERA_SERVICE);
			CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics("0");
			StreamConfigurationMap streamConfigurationMap =  characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			localCamera = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
			for(int dex = 0; dex < localCamera.length; dex++)
			{
				Size LocalSize = localCamera[dex];
				Log.e(logTag, "Camera getSupportedPreviewSizes -> "+LocalSize.getWidth()+":"+LocalSize.getHeight());
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return localCamera;
	}

	/**
	 * Codes 1 to 4 select 320x240, 640x480, 1280x720 and 1920x1080, and any other code falls back
	 * to 320x240; code 3, for example, sets width 1280 and height 720. The bitrate goes into
	 * jitterDelayMs.
	 */
	public void setVideoResolution(int resolution, int bitrate) {
		if(resolution == 1){//320*240
			SipController2.videoHeight = 240;
			SipController2.videoWidth = 320;
		}
		else if(resolution == 2){//640*480
			SipController2.videoHeight = 480;
			SipController2.videoWidth = 640;
		}
		else if(resolution == 3){//1280*720
			SipController2.videoHeight = 720;
			SipController2.videoWidth = 1280;
		}
		else if(resolution == 4){//1920*1080
			SipController2.videoHeight = 1080;
			SipController2.videoWidth = 1920;
		}
		else{//320*240
			SipController2.videoHeight = 240;
			SipController2.videoWidth = 320;
		}
		SipController2.jitterDelayMs = bitrate;
		Log.d(logTag,"setVideoResolution"
				+" define.videoWidth : " + SipController2.videoWidth
				+",define.videoHeight : " + SipController2.videoHeight
				+",define.videoBitRate : " + SipController2.jitterDelayMs);
	}

	/**
	 * Width, height and bitrate are stored exactly as given, without range checks.
	 */
	public void setVideoResolution(int W75, int HEIGHT75, int bitrate) {
		SipController2.videoWidth = W75;
		SipController2.videoHeight = HEIGHT75;
		SipController2.jitterDelayMs = bitrate;
		Log.d(logTag,"setVideoResolution"
				+" define.videoWidth : " + SipController2.videoWidth
				+",define.videoHeight : " + SipController2.videoHeight
				+",define.videoBitRate : " + SipController2.jitterDelayMs);
	}

	public void setVideoMaxFps(int fps) {
		SipController2.videoMaxFps = fps;
	}

	/**
	 * Shuts the SDK down through quitProgram, using the context stored by initContext.
	 */
	public void stop() {
		Log.d(logTag, "stop");
		SipController2.quitProgram(SipController2.getContext());
	}
	
	/**
	 * Only forwards the flag to SrtpManager's setReceiverReady.
	 */
	public void enableSrtp(boolean enable){
		Log.d(logTag, "enableSrtp: "+enable);
		SrtpManager.getInstance().setReceiverReady(enable);
	}

	public void enableDropMutePacket(boolean enable) {
		Log.d(logTag, "enableDropMutePacket: " + enable);
		SipController2.contactsLoaded = enable;
	}

	/**
	 * Besides switching RTCP, this flag changes where getRtpStatus reads its packet-loss figure.
	 */
	public  void enableRtcp(boolean enable) {
		Log.d(logTag, "enableRtcp: "+enable);
		RtcpManager.getInstance().setEnabled(enable);
	}

	public  void addRtcpChangedListener(RtcpMonitor.RtcpChangedListener rtcpListener) {
		RtcpMonitor.getInstance().addListener(rtcpListener);
	}

	public  boolean removeRtcpChangedListener(RtcpMonitor.RtcpChangedListener rtcpListener) {
		return RtcpMonitor.getInstance().removeListener(rtcpListener);
	}

	/**
	 * Writes the bitmap as a PNG named with the current millisecond time to the external storage
	 * root. The quality argument 100 has no effect for PNG, which is lossless. Errors are only
	 * printed, and the stream is closed in finally even when the write fails.
	 */
	public void captureScreen(Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(
					new File(Environment.getExternalStorageDirectory().toString(),
							"SCREEN" + System.currentTimeMillis() + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Log.e(logTag,"captureScreen() error: "+e.toString());
				}
			}
		}
	}
}
