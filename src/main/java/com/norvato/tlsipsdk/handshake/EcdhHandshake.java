/*
 * Runs one side of a signed ephemeral ECDH key exchange on curve secp256r1. buildPinPacket makes a
 * fresh EC key pair and signs the encoded public key plus an 8-byte timestamp with the caller's
 * RSA key. It packs these with the signer's certificate into a TLV packet that ends in an XOR
 * checksum. verifyServerPacket and verifyEmbeddedPacket check a peer packet: checksum, timestamp
 * window, certificate against a CA list, then the RSA signature over the same key-plus-timestamp
 * bytes, and keep the peer's EC public key. computeSharedSecret needs the private key from the
 * key-pair step and the peer key from a successful verify, so calls on one instance must come in
 * that order.
 */
package com.norvato.tlsipsdk.handshake;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import tw.com.norvato.Base64Codec;
import tw.com.norvato.SmartCardKey;
import tw.com.norvato.TokenRsaKey;
import tw.com.norvato.Pkcs12Credential;

/**
 * Holds the exchange state in instance fields, so one object carries a single local key pair and a
 * single peer key at a time.
 */
public class EcdhHandshake {
    /**
     * Kind byte for the packet header; buildPinPacket passes KIND_REQUEST to
     * TlvBuffer.toBytesWithHeader along with PACKET_TYPE.
     */
    public static final byte KIND_REQUEST = 2;
    public static final byte KIND_RESPONSE = 1;
    public static final byte KIND_ACK = 2;
    public static final byte KIND_ERROR = 3;
    public static final byte KIND_CLOSE = 4;
    public static final byte KIND_PING = 5;
    /**
     * Both verify methods require this exact value in byte 0, and buildPinPacket writes it through
     * the header call.
     */
    public static final byte PACKET_TYPE = 6;

    /**
     * Tag numbers that key the TLV fields; the verify methods read fields 5, 6, 7 and 9, and
     * buildPinPacket writes 1, 5, 6, 7, 8 and 9.
     */
    public static final int TAG_PIN = 1;
    public static final int TAG_SECRET = 2;
    public static final int TAG_KEY_ID = 3;
    public static final int TAG_FLAGS = 4;
    public static final int TAG_SIGNATURE = 5;
    public static final int TAG_PUBLIC_KEY = 6;
    public static final int TAG_CERTIFICATE = 7;
    public static final int TAG_CURVE = 8;
    public static final int TAG_TIMESTAMP = 9;

    /**
     * Success code from generateEcKeyPair, which returns 0 on failure.
     */
    public static final int STATUS_OK = 1;
    /** A signed packet whose timestamp is further than this from the local clock is refused as stale. */
    public static final long MAX_CLOCK_SKEW_SECONDS = 300;

    /**
     * Set by either verify method once the certificate chains to a CA, which happens before the
     * signature is checked, so it may hold a certificate from a packet that was later refused.
     */
    public X509Certificate peerCertificate = null;
    /**
     * Replaced on every generateEcKeyPair call; computeSharedSecret uses the latest one.
     */
    private PrivateKey privateKey = null;
    private PublicKey publicKey = null;
    /**
     * Set only when a verify method returns true; computeSharedSecret pairs it with privateKey.
     */
    private PublicKey peerPublicKey = null;

    /**
     * XORs the first len bytes and returns the result, with 0 for len 0. Example: {6, 1, 2} gives
     * 6^1=7, then 7^2=5, so a packet of those three bytes plus a final 5 passes the checks in the
     * verify methods.
     */
    public static byte xorChecksum(byte bytes[], int len) {
        byte b = 0;
        for (int i = 0; i < len; i++) {
            b ^= bytes[i];
        }
        return b;
    }

