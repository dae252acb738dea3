/*
 * Carries APDUs through the SIM's short-message store. transmit splits a command into numbered
 * segments and stores each one with copyMessageToIcc. It then reads every record back, joins the
 * answer segments and deletes the concatenated records. The constructor starts the probe at once,
 * so callers wait for the callback before sending. transmit is synchronized so that two exchanges
 * never mix their segments in the shared store.
 */
package com.lanbemex.sms;

import android.content.Context;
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
public class SmsChannel extends RecordChannel {

	public interface SmsCallback extends OpenCallback {
	}

	/** 140 bytes of user data, less the wrapper. */
	private static final int SEGMENT_SIZE = 136;
	/**
	 * Passed unchanged to ConcatSmsParser.buildPdu for every segment.
	 */
	private static final int VERSION = 1;

	public SmsChannel(Context context, String appletAid, SmsCallback callback) {
		super(context, appletAid);
		open(callback);
	}

	public synchronized byte[] transmit(byte[] apdu) {
		SmsManager smsManager = SmsManager.getDefault();
		// Ceiling division: a 300-byte APDU gives (300+135)/136 = 3 segments of 136, 136 and 28
		// bytes, while an empty APDU gives 0 and nothing is stored.
		int total = (apdu.length + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
		for (int i = 0; i < total; i++) {
			byte[] segment = CardUtil.buildWrappedApdu(appletAid, Arrays.copyOfRange(apdu,
					i * SEGMENT_SIZE, Math.min(apdu.length, (i + 1) * SEGMENT_SIZE)));
			byte[] pdu = ConcatSmsParser.buildPdu(segment, VERSION, total, i + 1, 0);
			// pdu[0] is the length of the SMSC address, so the first pdu[0]+1 bytes form the SMSC
			// part that copyMessageToIcc takes apart from the message body.
			int smscLength = pdu[0] + 1;
			if (!smsManager.copyMessageToIcc(Arrays.copyOf(pdu, smscLength),
					Arrays.copyOfRange(pdu, smscLength, pdu.length), SmsManager.STATUS_ON_ICC_READ)) {
				// A refused store aborts the exchange with null, and segments already stored stay
				// in the store.
				return null;
			}
		}
		// the stored command segments start with the wrapper; the rest are the card's answer
		String prefix = CardUtil.bytesToHex(CardUtil.buildWrappedApdu(appletAid, new byte[0]));
		List<SmsMessage> messages = smsManager.getAllMessagesFromIcc();
		byte[] res = ConcatSmsParser.joinSegments(messages, prefix);
		// Each record that parses as an answer segment sets secondaryStatus from its p1, so the
		// last one scanned wins. Each record whose PDU starts with the concatenation header is
		// deleted, whether or not it parsed.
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

}
