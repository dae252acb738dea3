/*
 * Defines one unchecked exception type for the whole library, carrying an integer error code
 * alongside its message. Codes come from the nested ErrorCode enum, where each constant is a group
 * base plus a small offset. Everything above the low byte identifies the area (license, PKCS#11,
 * PKCS#12, XML signature, CSR, OCSP and so on), and the low byte identifies the specific failure.
 * Constructors copy the enum's message into the exception message, optionally wrapped in caller
 * text or a cause, and store the numeric code for getErrorCode and getHexCode. A single prebuilt
 * license-expired instance is shared for repeated throws.
 */
package tw.com.norvato;

/**
 * Extends RuntimeException so callers are not forced to declare or catch it.
 */
public class NorvatoException2 extends RuntimeException {
    /**
     * Group bases are spaced 0x100 apart, so each group has offsets 1 to 0xFF without colliding
     * with the next. Offset 0xFF is used for a group's catch-all constant.
     */
    public static final int LICENSE_BASE = 0x00000100;
    public static final int COMMON_BASE = 0x00000200;
    public static final int P11_CERT_BASE = 0x00000300;
    public static final int P11_DECRYPT_BASE = 0x00000400;
    public static final int P11_SIGN_BASE = 0x00000500;
    public static final int P11_ADD_BASE = 0x00000600;
    public static final int P11_UPDATE_BASE = 0x00000700;
    public static final int P11_PUBLICKEY_BASE = 0x00000800;
    public static final int P11_UNLOCK_BASE = 0x00000900;
    public static final int P12_CIPHER_BASE = 0x00000A00;
    public static final int P12_KEYSTORE_BASE = 0x00000B00;
    public static final int XML_SIG_GENERATE_BASE = 0x00000C00;
    public static final int XML_SIG_VALIDATE_BASE = 0x00000D00;
    public static final int CSR_BASE = 0x00000E00;
    public static final int PARSE_CERT_BASE = 0x00000F00;
    /**
     * OCSP moves into a fourth hex digit at 0x1000, so its codes print with four hex digits, e.g.
     * 0x1007.
     */
    public static final int OCSP_BASE = 0x00001000;
    /**
     * The 0xF100 and 0xF200 bases sit far above the sequential groups and just below MISC at
     * 0xFF00, so TAX codes start at 0xF101 and MITAKE codes at 0xF201.
     */
    public static final int TAX_BASE = 0x0000F100;
    public static final int MITAKE_BASE = 0x0000F200;
    public static final int MISC_BASE = 0x0000FF00;

    /**
     * Stays 0 when the exception is built from a bare cause, since only the ErrorCode constructors
     * set it.
     */
    private int errorCode;

    /**
     * Created once at class load and reused, so every throw of it shares one stack trace, recorded
     * at initialization rather than at the throw site.
     */
    static NorvatoException2 licenseExpiredError = new NorvatoException2(ErrorCode.LICENSE_EXPIRE);

    /**
     * Each constant pairs a numeric code with a fixed English message. Codes are unique across all
     * groups even where messages repeat.
     */
    public enum ErrorCode {
        /**
         * 0x100 + 1 = 0x101, decimal 257, so toString gives "257: Trial time expired."
         */
        LICENSE_EXPIRE(LICENSE_BASE + 1, "Trial time expired."),

        /**
         * Common errors run from 0x201 to 0x204 and are not tied to one operation.
         */
        COMMON_USER_NOT_LOGIN(COMMON_BASE + 1, "User must login first."),
        COMMON_WRONG_BC_JCE_VERSION(COMMON_BASE + 2, "Wrong BouncyCastle JCE version."),
        COMMON_CARD_IS_LOCKED(COMMON_BASE + 3, "Card is locked."),
        COMMON_CHANGE_PIN_FAIL(COMMON_BASE + 4, "Change PIN fail."),

        /**
         * The P11 groups, 0x3xx to 0x9xx, split failures by operation: certificate read, decrypt,
         * sign, add, update, public key and unlock.
         */
        P11_CERT_NOT_FOUND(P11_CERT_BASE + 1, "Cannot find certificate."),
        P11_CERT_READ_FAIL(P11_CERT_BASE + 2, "Cannot read certificate."),
        P11_CERT_FORAMT_TRANS_FAIL(P11_CERT_BASE + 3, "Certificate format transform fail (from byte[] to java.security.cert.X509Certificate)."),

