/*
 * Tracks one media-play request for a call. It holds the call ID, source URI and destination,
 * media entries kept in four parallel vectors, IVR entries kept in three more, a prompt, a current
 * index, a repeat count and six status flags. addMedia and addIvrEntry append to their vectors
 * together, so entry i of each list describes the same item. The flags start false and change only
 * through their setters, and nothing checks that they agree with each other.
 */
package com.norvato.tlsipsdk.object;

import com.norvato.tlsipsdk.session.SipController2;

import java.util.Vector;

public class MediaPlayInfo {
    private String callId="";
    private String destination;
    private String sourceUri="";
    /**
     * mediaUris, mediaTypes, mediaPriorities and mediaOffsets stay the same length only while
     * addMedia is their only writer. getMediaUris and getMediaPriorities hand out the live
     * vectors, so adding or removing through them breaks that alignment.
     */
    private Vector<String> mediaUris=new Vector<String>();
    private Vector<String> mediaTypes=new Vector<String>();
    private Vector<String> mediaOffsets=new Vector<String>();
    private Vector<String> ivrNames=new Vector<String>();
    private Vector<String> ivrValues=new Vector<String>();
    private Vector<String> ivrLabels=new Vector<String>();
    private Vector<Integer> mediaPriorities=new Vector<>() ;
    private String prompt="";
    private boolean started;
    private boolean paused;
    private boolean completed;
    private boolean cancelled;
    private int repeatCount = 0;
    private boolean interrupted;
    /**
     * Not bounded against mediaUris.size(). Callers must keep it in range before indexing.
     */
    private int currentIndex =0;
    private boolean failed;

    public MediaPlayInfo(String callId, String sourceUri,String destination) {
        this.callId = callId;
        this.sourceUri=sourceUri;
        this.destination=destination;
        started = false;
        paused = false;
        completed = false;
        interrupted = false;
        failed = false;
        cancelled = false;
    }

    public String getCallId() {
        return callId;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The URI is trimmed and then passed through SipController2.normalizeNumber before it is
     * stored, so the stored value can differ from the argument. A null mediaUri throws at trim().
     * The type is always stored as "1" and the offset as "0".
     */
    public void addMedia(String mediaUri,int priority){
        mediaUri=SipController2.normalizeNumber(mediaUri.trim());
        mediaUris.add(mediaUri);
        mediaTypes.add(String.valueOf(1));
        mediaPriorities.add(priority);
        mediaOffsets.add("0");
    }

    /**
     * The three values are stored as given, including nulls, at the same index in their vectors.
     */
    public void addIvrEntry(String IvrName,String IvrValue,String IvrLabel){
        ivrNames.add(IvrName);
        ivrValues.add(IvrValue);
        ivrLabels.add(IvrLabel);
    }

    public void setStarted(boolean b) {
        started = b;
    }
    public  boolean isStarted() {
      return  started;
    }

    public void setPaused(boolean b) {
        paused=b;
    }

    public void setRepeatCount(int mRepeat) {
        repeatCount = mRepeat;
    }

    public String getPrompt() {
        return  prompt;
    }
    public void setCompleted(boolean b) {
        completed=b;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setInterrupted(boolean b) {
        interrupted=b;
    }

    public String getSourceUri() {
        return sourceUri;
    }

    public void setFailed(boolean b) {
        failed=b;
    }

    public String getDestination() {
        return destination;
    }

    public void setCancelled(boolean b) {
        cancelled=b;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Vector<String> getMediaUris() {
        return mediaUris;
    }

    public Vector<Integer> getMediaPriorities() {
        return mediaPriorities;
    }

    public Vector<String> getIvrNames() {
        return ivrNames;
    }
}
