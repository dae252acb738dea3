/*
 * Stand-in for the SIM Alliance Open Mobile API library (org.simalliance.openmobileapi), which no
 * package registry serves: hands on to the platform's android.se.omapi.Reader.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Reader {

	private final android.se.omapi.Reader reader;

	Reader(android.se.omapi.Reader reader) {
		this.reader = reader;
	}

	public String getName() {
		return reader.getName();
	}

	public Session openSession() throws IOException {
		return new Session(reader.openSession());
	}

	public void closeSessions() {
		reader.closeSessions();
	}
}
