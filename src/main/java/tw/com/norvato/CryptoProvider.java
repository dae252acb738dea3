/*
 * Abstract base for a cryptographic backend that signs, verifies, encrypts, decrypts, unwraps keys
 * and supplies certificates, each by key label, and reports readiness and login state. It also
 * holds two static DigestInfo prefix byte arrays that are set once when the class initializes.
 */
package tw.com.norvato;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

public abstract class CryptoProvider
{

    // DER DigestInfo prefixes placed in front of the raw hash for RSA signing
    static byte[] SHA1_DIGEST_INFO_PREFIX;
    static byte[] MD5_DIGEST_INFO_PREFIX;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    CryptoProvider()
    {

    }

    public abstract Key unwrapKey(String keyLabel, byte[] wrappedKey, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException;

    public abstract X509Certificate getCertificate(String keyLabel);

    public abstract boolean isLoggedIn();

    public abstract byte[] sign(String keyLabel, byte[] data);

    public abstract byte[] encryptWithCertificate(String keyLabel, byte[] data, X509Certificate certificate);

    public abstract boolean isReady();

    public abstract boolean hasKey(String keyLabel);

    public abstract byte[] verify(String keyLabel, byte[] data);

    public abstract byte[] encrypt(String keyLabel, byte[] data);

    public abstract byte[] decrypt(String keyLabel, byte[] data);

    /**
     * Runs once at class load, so both prefix fields are set before any subclass code can read
     * them.
     */
    static
    {
        byte[] sha1DigestInfo =
                {0x30, 0x21,
                        0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
                        0x05, 0x00,
                        0x04, 0x14};

        SHA1_DIGEST_INFO_PREFIX = sha1DigestInfo;

        byte[] md5DigestInfo =
                {
                        0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86,
                        0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x02, 0x05, 0x05,
                        0x00, 0x04, 0x10
                };

        MD5_DIGEST_INFO_PREFIX = md5DigestInfo;
    }
}
