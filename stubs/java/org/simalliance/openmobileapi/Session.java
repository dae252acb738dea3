/*
 * Stand-in for the SIM Alliance Open Mobile API library (org.simalliance.openmobileapi), which no
 * package registry serves: hands on to the platform's android.se.omapi.Session.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Session {

	private final android.se.omapi.Session session;

	Session(android.se.omapi.Session session) {
		this.session = session;
	}

	public byte[] getATR() {
		return session.getATR();
	}

	/** null when the secure element gives no channel to the applet aid. */
	public Channel openLogicalChannel(byte[] aid) throws IOException {
		android.se.omapi.Channel channel = session.openLogicalChannel(aid);
		return channel == null ? null : new Channel(channel);
	}
}
