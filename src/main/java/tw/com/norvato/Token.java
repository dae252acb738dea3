/*
 * Wraps one PKCS#11 slot behind a Java object and passes every card operation to native methods:
 * login and logout, PIN change and unlock, certificate lookup, add, replace and delete, public key
 * reading, signing and RSA decryption. Each instance keeps sessionHandle, slotId and loginHandle,
 * and every native call receives some of them, so a login method must succeed before any operation
 * that checks loginHandle. Signing methods hash in Java, build a DigestInfo block and send it to
 * nativeSign. Key and certificate lookups go either by position in the handle list from
 * nativeFindObject or by the id bytes of the object. Native results of null, or a nonzero status,
 * are turned into NorvatoException2 with a specific ErrorCode.
 */
package tw.com.norvato;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.Strings;

import tw.com.norvato.NorvatoException2.ErrorCode;

/**
 * contains all information of single token. <br>
 * authentication/signing/decrypting are in here
 */
public class Token extends CryptoProvider {
    public static int lastErrorCode;
    public static int logLevel = 1;
    /**
     * Basic information of this token.
     */
    String label, manufacturer, model, serialNumber;
    /**
     * Mode constants: modeAny is 3, which equals modeUser | modeSo (1 | 2) if they are used as bit
     * flags.
     */
    public final long modeNone = 0;
    public final long modeUser = 1;
    public final long modeSo = 2;
    public final long modeAny = 3;

    /**
     * Both handles start at -1; loginHandle is reset to -1 on logout or on a failed or locked
     * login, and every operation that needs a login tests for exactly -1.
     */
    long sessionHandle = -1;
    int slotId = -1;
    long loginHandle = -1;

    /**
     * Leaves slotId at -1, so native calls made from this instance receive slot -1 unless the
     * field is set elsewhere.
     */
    Token() {
    }

    /**
     * constructor by id number
     *
     * @param id numerical id (slot) of this token
     */
    Token(int id) {
        // The slot id is fixed here and reused for every native lookup; loginHandle stays -1 until
        // one of the login methods succeeds.
        slotId = id;
        loginHandle = -1;
    }

    /**
     * Manual end-to-end check: loads the native module, opens the first reported slot, logs in
     * through hasKey, signs a fixed text with key id "SIGN" and verifies it against the public key
     * of the same id.
     */
    public static void runSignTest(String[] args) {
        //test code
        String p = System.getProperty("java.library.path");
        System.out.println(p);
        String u = System.getProperty("user.dir");
        System.out.println(u);
        // init library
        boolean x64 = System.getProperty("sun.arch.data.model").equals("32") ? false : true;
        // Any data model value other than "32" selects the 64-bit library; the path is relative to
        // the working directory printed just above.
        p = x64 ? ".\\nativelib\\HiCOSPKCS11v64.dll" : ".\\nativelib\\HiCOSPKCS11v32.dll";
        P11Manager.initModule(p);
        // init token(s)
        P11Manager pm = P11Manager.getInstance();
        // An empty slot list ends the test before any token is opened.
        int[] a = pm.getSessionSlotIds();
        if (a.length == 0) {
            System.err.println("there is no token present");
            return;
        }
        try {
            Token t = pm.openToken(a[0]);
            // login
            boolean br = t.hasKey("12345678");
            // hasKey returns false on a wrong PIN but throws on a locked card; the throw reaches
            // the catch below.
            if (br) {
                System.out.println("login success");
                byte[] bd = t.sign("SIGN", "This is Test".getBytes());
                // The signature is verified with the public key read from the token, not with a
                // certificate, so this checks only that key pair.
                br = SignatureVerifier.verifySha1Signature(t.getPublicKeyById("SIGN"), "This is Test".getBytes(), bd);
                System.out.println("Verify SHA-1 Signature: " + br);
            } else {
                System.out.println("login fail");
            }
        } catch (NorvatoException2 be) {
            System.out.println(be.getMessage());
        }
    }

    /**
     * Calls nativeGetTokens at most twice: when the first call returns an empty array, a second
     * call is made and its result is returned as is, even when it is empty too.
     */
    static int[] getTokensWithRetry(long handle) {
        int[] ids = null;
        int[] p = nativeGetTokens(handle);
        if (p.length == 0) {
            p = nativeGetTokens(handle);
        }
        ids = p;
        return ids;
    }

    /**
     * Single native call with no retry; see getTokensWithRetry for the one-retry form.
     */
    public static int[] getTokens(long handle) {
        return nativeGetTokens(handle);
    }

    /**
     * Static pass-throughs to the native module; they use no instance state, so they can run
     * before any Token is built.
     */
    public static long initialize(String libPath) {
        return nativeInitialize(libPath);
    }

    public static int[] getSlotIDs(String so) {
        return nativeGetSlotIDs(so);
    }

    public static String[] getSlotsDescript() {
        return nativeGetSlotsDescript();
    }

    public static long cfinalize() {
        return nativeCfinalize();
    }

