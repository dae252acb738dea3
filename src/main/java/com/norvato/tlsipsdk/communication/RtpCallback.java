/*
 * Listener told when an RTP stream stops, or fails with a code and an extra value.
 */
package com.norvato.tlsipsdk.communication;

public abstract interface RtpCallback {

	public abstract void onStopped();

	public abstract void onError(int code, int extra);

}
