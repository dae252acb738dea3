/*
 * Mutable event with an int type and a string payload. The type starts at 0, which matches neither
 * TYPE_ONE nor TYPE_TWO, and the string starts empty.
 */
package com.norvato.tlsipsdk.object;

public class SingleEvent {
    public static final int TYPE_ONE = 0x0001;
    public static final int TYPE_TWO = 0x0002;
    private int eventType = 0;
    private String eventString = "";

    public String getEventString() {
        return eventString;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventString(String eventString) {
        this.eventString = eventString;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
}
