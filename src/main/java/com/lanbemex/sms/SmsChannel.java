package com.lanbemex.sms;

import android.content.Context;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.Arrays;
import java.util.List;

/**
 * Low-speed path 1: APDUs through the SIM's short-message store. A command is stored as numbered
 * segments (ConcatSmsParser.buildPdu), each wrapped with the applet id (CardUtil.buildWrappedApdu);
 * the card's answer is read back from the store as segments and joined, and the exchange's records
 * are deleted.
 * The open result reaches the callback on the constructing thread's Looper.
 */
public class SmsChannel {

	public interface SmsCallback {
		void onOpenResult(boolean success);
	}

	/** 140 bytes of user data, less the wrapper. */
	private static final int SEGMENT_SIZE = 136;
	private static final int VERSION = 1;

	private String appletAid;
	private ApduState apduState = new ApduState();
	private byte[] pendingBytes;
	private int secondaryStatus = -1;

	public SmsChannel(Context context, String appletAid, final SmsCallback callback) {
		this.appletAid = appletAid;
		final Handler resultHandler = new Handler();
		new Thread() {
			public void run() {
				boolean rc = false;
				try {
					byte[] res = transmit(CardUtil.dataBytes);
					if (res != null && CardUtil.isSuccessStatus(res)) {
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
				pendingBytes = transmit(apdu);
			}
		}.start();
	}

	public byte[] readPendingBytes() {
		byte[] res = pendingBytes;
		pendingBytes = null;
		return res;
	}

	/** Returns the card's answer with its status word, or null when nothing came back. */
	public synchronized byte[] transmit(byte[] apdu) {
		SmsManager smsManager = SmsManager.getDefault();
		int total = (apdu.length + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
		for (int i = 0; i < total; i++) {
			byte[] segment = CardUtil.buildWrappedApdu(appletAid, Arrays.copyOfRange(apdu,
					i * SEGMENT_SIZE, Math.min(apdu.length, (i + 1) * SEGMENT_SIZE)));
			byte[] pdu = ConcatSmsParser.buildPdu(segment, VERSION, total, i + 1, 0);
			int smscLength = pdu[0] + 1;
			if (!smsManager.copyMessageToIcc(Arrays.copyOf(pdu, smscLength),
					Arrays.copyOfRange(pdu, smscLength, pdu.length), SmsManager.STATUS_ON_ICC_READ)) {
				return null;
			}
		}
		// the stored command segments start with the wrapper; the rest are the card's answer
		String prefix = CardUtil.bytesToHex(CardUtil.buildWrappedApdu(appletAid, new byte[0]));
		List<SmsMessage> messages = smsManager.getAllMessagesFromIcc();
		byte[] res = ConcatSmsParser.joinSegments(messages, prefix);
		for (SmsMessage msg : messages) {
			ApduCommand segment = ConcatSmsParser.parseSegment(msg, prefix);
			if (segment != null) {
				secondaryStatus = segment.p1;
			}
			if (CardUtil.bytesToHex(msg.getPdu()).startsWith(ConcatSmsParser.CONCAT_UDH_HEADER)) {
				smsManager.deleteMessageFromIcc(msg.getIndexOnIcc());
			}
		}
		return res;
	}

	/** Records the SIM's short-message store holds. */
	public int getRecordCount() {
		return SmsManager.getDefault().getSmsCapacityOnIcc();
	}

	/** The version field of the card's last answer, -1 before any. */
	public int getSecondaryStatus() {
		return secondaryStatus;
	}
}
