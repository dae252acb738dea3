/*
 * Static helpers that convert bytes to Base64 text or Base64 bytes and back, each handing straight
 * on to SpongyCastle's Base64.
 */
package tw.com.norvato;

import org.spongycastle.util.encoders.Base64;

/**
 * Base64 (RFC 4648, no line breaks) over SpongyCastle's encoder
 */
public class Base64Codec
{

    public static String encode(byte[] data)
    {
        return Base64.toBase64String(data);
    }

    public static byte[] encodeToBytes(byte[] data)
    {
        return Base64.encode(data);
    }

    public static byte[] decode(String data)
    {
        return Base64.decode(data);
    }
}