        P11_DECRYPT_PRIVATEKEY_NOT_FOUND(P11_DECRYPT_BASE + 1, "Cannot find private key."),
        P11_DECRYPT_DECRYPT_FAIL(P11_DECRYPT_BASE + 2, "Decrypt fail."),
        P11_DECRYPT_TRANS_FAIL(P11_DECRYPT_BASE + 3, "Transfer byte[] to java.security.Key fail after decrypt."),
        P11_DECRYPT_ALGORITHM_NOT_SUPPORT(P11_DECRYPT_BASE + 4, "Decryption algorithm is not supported."),

        /**
         * Shares its message with P11_DECRYPT_PRIVATEKEY_NOT_FOUND; only the code, 0x501 versus
         * 0x401, tells them apart.
         */
        P11_SIGN_PRIVATEKEY_NOT_FOUND(P11_SIGN_BASE + 1, "Cannot find private key."),
        P11_SIGN_SIGN_FAIL(P11_SIGN_BASE + 2, "Signature fail."),
        P11_SIGN_SHA1_FAIL(P11_SIGN_BASE + 3, "Do SHA-1 fail."),
        P11_SIGN_MD5_FAIL(P11_SIGN_BASE + 4, "Do MD-5 fail."),
        P11_SIGN_SIGN_VERIFY_FAIL(P11_SIGN_BASE + 5, "Signature verify fail."),

        P11_ADD_CERT_ALREADY_EXIST(P11_ADD_BASE + 1, "Certificate already exitst (with the same Cert Object Id)."),
        P11_ADD_CERT_FAIL(P11_ADD_BASE + 2, "Add certificate fail."),
        P11_ADD_CERT_TRANS_FAIL(P11_ADD_BASE + 3, "Certificate format transform fail (from java.security.cert.X509Certificate to byte[])."),

        /**
         * Update codes 0x701 and 0x702 concern deleting the previous certificate object, which
         * must be exactly one.
         */
        P11_UPDATE_CERT_DELETE_FAIL(P11_UPDATE_BASE + 1, "Delete certificate object fail."),
        P11_UPDATE_WRONG_CERT_AMOUNT(P11_UPDATE_BASE + 2, "Wrong certificate object amount (should 1) when delete certificate."),

        P11_PUBLICKEY_PUBLICKEY_NOT_FOUND(P11_PUBLICKEY_BASE + 1, "Cannot find public key."),
        P11_PUBLICKEY_TRANS_FAIL(P11_PUBLICKEY_BASE + 2, "Transfer byte[] to java.security.PublicKey."),

        P11_UNLOCK_FAIL(P11_UNLOCK_BASE + 1, "Unlock fail."),

        /**
         * P12 cipher codes 0xA01 to 0xA05 separate algorithm, padding name, key, block size and
         * padding failures.
         */
        P12_CIPHER_WRONG_ALGORITH(P12_CIPHER_BASE + 1, "Give wrong algorithm name when javax.crypto.Cipher."),
        P12_CIPHER_WRONG_PADDING_NAME(P12_CIPHER_BASE + 2, "Give wrong padding name when javax.crypto.Cipher."),
        P12_CIPHER_INVALID_KEY(P12_CIPHER_BASE + 3, "Cannot use private key when javax.crypto.Cipher."),
        P12_CIPHER_ILLEGAL_BLOCKSIZE(P12_CIPHER_BASE + 4, "Illegal block size name when javax.crypto.Cipher."),
        P12_CIPHER_BAD_PADDING(P12_CIPHER_BASE + 5, "Bad padding when javax.crypto.Cipher."),

        /**
         * Keystore codes go up to 0xB0A. Offsets 7 to 10 cover PFX generation rather than loading.
         */
        P12_KEYSTORE_FILE_NOT_FOUND(P12_KEYSTORE_BASE + 1, "PKCS#12 or PFX file is not exist when load key store."),
        P12_KEYSTORE_NAME_NOT_EXIST(P12_KEYSTORE_BASE + 2, "PKCS12 is not exist when KeyStore.getInstance(\"PKCS12\")."),
        P12_KEYSTORE_WRONG_FORMAT(P12_KEYSTORE_BASE + 3, "Wrong PKCS#12 or PFX format when load key store."),
        P12_KEYSTORE_KEY_NOT_FOUND(P12_KEYSTORE_BASE + 4, "Cannot find any key in key store."),
        P12_KEYSTORE_WRONG_PASSWORD(P12_KEYSTORE_BASE + 5, "Wrong password of key store."),
        P12_KEYSTORE_GETCERT_FAIL(P12_KEYSTORE_BASE + 6, "Cannot get certificate from KeyStore."),
        P12_KEYSTORE_GENPFX_CERTS_KEY_NOT_MATCH(P12_KEYSTORE_BASE + 7, "Cannot find any certificate from certificate chain to match key when generate PFX."),
        P12_KEYSTORE_GENPFX_INIT_KEYSTORE_FAIL(P12_KEYSTORE_BASE + 8, "KeyStore.getInstance() or keyStore.load() fail. Shound not happen."),
        P12_KEYSTORE_GENPFX_IMPORT_KEY_CERTS_PWD_FAIL(P12_KEYSTORE_BASE + 9, "keyStore.setKeyEntry() fail, please provide correct CertChain, KeyPair and password."),
        P12_KEYSTORE_GENPFX_STORE_KEYSTORE_FAIL(P12_KEYSTORE_BASE + 10, "Transform java.security.KeyStore to bytes or store KeyStore's password fail. Shound not happen."),

