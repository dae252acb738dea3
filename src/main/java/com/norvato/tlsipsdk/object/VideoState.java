/*
 * Holds a video width and height, a video-notify flag and a call ID, which start at 0, false and
 * null and change only through their setters. Nothing ties the size to a call other than the
 * callID the caller stores.
 */
package com.norvato.tlsipsdk.object;

public class VideoState {
    private int videoWidth = 0, videoHeight = 0;
    private boolean isVideoNotify = false;
    private String callID = null;

    public String getCallID() {
        return callID;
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

    public void setCallID(String callID) {
        this.callID = callID;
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