    /**
     * Formats each byte as two lowercase hex digits. A negative byte is shown unsigned, so (byte)
     * -1 becomes "ff" and the result is always twice the array length.
     */
    public static String toHexString(byte[] array) {
        StringBuilder sb = new StringBuilder(array.length * 2);
        for (byte b : array)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public EcdhHandshake() {
    }

    /**
     * Creates a secp256r1 key pair and stores both halves in the fields. It returns STATUS_OK, or
     * 0 if the provider, algorithm or curve is unavailable; on failure the previous keys stay in
     * place.
     */
    private int generateEcKeyPair() {
        try {
            // Registers the provider under the name "SC", which the getInstance calls here and in
            // the other methods ask for. Adding it again on a later call leaves the provider list
            // unchanged, and this class registers it nowhere else.
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("ECDH", "SC");
            keyPairGen.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = keyPairGen.genKeyPair();
            // Set the public and private keys from the keyPair
            privateKey = keyPair.getPrivate();
            publicKey = keyPair.getPublic();

            return STATUS_OK;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Accepts a peer packet only if every check passes, and on success stores the peer's EC public
     * key for computeSharedSecret. ecdhAllCaCertBase64 holds Base64 CA certificates, any one of
     * which may have signed the peer certificate. A null array returns false; an empty array fails
     * the chain check.
     */
    public boolean verifyServerPacket(byte[] buffer, String[] ecdhAllCaCertBase64) {

        if (null == ecdhAllCaCertBase64) {
            return false;
        }

        // An empty buffer throws ArrayIndexOutOfBoundsException here, because the method reads
        // byte 0 before any length check.
        if (buffer[0] != PACKET_TYPE) {
            return false;
        }
        // The last byte must equal the XOR of all bytes before it; see xorChecksum for a worked
        // case.
        if (xorChecksum(buffer, buffer.length - 1) != buffer[buffer.length - 1]) {
            return false;
        }

        // The checksum byte is left out of the TLV parse.
        TlvBuffer tlv = TlvBuffer.parseWithHeader(buffer, 0, buffer.length - 1);
        byte[] publicKey = tlv.getRaw(TAG_PUBLIC_KEY);
        if (null == publicKey)
            return false;

        long epochInSeconds = (System.currentTimeMillis() / 1000L);
        long ts = tlv.getLong2(TAG_TIMESTAMP);
        // Refuses timestamps more than MAX_CLOCK_SKEW_SECONDS away in either direction. With a
        // clock reading 1000, a timestamp of 700 (gap 300) passes and 699 (gap 301) fails.
        if (Math.abs(epochInSeconds - ts) > MAX_CLOCK_SKEW_SECONDS)
            return false;
        // The parsed timestamp is re-encoded as 8 big-endian bytes so the verified bytes match
        // what buildPinPacket signed.
        byte[] ts_bytes = longToBytes(ts);

        // signed data: encoded public key followed by the timestamp
        byte[] forVerify = new byte[publicKey.length + ts_bytes.length];
        System.arraycopy(publicKey, 0, forVerify, 0, publicKey.length);
        System.arraycopy(ts_bytes, 0, forVerify, publicKey.length, ts_bytes.length);
        byte[] peerCertBase64 = null;
        // The certificate field holds DER bytes from getEncoded on the sender's side, despite the
        // variable name.
        peerCertBase64 = tlv.getRaw(TAG_CERTIFICATE);

        Certificate peerCertificate = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // checkValidity throws expired or not-yet-valid exceptions, which are
            // CertificateException subtypes, so an out-of-date certificate also lands in the catch
            // and returns false.
            peerCertificate = cf.generateCertificate(new ByteArrayInputStream(peerCertBase64));
            ((X509Certificate) peerCertificate).checkValidity();
        } catch (CertificateException e) {
            e.printStackTrace();
            return false;
        }

        try {
            javax.security.cert.X509Certificate[] certs = new javax.security.cert.X509Certificate[ecdhAllCaCertBase64.length];
            boolean isCertVerifyOK = false;
            // Tries each CA in order and stops trying once one verifies the certificate. Failures
            // from earlier CAs are printed and ignored.
            for (int i = 0; i < ecdhAllCaCertBase64.length; i++) {
                if (false == isCertVerifyOK) {
                    try {
                        peerCertificate.verify(parsePublicKey(Base64Codec.decode(ecdhAllCaCertBase64[i])));
                        isCertVerifyOK = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            if (false == isCertVerifyOK) {
                System.out.println("Cert verify Error!");
                return false;
            }

            this.peerCertificate = (X509Certificate) peerCertificate;

            byte[] peerSignature = tlv.getRaw(TAG_SIGNATURE);

            // The provider named "CHT" must be registered by the application; if it is missing,
            // NoSuchProviderException is caught below and the method returns false.
            Signature sig = Signature.getInstance("SHA256withRSA", "CHT");
            sig.initVerify(peerCertificate.getPublicKey());
            sig.update(forVerify);
            // The RSA signature must cover the peer's encoded EC public key followed by its 8-byte
            // timestamp, as built in forVerify.
            if (true == sig.verify(peerSignature)) {
                System.out.println("verify OK");
            } else {
                System.out.println("Signature verify Error!");
                return false;
            }

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
            return false;
        }
        // The public key field is expected to be an X.509 SubjectPublicKeyInfo encoding, as
        // produced by getEncoded in buildPinPacket. For P-256 that encoding is 91 bytes, which
        // makes forVerify 99 bytes.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
        try {
            // peerPublicKey changes only here, after all checks have passed.
            peerPublicKey = KeyFactory.getInstance("ECDH", "SC").generatePublic(x509KeySpec);
            return true;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the 32-byte SHA-256 of the raw ECDH secret between privateKey and peerPublicKey, or
     * null if the provider or a key is rejected. Both parties hash the same raw secret, so they
     * get the same 32 bytes.
     */
    public byte[] computeSharedSecret() {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SC");
            ka.init(privateKey);
            ka.doPhase(peerPublicKey, true);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.reset();
            sha256.update(ka.generateSecret());
            return sha256.digest();
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Big-endian, since ByteBuffer defaults to that order, so 1 becomes seven zero bytes followed
     * by 0x01.
     */
    public byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * Returns a signed request packet, or null when the PIN is empty, key generation fails or
     * signing fails. A null pinCode throws NullPointerException at the isEmpty call. Each call
     * replaces this object's key pair, so computeSharedSecret must follow the matching verify call
     * for the same exchange.
     */
    public byte[] buildPinPacket(String pinCode, boolean hasSmartCard, SmartCardKey smartCard) {
        if (pinCode.isEmpty()) {
            System.out.println("pinCode is Empty !!!");
            return null;
        }

        // Picks the certificate by casting smartCard according to hasSmartCard; an object of the
        // other type throws ClassCastException.
        X509Certificate certificate = (hasSmartCard == false) ? ((TokenRsaKey) smartCard).getSignCertificate() : ((Pkcs12Credential) smartCard).getLeafCertificate();

        TlvBuffer gPin = new TlvBuffer();
        int stat = generateEcKeyPair();
        if (stat == STATUS_OK) {
            String retrievedKey = "1234567890";
            gPin.putString(TAG_PIN, retrievedKey);
            gPin.putString(TAG_CURVE, "secp256r1");

            byte[] publicKey = this.publicKey.getEncoded();
            gPin.putBytes(TAG_PUBLIC_KEY, publicKey);

            long epochInSeconds = (System.currentTimeMillis() / 1000L);
            // The timestamp goes into the packet, and the same value is signed in 8-byte form, so
            // the receiver can rebuild the signed bytes from the TLV alone.
            gPin.putLong2(TAG_TIMESTAMP, epochInSeconds);
            byte[] ts_bytes = longToBytes(epochInSeconds);

            // Signed bytes are the encoded EC public key followed by the timestamp, the same
            // layout both verify methods rebuild.
            byte[] forSignature = new byte[publicKey.length + ts_bytes.length];
            System.arraycopy(publicKey, 0, forSignature, 0, publicKey.length);
            System.arraycopy(ts_bytes, 0, forSignature, publicKey.length, ts_bytes.length);
            try {
                // Login must come before initSign, because smartCard itself is used as the signing
                // private key.
                smartCard.login(pinCode);
                Signature signature = Signature.getInstance("SHA256withRSA", "CHT");
                signature.initSign(smartCard);
                signature.update(forSignature);

                byte[] sign = signature.sign();
                gPin.putBytes(TAG_SIGNATURE, sign);

                byte[] certBase64_pem = certificate.getEncoded();
                gPin.putBytes(TAG_CERTIFICATE, certBase64_pem);

            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | SignatureException | CertificateEncodingException e) {
                e.printStackTrace();
                return null;
            }

            // The packet carries the same PACKET_TYPE that the verify methods demand in byte 0.
            byte[] buffer = gPin.toBytesWithHeader(PACKET_TYPE, KIND_REQUEST);
            // Overwrites the last byte with the XOR of everything before it; any change to the
            // buffer after this line would break the checksum.
            buffer[buffer.length - 1] = xorChecksum(buffer, buffer.length - 1);
            System.out.println("p1 total len = " + buffer.length);
            return buffer;
        }
        return null;
    }

    /**
     * Needs exactly 8 bytes: more throw BufferOverflowException, and fewer leave the limit short
     * so getLong throws BufferUnderflowException.
     */
    public long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.put(bytes);
        // flip moves the position back to 0; without it getLong would start reading at position 8.
        buffer.flip();//need flip 
        return buffer.getLong();
    }

    /**
     * Parses certificate bytes, DER or PEM, and returns the public key inside; the verify methods
     * use it to turn each CA certificate into a verification key.
     */
    public PublicKey parsePublicKey(byte[] cert) throws CertificateException {
        InputStream is = new ByteArrayInputStream(cert);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        Certificate c = certFactory.generateCertificate(is);
        return c.getPublicKey();
    }

    /**
     * Same checks and outcome as verifyServerPacket, but the peer certificate is checked against
     * the three Base64 CA certificates embedded below instead of a caller-supplied list.
     */
    public boolean verifyEmbeddedPacket(byte[] buffer) {

        if (buffer[0] != PACKET_TYPE) {
            return false;
        }
        if (xorChecksum(buffer, buffer.length - 1) != buffer[buffer.length - 1]) {
            return false;
        }

        TlvBuffer tlv = TlvBuffer.parseWithHeader(buffer, 0, buffer.length - 1);
        byte[] publicKey = tlv.getRaw(TAG_PUBLIC_KEY);
        if (null == publicKey)
            return false;

        long epochInSeconds = (System.currentTimeMillis() / 1000L);
        long ts = tlv.getLong2(TAG_TIMESTAMP);
        if (Math.abs(epochInSeconds - ts) > MAX_CLOCK_SKEW_SECONDS)
            return false;
        byte[] ts_bytes = longToBytes(ts);

        byte[] forVerify = new byte[publicKey.length + ts_bytes.length];
        System.arraycopy(publicKey, 0, forVerify, 0, publicKey.length);
        System.arraycopy(ts_bytes, 0, forVerify, publicKey.length, ts_bytes.length);
        byte[] peerCertBase64 = null;
        peerCertBase64 = tlv.getRaw(TAG_CERTIFICATE);
        Certificate peerCertificate = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            peerCertificate = cf.generateCertificate(new ByteArrayInputStream(peerCertBase64));
            ((X509Certificate) peerCertificate).checkValidity();
        } catch (CertificateException e) {
            e.printStackTrace();
            return false;
        }

        try {
            String[] cas = {"MIIFQDCCAyigAwIBAgIQG8k8Hlrr21h/O0yDJmBmazANBgkqhkiG9w0BAQUFADBLMQswCQYDVQQGEwJUVzE8MDoGA1UECgwzKOa4rOippueUqCkgR292ZXJubWVudCBSb290IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTEyMDEwMTE2MDAwMFoXDTI3MDEwMTE2MDAwMFowVjELMAkGA1UEBhMCVFcxEjAQBgNVBAoMCeihjOaUv+mZojEzMDEGA1UECwwqKOa4rOippueUqCkg5pS/5bqc5ris6Kmm5oaR6K2J566h55CG5Lit5b+DMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvdcd3HARjQUCvigrfY6fWlevYuOiJTqju2hL3ElVgswj5lGCAK5YxbUF8GsA/Rfy6cpjle1mwoLpMvsgCQZJ0zOrVNMu4XB1aId1luweIXTGWfBmj6a8k19C5sJHuWVXjx+If87DXP19htnUAK5LGGE/S1HKmtmwdd0l9uNXEQmIUTJ4Ej0cWfTS1AT3FveMAk/Ux9D6nbtRPqM6lMLPtsrVz4hFpkQ6PGtOrr+HAFHt3iAJaNxq3ytEUGtV7KLTiQ9rFU/qK5aS0b16zrU+Ndro4L6VpLG+gtxrDSvtPSFkbO/1x0iuT0CegniqhdI5HxsnU24lLzOI4ZYMha5ckQIDAQABo4IBEzCCAQ8wHwYDVR0jBBgwFoAUghzFjM4F7inE8mGU9+QYdLBzLdgwHQYDVR0OBBYEFI5babTaHFBcY8gEE2hBBssR41daMA4GA1UdDwEB/wQEAwIBBjAUBgNVHSAEDTALMAkGB2CGdmUAAwAwEgYDVR0TAQH/BAgwBgEB/wIBADA8BgNVHR8ENTAzMDGgL6AthitodHRwOi8vMjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DUkwvQ0EuY3JsMFUGCCsGAQUFBwEBBEkwRzBFBggrBgEFBQcwAoY5aHR0cDovLzIxMC4yNDEuNjkuMTgxL3JlcG9zaXRvcnkvQ2VydHMvSXNzdWVkVG9UaGlzQ0EucDdiMA0GCSqGSIb3DQEBBQUAA4ICAQBRTwbiryl7uBIW5JUQ0pF35ZMooBPt6BL3C6Wcb5stqxhO/j2yzf7Mj5YZAcBYsOIUKiTu63LsZw07JLiVS4i8xyX9sIxw3/pPa3JJG5VtUal9ZJiY/vpXhRLJQub/2+rQdQC4O9Xfv5TPcVCSAm/bA7ye8wORrR4CuCR6xd7rkqyNHyNk1ppy8D4Y31ArX1PyVlcTkHjUshnk9wy6AX98DhGABvP0OHwGAUBopHUYMNU/ImN5z+aN7xmM9QsDdiMqobvrPODpW4e+4zhz1JmxK14xPhJQlDij5+Uek2qaQpXuakJo2+0X9Z5ldo0lpzvyXJbH/ZJIyNutnWvWJEDS/atboKLOjfwPxzFI8lFHDV5FN9CpbvbI4gaQ+VkBYGW+qTJsNM4s8bUr0VEdPyML28/ta0vDEC7kyh+OI3+BsOncTXplYOB3NMXrcKkLfmqkvjwGlJj5EXXoE3XICGXlcE7CsUxNwNqNzoiNuA8nVPUYd2PzEB8s0w86lge3aI96XNk92lnfYUlLgNcgJ8Av5saaL4+XMxBK9BPnpEhS6b/m6GHzeZ9Rjm/N0VSqYuwzrLWh2Gzt/w7y4sL1i1m8h8h0Cr2q4yE5mKLzUuJggxQ4+89/wpPzYDFIhJj/66R8e0UMPcYQE8RdwA/sC7XWEX8n/mjRPvxl2EfYDAzHxw==",
                    "MIIFQjCCAyqgAwIBAgIRANY0gtb1e/6Qvq6pwxLh38UwDQYJKoZIhvcNAQELBQAwSzELMAkGA1UEBhMCVFcxPDA6BgNVBAoMMyjmuKzoqabnlKgpIEdvdmVybm1lbnQgUm9vdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAeFw0xMjAzMDExNjAwMDBaFw0yNzAzMDExNjAwMDBaMFYxCzAJBgNVBAYTAlRXMRIwEAYDVQQKDAnooYzmlL/pmaIxMzAxBgNVBAsMKijmuKzoqabnlKgpIOaUv+W6nOa4rOippuaGkeitieeuoeeQhuS4reW/gzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALUWHsbDBvEpoqDnYvORNH8p6UsFhBmrTs5x0enO1HF8I/g+Ah7WE+19/3tgWLZ4Zf4GDKDRTthohckcAUq2yU7839WIGEgfHijPEnahAjDuOUx3uDgquu12+OuSCZwl0qUTyyl/wCe76XR7eWYW9rtCT+Ef1tEicMzMovk9NR92t3W/Um90AEqlCrxCtcfaHXEKvK4hWBI6F4AgRLqsInu4rJT41cYoao7FdddCc2PVvCchALvsj4/p5k8lY15uvCFBkvZgEyy6IKzpOlHdxkcAJx4rh5uGXWdTCLs5f6T9vgNzXIm2pcYyqGq19buwRPaU2U7mE6d6QLUfH5AS3GMCAwEAAaOCARQwggEQMB8GA1UdIwQYMBaAFFR6LyftUGZguPPZnW8stSqt3Qp3MB0GA1UdDgQWBBR3r9Blh+4dyKn2l6AlRw7JldpxqzAOBgNVHQ8BAf8EBAMCAQYwFAYDVR0gBA0wCzAJBgdghnZlAAMAMBIGA1UdEwEB/wQIMAYBAf8CAQAwPQYDVR0fBDYwNDAyoDCgLoYsaHR0cDovLzIxMC4yNDEuNjkuMTgxL3JlcG9zaXRvcnkvQ1JMMi9DQS5jcmwwVQYIKwYBBQUHAQEESTBHMEUGCCsGAQUFBzAChjlodHRwOi8vMjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DZXJ0cy9Jc3N1ZWRUb1RoaXNDQS5wN2IwDQYJKoZIhvcNAQELBQADggIBAF7s9rPtU3/ZlSo+Zl2mxCc1fFk66qidURaaH2NbYeuQMUyR05fcWSGbJrhBDII6w8b5KCGumIyg5ByEt1SL0bEjzMOcqkBWbFJpmDDmEJhHvKwyHaUoufKkOmaANfQ9KClCJQWl099rHqT0UxhXEEM1BVzoeKrMDUIraG+c77zkSBSUS7m7YPfz/92r+iHqQUMxhcUeGtCKLviBht5VB9nQBoV277Yflipn0RPmnyuCBB+2XmEBNKdVZzNaAAYbJ4oielujMXk0MwUal9ZzGOdUKVHTa7k8Mh6wxEYvYlKOmpQYtlf8s2wkrp8KVEKO3ot7vZE0N2Nw4yRaOCBFCvF6CzQ3kms86NKVxvNXarJBI+PPB7bAunIDaXXcLuEy+xGattInEcFRs6cr1lfyrJ+UBDfJBdf50IAdmibMZhyTkK2iWntbwkYYpT5HpTvbjKJh+FFc/PqDHqdfQZuPwSqBdRZUCch1lXru5jxo/JSDHYxkbkTO8jHXXRCq/CJS+Ir0LCW/ksBj8BbDB9G6K/YrkIRgVCW+FzLzIOei2Mzdws1W/yF/IHD/KJFm+dePyTuXVFL7Q91I227xZcSbNMuoH6Hiot5fh50I3TUWZFdvAkEzZoj0PwcTFex8P4QcERAbRd0e4m8RLSyUOsjX65AoyAAQb4mVVOxlcM9X2BQK",
                    "MIIDDzCCApagAwIBAgIQE1TAv1EPblP/6X/Pe947bTAKBggqhkjOPQQDAzBkMQswCQYDVQQGEwJUVzESMBAGA1UECgwJ6KGM5pS/6ZmiMUEwPwYDVQQDDDgo5ris6Kmm55SoKSBHb3Zlcm5tZW50IFJvb3QgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkgLSBHNDAeFw0xNjA0MzAxNjAwMDBaFw0zMTA0MzAxNjAwMDBaMFsxCzAJBgNVBAYTAlRXMRIwEAYDVQQKDAnooYzmlL/pmaIxODA2BgNVBAMMLyjmuKzoqabnlKgpIOaUv+W6nOa4rOippuaGkeitieeuoeeQhuS4reW/gyAtIEc0MHYwEAYHKoZIzj0CAQYFK4EEACIDYgAEkODI+CRe2w+IzTe0UX6l+rz1yLifLdIJaknoskvHBMh1pmvEJ0GWRQSyPdsWypE5jM/n+8QBI1xXTaZ+Ql37VE8RlZCQxUbZ04cG051AHzoJQC1kgmc9fR6Koq5QcF1zo4IBFDCCARAwHwYDVR0jBBgwFoAUn86XTgj3GMOMklsIFiO11EjSF0kwHQYDVR0OBBYEFIZ1IBu3sHjYa5r6SvsYBeLdcf4kMBQGA1UdIAQNMAswCQYHYIZ2ZQADADA9BgNVHR8ENjA0MDKgMKAuhixodHRwOi8vMjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DUkw0L0NBLmNybDBVBggrBgEFBQcBAQRJMEcwRQYIKwYBBQUHMAKGOWh0dHA6Ly8yMTAuMjQxLjY5LjE4MS9yZXBvc2l0b3J5L0NlcnRzL0lzc3VlZFRvVGhpc0NBLnA3YjAOBgNVHQ8BAf8EBAMCAQYwEgYDVR0TAQH/BAgwBgEB/wIBADAKBggqhkjOPQQDAwNnADBkAjB6S8xmw/sctYe4G0Q32yiqad2dZyGcMGFDTibgnbUeCMLiDDmCi4aQXEkf6bLEeAgCMEHYMEfXBVn90lvt0AS1Y+mSihsX6aSMfM3I2NtLS9/Rl7aTSsWP271/gPsedNExYQ=="};
            boolean isCertVerifyOK = false;
            // The bound 3 matches the size of cas; adding or removing a certificate requires
            // changing it too.
            for (int i = 0; i < 3; i++) {
                if (false == isCertVerifyOK) {
                    try {
                        peerCertificate.verify(parsePublicKey(Base64Codec.decode(cas[i])));
                        isCertVerifyOK = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            if (false == isCertVerifyOK) {
                System.out.println("Cert verify Error!");
                return false;
            }

            // As in verifyServerPacket, the field is set before the signature check.
            this.peerCertificate = (X509Certificate) peerCertificate;

            byte[] peerSignature = tlv.getRaw(TAG_SIGNATURE);

            Signature sig = Signature.getInstance("SHA256withRSA", "CHT");
            sig.initVerify(peerCertificate.getPublicKey());
            sig.update(forVerify);
            if (true == sig.verify(peerSignature)) {
                System.out.println("verify OK");
            } else {
                System.out.println("Signature verify Error!");
                return false;
            }

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
            return false;
        }
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
        try {
            // Stores the peer key only after the chain and signature checks pass;
            // computeSharedSecret depends on this.
            peerPublicKey = KeyFactory.getInstance("ECDH", "SC").generatePublic(x509KeySpec);
            return true;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return false;
    }

}
