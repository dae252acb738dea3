/*
 * Sorts the applet's probe answer into one of three card kinds: first whether it comes from an OTI
 * card at all, then whether its hex form begins with the full OTI applet id.
 */
package com.lanbemex.sms;

/**
 * The applet's answer to the probe APDU (CardUtil.dataBytes), status word removed. Status -1: no
 * OTI applet answered; 1: an OTI Java card ("OTI-JCS", plain commands); 0: another OTI card
 * (secure messaging).
 */
public class ApduState {
	/**
	 * Stays -1 until parse runs, so a channel that was never probed reports no applet.
	 */
	private int status = -1;

	public void parse(byte[] response) {
		if (!CardUtil.isOtiCard(response)) {
			status = -1;
		} else if (CardUtil.bytesToHex(response).startsWith(CardUtil.OTI_AID_FULL)) {
			status = 1;
		} else {
			status = 0;
		}
	}

	public int getStatus() {
		return status;
	}
}
