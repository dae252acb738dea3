/*
 * Declares the callback through which general SDK events reach a listener, each carried in a
 * TextHolder.
 */
package com.norvato.tlsipsdk.callback;

import com.norvato.tlsipsdk.object.TextHolder;

import java.util.EventListener;

/**
 * Listener for events from SDK.
 */

public interface SdkEventListener extends EventListener {
	void onSdkEvent(TextHolder e);
}