        XML_SIG_GENERATE_PARSE_XML_FAIL(XML_SIG_GENERATE_BASE + 1, "Parse Xml fail."),
        XML_SIG_GENERATE_NOT_FIND_ID(XML_SIG_GENERATE_BASE + 2, "Cannot find specific Id value form to be signed Xml."),
        XML_SIG_GENERATE_SIG_FACTORY_NEW_REFERENCE_FAIL(XML_SIG_GENERATE_BASE + 3, "XMLSignatureFactory new reference fail."),
        XML_SIG_GENERATE_SIG_FACTORY_NEW_SIGNEDINFO_FAIL(XML_SIG_GENERATE_BASE + 4, "XMLSignatureFactory new SignedInfo fail."),
        XML_SIG_GENERATE_SIG_FAIL(XML_SIG_GENERATE_BASE + 5, "XMLSignature do xml signature fail."),
        XML_SIG_GENERATE_TRANSFER_SIG_TO_OUTPUTSTREAM_FAIL(XML_SIG_GENERATE_BASE + 6, "Transfer xml signature to OutputStream fail."),
        XML_SIG_GENERATE_NEW_KEYVALUE_FROM_PUBLICKEY_FAIL(XML_SIG_GENERATE_BASE + 7, "KeyInfoFactory newKeyValue fail."),
        XML_SIG_GENERATE_TBS_TO_BYTES_UTF8_ENCODE_NOT_SUPPORT(XML_SIG_GENERATE_BASE + 8, "UTF-8 is not support when encode to be signed String to byte[]."),
        /**
         * The 0xFF offset marks the group's unexpected-failure catch-all, 0xC00 + 0xFF = 0xCFF. It
         * is kept apart from the numbered cases so new ones can be appended below it.
         */
        XML_SIG_GENERATE_UNDEFINE(XML_SIG_GENERATE_BASE + 0xFF, "Xml signature generator unexpected exception."),

        /**
         * Validation codes 0xD01 to 0xD0B keep an exception thrown during a check apart from a
         * check that ran and failed, e.g. 0xD04 versus 0xD05.
         */
        XML_SIG_VALIDATE_PARSE_XML_FAIL(XML_SIG_VALIDATE_BASE + 1, "Parse Xml fail."),
        XML_SIG_VALIDATE_SIGN_ELEMENT_NOT_FOUND(XML_SIG_VALIDATE_BASE + 2, "Cannot find Signature element."),
        XML_SIG_VALIDATE_UNMARSHAL_XMLSIG_FAIL(XML_SIG_VALIDATE_BASE + 3, "Unmarshal xml signature context fail."),
        XML_SIG_VALIDATE_CORE_VALIDATE_EXCEPTION(XML_SIG_VALIDATE_BASE + 4, "XMLSignatureException when Xml signature core validate."),
        XML_SIG_VALIDATE_CORE_VALIDATE_FAIL(XML_SIG_VALIDATE_BASE + 5, "Xml signature core validate fail."),
        XML_SIG_VALIDATE_SIGNATURE_VALIDATE_EXCEPTION(XML_SIG_VALIDATE_BASE + 6, "XMLSignatureException when Xml signature validate."),
        XML_SIG_VALIDATE_SIGNATURE_VALIDATE_FAIL(XML_SIG_VALIDATE_BASE + 7, "Xml signature validate fail."),
        XML_SIG_VALIDATE_REFERENCE_VALIDATE_EXCEPTION(XML_SIG_VALIDATE_BASE + 8, "XMLSignatureException when Xml signature reference validate."),
        XML_SIG_VALIDATE_REFERENCE_VALIDATE_FAIL(XML_SIG_VALIDATE_BASE + 9, "Xml signature reference validate fail."),
        XML_SIG_VALIDATE_REGISTER_ID_FAIL(XML_SIG_VALIDATE_BASE + 10, "Register Id element by id attributes value fail."),
        XML_SIG_VALIDATE_BASE64_DECODE_FAIL(XML_SIG_VALIDATE_BASE + 11, "Base64 decode fail."),
        XML_SIG_VALIDATE_UNDEFINE(XML_SIG_VALIDATE_BASE + 0xFF, "Xml signature validate unexpected exception."),