    /**
     * Reads the raw modulus bytes of a public key object and builds a positive BigInteger; throws
     * P11_PUBLICKEY_TRANS_FAIL when the native side returns null.
     */
    private BigInteger getPublicKeyModulus(int pubKeyObjHandle) {
        byte[] a = nativeGetPublicKeyModulus(loginHandle, slotId, pubKeyObjHandle);
        if (null == a) {
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_TRANS_FAIL);
        }
        // prepend a zero byte so the value is read as unsigned
        byte[] b = new byte[a.length + 1];
        // Example: raw bytes {0x80, 0x01} read directly would give -32767; with the leading zero,
        // {0x00, 0x80, 0x01} gives 32769.
        System.arraycopy(a, 0, b, 1, a.length);
        return new BigInteger(b);
    }

    /**
     * Passes the alias bytes as a key id to decryptById with PKCS#1 v1.5 padding, so the result is
     * RSA decryption with the private key of that id.
     */
    private byte[] encryptRsa(String certAlias, byte[] encryptedKey) {
        return decryptById(certAlias.getBytes(), encryptedKey, "RSA/ECB/PKCS1Padding");
    }

    /**
     * Same unsigned conversion as getPublicKeyModulus, applied to the public exponent; a null
     * native result throws P11_PUBLICKEY_TRANS_FAIL.
     */
    private BigInteger getPublicKeyExponent(int pubKeyObjHandle) {
        byte[] a = nativeGetPublicKeyExponet(loginHandle, slotId, pubKeyObjHandle);
        if (null == a) {
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_TRANS_FAIL);
        }
        // prepend a zero byte so the value is read as unsigned
        byte[] b = new byte[a.length + 1];
        System.arraycopy(a, 0, b, 1, a.length);
        return new BigInteger(b);
    }

    /**
     * Hashes the whole message in one call; an unknown algorithm name surfaces as
     * NoSuchAlgorithmException, which the callers map to their own sign error codes.
     */
    private static byte[] digest2(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /**
     * Manual check of the SO flow: prints what isLoggedIn reports for each slot, then logs in as
     * SO on the first slot and calls unlockWithPin.
     */
    public static void runSoUnlockTest() {
        //test code
        String p = System.getProperty("java.library.path");
        System.out.println(p);
        String u = System.getProperty("user.dir");
        System.out.println(u);
        // init library
        boolean x64 = System.getProperty("sun.arch.data.model").equals("32") ? false : true;
        p = x64 ? ".\\nativelib\\HiCOSPKCS11v64.dll" : ".\\nativelib\\HiCOSPKCS11v32.dll";
        P11Manager.initModule(p);
        // init token(s)
        P11Manager pm = P11Manager.getInstance();
        int[] a = pm.getSessionSlotIds();
        // A new Token is opened for every slot here, and again for slot a[0] below, so the state
        // of these instances is not reused.
        for (int i = 0; i < a.length; i++) {
            boolean br = pm.openToken(a[i]).isLoggedIn();
            System.out.println("[" + i + "]th token " + (br ? "present" : "NOT present"));
        }
        Token t = pm.openToken(a[0]);
        // login
        boolean br = t.loginSo("SO_PIN_PLACEHOLDER");
        // loginSo returns false both for a wrong PIN and for the locked result (-2), since it
        // turns -2 into -1.
        if (br) {
            System.out.println("SO login success");
            try {
                // unlockWithPin throws COMMON_USER_NOT_LOGIN when loginHandle is -1, so it must
                // run after the SO login above.
                t.unlockWithPin("12345678");
            } catch (NorvatoException2 be) {
                System.err.println("unlock fail");
                return;
            }
            System.out.println("unlock successful");
        } else {
            System.err.println("SO login fail");
        }
    }

    //
    // personalization
    public int personalize(P11Manager pm, int slotId, byte[] personalData) {
        // Uses the slotId argument, which shadows the field, so any slot number can be passed
        // regardless of this token's own slot.
        return nativePerso(slotId, personalData);
    }

    //
    // key/cert operations

    @Override
    public Key unwrapKey(String certAlias, byte[] wrappedKey, String algorithm) {
        // Decrypts with PKCS#1 v1.5 padding using the private key whose id equals the alias bytes;
        // the algorithm argument chooses only the type of the returned key (DES, DESede or a plain
        // SecretKeySpec).
        return decryptKeyById(certAlias.getBytes(), wrappedKey, algorithm);
    }

    /**
     * Picks the certificate that belongs to the public key at position certIndex: the public key
     * is read first, then every certificate object is parsed and the first whose key equals it is
     * returned.
     */
    public X509Certificate getCertificate(int certIndex) {
        // retrieve certificate object handles
        int[] a = nativeFindObject(loginHandle, slotId, ObjectType.CERTIFICATE.getValue(), "".getBytes());
        // getPublicKey throws P11_PUBLICKEY_PUBLICKEY_NOT_FOUND when certIndex is out of range for
        // public keys, before the certificate count below is checked.
        PublicKey pk = getPublicKey(certIndex);
        // certIndex must be less than the number of certificate handles; a null list or an index
        // past its end throws P11_CERT_NOT_FOUND.
        if (null == a || certIndex >= a.length) {
            System.err.println("Cannot find certificate object by certIndex: " + certIndex);
            throw new NorvatoException2(ErrorCode.P11_CERT_NOT_FOUND);
        }
        // loops cert objects
        for (int i = 0; i < a.length; i++) {
            // get certificate bytes
            byte[] b = nativeGetCert(loginHandle, slotId, a[i]);
            // Any unreadable certificate ends the search with P11_CERT_READ_FAIL, even when a
            // later one would match.
            if (null == b) {
                throw new NorvatoException2(ErrorCode.P11_CERT_READ_FAIL);
            }
            try {
                // parse as certificate
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                ByteArrayInputStream is = new ByteArrayInputStream(b);
                X509Certificate r = (X509Certificate) cf.generateCertificate(is);
                // verify this certificate matches with the public key
                boolean br = r.getPublicKey().equals(pk);
                // Equality compares the decoded public keys, so the match depends on modulus and
                // exponent, not on object order.
                if (br) {
                    return r;
                }
            } catch (CertificateException ce) {
                // A certificate that does not parse as X.509 stops the whole search with a format
                // error.
                throw new NorvatoException2(ErrorCode.P11_CERT_FORAMT_TRANS_FAIL);
            }
        }
        // Reached when all certificates parsed but none carried the selected public key.
        throw new NorvatoException2(ErrorCode.P11_CERT_NOT_FOUND);
    }

    /**
     * Converts the id with String.getBytes(), so the platform default charset decides the bytes
     * matched against the object id.
     */
    @Override
    public X509Certificate getCertificate(String certId) {
        // retrieve certificate object handles
        byte[] keyIdBytes = certId.getBytes();
        // Delegates to the byte form, which returns the first certificate object carrying that id.
        return getCertificateByIdBytes(keyIdBytes);
    }

    /**
     * Looks up certificate objects by id, reads the first match and parses it as X.509; it does
     * not check loginHandle before calling the native lookup.
     */
    public X509Certificate getCertificateByIdBytes(byte[] certIdBytes) {
        // retrieve certificate object handles
        int[] a = nativeFindObject(loginHandle, slotId, ObjectType.CERTIFICATE.getValue(), certIdBytes);
        // No match, or a null list, throws P11_CERT_NOT_FOUND after logging the id.
        if (null == a || 0 == a.length) {
            System.err.println("Cannot find certificate object by certId: " + new String(certIdBytes));
            throw new NorvatoException2(ErrorCode.P11_CERT_NOT_FOUND);
        }
        // get certificate bytes
        byte[] b = nativeGetCert(loginHandle, slotId, a[0]);
        if (null == b) {
            throw new NorvatoException2(ErrorCode.P11_CERT_READ_FAIL);
        }
        try {
            // parse as certificate
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            ByteArrayInputStream is = new ByteArrayInputStream(b);
            // Any parse failure from the factory is reported as P11_CERT_FORAMT_TRANS_FAIL; the
            // original exception is not kept.
            X509Certificate r = (X509Certificate) cf.generateCertificate(is);
            return r;
        } catch (CertificateException ce) {
            throw new NorvatoException2(ErrorCode.P11_CERT_FORAMT_TRANS_FAIL);
        }
    }

    /**
     * change pin
     *
     * @param oldPin
     * @param newPin
     */
    public void changePin(String oldPin, String newPin) {
        // Passes both PINs as default-charset bytes; the native call returns 0 on success and a
        // status code otherwise.
        long r = nativeChangePIN(sessionHandle, loginHandle, oldPin.getBytes(), newPin.getBytes());
        // A nonzero status is printed in hex and then replaced by COMMON_CHANGE_PIN_FAIL, so
        // callers see only the generic code.
        if (0 != r) {
            System.err.println("changePin fail, ErrorCode = 0x " + Long.toHexString(r));
            throw new NorvatoException2(ErrorCode.COMMON_CHANGE_PIN_FAIL);
        }
    }

    /**
     * Converts the id with the default charset and delegates to addCertBytes.
     */
    public void addCert(X509Certificate cert, String id, String label, String issuer, String certType) {
        addCertBytes(cert, id.getBytes(), label, issuer, certType);
    }

    /**
     * Stores a new certificate object under idBytes after three checks: a user must be logged in,
     * no certificate with that id may exist, and the certificate must encode.
     */
    public void addCertBytes(X509Certificate cert, byte[] idBytes, String label, String issuer, String certType) {
        // Checked first so no native lookup runs without a login handle.
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        {
            //check if the certificate object already exists
            int[] certObjList = nativeFindObject(loginHandle, slotId, ObjectType.CERTIFICATE.getValue(), idBytes);
            // Duplicate ids are refused with P11_ADD_CERT_ALREADY_EXIST; updateCertBytes relies on
            // this by deleting the old object before calling here.
            if (null != certObjList && 0 != certObjList.length) {
                System.err.println("Certificate object already exists, certId: " + new String(idBytes));
                throw new NorvatoException2(ErrorCode.P11_ADD_CERT_ALREADY_EXIST);
            }
        }
        long r;
        try {
            // cert.getEncoded() supplies the DER bytes; label, issuer and certType go down as
            // default-charset bytes.
            r = nativeAddCert(sessionHandle, loginHandle, cert.getEncoded(), idBytes, label.getBytes(),
                    issuer.getBytes(), certType.getBytes());
        } catch (CertificateEncodingException e) {
            throw new NorvatoException2(ErrorCode.P11_ADD_CERT_TRANS_FAIL);
        }
        // A nonzero native status is logged in hex and reported as P11_ADD_CERT_FAIL.
        if (0 != r) {
            System.err.println("Add certificate fail, error code: " + Long.toHexString(r));
            throw new NorvatoException2(ErrorCode.P11_ADD_CERT_FAIL);
        }
    }

    /**
     * is the token present in its slot? YES/ or NO
     */
    @Override
    public boolean isLoggedIn() {
        // Returns true only when nativeIsTokenPresent returns 0 for this session and slot; the
        // login handle is not consulted.
        int r = nativeIsTokenPresent(sessionHandle, slotId);
        boolean br = r == 0;
        return br;
    }

    //
    // sign operations
    //

    /**
     * sign data with indexed private key
     *
     * @param keyIndex  index of target key
     * @param message   data to be sign
     * @return signed data
     */
    public byte[] signSha1(int keyIndex, final byte[] message) {
        // A login is required because nativeSign receives the login handle.
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        // do sha-1 on message
        byte[] a = null;
        try {
            // Errors from an unavailable SHA1 digest are mapped to P11_SIGN_SHA1_FAIL.
            a = digest2("SHA1", message);
        } catch (NoSuchAlgorithmException e) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SHA1_FAIL);
        }
        // Builds the 35-byte block that is signed: the 20-byte SHA-1 hash fills bytes 15 to 34,
        // and the DigestInfo prefix is written from byte 0, so the first 15 bytes are left for it.
        byte[] b = new byte[35];
        // put 20-bytes hash into rear part of the array
        System.arraycopy(a, 0, b, b.length - a.length, a.length);
        // assign DigestInfo prefix for SHA-1
        System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, b, 0, SHA1_DIGEST_INFO_PREFIX.length);
        // get private key object IDs
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), "".getBytes());
        // keyIndex picks a position in the private key handle list; a null list or an index past
        // its end throws P11_SIGN_PRIVATEKEY_NOT_FOUND.
        if (null == o || keyIndex >= o.length) {
            System.err.println("Cannot find Public Key object by keyIndex: " + keyIndex);
            throw new NorvatoException2(ErrorCode.P11_SIGN_PRIVATEKEY_NOT_FOUND);
        }
        // The token signs the prepared DigestInfo block, not the message; a null result means the
        // native signing failed.
        byte[] r = nativeSign(sessionHandle, loginHandle, b, o[keyIndex]);
        if (null == r) {
            System.out.println("P11 sign fail@" + Token.class.getSimpleName() + ".java signSHA1");
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_FAIL);
        }
        return r;
    }

    /**
     * use privateKeyIndex to decrypt a wrappedkey (or other encrypted data) <br>
     * with the padding named in algorithm<br>
     *
     * @param privateKeyIndex
     * @param encryptedKey
     * @param algorithm
     * @return decrypted key in byte[] format
     */
    protected byte[] decryptByIndex(int privateKeyIndex, byte[] encryptedKey,
                                    String algorithm) {
        // Same login rule as the signing methods; this is the index-based counterpart of
        // decryptById.
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        // privateKeyIndex selects a position in the returned private key handles; out of range
        // throws P11_DECRYPT_PRIVATEKEY_NOT_FOUND.
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), "".getBytes());
        if (null == o || privateKeyIndex >= o.length) {
            System.err.println("Cannot find Public Key object by keyIndex: " + privateKeyIndex);
            throw new NorvatoException2(ErrorCode.P11_DECRYPT_PRIVATEKEY_NOT_FOUND);
        }
        // prepare mechanism
        String algo = Strings.toUpperCase(algorithm);
        byte[] b = null;
        // The uppercased algorithm is matched by substring in this order: PKCS1PADDING, NOPADDING,
        // OAEPPADDING. Example: "RSA/ECB/NoPadding" becomes "RSA/ECB/NOPADDING" and selects
        // CKM_RSA_X_509 (value 3).
        if (algo.contains("PKCS1PADDING")) {
            b = nativeDecrypt(sessionHandle, loginHandle, encryptedKey, o[privateKeyIndex],
                    Mechanism.CKM_RSA_PKCS.getValue());
        } else if (algo.contains("NOPADDING")) {
            b = nativeDecrypt(sessionHandle, loginHandle, encryptedKey, o[privateKeyIndex],
                    Mechanism.CKM_RSA_X_509.getValue());
        } else if (algo.contains("OAEPPADDING")) {
            b = nativeDecrypt(sessionHandle, loginHandle, encryptedKey, o[privateKeyIndex],
                    Mechanism.CKM_RSA_PKCS_OAEP.getValue());
        } else {
            throw new NorvatoException2(ErrorCode.P11_DECRYPT_ALGORITHM_NOT_SUPPORT);
        }
        // A null result or one longer than 256 bytes is reported as P11_DECRYPT_DECRYPT_FAIL.
        if (null == b || b.length > 256) {
            throw new NorvatoException2(ErrorCode.P11_DECRYPT_DECRYPT_FAIL);
        }
        return b;
    }

    /**
     * sign data with indexed private key, but also verify sign result with <br>
     * the public key from its certificate. only if verifying is OK, the <br>
     * corresponding signed data will be returned.<br>
     *
     * @param keyIndex  index of target key
     * @param message   data to be sign
     * @param cert      certificate for indexed key
     * @return signed data
     */
    public byte[] signSha1Verified(int keyIndex, final byte[] message, X509Certificate cert) {
        // Same steps as signSha1, followed by a check of the signature against the certificate the
        // caller passes in.
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        // do sha-1 on message
        byte[] a = null;
        try {
            a = digest2("SHA1", message);
        } catch (NoSuchAlgorithmException e) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SHA1_FAIL);
        }
        byte[] b = new byte[35];
        System.arraycopy(a, 0, b, b.length - a.length, a.length);
        System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, b, 0, SHA1_DIGEST_INFO_PREFIX.length);
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), "".getBytes());
        if (null == o || keyIndex >= o.length) {
            System.err.println("Cannot find Public Key object by keyIndex: " + keyIndex);
            throw new NorvatoException2(ErrorCode.P11_SIGN_PRIVATEKEY_NOT_FOUND);
        }
        // The signature is produced before verification, so a failed check throws after the token
        // has already signed.
        byte[] r = nativeSign(sessionHandle, loginHandle, b, o[keyIndex]);
        if (null == r) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_FAIL);
        }
        // Verification hashes the original message again and checks it with the public key of
        // cert; a mismatch throws P11_SIGN_SIGN_VERIFY_FAIL.
        if (!SignatureVerifier.verifySha1SignatureWithCert(cert, message, r)) {
            System.err.println("verify SHA1 error");
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_VERIFY_FAIL);
        }
        System.out.println("verify OK");
        return r;
    }

    /**
     * sign data with SHA-1 using the private key of the given key id<br>
     *
     * @param keyAlias
     * @param message
     * @return signed data
     */
    @Override
    public byte[] sign(String keyAlias, final byte[] message) {
        // Signs the SHA-1 DigestInfo of message with the first private key whose id equals the
        // alias bytes; no verification step.
        return signSha1ByKeyId(keyAlias.getBytes(), message);

    }

    /**
     * Signs with SHA-1 using the key of that id and then verifies against cert, through
     * signSha1VerifiedByKeyId; the message is not encrypted.
     */
    @Override
    public byte[] encryptWithCertificate(String certId, byte[] message, X509Certificate cert) {
        // certId bytes come from the default charset and must equal the private key object id on
        // the token.
        return signSha1VerifiedByKeyId(certId.getBytes(), message, cert);

    }

    /**
     * Id-based form of signSha1: the first private key object carrying keyIdBytes signs the
     * 35-byte DigestInfo block.
     */
    public byte[] signSha1ByKeyId(byte[] keyIdBytes, final byte[] message) {
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        // do sha-1 on message
        byte[] a = null;
        try {
            a = digest2("SHA1", message);
        } catch (NoSuchAlgorithmException e) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SHA1_FAIL);
        }
        byte[] b = new byte[35];
        System.arraycopy(a, 0, b, b.length - a.length, a.length);
        System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, b, 0, SHA1_DIGEST_INFO_PREFIX.length);
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), keyIdBytes);
        // When several keys share the id, only o[0] is used; none at all throws
        // P11_SIGN_PRIVATEKEY_NOT_FOUND.
        if (null == o || 0 == o.length) {
            System.err.println("Cannot find Public Key object by keyId: " + new String(keyIdBytes));
            throw new NorvatoException2(ErrorCode.P11_SIGN_PRIVATEKEY_NOT_FOUND);
        }
        // Unlike signSha1Verified, the result is returned without checking it against a
        // certificate.
        byte[] r = nativeSign(sessionHandle, loginHandle, b, o[0]);
        if (null == r) {
            System.err.println("P11 sign fail@" + Token.class.getSimpleName() + ".java signSHA1");
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_FAIL);
        }
        return r;
    }

    /**
     * use certAlias to match the correct key,
     * then decrypt a wrappedkey with 'PKCS1Padding' method<br>
     *
     * @param certAlias
     * @param encryptedKey
     * @return decrypted key in byte[] format
     */
    @Override
    public byte[] decrypt(String certAlias, byte[] encryptedKey) {
        // Always uses PKCS#1 v1.5 padding with the private key whose id equals the alias bytes.
        return encryptRsa(certAlias, encryptedKey);
    }

    /**
     * Decrypts with the first private key whose id matches keyIdBytes, choosing the mechanism from
     * the padding named in algorithm as decryptByIndex does.
     */
    protected byte[] decryptById(byte[] keyIdBytes, byte[] encryptedKey,
                                 String algorithm) {
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        // Several keys with the same id resolve to o[0]; none found throws
        // P11_DECRYPT_PRIVATEKEY_NOT_FOUND.
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), keyIdBytes);
        if (null == o || 0 == o.length) {
            System.err.println("Cannot find Public Key object by keyId: " + new String(keyIdBytes));
            throw new NorvatoException2(ErrorCode.P11_DECRYPT_PRIVATEKEY_NOT_FOUND);
        }
        // prepare mechanism
        byte[] b = null;
        String algo = Strings.toUpperCase(algorithm);
        // Substring order matters: PKCS1PADDING is tested first, then NOPADDING, then OAEPPADDING.
        if (algo.contains("PKCS1PADDING")) {
            b = nativeDecrypt(sessionHandle, loginHandle, encryptedKey, o[0], Mechanism.CKM_RSA_PKCS.getValue());
        } else if (algo.contains("NOPADDING")) {
            b = nativeDecrypt(sessionHandle, loginHandle, encryptedKey, o[0], Mechanism.CKM_RSA_X_509.getValue());
        } else if (algo.contains("OAEPPADDING")) {
            b = nativeDecrypt(sessionHandle, loginHandle, encryptedKey, o[0], Mechanism.CKM_RSA_PKCS_OAEP.getValue());
        } else {
            throw new NorvatoException2(ErrorCode.P11_DECRYPT_ALGORITHM_NOT_SUPPORT);
        }
        // Results longer than 120 bytes are rejected here, a lower limit than the 256 bytes in
        // decryptByIndex; for example, a 128-byte raw NoPadding result passes decryptByIndex but
        // fails here.
        if (null == b || b.length > 120) {
            throw new NorvatoException2(ErrorCode.P11_DECRYPT_DECRYPT_FAIL);
        }
        return b;
    }

    /**
     * Id-based form of signSha1Verified: signs the SHA-1 DigestInfo with the first key of that id,
     * then verifies with cert before returning.
     */
    public byte[] signSha1VerifiedByKeyId(byte[] keyIdBytes, final byte[] message, X509Certificate cert) {
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        // do sha-1 on message
        byte[] a = null;
        try {
            a = digest2("SHA1", message);
        } catch (NoSuchAlgorithmException e) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SHA1_FAIL);
        }
        byte[] b = new byte[35];
        System.arraycopy(a, 0, b, b.length - a.length, a.length);
        System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, b, 0, SHA1_DIGEST_INFO_PREFIX.length);
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), keyIdBytes);
        if (null == o || 0 == o.length) {
            System.err.println("Cannot find Public Key object by keyId: " + new String(keyIdBytes));
            throw new NorvatoException2(ErrorCode.P11_SIGN_PRIVATEKEY_NOT_FOUND);
        }
        byte[] r = nativeSign(sessionHandle, loginHandle, b, o[0]);
        if (null == r) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_FAIL);
        }
        // The caller's cert, not a certificate read from the token, decides whether the signature
        // is accepted.
        if (!SignatureVerifier.verifySha1SignatureWithCert(cert, message, r)) {
            System.err.println("verify SHA1 error");
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_VERIFY_FAIL);
        }
        System.out.println("verify OK");
        return r;
    }

    /**
     * decrypt an wrapped key (or other encrypted data) <br>
     * with 'PKCS1Padding' method using the indexed private key
     *
     * @param keyIndex
     * @param encryptedKey
     * @return decrypted key in byte[] format
     */
    public byte[] decrypt(int keyIndex, byte[] encryptedKey) {
        // Fixes the padding to PKCS#1 v1.5; use decryptByIndex for NoPadding or OAEP.
        return decryptByIndex(keyIndex, encryptedKey, "PKCS1Padding");
    }

    /**
     * unwrap wrapped symmetric key<br>
     *
     * @param keyIndex
     * @param encryptedKey
     * @param algorithm
     * @return unwrapped key
     */
    public Key decryptKey(int keyIndex, byte[] encryptedKey, String algorithm) {
        // Decrypts with PKCS#1 v1.5 using the indexed private key; the algorithm argument only
        // shapes the returned key object.
        byte[] a = decryptByIndex(keyIndex, encryptedKey, "PKCS1Padding");
        // decryptByIndex throws on failure, so this null branch is reached only if that contract
        // changes.
        if (null == a) {
            return null;
        }
        // The test is case sensitive, so "DES" and "DESede" take this branch while a lowercase
        // "des" falls through to SecretKeySpec.
        if (algorithm.indexOf("DES") != -1) { // need to create DES keys from this key-spec
            SecretKeyFactory factory;
            try {
                factory = SecretKeyFactory.getInstance(algorithm);
                DESKeySpec deskey = null;
                // Only an exact, case-insensitive "DES" uses DESKeySpec, which needs at least 8
                // bytes; any other DES name, such as "DESede", uses DESedeKeySpec, which needs at
                // least 24.
                if (algorithm.compareToIgnoreCase("DES") == 0) {
                    deskey = new DESKeySpec(a);
                    return factory.generateSecret(deskey);
                } else {
                    // A short key throws InvalidKeyException, which is mapped below to
                    // P11_DECRYPT_TRANS_FAIL like the factory and spec errors.
                    DESedeKeySpec tdesKey = new DESedeKeySpec(a);
                    return factory.generateSecret(tdesKey);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new NorvatoException2(ErrorCode.P11_DECRYPT_TRANS_FAIL);
            } catch (InvalidKeySpecException e) {
                throw new NorvatoException2(ErrorCode.P11_DECRYPT_TRANS_FAIL);
            } catch (InvalidKeyException e) {
                throw new NorvatoException2(ErrorCode.P11_DECRYPT_TRANS_FAIL);
            }
        } // end if
        // Non-DES algorithms wrap the decrypted bytes directly, with no check that the length
        // suits the algorithm.
        return new SecretKeySpec(a, algorithm);
    }

    /**
     * Id-based form of decryptKey: always decrypts with RSA/ECB/PKCS1Padding using the key of that
     * id, then builds the key object.
     */
    public Key decryptKeyById(byte[] keyIdBytes, byte[] encryptedKey, String algorithm) {
        // decryptById throws rather than returning null, so no null check follows.
        byte[] a = decryptById(keyIdBytes, encryptedKey, "RSA/ECB/PKCS1Padding");
        // Same case-sensitive DES test and DES/DESede split as in decryptKey, with every failure
        // reported as P11_DECRYPT_TRANS_FAIL.
        if (algorithm.indexOf("DES") != -1) { // need to create DES keys from this key-spec
            SecretKeyFactory factory;
            try {
                factory = SecretKeyFactory.getInstance(algorithm);
                DESKeySpec deskey = null;
                if (algorithm.compareToIgnoreCase("DES") == 0) {
                    deskey = new DESKeySpec(a);
                    return factory.generateSecret(deskey);
                } else {
                    DESedeKeySpec tdesKey = new DESedeKeySpec(a);
                    return factory.generateSecret(tdesKey);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new NorvatoException2(ErrorCode.P11_DECRYPT_TRANS_FAIL);
            } catch (InvalidKeySpecException e) {
                throw new NorvatoException2(ErrorCode.P11_DECRYPT_TRANS_FAIL);
            } catch (InvalidKeyException e) {
                throw new NorvatoException2(ErrorCode.P11_DECRYPT_TRANS_FAIL);
            }
        } // end if
        // Any other algorithm name is used as is for the SecretKeySpec.
        return new SecretKeySpec(a, algorithm);
    }

    //
    // token operations

    public PublicKey getPublicKeyByIdBytes(byte[] keyIdBytes) {
        // The KeyFactory is created before the token lookup, so an unavailable RSA factory fails
        // before any native call.
        KeyFactory fac;
        try {
            fac = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_TRANS_FAIL);
        }
        // Reads public key objects and does not check loginHandle, so this runs with whatever
        // handle is current, including -1.
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PUBLIC_KEY.getValue(), keyIdBytes);
        if (null == o || 0 == o.length) {
            System.err.println("Cannot find Public Key object by keyId: " + new String(keyIdBytes));
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_PUBLICKEY_NOT_FOUND);
        }
        // Modulus and exponent come from the same handle o[0] and are combined into an
        // RSAPublicKeySpec.
        BigInteger bi = getPublicKeyModulus(o[0]);
        BigInteger be = getPublicKeyExponent(o[0]);
        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(bi, be);
        PublicKey pub;
        try {
            pub = fac.generatePublic(pubKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_TRANS_FAIL);
        }
        return pub;
    }

    /**
     * Converts the id with the default charset and delegates to updateCertBytes.
     */
    public void updateCert(X509Certificate cert, String id, String label, String issuer, String certType) {
        updateCertBytes(cert, id.getBytes(), label, issuer, certType);
    }

    /**
     * the certificate in the token will be updated to the content in certBytes
     *
     * @param cert     the new certificate to be updated
     * @param idBytes  the id of the certificate object to be updated
     * @param label    the new label of this certificate object
     * @param issuer   the new issuer of the certificate
     * @param certType certificate type
     */
    public void updateCertBytes(X509Certificate cert, byte[] idBytes, String label, String issuer, String certType) {
        // A login is needed both for the delete and for the add that follows.
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        //judge if the certificate object to be updated exists
        int[] certObjList = nativeFindObject(loginHandle, slotId, ObjectType.CERTIFICATE.getValue(), idBytes);
        // Exactly one certificate must carry the id: a null list or any count other than 1 throws
        // P11_UPDATE_WRONG_CERT_AMOUNT, so duplicates are never replaced.
        if (null == certObjList) {
            System.err.println("Certificate object amount should be 1 , but now is 0");
            throw new NorvatoException2(ErrorCode.P11_UPDATE_WRONG_CERT_AMOUNT);
        } else if (1 != certObjList.length) {
            System.err.println("Certificate object amount should be 1 , but now is " + certObjList.length);
            throw new NorvatoException2(ErrorCode.P11_UPDATE_WRONG_CERT_AMOUNT);
        }
        // delete the old cert object
        long r = nativeDeleteCert(sessionHandle, loginHandle, certObjList[0]);
        // The old object is deleted before the new one is added, so an exception from addCertBytes
        // leaves no certificate under this id.
        if (0 != r) {
            System.err.println("deleteCert fail, ErrorCode = 0x " + Long.toHexString(r));
            throw new NorvatoException2(ErrorCode.P11_UPDATE_CERT_DELETE_FAIL);
        }
        //createCertificate using the new cert
        addCertBytes(cert, idBytes, label, issuer, certType);
    }

    /**
     * Logs out the current login and reports the result; returns true at once when nobody is
     * logged in.
     */
    @Override
    public boolean isReady() {
        // nobody is logged in, so there is nothing to log out
        if (-1L == loginHandle) {
            return true;
        }
        // log out and report whether the logout succeeded
        int er = nativeLogout(sessionHandle, loginHandle);
        // The handle is cleared even when the logout fails, so later calls see no login in either
        // case.
        loginHandle = -1L;
        if (0 == er) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * use user pin and slot number to have the authentication<br>
     *
     * @param pin the user PIN of this token
     */
    @Override
    public boolean hasKey(String pin) {
        // An existing login is ended first; the result of isReady is ignored, and loginHandle is
        // -1 afterwards in either case.
        if (-1L != loginHandle) {
            isReady();
        }

        // Logs in as a normal user with only the ReadOnly flag (value 4), unlike loginUser, which
        // combines ReadOnly and RW (value 6).
        loginHandle = nativeLogin(sessionHandle, slotId, pin.getBytes(), UserType.User.getValue(),
                SessionFlags.ReadOnly.getValue());
        // A native result of -2 clears the handle and throws COMMON_CARD_IS_LOCKED; -1 means a
        // plain login failure and returns false.
        if (-2L == loginHandle) {
            loginHandle = -1L;
            throw new NorvatoException2(ErrorCode.COMMON_CARD_IS_LOCKED);
        } else if (-1L == loginHandle) {
            return false;
        }

        // Any other value is kept as the login handle for later native calls.
        return true;
    }

    //
    // cert access methods

    public byte[] getCertificateBytes(int certIndex) {
        // retrieve certificate object handles
        int[] a = nativeFindObject(loginHandle, slotId, ObjectType.CERTIFICATE.getValue(), "".getBytes());
        // certIndex must be below the number of certificate handles returned; a null list or an
        // index past its end throws P11_CERT_NOT_FOUND.
        if (null == a || certIndex >= a.length) {
            System.err.println("Cannot find certificate object by certIndex: " + certIndex);
            throw new NorvatoException2(ErrorCode.P11_CERT_NOT_FOUND);
        }
        // get certificate bytes
        byte[] b = nativeGetCert(loginHandle, slotId, a[certIndex]);
        // Returns the raw bytes as read from the token, without parsing them as X.509.
        if (null == b) {
            throw new NorvatoException2(ErrorCode.P11_CERT_READ_FAIL);
        }
        return b;
    }

    /**
     * sign data with indexed private key
     *
     * @param keyIndex  index of target key
     * @param message   data to be sign
     * @return signed data, or NULL if the indexed key cannot be found
     */
    public byte[] signMd5(int keyIndex, final byte[] message) {
        // Signs the MD5 DigestInfo of the message with the indexed private key, then checks the
        // signature against the certificate matched to the same index.
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        // do MD5 on message
        byte[] a = null;
        try {
            a = digest2("MD5", message);
        } catch (NoSuchAlgorithmException e) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_MD5_FAIL);
        }
        // 34-byte block: the 16-byte MD5 hash fills bytes 18 to 33, and the MD5 DigestInfo prefix
        // is copied from byte 0.
        byte[] b = new byte[34];
        System.arraycopy(a, 0, b, b.length - a.length, a.length);
        System.arraycopy(MD5_DIGEST_INFO_PREFIX, 0, b, 0, MD5_DIGEST_INFO_PREFIX.length);
        // keyIndex selects a position in the private key handles returned here.
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), "".getBytes());
        // Unlike the other signing methods, a missing key returns null instead of throwing, so
        // callers must test the result.
        if (null == o || keyIndex >= o.length) {
            System.err.println("Cannot find Public Key object by keyIndex: " + keyIndex);
            return null;
        }
        byte[] r = nativeSign(sessionHandle, loginHandle, b, o[keyIndex]);
        if (null == r) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_FAIL);
        }
        // getCertificate(keyIndex) picks the certificate whose key matches the public key at the
        // same index, and may throw its own not-found or parse errors.
        if (!SignatureVerifier.verifyMd5SignatureWithCert(getCertificate(keyIndex), message, r)) {
            System.err.println("verify MD-5 error");
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_VERIFY_FAIL);
        }
        System.out.println("verify OK");
        return r;
    }

    /**
     * Produces an MD5 signature through signMd5ByKeyId, which also verifies it against the token
     * certificate of the same id.
     */
    @Override
    public byte[] verify(String certId, final byte[] message) {
        return signMd5ByKeyId(certId.getBytes(), message);
    }

    /**
     * Signs the MD5 DigestInfo with the first private key of that id, then verifies with the
     * certificate stored under the same id bytes.
     */
    public byte[] signMd5ByKeyId(byte[] keyIdBytes, final byte[] message) {
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        // do MD5 on message
        byte[] a = null;
        try {
            a = digest2("MD5", message);
        } catch (NoSuchAlgorithmException e) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_MD5_FAIL);
        }
        // The layout is the same as in signMd5: 34 bytes, with the 16-byte hash at the end and the
        // prefix at the front.
        byte[] b = new byte[34];
        System.arraycopy(a, 0, b, b.length - a.length, a.length);
        System.arraycopy(MD5_DIGEST_INFO_PREFIX, 0, b, 0, MD5_DIGEST_INFO_PREFIX.length);
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), keyIdBytes);
        if (null == o || 0 == o.length) {
            System.err.println("Cannot find Public Key object by keyId: " + new String(keyIdBytes));
            throw new NorvatoException2(ErrorCode.P11_SIGN_PRIVATEKEY_NOT_FOUND);
        }
        byte[] r = nativeSign(sessionHandle, loginHandle, b, o[0]);
        if (null == r) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_FAIL);
        }
        // Needs a certificate object whose id equals the key id; when none is found this throws
        // P11_CERT_NOT_FOUND after the token has already signed.
        if (!SignatureVerifier.verifyMd5SignatureWithCert(getCertificateByIdBytes(keyIdBytes), message, r)) {
            System.err.println("verify MD-5 error");
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_VERIFY_FAIL);
        }
        System.out.println("verify OK");
        return r;
    }

    /**
     * Returns the label field, which stays null until something outside the shown methods assigns
     * it.
     */
    public String getLabel() {
        return label;
    }

    /**
     * get modulus as BigInteger of a RSA key/cert
     *
     * @param keyIdBytes
     * @return
     */
    public BigInteger getModulusByIdBytes(byte[] keyIdBytes) {
        // No login check; the first public key with a matching id supplies the modulus.
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PUBLIC_KEY.getValue(), keyIdBytes);
        if (null == o || 0 == o.length) {
            System.err.println("Cannot find Public Key object by keyId: " + new String(keyIdBytes));
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_PUBLICKEY_NOT_FOUND);
        }
        BigInteger bi = getPublicKeyModulus(o[0]);
        return bi;
    }

    /**
     * Builds an RSA PublicKey from the modulus and exponent of the public key object at keyIndex
     * in the returned handle list.
     */
    public PublicKey getPublicKey(int keyIndex) {
        KeyFactory fac;
        try {
            fac = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_TRANS_FAIL);
        }
        // Positions here count public key objects, which the index-based signing methods do not
        // use; they count private keys.
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PUBLIC_KEY.getValue(), "".getBytes());
        if (null == o || keyIndex >= o.length) {
            System.err.println("Cannot find Public Key object by keyIndex: " + keyIndex);
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_PUBLICKEY_NOT_FOUND);
        }
        // Both values are read from the same handle, each converted as an unsigned BigInteger.
        BigInteger bi = getPublicKeyModulus(o[keyIndex]);
        BigInteger be = getPublicKeyExponent(o[keyIndex]);
        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(bi, be);
        PublicKey pub;
        try {
            pub = fac.generatePublic(pubKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_TRANS_FAIL);
        }
        return pub;
    }

    /**
     * get signature without digesting input
     *
     * @param keyIndex
     * @param message
     * @return
     */
    public byte[] signRaw(int keyIndex, final byte[] message) {
        // Sends message to nativeSign unchanged, so the caller must supply the exact block to
        // sign, for example a DigestInfo built beforehand.
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), "".getBytes());
        if (null == o || keyIndex >= o.length) {
            System.err.println("Cannot find Public Key object by keyIndex: " + keyIndex);
            throw new NorvatoException2(ErrorCode.P11_SIGN_PRIVATEKEY_NOT_FOUND);
        }
        // No hashing or length check happens in Java; any size limit comes from the token.
        byte[] r = nativeSign(sessionHandle, loginHandle, message, o[keyIndex]);
        if (null == r) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_FAIL);
        }
        return r;
    }

    /**
     * same as {@link #signRaw(int, byte[])}, but with key id (cert id) input, not index.
     *
     * @param certId
     * @param message
     * @return
     */
    @Override
    public byte[] encrypt(String certId, final byte[] message) {
        // Signs the bytes as given with the private key whose id equals certId, through
        // signRawByKeyId.
        return signRawByKeyId(certId.getBytes(), message);
    }

    /**
     * same as {@link #signRaw(int, byte[])}, but with key id (cert id) input, not index.
     *
     * @param keyIdBytes
     * @param message
     * @return
     */
    public byte[] signRawByKeyId(byte[] keyIdBytes, final byte[] message) {
        // Id-based raw signing: requires a login, uses the first private key with that id and
        // returns the native result unchanged.
        if (-1L == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PRIVATE_KEY.getValue(), keyIdBytes);
        if (null == o || 0 == o.length) {
            System.err.println("Cannot find Public Key object by keyId: " + new String(keyIdBytes));
            throw new NorvatoException2(ErrorCode.P11_SIGN_PRIVATEKEY_NOT_FOUND);
        }
        // A null result from the token becomes P11_SIGN_SIGN_FAIL.
        byte[] r = nativeSign(sessionHandle, loginHandle, message, o[0]);
        if (null == r) {
            throw new NorvatoException2(ErrorCode.P11_SIGN_SIGN_FAIL);
        }
        return r;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Index-based form of getModulusByIdBytes; keyIndex counts public key objects, and no login is
     * checked.
     */
    public BigInteger getModulus(int keyIndex) {
        int[] o = nativeFindObject(loginHandle, slotId, ObjectType.PUBLIC_KEY.getValue(), "".getBytes());
        if (null == o || keyIndex >= o.length) {
            System.err.println("Cannot find Public Key object by keyIndex: " + keyIndex);
            throw new NorvatoException2(ErrorCode.P11_PUBLICKEY_PUBLICKEY_NOT_FOUND);
        }
        BigInteger bi = getPublicKeyModulus(o[keyIndex]);
        return bi;
    }

    /**
     * Requires a current login, normally the SO login from loginSo, and passes the given PIN bytes
     * to nativeUnlock.
     */
    public void unlock(byte[] soPinBytes) {
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        // A nonzero status is logged in hex and reported as P11_UNLOCK_FAIL.
        long r = nativeUnlock(sessionHandle, loginHandle, soPinBytes);
        if (0 != r) {
            System.err.println("unlock fail, ErrorCode = 0x " + Long.toHexString(r));
            throw new NorvatoException2(ErrorCode.P11_UNLOCK_FAIL);
        }
    }

    /**
     * decrypt data with the private key of the given key id
     *
     * @param keyIdBytes
     * @param encryptedKey
     * @return
     */
    public byte[] decryptRsaByKeyId(byte[] keyIdBytes, byte[] encryptedKey) {
        // Fixes the padding to RSA/ECB/PKCS1Padding, so the 120-byte result limit of decryptById
        // applies.
        return decryptById(keyIdBytes, encryptedKey, "RSA/ECB/PKCS1Padding");
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns the raw bytes of the first certificate object whose id equals the default-charset
     * bytes of certId.
     */
    public byte[] getCertificateBytesById(String certId) {
        // retrieve certificate object handles
        int[] a = nativeFindObject(loginHandle, slotId, ObjectType.CERTIFICATE.getValue(), certId.getBytes());
        // No match, or a null list, throws P11_CERT_NOT_FOUND.
        if (null == a || 0 == a.length) {
            System.err.println("Cannot find certificate object by certId: " + certId);
            throw new NorvatoException2(ErrorCode.P11_CERT_NOT_FOUND);
        }
        // get certificate bytes
        byte[] b = nativeGetCert(loginHandle, slotId, a[0]);
        if (null == b) {
            throw new NorvatoException2(ErrorCode.P11_CERT_READ_FAIL);
        }
        return b;
    }

    public String getModel() {
        return model;
    }

    //
    // user account operations

    /**
     * login token with user pin<br>
     *
     * @param userPin
     * @return
     */
    public boolean loginUser(String userPin) {
        // log out the current login first
        if (-1 != loginHandle) {
            // Ends any current login first so the handle is not overwritten while still open; the
            // logout result is ignored.
            isReady();
        }
        // Requests a session with both flags, ReadOnly (4) | RW (2) = 6, which the methods that
        // write certificates and PINs use.
        loginHandle = nativeLogin(sessionHandle, slotId, userPin.getBytes(), UserType.User.getValue(),
                SessionFlags.ReadOnly.getValue() | SessionFlags.RW.getValue());
        // A locked result (-2) is folded into -1 here, so the caller sees false instead of the
        // card-locked exception that hasKey throws.
        if (-2L == loginHandle) {
            loginHandle = -1L;
        }
        // Success means any handle other than -1.
        boolean br = (loginHandle != -1);
        return br;
    }

    /**
     * login token with So pin<br>
     *
     * @param soPin
     * @return
     */
    public boolean loginSo(String soPin) {
        // As in loginUser, any current login is ended before the SO login.
        if (-1 != loginHandle) {
            isReady();
        }
        // Logs in as SO (UserType value 0) with the combined session flags value 6.
        loginHandle = nativeLogin(sessionHandle, slotId, soPin.getBytes(), UserType.SO.getValue(),
                SessionFlags.ReadOnly.getValue() | SessionFlags.RW.getValue());
        // A locked result becomes -1 and is returned as false.
        if (-2L == loginHandle) {
            loginHandle = -1L;
        }
        boolean br = (loginHandle != -1);
        return br;
    }

    //
    // get information methods

    public PublicKey getPublicKeyById(String keyId) {
        // Converts the id with the default charset; throws when no public key object carries it.
        return getPublicKeyByIdBytes(keyId.getBytes());
    }

    /**
     * get modulus as BigInteger of a RSA key/cert by id string
     *
     * @param certId
     * @return
     */
    public BigInteger getModulusById(String certId) {
        // Converts certId with the default charset and reads the modulus of the first public key
        // object with those id bytes.
        return getModulusByIdBytes(certId.getBytes());
    }

    /**
     * query the native library for information of this token
     */
    public void getTokenInfo() {
        // The value returned by the native call is discarded, so this method fills no field of
        // this object.
        nativeGetTokenInfo(sessionHandle, slotId);
    }

    /**
     * Deletes every certificate object found in the slot; a login is required first.
     */
    public void deleteAllCerts() {
        if (-1 == loginHandle) {
            throw new NorvatoException2(ErrorCode.COMMON_USER_NOT_LOGIN);
        }
        int[] certObjList = nativeFindObject(loginHandle, slotId, ObjectType.CERTIFICATE.getValue(), "".getBytes());
        // A null lookup result means nothing is deleted and no error is raised; an empty array
        // also ends without error.
        if (null == certObjList) {
            return;
        }
        // delete every cert object, stop at the first failure
        long r = 0;
        // Stops at the first nonzero status; objects deleted before it stay deleted.
        for (int i = 0; i < certObjList.length; i++) {
            r = nativeDeleteCert(sessionHandle, loginHandle, certObjList[i]);
            if (0 != r) {
                break;
            }
        }
        // r holds the status of the last delete that ran, so only a failed delete reaches the
        // throw.
        if (0 != r) {
            System.err.println("deleteCert fail, ErrorCode = 0x " + Long.toHexString(r));
            throw new NorvatoException2(ErrorCode.P11_UPDATE_CERT_DELETE_FAIL);
        }
    }

    /**
     * Default-charset bytes of soPin go to unlock, which still requires an existing login.
     */
    public void unlockWithPin(String soPin) {
        unlock(soPin.getBytes());
    }

    public boolean revoke() {
        // Works on the slot alone, without session or login handle; a status of 0 means success.
        long r = nativeRevoke(slotId);
        return (0 == r) ? true : false;
    }

    /**
     * Object classes passed to nativeFindObject; the numbers match the PKCS#11 object class
     * values.
     */
    public enum ObjectType {
        DATA(0), CERTIFICATE(1), PUBLIC_KEY(2), PRIVATE_KEY(3);
        private final int value;

        private ObjectType(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * User type passed to nativeLogin: 0 for the security officer, 1 for a normal user.
     */
    public enum UserType {
        SO(0), User(1);
        private final int value;

        private UserType(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Flag bits for nativeLogin, combined with | by loginUser and loginSo.
     */
    public enum SessionFlags {
        RW(2), ReadOnly(4);
        private final int value;

        private SessionFlags(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Mechanism numbers passed to nativeDecrypt; only CKM_RSA_PKCS, CKM_RSA_X_509 and
     * CKM_RSA_PKCS_OAEP are chosen by the decrypt methods.
     */
    public enum Mechanism {
        CKM_RSA_PKCS_KEY_PAIR_GEN(0), CKM_RSA_PKCS(1), CKM_RSA_9796(2), CKM_RSA_X_509(3),
        CKM_MD2_RSA_PKCS(4), CKM_MD5_RSA_PKCS(5), CKM_SHA1_RSA_PKCS(6), CKM_RIPEMD128_RSA_PKCS(7),
        CKM_RIPEMD160_RSA_PKCS(8), CKM_RSA_PKCS_OAEP(9);
        private final int value;

        private Mechanism(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    //*********************************************************************
    // native methods
    //*********************************************************************
    private native int nativeIsTokenPresent(long sessionHandle, int slotId);

    /**
     * Returns 0 when the logout succeeded; isReady relies on this.
     */
    private native int nativeLogout(long sessionHandle, long loginHandle);

    /**
     * Returns object handles of the given class whose id matches certId, or null; callers treat
     * null and an empty array alike.
     */
    private native int[] nativeFindObject(long loginHandle, int slotId, int objectClass, byte[] certId);

    private native byte[] nativeGetCert(long loginHandle, int slotId, int objHandle);

    /**
     * Static; takes a library handle instead of any Token state.
     */
    private static native int[] nativeGetTokens(long libraryHandle);

    private static native int[] nativeGetSlotIDs(String libraryFileName);

    private static native String[] nativeGetSlotsDescript();

    private static native long nativeInitialize(String filename);

    /**
     * Returns the new login handle, -1 on failure, or -2, which the callers treat as a locked
     * card.
     */
    private native long nativeLogin(long sessionHandle, int slotId, byte[] pin, int useType, int flags);

    private native long nativeUnlock(long sessionHandle, long loginHandle, byte[] soPin);

    /**
     * Returns the signature bytes, or null on failure.
     */
    private native byte[] nativeSign(long sessionHandle, long loginHandle, byte[] message, int objhandle);

    /**
     * alg carries a Mechanism value; a null return signals failure.
     */
    private native byte[] nativeDecrypt(long sessionHandle, long loginHandle, byte[] message, int objhandle, long alg);

    /**
     * Both key readers return big-endian magnitude bytes or null; callers add a leading zero byte
     * so they are read as unsigned.
     */
    private native byte[] nativeGetPublicKeyModulus(long loginHandle, int slotId, int pubKeyObjHandle);

    private native byte[] nativeGetPublicKeyExponet(long loginHandle, int slotId, int pubKeyObjHandle);

    private native byte[] nativeGetTokenInfo(long sessionHandle, int slotId);

    /**
     * This and the other long-returning write calls return 0 on success and a status code
     * otherwise.
     */
    private native long nativeChangePIN(long sessionHandle, long loginHandle, byte[] oldPin, byte[] newPin);

    private native int nativePerso(int slotId, byte[] personalData);

    /**
     * Takes the DER certificate and default-charset id, label, issuer and type bytes from
     * addCertBytes.
     */
    private native long nativeAddCert(long sessionHandle, long loginHandle, byte[] b, byte[] certIdBytes, byte[] fLabel,
                                      byte[] fIssuer, byte[] fEkl);

    private static native long nativeCfinalize();

    private native long nativeRevoke(int slotId);

    /**
     * Deletes one object by handle; used by updateCertBytes and deleteAllCerts.
     */
    private native long nativeDeleteCert(long sessionHandle, long loginHandle, int objecthandle);

}
