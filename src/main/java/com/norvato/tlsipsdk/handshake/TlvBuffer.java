/*
 * Stores tagged byte fields in a hash map and serializes them as a run of tag, length, value
 * records, optionally behind a header; parse and parseWithHeader read the same layout back.
 * putBytes keeps payloadSize in step with the stored fields so that toBytes can allocate an array
 * of exactly the right size. Every typed put goes through putBytes, and every typed get decodes
 * the raw bytes in the same little-endian order. Records come out in HashMap iteration order, not
 * insertion order.
 */
package com.norvato.tlsipsdk.handshake;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Tag-length-value container. Tags and lengths are 4-byte little-endian integers.
 */
public class TlvBuffer {
	private static final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
		
	
	/**
	 * Keyed by tag, so putting an existing tag replaces its value and its record.
	 */
	private HashMap<Integer, byte[]> fields;
	
	/**
	 * Sum of 8 plus the value length over all fields, which is exactly the number of bytes toBytes
	 * writes.
	 */
	private int payloadSize = 0;
	
	/**
	 * Set only by parseWithHeader; toBytesWithHeader takes the type and subtype as arguments
	 * instead of reading these fields.
	 */
	byte msgType = 0x00;
	byte msgSubtype = 0x00;
	int length = 0;
	
	/**
	 * Reads records from bmsg[offset, offset+len): each one is a 4-byte tag, a 4-byte length l,
	 * then l value bytes copied into a new array. For example, 10 bytes holding tag 1 and length 2
	 * yield one 2-byte field, and p ends at 10. A record that runs past the array makes wrap or
	 * arraycopy throw, and a repeated tag keeps only its last value.
	 */
	public static TlvBuffer parse(byte[] bmsg, int offset, int len) {
		TlvBuffer tlvBuffer = new TlvBuffer(); 
		int p=0;
		while (p < len) {
			ByteBuffer tagBytes = ByteBuffer.wrap(bmsg, offset+p, 4);
			int tag =tagBytes.order(byteOrder).getInt();
			p = p + 4;
			
			ByteBuffer lBytes = ByteBuffer.wrap(bmsg, p+offset, 4);
			int l=lBytes.order(byteOrder).getInt();
			p = p+4;
			byte[] value = new byte[l];
			System.arraycopy(bmsg, p+offset, value, 0, l);
			tlvBuffer.putBytes(tag, value);
			p=p+l;
		}
		return tlvBuffer;
	}
	
	/**
	 * Header: type byte, subtype byte, 4-byte payload length; the fields follow.
	 */
	public static TlvBuffer parseWithHeader(byte[] bmsg, int offset, int len) 
	{
		TlvBuffer tlvBuffer = new TlvBuffer();
		int p=0;		
		
		tlvBuffer.msgType = bmsg[offset+p];  p++;
		tlvBuffer.msgSubtype = bmsg[offset+p];  p++;
		
		ByteBuffer tlvLengthBF = ByteBuffer.wrap(bmsg, offset+p, 4);
		tlvBuffer.length = tlvLengthBF.order(byteOrder).getInt();  p = p+4;
		
		// p starts at 6 here, so len must count the header bytes as well; the length read from the
		// header is stored but does not bound this loop.
		while (p < len) {
			ByteBuffer tagBytes = ByteBuffer.wrap(bmsg, offset+p, 4);
			int tag =tagBytes.order(byteOrder).getInt();
			p = p + 4;
			
			ByteBuffer lBytes = ByteBuffer.wrap(bmsg, p+offset, 4);
			int l=lBytes.order(byteOrder).getInt();
			p = p+4;
			byte[] value = new byte[l];
			System.arraycopy(bmsg, p+offset, value, 0, l);
			tlvBuffer.putBytes(tag, value);
			p=p+l;
		}
		return tlvBuffer;
	}
	

	public TlvBuffer() {
		fields = new HashMap<Integer, byte[]>();
	}
	
	/**
	 * Returns only the first byte of the value; an empty value array throws.
	 */
	public Byte getByte(int tag) {
		byte[] value = fields.get(tag);
		if (value==null)
			return null;
		else
			return value[0];
	}
	
	public void putByte(int tag, byte value) {
		putBytes(tag, new byte[] { value });
	}
	
	/**
	 * The typed puts encode into fixed-width little-endian arrays (8 bytes here) and leave the
	 * size accounting to putBytes.
	 */
	public void putDouble2(int tag, double value) {
		putBytes(tag, ByteBuffer.allocate(8).order(byteOrder).putDouble(value).array());
	}
		
	public void putFloat2(int tag, float value) {
		putBytes(tag, ByteBuffer.allocate(4).order(byteOrder).putFloat(value).array());
	}
	
	public void putInt2(int tag, int value) {
		putBytes(tag, 
				ByteBuffer.allocate(4).order(byteOrder).putInt(value).array());
	}
	
	public void putLong2(int tag, long value) {
		putBytes(tag, ByteBuffer.allocate(8).order(byteOrder).putLong(value).array());
	}
	