        CSR_NEW_CERT_REQUEST_INFO_FAIL(CSR_BASE + 1, "Create CertificationRequestInfo from SubjectName(X500Name format) fail."),
        CSR_SIGN_CERT_REQUEST_INFO_FAIL(CSR_BASE + 2, "Sign CertificationRequestInfo fail."),
        CSR_FORM_CERT_REQUEST_INFO_FAIL(CSR_BASE + 3, "Form CertificationRequest from CertificationRequestInfo, signature, algorith(sha1WithRSAEncryption) fail."),
        CSR_SIGN_VERIFY_FAIL(CSR_BASE + 4, "CSR verify fail."),
        CSR_MARSHAL_CSR_FAIL(CSR_BASE + 5, "Transform CertificationRequest to byte array fail."),
        CSR_NEW_SECURE_RANDOM_FAIL(CSR_BASE + 6, "Instance SecureRandom with SHA1PRNG algorithm."),
        CSR_NEW_KEY_GENERATOR_FAIL(CSR_BASE + 7, "Instance KeyPairGenerator with RSA algorithm."),
        CSR_NO_SUCH_PROVIDER(CSR_BASE + 8, "No such provider: SecureRandom.getInstance(\"SHA1PRNG\", \"LinuxPRNG\")."),
        CSR_UNDEFINE(CSR_BASE + 0xFF, "Xml signature validate unexpected exception."),

        PARSE_CERT_GET_X509NAME_FAIL(PARSE_CERT_BASE + 1, "CertificateEncodingException when get X500Name(BouncyCastle or SpongyCastle) from X509Certificate."),

        /**
         * OCSP codes run from 0x1001 to 0x1015. The largest offset, decimal 21, is 0x15, not 0x21.
         */
        OCSP_BUILD_DIGEST_CALCULATOR_FAIL(OCSP_BASE + 1, "Build DigestCalculator fail."),
        OCSP_CREATE_CERTID_FAIL_WO_CACERT(OCSP_BASE + 2, "Create CertID fail without CA cert."),
        OCSP_VERIFY_EE_CERT_SIG_FAIL(OCSP_BASE + 3, "Verify EE certificate's signature through CA cert."),
        OCSP_CREATE_CERTID_FAIL_W_CACERT(OCSP_BASE + 4, "Create CertID fail with CA cert."),
        OCSP_PARSE_SUBJECT_NAME_FROM_EE_CERT_FAIL(OCSP_BASE + 5, "Parse subject name from ee cert fail."),
        OCSP_BUILD_OCSP_REQUEST_FAIL(OCSP_BASE + 6, "Build OCSP request fail."),
        OCSP_OCSP_URL_NULL(OCSP_BASE + 7, "Cannot get OCSP url."),
        OCSP_SEND_REQUEST_FAIL(OCSP_BASE + 8, "Send OCSP request fail."),
        OCSP_RECEIVE_RESPONSE_FAIL(OCSP_BASE + 9, "Receive OCSP response fail."),
        OCSP_RESPONSE_STATUS_NOT_ZERO(OCSP_BASE + 10, "OCSP response status is not 0."),
        OCSP_CANNOT_FIND_OCSP_CERT(OCSP_BASE + 11, "Cannot find OCSP certificate in the response."),
        OCSP_VERIFY_OCSP_RESPONSE_SIG_FAIL(OCSP_BASE + 12, "Verify OCSP response's signature fail."),
        OCSP_PARSE_OCSP_CERT_FAIL(OCSP_BASE + 13, "Build OCSP cert in X509Certificate from X509CertificateHolder fail."),
        OCSP_AKID_MISMATCH(OCSP_BASE + 14, "AKID of ee cert mismathes with one of OCSP cert."),
        OCSP_CERT_ID_MISMATCH(OCSP_BASE + 15, "OCSP response's issuer CertID mismatches. Please check issuer's key hash / issuer's subject name in OCSP response"),
        OCSP_CERT_ID_CHECK_EXCEPTION(OCSP_BASE + 16, "Exception when checking OCSP response's issuer CertID mismatches."),
        OCSP_VERIFY_OCSP_CERT_SIG_FAIL(OCSP_BASE + 17, "Verify OCSP cert's signature fail."),
        OCSP_NONCE_MISMATCH(OCSP_BASE + 18, "NONCE of OCSP response is different with the one of OCSP request."),
        OCSP_PARSE_CA_CERT_FAIL(OCSP_BASE + 19, "Build CA cert in X509CertificateHolder from X509Certificate fail."),
        OCSP_PARSE_BASIC_OCSP_RESPONSE_FAIL(OCSP_BASE + 20, "Get BasicOCSPResp from OCSP response fail."),
        OCSP_UNKNOWN_STATUS(OCSP_BASE + 21, "CertificateStatus of OCSP response is UnknownStatus."),

