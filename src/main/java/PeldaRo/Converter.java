/*
 * Turns bytes into upper-case hexadecimal text, two characters per byte, through a lookup table
 * indexed by each nibble.
 */
package PeldaRo;

public class Converter {
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * Follows each byte with a space, so {0x0A, 0xFF} gives "0A FF " including the trailing space.
	 */
	public static String Byte2HexString(byte[] buffer) {
		char[] tmp = new char[buffer.length * 3];
		for (int i = 0; i < buffer.length; i++) {
			tmp[i * 3] = HEX_CHARS[(buffer[i] & 0xF0) >>> 4];
			tmp[i * 3 + 1] = HEX_CHARS[buffer[i] & 0x0f];
			tmp[i * 3 + 2] = ' ';
		}
		return new String(tmp);
	}

	public static String Byte2HexString(byte[] buffer, int len) {
		// Returns null when len exceeds the buffer; otherwise the output has no separators.
		if (len > buffer.length)
			return null;
		char[] tmp = new char[len * 2];
		for (int i = 0; i < len; i++) {
			tmp[i * 2] = HEX_CHARS[(buffer[i] & 0xF0) >>> 4];
			tmp[i * 2 + 1] = HEX_CHARS[buffer[i] & 0x0f];
		}
		return new String(tmp);
	}
	
	public static String Byte2HexString(byte[] buffer, int index, int len) {
		// Returns null when index is at or past the end, or when index+len runs past it.
		if (index >= buffer.length || index+len > buffer.length)
			return null;
		char[] tmp = new char[len * 2];
		for (int i = 0; i < len; i++) {
			tmp[i * 2] = HEX_CHARS[(buffer[i+index] & 0xF0) >>> 4];
			tmp[i * 2 + 1] = HEX_CHARS[buffer[i+index] & 0x0f];
		}
		return new String(tmp);
	}

	public static String Byte2HexString(byte data) {
		char[] tmp = new char[] { HEX_CHARS[(data & 0xF0) >>> 4], HEX_CHARS[data & 0x0f] };
		return new String(tmp);
	}

	public static String Int2HexString(int data) {
		// Only the low eight bits are shown, so 0x1AB gives "AB".
		char[] tmp = new char[] { HEX_CHARS[(data & 0xF0) >>> 4], HEX_CHARS[data & 0x0f] };
		return new String(tmp);
	}
}