	/**
	 * Nests another buffer's serialized fields without a header; getTlv reverses this with parse.
	 */
	public void putTlv(int tag, TlvBuffer value) {
		putBytes(tag, value.toBytes());
	}
	
	/**
	 * Encodes with the platform default charset; getString decodes the same way and trims
	 * surrounding whitespace.
	 */
	public void putString(int tag, String value) {
		putBytes(tag, value.getBytes());
	}
	
	public void putShort2(int tag, short value) {
		putBytes(tag, ByteBuffer.allocate(2).order(byteOrder).putShort(value).array());
	}
	
	/**
	 * When the tag already exists, the old record's size is subtracted first, so replacing a
	 * 3-byte value with a 5-byte one raises payloadSize by 2.
	 */
	public void putBytes(int tag, byte[] value) {
		byte[] old = fields.put(tag, value);
		if (old != null)
			payloadSize -= 8 + old.length;
		
		// 2 Integers (4+4) + value.length
		payloadSize += 8 + value.length;
	}
	
	/**
	 * Writes each field as tag, length, value; offset ends equal to payloadSize because putBytes
	 * counted exactly these bytes.
	 */
	public byte[] toBytes() {
		byte[] msg = new byte[payloadSize];
		
		int offset = 0;
		for (Integer tag : fields.keySet()) {
			byte[] value = fields.get(tag);
			byte[] tagBytes = ByteBuffer.allocate(4).order(byteOrder).putInt(tag).array();
			byte[] lengthBytes = ByteBuffer.allocate(4).order(byteOrder).putInt(value.length).array();
			
			System.arraycopy(tagBytes, 0, msg, offset, tagBytes.length);
			offset += tagBytes.length;
			
			System.arraycopy(lengthBytes, 0, msg, offset, lengthBytes.length);
			offset += lengthBytes.length;
			
			System.arraycopy(value, 0, msg, offset, value.length);
			offset += value.length;
		}
		return msg;
	}
	
	/**
	 * Prepends the type, the subtype and payloadSize as a little-endian int, then writes the same
	 * field records as toBytes.
	 */
	public byte[] toBytesWithHeader(byte msgType, byte msgSubtype) {
		byte[] msg = new byte[payloadSize+7];
		int offset=0;
		msg[offset]=msgType; offset++;
		msg[offset]=msgSubtype; offset++;
		byte[] lengthBytes = ByteBuffer.allocate(4).order(byteOrder).putInt(payloadSize).array();
		System.arraycopy(lengthBytes, 0, msg, offset, lengthBytes.length);
		offset=offset+lengthBytes.length;
		for (Integer tag : fields.keySet()) {
			byte[] value = fields.get(tag);
			byte[] tagBytes = ByteBuffer.allocate(4).order(byteOrder).putInt(tag).array();
			byte[] lengthBytes2 = ByteBuffer.allocate(4).order(byteOrder).putInt(value.length).array();
			
			System.arraycopy(tagBytes, 0, msg, offset, tagBytes.length);
			offset += tagBytes.length;
			
			System.arraycopy(lengthBytes2, 0, msg, offset, lengthBytes2.length);
			offset += lengthBytes2.length;
			
			System.arraycopy(value, 0, msg, offset, value.length);
			offset += value.length;
		}
		return msg;
	}
	
	/**
	 * The typed gets decode from the start of the stored value; a value shorter than the type's
	 * width throws BufferUnderflowException, and any extra trailing bytes are ignored.
	 */
	public Short getShort2(int tag) {
		byte[] value = fields.get(tag);
		if (value==null)
			return null;
		else
			return ByteBuffer.wrap(value).order(byteOrder).getShort();
	}
	
	public Integer getInt2(int tag) {
		byte[] value = fields.get(tag);
		if (value==null)
			return null;
		else
			return ByteBuffer.wrap(value).order(byteOrder).getInt();
	}
	
	public Long getLong2(int tag) {
		byte[] value = fields.get(tag);
		if (value==null)
			return null;
		else
			return ByteBuffer.wrap(value).order(byteOrder).getLong();
	}
	
	public Float getFloat2(int tag) {
		byte[] value = fields.get(tag);
		if (value==null)
			return null;
		else
			return ByteBuffer.wrap(value).order(byteOrder).getFloat();
	}
	
	public Double getDouble2(int tag) {
		byte[] value = fields.get(tag);
		if (value==null)
			return null;
		else
			return ByteBuffer.wrap(value).order(byteOrder).getDouble();
	}
	
	/**
	 * Re-parses the stored bytes on every call into new arrays, so changes to the returned buffer
	 * do not affect this one.
	 */
	public TlvBuffer getTlv(int tag) {
		byte[] value = fields.get(tag);
		if (value==null)
			return null;
		else
			return parse(value, 0, value.length);
	}
	
	public String getString(int tag) {
		byte[] value = fields.get(tag);
		if (value==null)
			return null;
		else
			return new String(value).trim();
	}
	
	/**
	 * Returns the stored array itself, so writing into it changes this buffer's field directly.
	 */
	public byte[] getRaw(int tag) {
		byte[] value = fields.get(tag);
		return value;
	}
}
