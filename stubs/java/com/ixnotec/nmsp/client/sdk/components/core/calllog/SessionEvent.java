// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.components.core.calllog;

import java.util.Map;

public interface SessionEvent {
    /** The SDK's builder for a child event. */
    Object createChildEventBuilder(String name);

    Object createChildEventBuilder(String name, String state);

    String getId();

    String getName();

    Map<String, String> getRefIds();
}