        TAX_WRONG_SN(TAX_BASE + 1, "Wrong serail number."),
        TAX_WRONG_CERT_TYPE_ID(TAX_BASE + 2, "Cannot find related organization by cert type id."),
        TAX_UNDEFINED_CERT_TYPE_ID(TAX_BASE + 3, "Undefined cert type id."),
        TAX_NOT_CHT_ISSUER(TAX_BASE + 4, "Certifacate's issuer is not CHT."),

        /**
         * MITAKE codes 0xF201 and 0xF202 reject calls made in the wrong mode. 0xF207 marks calling
         * generatePFX before generateCSR.
         */
        MITAKE_WRONG_MODE_SHOULD_GEN_CSR_PFX(MITAKE_BASE + 1, "This operation should be under Gen CSR/PFX mode."),
        MITAKE_WRONG_MODE_SHOULD_SIGNATURE(MITAKE_BASE + 2, "This operation should be under Signature mode."),
        MITAKE_MD5_DIGEST_FAIL(MITAKE_BASE + 3, "Do MD5 digest fail."),
        MITAKE_PKCS1_SIG_FAIL(MITAKE_BASE + 4, "Do PKCS#1 signature fail."),
        MITAKE_PKCS7_SIG_FAIL(MITAKE_BASE + 5, "Do PKCS#7 signature fail."),
        MITAKE_WRONG_CERT_FORMAT(MITAKE_BASE + 6, "Wrong certificate format when import certificate @ generate PFX."),
        MITAKE_GEN_PRIVATEKEY_BEFORE_GEN_PFX(MITAKE_BASE + 7, "No exist PrivateKey. Must call generateCSR() before call generatePFX()."),
        MITAKE_STORE_PRIVATEKEY_FAIL(MITAKE_BASE + 8, "Store private key into key store(PFX) fail."),


        /**
         * 0xFF00 + 0xFF = 0xFFFF, the highest code defined. The semicolon ends the constant list.
         */
        MISC_UNDEFINE(MISC_BASE + 0xFF, "Undefined.");

        /**
         * Both fields are final and set once in the constructor, so the constants are immutable.
         */
        private final String message;
        private final int code;

        private ErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Returns the bare message, which the constructors copy into Throwable's message.
         */
        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            // Prints the code in decimal, not hex. For example, OCSP_OCSP_URL_NULL gives "4103:
            // Cannot get OCSP url.", while getHexCode of a matching exception gives "0x1007".
            return "" + code + ": " + message;
        }
    }

    static private ErrorCode cachedError;
    
    /**
     * Package-private and leaves errorCode at 0, so getHexCode returns "0x0". The message comes
     * from the cause through RuntimeException's cause constructor.
     */
    NorvatoException2(Throwable e) {
        super(e);
    }
    
    /**
     * Copies only the message text and numeric code; the enum constant itself is not retained, so
     * callers compare codes, not constants.
     */
    public NorvatoException2(ErrorCode error) {
        super(error.getMessage());
        this.errorCode = error.getCode();
    }

    /**
     * Concatenates prefix, message and subfix with no separators, so callers supply their own
     * spacing. A null prefix or subfix appears as the text "null".
     */
    public NorvatoException2(ErrorCode error, String prefix, String subfix) {
        super(prefix + error.getMessage() + subfix);
        this.errorCode = error.getCode();
    }

    /**
     * Keeps the underlying exception as the cause, so its stack trace stays reachable through
     * getCause.
     */
    NorvatoException2(ErrorCode error, Throwable e) {
        super(error.getMessage(), e);
        this.errorCode = error.getCode();
    }

    /**
     * Returns the enum code, or 0 for the cause-only constructor.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getHexCode() {
        // Integer.toHexString gives lowercase digits without leading zeros, e.g. 0xa05 for
        // P12_CIPHER_BAD_PADDING, and 0x0 when no code was set.
        return "0x" + Integer.toHexString(errorCode);
    }

}
