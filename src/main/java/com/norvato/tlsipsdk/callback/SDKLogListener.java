/*
 * Declares the callback through which SDK log messages reach a listener, each wrapped in a
 * DebugLog object.
 */
package com.norvato.tlsipsdk.callback;

import com.norvato.tlsipsdk.object.DebugLog;

import java.util.EventListener;

/**
 * Listener for debug Log Message
 */

public interface SDKLogListener extends EventListener {
	void notifyLogFromSDK(DebugLog event);
}
