/*
 * Turns received SMS messages whose raw PDU starts with one of two fixed hex prefixes into
 * ApduCommand segments, each holding three header bytes and a data payload, and joins the payloads
 * of a message sequence into one array. joinSegments calls parseSegment on each message in list
 * order and appends payloads until a segment's p3 reaches its p2. Other static helpers build an
 * outgoing PDU with the same fixed header, BCD date bytes and a length-prefixed payload, and pack
 * 7-bit characters into octets. The class keeps no mutable state; it has only constants and static
 * methods.
 */
package com.lanbemex.sms;

import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConcatSmsParser {

    /**
     * Used for both directions: parseSegment matches incoming PDUs against it, and buildPdu writes
     * it as the leading bytes of a new PDU.
     */
    public static final String CONCAT_UDH_HEADER = 
    		"0381100000048110000000";
	
	public static final String CONCAT_UDH_SUFFIX = "010123";

	public static final String CONCAT_DCS_HEADER = 
			"000002100204020068060100";
	
	/**
	 * Returns null for a null message, for user data that begins with the prefix, and for a PDU
	 * that matches neither header or is too short; otherwise it returns a segment.
	 */
	public static ApduCommand parseSegment(SmsMessage msg, String prefix) {
		ApduCommand segment = null;

		if (msg == null) {
	        return segment;
		}
		
		byte[] userData = null;
		
		try {
			userData = msg.getUserData();
		} catch (Exception e) {
			e.printStackTrace();
			userData = null;
		}

		CardUtil.logDebug( userData==null?"userData is null":"userData = "+CardUtil.bytesToHex(userData) );
		
		if (userData != null) {
			// The prefix is compared with the hex text from CardUtil.bytesToHex, so callers must
			// pass it in that same hex form.
			if ( CardUtil.bytesToHex(userData).startsWith(prefix) ) {
				//不處理 prefix
				return segment;
			}
		}
		
		byte[] pdu = msg.getPdu();
		
		CardUtil.logDebug( CardUtil.bytesToHex(pdu) );
		
		if (pdu != null) {
			String pduStr = CardUtil.bytesToHex(pdu);
			
			if (pduStr.startsWith(CONCAT_UDH_HEADER)
					&& pduStr.length() >= CONCAT_UDH_HEADER.length() + 14) {
				
				pduStr = pduStr.substring(CONCAT_UDH_HEADER.length());
				// The length check above guarantees these 14 hex characters, which are seven
				// bytes; only the first three are used below.
				byte[] headerData = CardUtil.hexToBytes( pduStr.substring(0, 14) );
				
				// swap nibbles
				byte ver = CardUtil.swapNibbles(headerData[0]);
				// Nibble swapping turns a stored 0x21 into 0x12.
				byte win = CardUtil.swapNibbles(headerData[1]);
				byte msgType = CardUtil.swapNibbles(headerData[2]);
				
				String body = pduStr.substring(14);
				
				if (!TextUtils.isEmpty(body) && body.length() >= 2) {					
					// The first body byte is the payload length, read as a signed Java byte.
					int dataLength = CardUtil.hexToBytes(body)[0];
					
					// the length byte is signed; turn it into the end offset including the length byte
					if (dataLength > 0) {
						// Example: 0x05 gives 5, then 6, so the payload is body characters 2 to
						// 12, which is five bytes.
						dataLength++;
					} else {
						// Example: 0xC8 reads as -56 and becomes 201, which is 200 payload bytes;
						// 0x00 becomes 257, which is 256 bytes.
						dataLength += 257;
					}
					
					// If the body is shorter than the declared length, no segment is built and
					// null is returned.
					if (dataLength*2 <= body.length()) {
						String payload = body.substring(2, dataLength*2);
						
						segment = new ApduCommand();
						
						segment.p1 = ver;
						segment.p2 = win;
						segment.p3 = msgType;
						segment.data = CardUtil.hexToBytes(payload);
					}
				}
			} else if (pduStr.startsWith(CONCAT_DCS_HEADER)) {
				if (msg.getUserData() != null) {
					
					// x is the hex length of the whole PDU, and the last 12 hex characters are its
					// final six bytes. The matched header alone is 24 characters, so the substring
					// is always in range.
					int x = pdu.length*2;
					String data = pduStr.substring(x-12, x);
					
					byte[] headerData = CardUtil.hexToBytes(data);
					// Unlike the other branch, these header bytes are used without nibble
					// swapping.
					byte ver = headerData[0];
					byte win = headerData[1];
					byte msgType = headerData[2];
					
					segment = new ApduCommand();
					segment.p1 = ver;
					segment.p2 = win;
					segment.p3 = msgType;
					segment.data = userData;
				}
			}
		}
		
		if (segment == null) {
			CardUtil.logDebug("get message is null");
		}
		
		return segment;
	}
	
	private static String buildTimestamp() {
		// Each field is written as two digits with the digits reversed, so minute 37 becomes "73";
		// the output ends in "00".
		Calendar cal = Calendar.getInstance();
		
		String year = swapDigits(String.format("%02d", cal.get(Calendar.YEAR)%100));
		String month = swapDigits(String.format("%02d", cal.get(Calendar.MONTH)+1));
		String day = swapDigits(String.format("%02d", cal.get(Calendar.DATE)));
		String hour = swapDigits(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
		String minute = swapDigits(String.format("%02d", cal.get(Calendar.MINUTE)));
		String second = swapDigits(String.format("%02d", cal.get(Calendar.SECOND)));
		
		return year+month+day+hour+minute+second+"00";
	}
	
	private static String swapDigits(String digits) {
		return digits.substring(1) + digits.substring(0, 1);
	}
	
	public static final String toHex(byte[] out) { 
		StringBuffer sb = new StringBuffer(out.length);
		for (int n = 0; n < out.length; n++) {
			// Masking with 0xFF avoids sign extension, and the zero padding keeps two characters
			// per byte, so 0x0A becomes "0A".
			String hv = Integer.toHexString(out[n] & 0XFF);
			if (hv.length() < 2) {
				sb.append(0);
			}
			sb.append(hv.toUpperCase());
		}
		return sb.toString();
	}
	
	/**
	 * Encode the user data
	 * @param text
	 * @param udh
	 * @throws UnsupportedEncodingException
	 */
	private static byte[] encodeUserData(String text, byte[] udh) throws UnsupportedEncodingException {
		// Every character takes two bytes. With a UDH, its length byte and its bytes go first, and
		// the whole result then gets a length byte. Example: "AB" with a 5-byte UDH gives 1+5+4 =
		// 10 bytes, so the output is 11 bytes starting with 10.
		byte[] userData = text.getBytes("utf-16be");
		
		if (udh != null) {
			byte[] data = new byte[udh.length+userData.length+1];
			data[0] = (byte) udh.length;
			System.arraycopy(udh, 0, data, 1, udh.length);
			System.arraycopy(userData, 0, data, 1+udh.length, userData.length);
			
			userData = data;
		}
		
		byte[] data = new byte[userData.length+1];
		data[0] = (byte) (userData.length & 0xff);
		System.arraycopy(userData, 0, data, 1, userData.length);
		
		return data;
	}
	
	/**
	 * Returns null for a null or empty list, or when no message yields a segment.
	 */
	public static byte[] joinSegments(List<SmsMessage> messages, String skippedPrefix) {
		if (messages == null || messages.size() <= 0) {
			return null;
		}
		
		List<byte[]> dataList = new ArrayList<byte[]>();
		int totalLength = 0;
		
		for (int i=0; i<messages.size(); i++) {
			SmsMessage msg = messages.get(i);
			if (msg != null) {
				ApduCommand apdu = parseSegment(msg, skippedPrefix);
				if (apdu != null) {
					
					dataList.add(apdu.data);
					totalLength += apdu.data.length;
					
					// This is a signed byte comparison; any later messages are ignored after it.
					if (apdu.p3 >= apdu.p2) {
						break;
					}
				}
			}
		}
		
		if (dataList.size() <= 0) {
			return null;
		}
		
		// The first pass summed the lengths, so the output array is allocated once and filled in
		// list order.
		byte[] dst = new byte[totalLength];
		
		int pos = 0;
		for (int i=0; i<dataList.size(); i++) {
			byte[] data = dataList.get(i);
			System.arraycopy(data, 0, dst, pos, data.length);
			pos += data.length;
		}
		
		return dst;
	}
	
	/**
	 * Built a pdu with custom date(Year month day time Bcd)
	 * @param userData
	 * @param year
	 * @param month
	 * @param day
	 * @param time
	 * @return
	 */
	public static byte[] buildPdu(byte[] userData, int year, int month,
			int day, int time) {
		try {
			
			byte[] pdu = CardUtil.hexToBytes(CONCAT_UDH_HEADER);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(pdu);
			
			// The year is reduced to two digits, and each date field goes out as one BCD byte.
			out.write(CardUtil.toBcd((byte) (year % 100)));
			out.write(CardUtil.toBcd((byte) month));
			out.write(CardUtil.toBcd((byte) day));
			out.write(CardUtil.toBcd((byte) time));
			out.write(CardUtil.hexToBytes(CONCAT_UDH_SUFFIX));
			// Only the low 8 bits of the length are written.
			out.write((byte) userData.length);
			out.write(userData);
			
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including one from a null userData, yields null.
			return null;
		}
	}
	
	/**
	 * Packing into 7 bit chars.
	 * 
	 * @param userDataSeptets
	 *            Byte array to be packed into resulting septets
	 * @param replaceCharWith
	 *            Whether invalid chars are replaced instead of rejected
	 * @param replacementChar
	 *            Char used for replacement
	 * @return Byte array containing packed septets
	 * @throws Exception
	 *            If an invalid char is found and no replacement is allowed
	 */
	public static byte[] pack7Bit(byte[] userDataSeptets,
			boolean replaceCharWith, char replacementChar) throws Exception {
		byte[] bitMask = { 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F };
		byte substChar = (byte) replacementChar;

		int bits = 0;
		int byteIndex = 0;
		int nextByte = 0;
		// Eight septets fit in seven bytes, so n septets need n - n/8 bytes: 8 give 7 and 10 give
		// 9.
		byte[] tempResult = new byte[userDataSeptets.length
				- userDataSeptets.length / 8];

		for (byte septet : userDataSeptets) {
			if ((septet & 0xFF) > 0x7F) {
				if (replaceCharWith)
					septet = substChar;
				else
					throw new Exception("Invalid character detected: "
							+ String.format("%2X", septet));
			}

			bits = byteIndex % 8;
			// Check whether already one complete byte is reached
			if (bits == 7) {
				byteIndex = 0;
			} else {
				// In each group of eight, a septet is shifted right by its position; the eighth
				// septet gets no byte, because its bits all go into earlier bytes.
				tempResult[nextByte] = (byte) (septet >> bits);
				byteIndex++;
				nextByte++;
			}
		}

		byte[] result = new byte[tempResult.length];

		int resultIndex = 0;
		int nextIndex = 1;
		bits = 1;

		for (byte septet : userDataSeptets) {
			if (bits == 8) {
				bits = 1;
			} else if (nextIndex != userDataSeptets.length) {
				// The low bits of the next septet fill the top of the current byte. Example: 0x68
				// followed by 0x69 gives 0x68 | (0x01 << 7) = 0xE8.
				result[resultIndex] = (byte) (((((userDataSeptets[nextIndex] & 0xFF) > 0x7F ? substChar : userDataSeptets[nextIndex]) & bitMask[bits - 1]) << (8 - bits)) | tempResult[resultIndex]);
				bits++;
				resultIndex++;
			} else {
				// The final septet has no successor, so its shifted value is kept unchanged.
				result[resultIndex] = tempResult[resultIndex];
			}
			nextIndex++;
		}

		return result;
	}

	/**
	 * Packing into 7 bit chars. Non 7 bit chars are rejected.
	 * 
	 * @param userDataSeptets
	 *            Byte array to be packed into resulting septets
	 * @return Byte array containing packed septets
	 * @throws Exception
	 *            If an invalid char is found
	 */
	public static byte[] pack7BitDefault(byte[] userDataSeptets)
			throws Exception {
		// Any byte above 0x7F throws, because replacement is turned off.
		return pack7Bit(userDataSeptets, false, '?');
	}
}
