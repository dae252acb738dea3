/*
 * Exposes an event's id, name and reference ids, and starts builders for events nested under it,
 * with or without a state.
 */
package com.ixnotec.dragon.toolkit.core.calllog;

import java.util.Map;

/** An event of the cloud call log, under which child events are recorded. */
public interface SessionEvent {
    SessionEventBuilder createChildEventBuilder(String name);

    SessionEventBuilder createChildEventBuilder(String name, String state);

    String getId();

    String getName();

    Map<String, String> getRefIds();
}
