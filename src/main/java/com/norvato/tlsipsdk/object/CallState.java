/*
 * Mutable snapshot of one call. It is created with only its state code and filled in afterward
 * through setters: the parties, SIP code, timing, a CallSession, call ID, speaker, mute, hold and
 * video flags, four bandwidth counters and the video size. Only getBandWidth combines fields, and
 * it just formats the four bandwidth values into one string. State codes and call types are plain
 * ints that this class does not interpret.
 */
package com.norvato.tlsipsdk.object;

import com.norvato.tlsipsdk.communication.CallSession;

public class CallState {
    /**
     * This is the only field the constructor sets. Every other field starts at its declared
     * default.
     */
    private int callState;
    private int callType = 0;
    /**
     * Defaults to true, so an object counts as the caller side until setIsCaller(false) is called.
     */
    private boolean isCaller = true;
    private int lastCallState = 0;
    private String callFrom = null;
    private String callTo = null;
    private String sipCode = null;
    private boolean isVideoCall = false;
    private boolean isRemoteVideoPortZero = false;
    /**
     * Both times stay 0 until they are set, in whatever unit the caller stores.
     */
    private long callStartTime = 0;
    private long callEndTime = 0;
    //session
    private CallSession sipSession = null;
    private String callID = null;

    //function
    private boolean isSpeakOn = false;
    private boolean isMute = false;
    private boolean isCallHold = false;
    /**
     * Exposed through isVideoNotify/setVideoNotify rather than the getIs/setIs pattern that the
     * other flags use.
     */
    private boolean isVideoNotify = false;

    //bandwidth
    private long audioBW_send = 0;
    /**
     * The bandwidth values are stored as given. getBandWidth labels them kbps, but no conversion
     * happens here.
     */
    private long audioBW_receive = 0;
    private long videoBW_send = 0;
    private long videoBW_receive = 0;
    private int videoHeight = 0;
    /**
     * Width and height stay 0 until they are set.
     */
    private int  videoWidth=0 ;

    public CallState(int callState) {
        this.callState = callState;
    }

    public long getAudioBW_receive() {
        return audioBW_receive;
    }

    public long getAudioBW_send() {
        return audioBW_send;
    }

    /**
     * For example, audio send 64, audio receive 60, video send 512 and video receive 480 give
     * "Audio Send : 64 kbps, Audio Receive : 60 kbps, Video Send : 512 kbps, Video Receive : 480
     * kbps.".
     */
    public String getBandWidth() {
        return
                "Audio Send : " + audioBW_send +
                " kbps, Audio Receive : " + audioBW_receive +
                " kbps, Video Send : " + videoBW_send +
                " kbps, Video Receive : " + videoBW_receive +
                " kbps.";
    }

    public long getCallEndTime() {
        return callEndTime;
    }

    public String getCallFrom() {
        return callFrom;
    }

    public String getCallID() {
        return callID;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public int getCallState() {
        return callState;
    }

    public String getCallTo() {
        return callTo;
    }

    public int getCallType() {
        return callType;
    }

    public boolean getIsCallHold() {
        return isCallHold;
    }

    public boolean getIsCaller() {
        return isCaller;
    }

    public boolean getIsMute() {
        return isMute;
    }

    public boolean getIsRemoteVideoPortZero() {
        return isRemoteVideoPortZero;
    }

    public boolean getIsSpeakOn() {
        return isSpeakOn;
    }

    public boolean getIsVideoCall() {
        return isVideoCall;
    }

    public int getLastCallState() {
        return lastCallState;
    }

    public String getSipCode() {
        return sipCode;
    }

    public long getVideoBW_receive() {
        return videoBW_receive;
    }

    public long getVideoBW_send() {
        return videoBW_send;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public boolean isVideoNotify() {
        return isVideoNotify;
    }

    public void setAudioBW_receive(long audioBW_receive) {
        this.audioBW_receive = audioBW_receive;
    }

    public void setAudioBW_send(long audioBW_send) {
        this.audioBW_send = audioBW_send;
    }

    public void setCallEndTime(long callEndTime) {
        this.callEndTime = callEndTime;
    }

    public void setCallFrom(String callFrom) {
        this.callFrom = callFrom;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }

    /**
     * This setter does not copy the old value into lastCallState. Code that needs the previous
     * state must call setLastCallState before changing callState.
     */
    public void setCallState(int callState) {
        this.callState = callState;
    }

    public void setCallTo(String callTo) {
        this.callTo = callTo;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setIsCallHold(boolean isCallHold) {
        this.isCallHold = isCallHold;
    }

    public void setIsCaller(boolean isCaller) {
        this.isCaller = isCaller;
    }

    public void setIsMute(boolean isMute) {
        this.isMute = isMute;
    }

    public void setIsRemoteVideoPortZero(boolean isRemoteVideoPortZero) {
        this.isRemoteVideoPortZero = isRemoteVideoPortZero;
    }

    public void setIsSpeakOn(boolean isSpeakOn) {
        this.isSpeakOn = isSpeakOn;
    }

    public void setIsVideoCall(boolean isVideoCall) {
        this.isVideoCall = isVideoCall;
    }



    public void setLastCallState(int lastCallState) {
        this.lastCallState = lastCallState;
    }

    public void setSipCode(String sipCode) {
        this.sipCode = sipCode;
    }

    public void setVideoBW_receive(long videoBW_receive) {
        this.videoBW_receive = videoBW_receive;
    }

    public void setVideoBW_send(long videoBW_send) {
        this.videoBW_send = videoBW_send;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoNotify(boolean videoNotify) {
        isVideoNotify = videoNotify;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }
}
