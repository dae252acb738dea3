/*
 * Immutable holder for a microphone count and five on/off switches, all fixed at construction and
 * only read back through getters.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

/** What the signal enhancement is to do, for Sse.initialize. */
public class SseInitParam {
    private final int _micNum;
    private final boolean _echoCancel;
    private final boolean _nr;
    private final boolean _beamForming;
    private final boolean _pic;
    private final boolean _forVoconASR;

    public SseInitParam(int micNum, boolean echoCancel, boolean nr, boolean beamForming, boolean pic,
            boolean forVoconASR) {
        // Stored as given; micNum is not range-checked.
        _micNum = micNum;
        _echoCancel = echoCancel;
        _nr = nr;
        _beamForming = beamForming;
        _pic = pic;
        _forVoconASR = forVoconASR;
    }

    public int getMicNum() {
        return _micNum;
    }

    public boolean isEchoCancelOn() {
        return _echoCancel;
    }

    public boolean isNrOn() {
        return _nr;
    }

    public boolean isBeamFormingOn() {
        return _beamForming;
    }

    public boolean isPicOn() {
        return _pic;
    }

    public boolean isForVoconASR() {
        return _forVoconASR;
    }
}
