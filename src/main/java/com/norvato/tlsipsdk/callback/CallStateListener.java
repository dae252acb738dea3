/*
 * Declares the callback through which call state changes reach a registered listener as a
 * CallState object.
 */
package com.norvato.tlsipsdk.callback;

import com.norvato.tlsipsdk.object.CallState;

import java.util.EventListener;

/**
 * Listener for call status updates.
 */

public interface CallStateListener extends EventListener {
	void callStateChanged(CallState event);


}
