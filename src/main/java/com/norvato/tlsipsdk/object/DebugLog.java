/*
 * Wraps a single mutable log string, set at construction and replaceable through its setter.
 */
package com.norvato.tlsipsdk.object;

public class DebugLog {
    private String debugLog;

    public DebugLog(String debugLog) {
        this.debugLog = debugLog;
    }

    public String getDebugLog() {
        return debugLog;
    }

    public void setDebugLog(String debugLog) {
        this.debugLog = debugLog;
    }
}
