/*
 * Immutable value object holding what one recognition or wake-up pass produced: all eight values
 * are set once by the constructor and only read back through getters. Because it implements
 * LocalRecognitionResult, it can be passed wherever a local result is expected. ElvisResultFilter
 * takes it in and hands a result back out.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

/** A recognition or wake-up result: the alternatives, the gate confidence and, for wake-up, its timing (-1: none). */
public class ElvisResult implements LocalRecognitionResult {
    private final ElvisNbestList _choiceList;
    private final int _gateConfidence;
    private final long _wakeupStartTimestamp;
    private final long _wakeupEndTimestamp;
    private final long _wakeupCommandStartTimestamp;
    private final long _wakeupCommandEndTimestamp;
    private final int _wakeupStatus;
    private final String _miscLogging;

    public ElvisResult(ElvisNbestList choiceList, int gateConfidence, long wakeupStartTimestamp,
            long wakeupEndTimestamp, long wakeupCommandStartTimestamp, long wakeupCommandEndTimestamp,
            int wakeupStatus, String miscLogging) {
        _choiceList = choiceList;
        _gateConfidence = gateConfidence;
        _wakeupStartTimestamp = wakeupStartTimestamp;
        _wakeupEndTimestamp = wakeupEndTimestamp;
        _wakeupCommandStartTimestamp = wakeupCommandStartTimestamp;
        _wakeupCommandEndTimestamp = wakeupCommandEndTimestamp;
        _wakeupStatus = wakeupStatus;
        _miscLogging = miscLogging;
    }

    public ElvisNbestList getChoiceList() {
        return _choiceList;
    }

    public int getChoiceCount() {
        // getChoiceList may return null; this count treats that as no choices, so such a result
        // reports 0.
        return _choiceList == null ? 0 : _choiceList.size();
    }

    public int getGateConfidence() {
        return _gateConfidence;
    }

    public long getWakeupStartTimestamp() {
        return _wakeupStartTimestamp;
    }

    public long getWakeupEndTimestamp() {
        return _wakeupEndTimestamp;
    }

    public long getWakeupCommandStartTimestamp() {
        return _wakeupCommandStartTimestamp;
    }

    public long getWakeupCommandEndTimestamp() {
        return _wakeupCommandEndTimestamp;
    }

    public int getWakeupStatus() {
        return _wakeupStatus;
    }

    public String getMiscLogging() {
        return _miscLogging;
    }
}
