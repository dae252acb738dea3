/*
 * Static helpers for byte-level work. They cover unsigned widening, int and short conversion in
 * big- and little-endian order, and lowercase hex formatting. They also cover single-bit access
 * with position 0 as the MSB, and a byte pattern search with a '*' wildcard. The methods are
 * independent except for the ByteOrder2 choice shared by intToBytes and bytesToInt.
 */
package com.norvato.tlsipsdk.a.crypto;

public class ByteUtils {
    /**
     * MSB puts the most significant byte at index 0; LSB puts the least significant byte there.
     */
    static enum ByteOrder2 {
        MSB, LSB
    };

    /**
     * 无符号的byte类型转换成int类型
     */
    public static final int toUnsigned(byte b) {
        // For example, (byte) 0xF0 is -16 as a byte and 240 here.
        return b & 0xFF;
    }

    public static byte intToByte(int value, int len) {
        String item = String.valueOf(value);
        // Keeps only the low 8 bits, so 300 becomes 44; len has no effect.
        return (byte) value;
    }

    public static void main(String[] args) {
    }

    /**
     * 字节数组转16进制
     * @param bytes 需要转换的byte数组
     * @return  转换后的Hex字符串
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder(bytes.length * 2);
        int digital;
        for (int i = 0, len = bytes.length; i < len; i++) {
            digital = bytes[i];

            // Adding 256 maps negative bytes to 128..255, and the leading 0 keeps two digits per
            // byte, so {-1, 10} gives "ff0a".
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    public static byte[] intToBytes(int value, ByteOrder2 byteOrder) {
        byte[] src = new byte[4];
        // For 0x12345678, LSB gives 78 56 34 12 and MSB gives 12 34 56 78; a null order leaves all
        // four bytes 0.
        if(byteOrder == ByteOrder2.LSB) {
            src[0] = (byte) ((value ) & 0xFF);
            src[1] = (byte) ((value >> 8 ) & 0xFF);
            src[2] = (byte) ((value >> 16) & 0xFF);
            src[3] = (byte) ((value >>> 24) & 0xFF);
        } else if(byteOrder == ByteOrder2.MSB) {
            src[3] = (byte) ((value ) & 0xFF);
            src[2] = (byte) ((value >> 8 ) & 0xFF);
            src[1] = (byte) ((value >> 16) & 0xFF);
            src[0] = (byte) ((value >>> 24) & 0xFF);
        }
        return src;
    }

    public static int bytesToInt(byte[] buf, ByteOrder2 byteOrder) {
        int value =  0;
        if(byteOrder == ByteOrder2.MSB) {
            // | binds looser than the shifts, so (buf[1] << 24) >>> 8 places that byte in bits
            // 16-23 without sign fill. {0x12, 0x34, 0x56, 0x78} gives 0x12345678, and buf needs at
            // least 4 bytes.
            value =  (buf[3] & 0xff) | ((buf[2] << 8) & 0xff00)
                    | (buf[1] << 24) >>> 8 | (buf[0] << 24);
        } else if(byteOrder == ByteOrder2.LSB) {
            value =  (buf[0] & 0xff) | ((buf[1] << 8) & 0xff00)
                    | (buf[2] << 24) >>> 8 | (buf[3] << 24);
        } else {
            value = 0;
        }
        return value;
    }

    // 將 short 陣列轉換成 byte 陣列，每個 short 低位元組在前。
    public static byte[] shortsToBytes(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i ++) {
            bytes[i * 2] = (byte) (shorts[i] & 0xFF);
            // For example, {0x0102} becomes {0x02, 0x01}.
            bytes[i * 2 + 1] = (byte) ((shorts[i] >> 8) & 0xFF);
        }
        return bytes;
    }


    /**
     * Translation of a 2 bytes long integer.
     *
     * @param pVal integer
     * @return integer truncated of the byte size
     */
    public static final byte[] shortToBytes(final int pVal) {
        byte[] retVal = new byte[2];
        // Big-endian, keeping only the low 16 bits: 0x12345 gives {0x23, 0x45}.
        retVal[0] = (byte) ((pVal >>> 8) & 255);
        retVal[1] = (byte) (pVal & 255);
        return retVal;
    }

    /**
     * Translation of a 2 bytes long integer.
     *
     * @param pArray byte array
     * @return integer
     */
    public static final int bytesToShort(final byte[] pArray) {
        // The result is unsigned, 0..65535, so {0xFF, 0xFF} gives 65535, not -1.
        return ((int) ((pArray[0] & 255) << 8) + (pArray[1] & 255));
    }

