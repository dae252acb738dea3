/*
 * Stand-in for the SIM Alliance Open Mobile API library (org.simalliance.openmobileapi), which no
 * package registry serves: hands on to the platform's android.se.omapi.Channel.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Channel {

	private final android.se.omapi.Channel channel;

	Channel(android.se.omapi.Channel channel) {
		this.channel = channel;
	}

	public void close() {
		channel.close();
	}

	public boolean isClosed() {
		return !channel.isOpen();
	}

	public byte[] transmit(byte[] command) throws IOException {
		return channel.transmit(command);
	}
}
