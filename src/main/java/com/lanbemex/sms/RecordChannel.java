/*
 * Holds the state shared by the record-based card channels and leaves the actual exchange to the
 * subclass's transmit. open runs the probe APDU through transmit on a worker thread and fills
 * apduState. send also runs transmit on its own thread and parks the answer in pendingBytes, where
 * readPendingBytes picks it up. secondaryStatus is written only by subclasses.
 */
package com.lanbemex.sms;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the two low-speed paths (SmsChannel, AdnChannel) share: the probe that opens the channel,
 * the answer of a send that readPendingBytes hands over, and the card's state.
 */
abstract class RecordChannel {

	interface OpenCallback {
		void onOpenResult(boolean success);
	}

	protected final Context context;
	protected final String appletAid;
	protected final ApduState apduState = new ApduState();
	protected int secondaryStatus = -1;
	/**
	 * Holds only the latest answer. A second send that finishes before readPendingBytes overwrites
	 * the first, and a null from transmit looks the same as "no answer yet".
	 */
	private final AtomicReference<byte[]> pendingBytes = new AtomicReference<byte[]>();

	RecordChannel(Context context, String appletAid) {
		this.context = context;
		this.appletAid = appletAid;
	}

	/** Probes the applet on a worker thread; the result reaches the callback on the calling thread's Looper. */
	protected void open(final OpenCallback callback) {
		// Created before the thread starts so that it binds to the caller's Looper; a calling
		// thread without a Looper makes this constructor throw.
		final Handler resultHandler = new Handler();
		new Thread() {
			public void run() {
				boolean rc = false;
				try {
					byte[] res = transmit(CardUtil.dataBytes);
					if (res != null && CardUtil.isSuccessStatus(res)) {
						// Cuts off the two status-word bytes before parsing; for example, a
						// 20-byte answer hands 18 bytes to ApduState.
						apduState.parse(Arrays.copyOf(res, res.length - 2));
						rc = apduState.getStatus() != -1;
					}
				} catch (Exception e) {
					CardUtil.logStackTrace(e.getStackTrace());
				}
				final boolean success = rc;
				resultHandler.post(new Runnable() {
					public void run() {
						callback.onOpenResult(success);
					}
				});
			}
		}.start();
	}

	/** Returns the card's answer with its status word, or null when nothing came back. */
	public abstract byte[] transmit(byte[] apdu);

	public int getStatus() {
		return apduState.getStatus();
	}

	public ApduState getCardInfo() {
		return apduState;
	}

	/** Starts the exchange and returns at once; readPendingBytes gives the answer once it is in. */
	public void send(final byte[] apdu) {
		new Thread() {
			public void run() {
				pendingBytes.set(transmit(apdu));
			}
		}.start();
	}

	public byte[] readPendingBytes() {
		// getAndSet(null) hands out each answer once; a second call returns null until another
		// send completes.
		return pendingBytes.getAndSet(null);
	}

	/** The version field of the card's last answer, -1 before any. */
	public int getSecondaryStatus() {
		return secondaryStatus;
	}
}