    /**
     * @param pArray byte array to translate
     * @return integer
     */
    public static final int bytesToIntBigEndian(final byte[] pArray) {
        // The four shifted parts never overlap, so + acts like |. {0x80, 0, 0, 1} gives
        // -2147483647 because bit 31 ends up set.
        return ((int) ((pArray[0] & 255) << 24) + ((pArray[1] & 255) << 16) + ((pArray[2] & 255) << 8) + (pArray[3] & 255));
    }

    /**
     * @param pVal integer
     * @return byte[]
     */
    public static final byte[] intToBytesBigEndian(final int pVal) {
        byte[] retVal = new byte[4];
        retVal[0] = (byte) ((pVal >>> 24) & 255);
        retVal[1] = (byte) ((pVal >>> 16) & 255);
        retVal[2] = (byte) ((pVal >>> 8) & 255);
        retVal[3] = (byte) (pVal & 255);
        return retVal;
    }

    /**
     * Extracts the low order byte from the supplied int.
     *
     * @param pValue input int.
     * @return low order byte.
     */
    public static final byte lowByte(final int pValue) {
        return (byte) (pValue & 255);
    }

    /**
     * Returns <code>true</code> for 1 and <code>false</code> for 0.
     * <p>
     * The leftmost (lower subscript) bit is assumed to be the most significant (BigEndian).
     * <p>
     * The <code>position</code> argument is zero relative.
     *
     * @param b        an 8 bit number.
     * @param position 0 (leftmost, MSB) to 7 (rightmost, LSB).
     * @return true/false
     */
    public static boolean getBit(byte b, int position) {
        // Masking with 1 discards the sign extension from >>; for example, 0x40 at position 1 is
        // true.
        return (b >> (7 - position) & 0x0001) == 1;
    }

    public static byte setBit(boolean value, byte data, int position) {
        // Sets or clears one bit counted from the MSB: setBit(true, 0x00, 0) gives (byte) 0x80,
        // and setBit(false, (byte) 0xFF, 7) gives 0xFE.
        return (byte) (value ? (1 << (7 - position)) | data : data & ~(1 << (7 - position)));
    }

    public static byte[] intToBytes(int integer) {
        return intToBytes(integer, ByteOrder2.MSB);
    }

    public static byte[] intToBytesLittleEndian(int integer) {
        return intToBytes(integer, ByteOrder2.LSB);
    }

    /**
     * 字节数组转16进制
     *
     * @param bytes 需要转换的byte数组
     * @return 转换后的Hex字符串
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder md5str = new StringBuilder(bytes.length * 2);
        int digital;
        for (int i = 0, len = bytes.length; i < len; i++) {
            digital = bytes[i];

            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    public static String byteToHexString(byte b) {
        // & 0xFF stops a negative byte from widening to eight hex digits, so -1 gives "ff".
        return String.format("%02x", b & 0xFF);
    }

    // Byte pattern search; '*' in target matches any byte
    public static int indexOf(byte[] source, int offsetStart, int offsetEnd, byte[] target) {
        // Returns the start of the first match that ends before offsetEnd, or -1 if there is none;
        // a null array also gives -1, and target must be non-empty.
        if (source == null || target == null) {
            return -1;
        }
        int i, j;

        final int[] table = failureTable(target);

        for (i = offsetStart, j = 0; i < offsetEnd; i++) {
            if (j > 0 && target[j] != '*' && target[j] != source[i]) {
                // After a partial match fails, i -= j plus the loop increment restarts one byte
                // after that match began. Searching "ab" in "aab" fails at index 1, restarts there
                // and returns 1.
                i -= j;
                j = 0;
                continue;
            }
            if (target[j] == '*' || target[j] == source[i]) {
                j++;
            }
            if (j == target.length) {
                return i - target.length + 1;
            }
        }
        return -1;
    }

    // 以下为计算部分匹配数组
    private static int[] failureTable(byte[] target) {
        int i, j;
        final int m = target.length;
        final int[] table = new int[m];
        // table[i] is the length of the longest proper prefix of target[0..i] that is also its
        // suffix, comparing bytes literally; "abab" gives [0, 0, 1, 2].
        for (i = 1, j = 0; i < m; i++) {
            while (j > 0 && target[j] != target[i]) {
                j = table[j - 1];
            }
            if (target[j] == target[i])
                j++;
            table[i] = j;
        }
        return table;
    }
}
