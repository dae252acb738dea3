/*
 * Turns H.264 streams into RTP payloads and turns RTP payloads back into whole NAL units. To send,
 * parseNalUnits reads the first NAL type, builds SPS and PPS packets from pooled special buffers,
 * and either copies a slice whole or splits it into FU-A fragments with splitFragments. To
 * receive, decode checks sequence continuity and sends each packet by type to copyNalToBuffer,
 * assembleSlice or assembleFua. All three write into the single nalBuffer, so a returned NalUnit
 * is overwritten by the next decode call. splitStapA instead gives fresh units. Fields such as
 * writeIndex, fuaStarted, spsPacket and ppsPacket carry over between calls, so one instance must
 * see one stream's packets in order.
 */
package com.norvato.tlsipsdk.video;

import com.norvato.tlsipsdk.a.crypto.ByteUtils;
import com.norvato.tlsipsdk.communication.PacketBuffer;
import com.norvato.tlsipsdk.communication.RtpPacket;
import com.norvato.tlsipsdk.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class RtpH264Parser {

	private final String TAG = "RTPH264Parser";

	/**
	 * Codes match the low five header bits that getNalType returns; comparisons always go through
	 * getCode.
	 */
	public enum NalType {
		MID(0), NIDR(1), IDR(5), SPS(7), PPS(8), STAP_A(24), FUA(28);

		private int code;

		private NalType(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}
	}

	boolean debug = false;

	/**
	 * Largest number of payload bytes placed after the two FU bytes in one fragment; parseNalUnits
	 * also uses it to decide whether a slice is sent whole.
	 */
	protected static final int MAX_FRAGMENT_SIZE = 1050;

	/**
	 * Four-byte Annex-B prefix; the arrays below are this prefix followed by one specific header
	 * byte, used to locate NAL units inside a buffer.
	 */
	byte[] START_CODE = { 0, 0, 0, 1 };
	byte[] SPS_START = { 0, 0, 0, 1, 0x67 };
	byte[] PPS_START = { 0, 0, 0, 1, 0x68 };
	byte[] IDR_START = { 0, 0, 0, 1, 0x65 };
	byte[] NIDR_START = { 0, 0, 0, 1, 0x41 };

	int packetCount = 0;

	ArrayList<byte[]> nalUnits = new ArrayList<byte[]>();

	private byte pendingByte = 0;
	private int pendingOffset = 0;
	private int pendingLength = 0;
	private int pendingStart = 0;

	private byte lastByte = 0;
	private int lastOffset = 0;
	private int lastLength = 0;
	private int lastStart = 0;

	private byte flagByte = 0;
	private int flagOffset = 0;
	private int flagLength = 0;
	private int flagStart = 0;
	private int flagEnd = 0;

	PacketBuffer spsPacket = null;
	PacketBuffer ppsPacket = null;

	int width = 0;
	int height = 0;

	/**
	 * Shared FU indicator and FU header, rewritten at the top of every splitFragments call and
	 * changed as fragments are emitted.
	 */
	byte[] fuHeader = new byte[2];

	public static void main(String[] args) {
		byte[] NALUBArray = hexToBytes(
				"78000e6742c01f8c8d40501e900f08846a000468ce3c80");
		
		System.out.println("type : " + hexToBytes("78000e6742c01f8c8d40501e900f08846a000468ce3c80")[0]);
		System.out.println("type : " + getNalType(hexToBytes("78000e6742c01f8c8d40501e900f08846a000468ce3c80")));

		if (getNalType(NALUBArray) == NalType.STAP_A.getCode()) {
			int startIndex = 1;
			int length = 0;
			int type = 0;
			System.out.println("payload type STAP_A :" + getNalType(NALUBArray));
			while (startIndex < NALUBArray.length) {
				length = ByteUtils.bytesToShort(Arrays.copyOfRange(NALUBArray, startIndex, startIndex + 2));
				System.out.println("length :" + length);
				byte[] NALUBArray2 = Arrays.copyOfRange(NALUBArray, startIndex + 2, startIndex + 2 + length);
				System.out.println("NALUBArray :" + ByteUtils.bytesToHex(NALUBArray2));
				type = getNalType(NALUBArray2);
				System.out.println("NALU type :" + type);

				startIndex += 2 + length;
			}
		}
		
	}

	/**
	 * Reads two hex digits per byte and ignores an odd trailing character; values above 127 are
	 * moved into signed range, so "ff" gives 255, then -1.
	 */
	public static byte[] hexToBytes(String str) {
		char[] hexChars = str.toCharArray();
		// Obtain a length of the byte array.
		int length = hexChars.length / 2;
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			// Shift the 1st digit by 4 bits to the left and add the 2nd
			// digit.
			int c = (Character.digit(hexChars[pos], 16) << 4) | Character.digit(hexChars[pos + 1], 16);
			if (c > 255 / 2) {
				c = c - 256;
			}
			result[i] = (byte) c;
		}
		return result;
	}

	/**
	 * Skips a leading four-byte start code if there is one, then keeps the low five bits of the
	 * header byte; a header of 0x65 gives 5, the IDR code. Needs at least four bytes, because the
	 * start-code test reads indexes 0 to 3.
	 */
	public static int getNalType(byte[] data) {
		int index = 0;

		if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
			index = 4;
		} else {
			index = 0;
		}

		int type = data[index] & 0x1F;
		return type;
	}
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes its high nibble then its low nibble as uppercase hex, so the output is
	 * exactly twice the input length.
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = HEX_CHARS[v >>> 4];
	        hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	/**
	 * Returns the whole second payload byte as an unsigned value, not masked to a type field.
	 */
	int getFuNalType(RtpPacket rtp) {
		byte[] rawData = rtp.getPayload();
		int type = ByteUtils.toUnsigned(rawData[1]);

		return type;
	}

	public PacketBuffer getSpsPacket() {
		return spsPacket;
	}

	/**
	 * Strips a start code only if one is found in the first four bytes. The copy then runs up to
	 * the next start code searched from index 4, or to len if there is none. The result fills the
	 * pooled "SPS" packet, so every call refills the same special buffer.
	 */
	PacketBuffer buildSps(byte[] data, int len) {
		PacketBuffer sps = RtpPackagePool.getSpecialPacket("SPS");

		int start = 0;

		start = ByteUtils.indexOf(data, 0, 4, START_CODE);
		if (start != -1) {
			start += 4;
		} else {
			start = 0;
		}

		int end = ByteUtils.indexOf(data, 4, len, START_CODE);
		if (end == -1) {
			end = len - start;
			sps.setLength(end);
			System.arraycopy(data, start, sps.data, 0, end);
		} else {
			end = end - start;
			sps.setLength(end);
			System.arraycopy(data, start, sps.data, 0, end);
		}

		return sps;
	}

	/**
	 * Fragments one start-code-prefixed NAL unit held in data[start, end) as FU-A. The FU
	 * indicator keeps the original NRI bits with type 28, and the FU header carries the original
	 * type. The first packet has the start bit, the last has the end bit. For 2500 bytes after the
	 * header, the packets carry 1050, 1050 and 400 bytes. If exactly 1050 bytes are left, one
	 * packet gets both bits. An empty body gives an empty list.
	 */
	ArrayList<PacketBuffer> splitFragments(byte[] data, int start, int end) {
		ArrayList<PacketBuffer> packetList = new ArrayList<PacketBuffer>();

		// create FU-A header
		// FU indicator
		fuHeader[0] = (byte) (data[start + 4] & (byte) 0x60);
		// The 0x60 mask leaves the low five bits zero, so adding 28 sets the type field without
		// carrying into NRI.
		fuHeader[0] += 28;
		// FU header
		fuHeader[1] = (byte) (data[start + 4] & (byte) 0x1f);
		// S E R TYPE => start,end,other,TYPE
		fuHeader[1] += 0x80; // turn on (0x80) start bit

		// skip the start code and the NAL header
		int runLength = (end - start) - 5;
		// Payload starts after the 4-byte start code and the 1-byte NAL header, which the FU bytes
		// replace.
		int realStart = start + 5;

		while (runLength > 0) {
			if (runLength > MAX_FRAGMENT_SIZE) {
				PacketBuffer fuPack = RtpPackagePool.acquire();
				System.arraycopy(fuHeader, 0, fuPack.data, 0, 2);
				System.arraycopy(data, realStart, fuPack.data, 2, MAX_FRAGMENT_SIZE);
				fuPack.setLength(MAX_FRAGMENT_SIZE + 2);
				realStart += MAX_FRAGMENT_SIZE;
				runLength -= MAX_FRAGMENT_SIZE;
				packetList.add(fuPack);
				// remove start & end packet bit for following fragment
				// packets
				fuHeader[1] = (byte) (fuHeader[1] & (byte) 0x7f);
			} else {
				// trun on end bit
				fuHeader[1] += 0x40;

				PacketBuffer fuPack = RtpPackagePool.acquire();
				System.arraycopy(fuHeader, 0, fuPack.data, 0, 2);
				System.arraycopy(data, realStart, fuPack.data, 2, runLength);
				fuPack.setLength(runLength + 2);
				runLength = 0;

				packetList.add(fuPack);
			}

		}

		return packetList;
	}

	/**
	 * Picks a path from the first NAL type. An SPS is stored. If an IDR follows in the same
	 * buffer, the IDR is fragmented and the list is prefixed with SPS then PPS. Otherwise the list
	 * holds SPS, plus PPS if found. An IDR or non-IDR slice is sent whole when its body is at most
	 * MAX_FRAGMENT_SIZE, or else as FU-A. Other types give an empty list.
	 */
	public ArrayList<PacketBuffer> parseNalUnits(byte[] data, int len) {
		ArrayList<PacketBuffer> nalUnits = new ArrayList<PacketBuffer>();
		int type = getNalType(data);

		int start = 0;
		int end = 0;

		if (type == NalType.SPS.getCode()) {
			spsPacket = buildSps(data, len);

			// does it contain IDR already?
			idrOffset = ByteUtils.indexOf(data, 4, len, IDR_START);
			if (idrOffset >= 0) { // has idr already
				// The fragments cover only the IDR from its start code to len, so SPS and PPS
				// bytes before it are sent separately.
				nalUnits = splitFragments(data, idrOffset, len);
				ppsPacket = buildPps(data, len);
				nalUnits.add(0, ppsPacket);
				nalUnits.add(0, spsPacket);

				return nalUnits;

			} else {
				nalUnits.add(spsPacket);

				// check PPS in the NAL
				ppsOffset = ByteUtils.indexOf(data, 4, len, PPS_START);
				if (ppsOffset >= 0) {
					ppsPacket = buildPps(data, len);
					nalUnits.add(ppsPacket);

					return nalUnits;
				}
			}
		}

		if (type == NalType.IDR.getCode()) {
			// A 1054-byte buffer with a start code has a 1050-byte body and still goes out as one
			// packet.
			if ((len - 4) <= MAX_FRAGMENT_SIZE) {
				if ((data[0] == 0) && (data[1] == 0) && (data[2] == 0) && data[3] == 1) {
					start = 4;
				}

				// A length, not an index: with a start code present, len 500 gives 496 bytes
				// copied from offset 4.
				end = len - start;

				PacketBuffer idr = RtpPackagePool.acquire();
				idr.setLength(end);
				System.arraycopy(data, start, idr.data, 0, end);

				// SPS and PPS come from earlier calls and are null if no SPS buffer has been
				// parsed yet.
				nalUnits.add(spsPacket);
				nalUnits.add(ppsPacket);
				nalUnits.add(idr);
				return nalUnits;

			} else {
				// use FU-A
				nalUnits = splitFragments(data, 0, len);
				nalUnits.add(0, ppsPacket);
				nalUnits.add(0, spsPacket);
				return nalUnits;
			}

		}

		if (type == NalType.NIDR.getCode()) {
			if ((len - 4) <= MAX_FRAGMENT_SIZE) {
				if ((data[0] == 0) && (data[1] == 0) && (data[2] == 0) && data[3] == 1) {
					start = 4;
				}

				end = len - start;

				PacketBuffer slice = RtpPackagePool.acquire();
				slice.setLength(end);
				System.arraycopy(data, start, slice.data, 0, end);

				nalUnits.add(slice);

				return nalUnits;

			} else {
				// use FU-A

				nalUnits = splitFragments(data, 0, len);
				return nalUnits;

			}

		}

		return nalUnits;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	int getWidth() {
		return width;
	}

	/**
	 * Written only in the SPS branch of parseNalUnits and kept as the last search result.
	 */
	int ppsOffset = -1;
	int idrOffset = -1;

	byte[] dropFirstByte(byte[] raw) {
		byte[] newRaw = new byte[raw.length - 1];
		System.arraycopy(raw, 1, newRaw, 0, raw.length - 1);

		return newRaw;
	}

	byte[] dropFirstTwoBytes(byte[] raw) {
		byte[] newRaw = new byte[raw.length - 2];
		System.arraycopy(raw, 2, newRaw, 0, raw.length - 2);

		return newRaw;
	}

	/**
	 * A payload with no start code is copied at offset 4 and bytes 0 to 3 are left as they are.
	 * The length then counts those four bytes, matching the layout assembleSlice and assembleFua
	 * use.
	 */
	NalUnit copyNalToBuffer(RtpPacket packet) {
		if (ByteUtils.indexOf(packet.getPayload(), 0, 4, START_CODE) == -1) {
			System.arraycopy(packet.getPayload(), 0, nalBuffer.data, 4, packet.getPayloadLength());
			nalBuffer.setLength(packet.getPayloadLength() + 4);
		} else {
			System.arraycopy(packet.getPayload(), 0, nalBuffer.data, 0, packet.getPayloadLength());
			nalBuffer.setLength(packet.getPayloadLength());
		}

		return nalBuffer;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	int getHeight() {
		return height;
	}

	/**
	 * Single output buffer that every receive path returns; callers must use or copy it before the
	 * next decode.
	 */
	NalUnit nalBuffer = new NalUnit();
	NalUnit spareBuffer = new NalUnit();

	NalUnit decodeSps(RtpPacket packet) {
		return copyNalToBuffer(packet);
	}

	NalUnit decodePps(RtpPacket packet) {
		return copyNalToBuffer(packet);
	}

	/**
	 * Always a one-element list, whose element is null before any SPS has been parsed.
	 */
	public ArrayList<PacketBuffer> getSpsList() {
		ArrayList<PacketBuffer> spsList = new ArrayList<PacketBuffer>();

		spsList.add(spsPacket);

		return spsList;
	}

	public PacketBuffer getPpsPacket() {
		return ppsPacket;
	}

	/**
	 * Zero means no packet seen yet, so the continuity check is skipped for the first packet.
	 */
	int lastSeq = 0;
	boolean resetFlag = false;

	/**
	 * Unlike buildSps, this searches the whole buffer for a start code followed by the PPS header.
	 * The copy starts at that header byte and ends at the next start code or at len. Without a
	 * match it copies from 0.
	 */
	PacketBuffer buildPps(byte[] data, int len) {
		PacketBuffer pps = RtpPackagePool.getSpecialPacket("PPS");

		int start = 0;
		start = ByteUtils.indexOf(data, 0, len, PPS_START);
		if (start != -1) {
			start += 4;
		} else {
			start = 0;
		}

		int end = ByteUtils.indexOf(data, start, len, START_CODE);
		if (end == -1) {
			end = len - start;
			pps.setLength(end);
			System.arraycopy(data, start, pps.data, 0, end);
		} else {
			end = end - start;
			pps.setLength(end);
			System.arraycopy(data, start, pps.data, 0, end);
		}

		return pps;
	}

	/**
	 * Clears seqGap on an SPS, but the continuity check runs afterwards, so an SPS arriving after
	 * a jump still sets it. SPS, STAP-A and unknown types are copied whole through
	 * copyNalToBuffer. Slices are gathered into nalBuffer, FU-A fragments are reassembled, and
	 * type 0 gives null.
	 */
	public NalUnit decode(RtpPacket packet) {
		int type = getNalType(packet.getPayload());

		if (getNalType(packet.getPayload()) == NalType.SPS.getCode()) {
			seqGap = false;
		}

		if (lastSeq != 0) {
			if (lastSeq + 1 != packet.getSeqNum()) {
				seqGap = true;
			}
		}

		lastSeq = packet.getSeqNum(); // updation
		if (debug)
			Log.e("h264", "decode rawData.length  = " + packet.getPayloadLength());
		if (type == NalType.SPS.getCode()) {
			android.util.Log.e(TAG, "decode3 SPS = " + type);
			return decodeSps(packet);
		} else if (type == NalType.PPS.getCode()) {
			android.util.Log.e(TAG, "decode3 PPS = " + type);
			return decodePps(packet);
		} else if (type == NalType.IDR.getCode()) {
			Log.d(TAG, "chechVideo IDR");
			return assembleSlice(packet);
		} else if (type == NalType.NIDR.getCode()) {
			return assembleSlice(packet);
		} else if (type == NalType.FUA.getCode()) {
			return assembleFua(packet);
		} else if (type == NalType.MID.getCode()) {
			return null;
		} else if (type == NalType.STAP_A.getCode()) {
			android.util.Log.e(TAG, "decode3 STAP_A = " + type);
			return decodeSps(packet);
		} else {
			android.util.Log.e(TAG, "decode3 type2 = " + type);
			return decodeSps(packet);
		}

	}

	int writeIndex = 0;
	boolean seqGap = false;
	boolean fuaStarted = false;

	/**
	 * Bit 0 of the second payload byte, as read by ByteUtils.getBit, restarts the buffer at offset
	 * 4. Otherwise a start code is written at writeIndex and the payload is appended. Example: a
	 * 500-byte start packet gives length 504. A following 300-byte packet adds a start code at 504
	 * and gives length 808. The buffer is returned only when the RTP marker is set.
	 */
	NalUnit assembleSlice(RtpPacket packet) {
		if (debug)
			Log.e("h264", "decode decodeMSlices rawData.length = " + packet.getPayloadLength());
		boolean start = ByteUtils.getBit(packet.getPayload()[1], 0);

		if (start) {
			if (debug)
				Log.e("h264", "decode mslice start");

			nalBuffer.length = 4;
			writeIndex = 4;

		} else {
			nalBuffer.data[writeIndex] = 0;
			nalBuffer.data[writeIndex + 1] = 0;
			nalBuffer.data[writeIndex + 2] = 0;
			nalBuffer.data[writeIndex + 3] = 1;
			nalBuffer.length += 4;

			writeIndex += 4;

		}

		if (debug)
			Log.e("h264", "index : " + writeIndex);

		nalBuffer.length += packet.getPayloadLength();
		System.arraycopy(packet.getPayload(), 0, nalBuffer.data, writeIndex, packet.getPayloadLength());
		writeIndex += packet.getPayloadLength();
		if (packet.isMarker()) {
			if (debug)
				Log.e("h264", "decode decodeFUA fuaSize.length" + nalBuffer.length);
			return nalBuffer;
		} else {
			return null;
		}
	}

	/**
	 * A start fragment rebuilds the NAL header at index 4 from the FU header's type with 0x60
	 * added. Fragments without a prior start are dropped. Each fragment adds its payload minus the
	 * two FU bytes. Fragments of 1000, 1000 and 400 bytes give 5 + 998 + 998 + 398 = 2399. Bit 1
	 * of the FU header ends the unit and clears fuaStarted.
	 */
	NalUnit assembleFua(RtpPacket packet) {
		if (debug)
			Log.e("h264", "decode decodeFUA rawData.length = " + packet.getPayloadLength());
		boolean start = ByteUtils.getBit(packet.getPayload()[1], 0);

		if (start) {
			if (debug)
				Log.e("h264", "decode decodeFUA start");
			nalBuffer.data[4] = (byte) (packet.getPayload()[1] & 0x1F);
			nalBuffer.data[4] += 0x60;
			nalBuffer.length = 5;
			writeIndex = 5;
			fuaStarted = true;

		} else if (!fuaStarted) {
			return null;
		}

		if (debug)
			Log.e("h264", "index : " + writeIndex);

		nalBuffer.length += packet.getPayloadLength() - 2;
		System.arraycopy(packet.getPayload(), 2, nalBuffer.data, writeIndex, packet.getPayloadLength() - 2);
		writeIndex += packet.getPayloadLength() - 2;
		if (ByteUtils.getBit(packet.getPayload()[1], 1)) {
			if (debug)
				Log.e("h264", "decode decodeFUA fuaSize.length" + nalBuffer.length);
			fuaStarted = false;
			return nalBuffer;
		} else {
			return null;
		}
	}

	/**
	 * Skips the one-byte STAP-A header and reads each unit as a two-byte length followed by that
	 * many bytes. Each unit goes into a new NalUnit at offset 4, so it does not share nalBuffer.
	 * At most two units are taken, and unfilled slots stay null.
	 */
	NalUnit[] splitStapA(RtpPacket packet) {

		NalUnit[] nalUnit = new NalUnit[2];
		int startIndex = 1;
		int length = 0;
		int type = 0;
		int size = 0;
		byte[] rawData = new byte[packet.getPayloadLength()];
		System.arraycopy(packet.getPayload(), 0, rawData, 0, packet.getPayloadLength());

		System.out.println("type : " + hexToBytes("78000e6742c01f8c8d40501e900f08846a000468ce3c80")[0]);
		System.out.println("type : " + getNalType(rawData));

		System.out.println("payload type STAP_A :" + getNalType(rawData));
		while (startIndex + 2 <= rawData.length && size < nalUnit.length) {
			NalUnit nalBuffer = new NalUnit();
			length = ByteUtils.bytesToShort(Arrays.copyOfRange(rawData, startIndex, startIndex + 2));
			System.out.println("length :" + length);
			// Stops on a negative length (a two-byte value read as signed), a unit running past
			// the payload, or one too large for the buffer after the four reserved bytes.
			if (length < 0 || startIndex + 2 + length > rawData.length || length + 4 > nalBuffer.data.length) {
				break;
			}
			byte[] NALUBArray2 = Arrays.copyOfRange(rawData, startIndex + 2, startIndex + 2 + length);
			System.out.println("NALUBArray :" + ByteUtils.bytesToHex(NALUBArray2));
			type = getNalType(NALUBArray2);
			System.out.println("NALU type :" + type);
			System.arraycopy(NALUBArray2, 0, nalBuffer.data, 4, length);
			nalBuffer.length = length + 4;

			nalUnit[size] = nalBuffer;
			size++;

			startIndex += 2 + length;
		}

		return nalUnit;
	}

}
