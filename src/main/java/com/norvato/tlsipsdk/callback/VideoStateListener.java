/*
 * Declares the callback through which video state changes reach a registered listener as a
 * VideoState object.
 */
package com.norvato.tlsipsdk.callback;

import com.norvato.tlsipsdk.object.VideoState;

import java.util.EventListener;

/**
 * Listener for video status updates.
 */

public interface VideoStateListener extends EventListener {
	void videoStateChanged(VideoState event);
}
