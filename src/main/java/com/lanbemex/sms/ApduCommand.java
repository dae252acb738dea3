/*
 * Groups APDU parameters P1, P2, P3 with their data bytes.
 */
package com.lanbemex.sms;

public class ApduCommand {
	int p1, p2, p3;
	byte[] data;
}
