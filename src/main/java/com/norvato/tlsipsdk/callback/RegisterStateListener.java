/*
 * Declares the callback through which registration state changes reach a registered listener as a
 * RegisterState object.
 */
package com.norvato.tlsipsdk.callback;

import com.norvato.tlsipsdk.object.RegisterState;

import java.util.EventListener;

/**
 * Listener for registration status updates.
 */

public interface RegisterStateListener extends EventListener {
	void registerStateChanged(RegisterState event);


}
