/*
 * Declares the callback through which a single event reaches a listener as a SingleEvent object.
 */
package com.norvato.tlsipsdk.callback;

import com.norvato.tlsipsdk.object.SingleEvent;

import java.util.EventListener;

public interface SinglelEventListener extends EventListener {
	void eventTriggered(SingleEvent event);
}
