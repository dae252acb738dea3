/*
 * Reads fields out of X.509 certificates: issuer and subject name parts, key usage, thumbprints,
 * authority key IDs, CRL, OCSP and CA-issuer URLs, and values from the subject directory
 * attributes extension. Most extension readers follow one pattern. They take the raw extension
 * bytes, find the DER encoding of a target OID (built by oidToDer) with indexOf, then read a
 * one-byte length at a fixed offset after it and check it with isWithin before copying. The name
 * readers go through the library's X500Name and RDN types instead. Static lookup tables turn a
 * subject type code or issuer DN into a label, and checked exceptions are rethrown unchecked
 * through sneakyThrow.
 */
package tw.com.norvato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.Attribute;
import org.spongycastle.asn1.x509.AuthorityKeyIdentifier;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;

public class CertificateUtils {

    /**
     * Upper-case hex alphabet that getSha1Thumbprint indexes with each 4-bit half of a byte.
     */
    static final String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * Keys are dotted OID strings; getSubjectTypeName looks up the string that derToString returns
     * and falls back to UNKNOWN.
     */
    private static Hashtable ORG_TYPE_NAMES;
    /**
     * Maps an issuer DN to a short CA label. Keys contain no whitespace because getCaName strips
     * all whitespace before the lookup, so a key containing a space could never match.
     */
    private static Hashtable CA_NAMES;

    static {
        // Filled once during class initialization; afterwards the methods below only read these
        // tables.
        ORG_TYPE_NAMES = new Hashtable();

        // Government
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.1.1", "政府機關");
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.1.2", "政府單位");

        // Company
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.2.1.1", "公司");
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.3.3.1", "分公司");
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.3.1", "商號");

        // Foundation
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.2.2.1", "社團法人");
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.2.2.2", "財團法人");

        // Other
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.11", "學校");
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.3.4", "自由職業事務所");
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.2.49", "其他組織或團體");
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.1.1", "國民");
        ORG_TYPE_NAMES.put("2.16.886.1.100.3.3.1", "Server AP");

        CA_NAMES = new Hashtable();

        CA_NAMES.put("OU=工商憑證管理中心,O=行政院,C=TW", "MOEACA");
        CA_NAMES.put("OU=內政部憑證管理中心,O=行政院,C=TW", "MOICA");
        CA_NAMES.put("OU=政府憑證管理中心,O=行政院,C=TW", "GCA");
        CA_NAMES.put("OU=組織及團體憑證管理中心,O=行政院,C=TW", "XCA");
        CA_NAMES.put("OU=政府測試憑證管理中心,O=行政院,C=TW", "GTESTCA");
    }

    /**
     * 禁止外部對這個 Class 實體化
     */
    protected CertificateUtils() {
    }

    /**
     * True when the range from offset for length bytes lies inside data. It compares length
     * against data.length - offset rather than offset + length against data.length, so a large
     * offset or length cannot overflow int. Negative lengths are rejected; they come from length
     * bytes of 0x80 or more read as signed bytes. Example: with 10 bytes of data, offset 8 and
     * length 3, the test is 3 <= 2, which is false.
     */
    private static boolean isWithin(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length && length <= data.length - offset;
    }

    /**
     * Naive byte search that returns the first offset where pattern fully matches, or -1. For each
     * start offset it counts matching bytes until the first mismatch, resetting the count per
     * offset. If pattern is longer than data the loop never runs and -1 is returned.
     */
    private static int indexOf(byte[] data, byte[] pattern) {

        int matches = 0;

        for (int i = 0; i < (data.length - pattern.length); i++) {
            matches = 0;
            while ((matches < pattern.length) && (data[i + matches] == pattern[matches])) {
                matches++;
            }
            if (matches == pattern.length) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns a CA label for the issuer. For null input or an unknown issuer it returns the
     * sentinel strings NULL Certificate or UNKNOWN rather than null, so callers must compare
     * against those values.
     */
    public static String getCaName(X509Certificate certificate) {

        if (certificate == null) {
            return "NULL Certificate";
        }

        // Whitespace is removed so that a DN rendered as "OU=..., O=..., C=TW" matches the
        // space-free keys in CA_NAMES.
        String issuerDistinguishedName = certificate.getIssuerDN().getName().replaceAll("\\s", "");
        String caName = (String) CA_NAMES.get(issuerDistinguishedName);
        return caName == null ? "UNKNOWN" : caName;

    }

    /**
     * Parses one certificate from the stream and does not close it. A CertificateException escapes
     * unchecked even though this method declares no exceptions.
     */
    public static X509Certificate parseCertificate(InputStream certStream) {

        X509Certificate cert = null;

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) certFactory.generateCertificate(certStream);
        } catch (CertificateException e) {
            // sneakyThrow never returns; the leading throw only lets the compiler see that this
            // branch ends.
            throw CertificateUtils.<RuntimeException>sneakyThrow(e);
        }

        return cert;
    }

    /**
     * Wraps the bytes in a ByteArrayInputStream, so any encoding the X.509 CertificateFactory
     * accepts works, and there is nothing to close.
     */
    public static X509Certificate parseCertificate(byte[] encode) {

        return parseCertificate(new ByteArrayInputStream(encode));
    }

    /**
     * Checks four things in order and throws a NorvatoException2 with a distinct code at the first
     * one that fails: the first CN contains companySN, certTypeID is a known key, some subject OU
     * contains that key's label, and an issuer O equals the fixed string. It returns normally only
     * when all four pass.
     */
    public static void verifyTaxCertificate(X509Certificate cert, String companySN, String certTypeID) {

        // Only one certificate type ID is known, so any other certTypeID fails with
        // TAX_UNDEFINED_CERT_TYPE_ID.
        Map typeMap = new HashMap();
        typeMap.put("101401", "YUANTA");

        boolean isContainTaxId = getCommonName(cert).contains(companySN);
        String[] orgUnits = getOrganizationalUnits(cert);
        boolean isValidTypeId;
        int i;

        if (!isContainTaxId)
            throw new NorvatoException2(NorvatoException2.ErrorCode.TAX_WRONG_SN);

        if (typeMap.get(certTypeID) == null)
            throw new NorvatoException2(NorvatoException2.ErrorCode.TAX_UNDEFINED_CERT_TYPE_ID);

        isValidTypeId = false;
        for (i = 0; i < orgUnits.length; i++) {
            // This is a substring match, so any OU that merely contains the mapped label is
            // accepted.
            if (orgUnits[i].contains((String) typeMap.get(certTypeID))) {
                isValidTypeId = true;
                break;
            }
        }

        if (!isValidTypeId)
            throw new NorvatoException2(NorvatoException2.ErrorCode.TAX_WRONG_CERT_TYPE_ID);

        boolean isCht = false;
        // The issuer is parsed from its encoded form, so the raw RDN values are compared, not a
        // string rendering; only the first value of each multi-valued RDN is checked.
        RDN[] orgs = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).getRDNs(BCStyle.O);
        for (i = 0; i < orgs.length; i++) {
            if (orgs[i].getFirst().getValue().toString().equals("Public Certification Authority")) {
                isCht = true;
                break;
            }
        }

        if (!isCht) {
            throw new NorvatoException2(NorvatoException2.ErrorCode.TAX_NOT_CHT_ISSUER);
        }
    }

    /**
     * Returns true only if cert's signature verifies with caCert's public key. Any exception (a
     * null argument, a wrong key, an unsupported algorithm) gives false, so false does not tell
     * which.
     */
    public static boolean isSignedBy(X509Certificate cert, X509Certificate caCert) {

        try {
            cert.verify(caCert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Returns the whole DER encoding of the OID, tag and length bytes included. The extension
     * readers search for this full sequence and count their offsets from its end. An IOException
     * is printed and null is returned.
     */
    public static byte[] oidToDer(String oid) {

        ASN1ObjectIdentifier asn1Oid = new ASN1ObjectIdentifier(oid);

        try {
            return asn1Oid.getEncoded("DER");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Parses the first DER object in encode and returns the library's toString of it; for an OID
     * this is the dotted form used as ORG_TYPE_NAMES keys. Bytes after that first object are not
     * read.
     */
    public static String derToString(byte[] encode) throws IOException {

        ASN1InputStream derIn = new ASN1InputStream(encode);
        ASN1Object derObject = derIn.readObject().toASN1Primitive();
        return derObject.toString();

    }

    /**
     * Prints each subject directory attribute's OID and first value to standard output, and does
     * nothing when the extension is absent.
     */
    public static void printAttributes(X509Certificate cert) throws IOException {

        byte[] attBytes = cert.getExtensionValue(org.spongycastle.asn1.x509.Extension.subjectDirectoryAttributes.getId());
        if (attBytes == null)
            return;

        ASN1OctetString oct;
        ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(attBytes));

        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING. The bytes
        // are therefore parsed twice: once to unwrap the octets, then again to read the SEQUENCE
        // of attributes.
        oct = (ASN1OctetString) aIn.readObject();

        aIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));

        ASN1Sequence seq = (ASN1Sequence) aIn.readObject();

        for (int i = 0; i != seq.size(); i++) {
            Attribute attr = Attribute.getInstance(seq.getObjectAt(i));
            System.out.println("(att, value) = (" + attr.getAttrType().getId() + ", " + attr.getAttrValues().getObjectAt(0) + ")");
        }
    }

    /**
     * Returns the decoded value of the attribute named by SUBJECT_TYPE_OID. It returns NULL
     * Certificate for null input, and null when the extension or attribute is missing or its
     * length fails the bounds checks.
     */
    public static String getSubjectTypeCode(X509Certificate cert) throws IOException {

        if (cert == null) {
            return "NULL Certificate";
        }

        String SUBJECT_TYPE_OID = "2.16.886.1.100.2.1";
        byte[] subjectDirectoryAttributes = cert.getExtensionValue(org.spongycastle.asn1.x509.Extension.subjectDirectoryAttributes.getId());
        if (subjectDirectoryAttributes == null) {
            return null;
        }
        byte[] DER_SUBJECT_TYPE_OID = oidToDer(SUBJECT_TYPE_OID);

        int index = indexOf(subjectDirectoryAttributes, DER_SUBJECT_TYPE_OID);
        if (index == -1) {
            return null;
        }

        // 2.16.886.1.100.2.1.(set tag).length.(value)
        int lengthOffset = index + DER_SUBJECT_TYPE_OID.length + 1;
        // The extra byte skips the SET tag after the OID. Example: an OID encoding at index 20
        // that is 10 bytes long puts the length byte at 31 and the copied value from 32 onward.
        if (!isWithin(subjectDirectoryAttributes, lengthOffset, 1)) {
            return null;
        }
        // This is read as a signed byte, so only lengths up to 127 pass. A length byte with its
        // high bit set turns negative, and isWithin on the next line rejects it.
        byte oidLength = subjectDirectoryAttributes[lengthOffset];
        if (!isWithin(subjectDirectoryAttributes, lengthOffset + 1, oidLength)) {
            return null;
        }

        byte[] valueBytes = new byte[oidLength];
        System.arraycopy(subjectDirectoryAttributes, index + DER_SUBJECT_TYPE_OID.length + 2, valueBytes, 0, oidLength);
        // The copied bytes are the SET contents, one DER element that derToString parses and
        // renders.
        String subjectTypeCode = derToString(valueBytes);

        return subjectTypeCode;
    }

    /**
     * Repeats the parsing done in getSubjectTypeCode, then maps the code through ORG_TYPE_NAMES.
     * It returns UNKNOWN for an unmapped code, but null when the attribute is absent or malformed.
     */
    public static String getSubjectTypeName(X509Certificate cert) throws IOException {

        if (cert == null) {
            return "NULL Certificate";
        }

        String SUBJECT_TYPE_OID = "2.16.886.1.100.2.1";
        byte[] subjectDirectoryAttributes = cert.getExtensionValue(org.spongycastle.asn1.x509.Extension.subjectDirectoryAttributes.getId());
        if (subjectDirectoryAttributes == null) {
            return null;
        }
        byte[] DER_SUBJECT_TYPE_OID = oidToDer(SUBJECT_TYPE_OID);

        int index = indexOf(subjectDirectoryAttributes, DER_SUBJECT_TYPE_OID);
        if (index == -1) {
            return null;
        }

        // 2.16.886.1.100.2.1.(set tag).length.(value)
        int lengthOffset = index + DER_SUBJECT_TYPE_OID.length + 1;
        if (!isWithin(subjectDirectoryAttributes, lengthOffset, 1)) {
            return null;
        }
        byte oidLength = subjectDirectoryAttributes[lengthOffset];
        if (!isWithin(subjectDirectoryAttributes, lengthOffset + 1, oidLength)) {
            return null;
        }

        byte[] valueBytes = new byte[oidLength];
        System.arraycopy(subjectDirectoryAttributes, index + DER_SUBJECT_TYPE_OID.length + 2, valueBytes, 0, oidLength);
        String subjectTypeCode = derToString(valueBytes);

        String subjectTypeName = (String) ORG_TYPE_NAMES.get(subjectTypeCode);
        return subjectTypeName == null ? "UNKNOWN" : subjectTypeName;

    }

    /**
     * Returns the attribute named by SUBJECT_OID as text. The value is not parsed as DER: the
     * offsets step over the SET tag, SET length and string tag, and the string bytes are decoded
     * directly.
     */
    public static String getSubjectCode(X509Certificate cert) {

        if (cert == null) {
            return "NULL Certificate";
        }

        String SUBJECT_OID = "2.16.886.1.100.2.2";
        byte[] subjectDirectoryAttributes = cert.getExtensionValue(org.spongycastle.asn1.x509.Extension.subjectDirectoryAttributes.getId());
        if (subjectDirectoryAttributes == null) {
            return null;
        }
        byte[] DER_SUBJECT_OID = oidToDer(SUBJECT_OID);

        int index = indexOf(subjectDirectoryAttributes, DER_SUBJECT_OID);
        if (index == -1) {
            return null;
        }

        // 2.16.886.1.100.2.2.(set tag).(set length).(string tag).length.(value)
        int lengthOffset = index + DER_SUBJECT_OID.length + 3;
        // Example: an OID at index 20 that is 10 bytes long puts the string length at 33 and the
        // text from 34. The SET length byte at 32 is stepped over without being read.
        if (!isWithin(subjectDirectoryAttributes, lengthOffset, 1)) {
            return null;
        }
        byte oidLength = subjectDirectoryAttributes[lengthOffset];
        if (!isWithin(subjectDirectoryAttributes, lengthOffset + 1, oidLength)) {
            return null;
        }

        // Decodes with the platform default charset, so non-ASCII bytes give a result that depends
        // on the JVM's default encoding.
        return new String(subjectDirectoryAttributes, index + DER_SUBJECT_OID.length + 4, oidLength);
    }

    /**
     * Reads the attribute named by the local SUBJECT_TYPE_OID, whose value bytes form a complete
     * DER OBJECT IDENTIFIER, and returns it in dotted form. It returns null when the attribute is
     * missing or out of bounds.
     */
    public static String getPolicyOid(X509Certificate cert) {
        if (cert == null) {
            return "NULL Certificate";
        }

        String SUBJECT_TYPE_OID = "2.16.886.1.100.2.102";
        byte[] subjectDirectoryAttributes = cert.getExtensionValue(org.spongycastle.asn1.x509.Extension.subjectDirectoryAttributes.getId());
        if (subjectDirectoryAttributes == null) {
            return null;
        }
        byte[] DER_SUBJECT_TYPE_OID = oidToDer(SUBJECT_TYPE_OID);

        int index = indexOf(subjectDirectoryAttributes, DER_SUBJECT_TYPE_OID);
        if (index == -1) {
            return null;
        }

        // 2.16.886.1.100.2.102.(set tag).length.(value as oid)
        int lengthOffset = index + DER_SUBJECT_TYPE_OID.length + 1;
        if (!isWithin(subjectDirectoryAttributes, lengthOffset, 1)) {
            return null;
        }
        byte oidLength = subjectDirectoryAttributes[lengthOffset];
        if (!isWithin(subjectDirectoryAttributes, lengthOffset + 1, oidLength)) {
            return null;
        }

        String subjectTypeCode;
        byte[] oidBytes = new byte[oidLength];
        System.arraycopy(subjectDirectoryAttributes, index + DER_SUBJECT_TYPE_OID.length + 2, oidBytes, 0, oidLength);
        try {
            // fromByteArray expects the tag and length too, so the copied SET contents must be
            // exactly one encoded OID. A parse IOException leaves unchecked through sneakyThrow.
            subjectTypeCode = ASN1ObjectIdentifier.fromByteArray(oidBytes).toString();
        } catch (IOException e) {
            throw CertificateUtils.<RuntimeException>sneakyThrow(e);
        }

        return subjectTypeCode;
    }

    /**
     * Uses the same layout and default-charset decoding as getSubjectCode, for the attribute in
     * SUBJECT_UNIT_OID.
     */
    public static String getUnitCode(X509Certificate cert) {

        if (cert == null) {
            return "NULL Certificate";
        }

        String SUBJECT_UNIT_OID = "2.16.886.1.100.2.101";
        byte[] subjectDirectoryAttributes = cert.getExtensionValue(org.spongycastle.asn1.x509.Extension.subjectDirectoryAttributes.getId());
        if (subjectDirectoryAttributes == null) {
            return null;
        }
        byte[] DER_SUBJECT_UNIT_OID = oidToDer(SUBJECT_UNIT_OID);

        int index = indexOf(subjectDirectoryAttributes, DER_SUBJECT_UNIT_OID);
        if (index == -1) {
            return null;
        }

        // 2.16.886.1.100.2.101.(set tag).(set length).(string tag).length.(value)
        int lengthOffset = index + DER_SUBJECT_UNIT_OID.length + 3;
        if (!isWithin(subjectDirectoryAttributes, lengthOffset, 1)) {
            return null;
        }
        byte oidLength = subjectDirectoryAttributes[lengthOffset];
        if (!isWithin(subjectDirectoryAttributes, lengthOffset + 1, oidLength)) {
            return null;
        }

        return new String(subjectDirectoryAttributes, index + DER_SUBJECT_UNIT_OID.length + 4, oidLength);
    }

    /**
     * Works like getUnitCode but reads a different attribute OID, even though the variable name
     * SUBJECT_UNIT_OID is reused.
     */
    public static String getCertificateNumber(X509Certificate cert) {

        if (cert == null) {
            return "NULL Certificate";
        }

        String SUBJECT_UNIT_OID = "2.16.886.1.100.2.51";
        byte[] subjectDirectoryAttributes = cert.getExtensionValue(org.spongycastle.asn1.x509.Extension.subjectDirectoryAttributes.getId());
        if (subjectDirectoryAttributes == null) {
            return null;
        }
        byte[] DER_SUBJECT_UNIT_OID = oidToDer(SUBJECT_UNIT_OID);

        int index = indexOf(subjectDirectoryAttributes, DER_SUBJECT_UNIT_OID);
        if (index == -1) {
            return null;
        }

        // 2.16.886.1.100.2.51.(set tag).(set length).(string tag).length.(value)
        int lengthOffset = index + DER_SUBJECT_UNIT_OID.length + 3;
        if (!isWithin(subjectDirectoryAttributes, lengthOffset, 1)) {
            return null;
        }
        byte oidLength = subjectDirectoryAttributes[lengthOffset];
        if (!isWithin(subjectDirectoryAttributes, lengthOffset + 1, oidLength)) {
            return null;
        }

        return new String(subjectDirectoryAttributes, index + DER_SUBJECT_UNIT_OID.length + 4, oidLength);
    }

    /**
     * Returns the first URL from getCrlUrls, or null when it finds none.
     */
    public static String getFirstCrlUrl(X509Certificate cert) {

        Vector urls = getCrlUrls(cert);
        if (urls == null || urls.isEmpty())
            return null;
        return (String) urls.get(0);
    }

    /**
     * Finds URLs by text search rather than ASN.1 parsing: each occurrence of http in the
     * extension bytes is taken as a URL start, and the byte just before it is taken as the URL's
     * length. It returns null when the extension is absent or contains no http at all. Otherwise
     * it returns a Vector, which can be empty if every candidate fails the bounds check.
     */
    public static Vector getCrlUrls(X509Certificate cert) {

        byte[] crlDistributionPoints = cert.getExtensionValue(X509Extension.cRLDistributionPoints.getId());

        if (crlDistributionPoints == null) {
            return null;
        }
        String tmp = null;
        try {
            // ISO-8859-1 maps each byte to exactly one char, so an index in tmp is the same index
            // in crlDistributionPoints. Every Java platform must support this charset, so the
            // empty catch is not reached.
            tmp = new String(crlDistributionPoints, "ISO-8859-1");
        } catch (UnsupportedEncodingException e1) {
        }

        Vector urlSet = new Vector();

        if (tmp == null)
            return null;
        if (tmp.indexOf("http") == -1)
            return null;
        // The URL length is read from the single byte in front of "http"
        int index = 0;
        while (true) {
            index = tmp.indexOf("http", index);
            if (index == -1)
                break;
            // index > 0 keeps index - 1 in range. Example: a byte 0x1A before http yields a
            // 26-byte URL; a length byte of 0x80 or more reads as negative and that match is
            // skipped.
            if (index > 0 && isWithin(crlDistributionPoints, index, crlDistributionPoints[index - 1])) {
                byte length = crlDistributionPoints[index - 1];
                String url = new String(crlDistributionPoints, index, length);
                urlSet.add(url);
            }
            index++; //index avoid same index got over and over.
        }

        return urlSet;
    }

    /**
     * Reads the URL that follows the OID in OCSP_OID inside the extension named by XCRL_OCSP_OID.
     * It expects a one-byte tag, then a one-byte length, right after that OID, and returns null
     * when anything is missing or out of bounds.
     */
    public static String getOcspUrl(X509Certificate cert) {

        String XCRL_OCSP_OID = "1.3.6.1.5.5.7.1.1";
        String OCSP_OID = "1.3.6.1.5.5.7.48.1";

        byte[] xcrlExtension = cert.getExtensionValue(XCRL_OCSP_OID);
        if (xcrlExtension == null) {
            return null;
        }
        byte[] ocspOid = oidToDer(OCSP_OID);

        int index = indexOf(xcrlExtension, ocspOid);
        if (index == -1) {
            return null;
        }

        // 1.3.6.1.5.5.7.48.1.(tag).length.(value)
        int lengthOffset = index + ocspOid.length + 1;
        if (!isWithin(xcrlExtension, lengthOffset, 1)) {
            return null;
        }
        byte oidLength = xcrlExtension[lengthOffset];
        if (!isWithin(xcrlExtension, lengthOffset + 1, oidLength)) {
            return null;
        }

        // Offset +2 skips the tag and length bytes; the URL is decoded with the platform default
        // charset.
        return new String(xcrlExtension, index + ocspOid.length + 2, oidLength);
    }

    /**
     * Identical to getOcspUrl except for the OID searched for; only the local variable names are
     * shared.
     */
    public static String getCaIssuersUrl(X509Certificate cert) {

        String XCRL_OCSP_OID = "1.3.6.1.5.5.7.1.1";
        String OCSP_OID = "1.3.6.1.5.5.7.48.2";

        byte[] xcrlExtension = cert.getExtensionValue(XCRL_OCSP_OID);
        if (xcrlExtension == null) {
            return null;
        }
        byte[] ocspOid = oidToDer(OCSP_OID);

        int index = indexOf(xcrlExtension, ocspOid);
        if (index == -1) {
            return null;
        }

        // 1.3.6.1.5.5.7.48.2.(tag).length.(value)
        int lengthOffset = index + ocspOid.length + 1;
        if (!isWithin(xcrlExtension, lengthOffset, 1)) {
            return null;
        }
        byte oidLength = xcrlExtension[lengthOffset];
        if (!isWithin(xcrlExtension, lengthOffset + 1, oidLength)) {
            return null;
        }

        return new String(xcrlExtension, index + ocspOid.length + 2, oidLength);
    }

    /**
     * Joins the names of the set key usage bits with '|', in bit order. Example: bits 0 and 2 set
     * give digitalSignature|keyEncipherment. It returns an empty string when no bit is set or the
     * extension is absent.
     */
    public static String getKeyUsageString(X509Certificate cert) {

        if (cert == null) {
            return "NULL Certificate";
        }

        // The names follow the X.509 KeyUsage bit order, so position i matches index i of
        // getKeyUsage().
        String KEY_USAGES[] = {"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
        String extractedKeyUsage = "";
        for (int i = 0; i < KEY_USAGES.length; i++) {
            // getKeyUsage() returns null when the certificate has no key usage extension
            if (cert.getKeyUsage() != null && cert.getKeyUsage()[i] == true) {
                // The first name goes in without a separator, so the result never starts with '|'.
                if (extractedKeyUsage.equals("")) {
                    extractedKeyUsage = KEY_USAGES[i];
                } else {
                    extractedKeyUsage += "|" + KEY_USAGES[i];
                }
            }
        }

        return extractedKeyUsage;
    }

    /**
     * Returns the SHA-1 digest of the full DER encoding as 40 upper-case hex characters with no
     * separators.
     */
    public static String getSha1Thumbprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {

        if (cert == null) {
            return "NULL Certificate";
        }
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(cert.getEncoded());
        byte[] digest = md.digest();

        StringBuilder buf = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking before shifting keeps a negative byte's sign out of the index. Example: 0xA5
            // is -91 as a byte; -91 & 0xF0 is 160, which shifted right by 4 gives 10 ('A'), and
            // -91 & 0x0F gives 5, so "A5" is appended.
            buf.append(HEX_DIGITS.charAt((b & 0xF0) >> 4)).append(HEX_DIGITS.charAt((b & 0x0F)));
        }

        return buf.toString();
    }

    /**
     * Returns the first value of each subject OU RDN in certificate order, or an empty array when
     * there are none. An encoding failure becomes NorvatoException2 with
     * PARSE_CERT_GET_X509NAME_FAIL.
     */
    public static String[] getOrganizationalUnits(X509Certificate cert) {
        List o = new ArrayList();

        X500Name x500name;
        try {
            x500name = new JcaX509CertificateHolder(cert).getSubject();
        } catch (CertificateEncodingException e) {
            throw new NorvatoException2(NorvatoException2.ErrorCode.PARSE_CERT_GET_X509NAME_FAIL);
        }

        RDN[] ouRDNs = x500name.getRDNs(BCStyle.OU);

        for (int i = 0; i < ouRDNs.length; i++) {
            o.add(ouRDNs[i].getFirst().getValue().toString());
        }

        return (String[]) o.toArray(new String[]{});
    }


    /**
     * Same as getOrganizationalUnits, but for the subject's O values.
     */
    public static String[] getOrganizations(X509Certificate cert) {
        List o = new ArrayList();

        X500Name x500name;
        try {
            x500name = new JcaX509CertificateHolder(cert).getSubject();
        } catch (CertificateEncodingException e) {
            throw new NorvatoException2(NorvatoException2.ErrorCode.PARSE_CERT_GET_X509NAME_FAIL);
        }

        RDN[] oRDNs = x500name.getRDNs(BCStyle.O);

        for (int i = 0; i < oRDNs.length; i++) {
            o.add(oRDNs[i].getFirst().getValue().toString());
        }

        return (String[]) o.toArray(new String[]{});
    }

    /**
     * Returns the first subject CN, or null when the subject has no CN.
     */
    public static String getCommonName(X509Certificate cert) {

        String[] rtn = getCommonNames(cert);
        if (rtn.length == 0)
            return null;
        return rtn[0];
    }

    /**
     * Returns the keyIdentifier field of the authority key identifier extension.
     * parseExtensionValue unwraps the OCTET STRING from getExtensionValue before
     * AuthorityKeyIdentifier parses the contents.
     */
    public static byte[] getAuthorityKeyId(X509Certificate certificate) {
        byte[] akiOctets = certificate.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
        AuthorityKeyIdentifier aki = null;
        try {
            aki = AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(akiOctets));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return aki.getKeyIdentifier();
    }

    /**
     * Produces lower-case hex with two digits per byte, unlike the upper-case thumbprint. Example:
     * bytes 0x0A and 0xFF give 0aff.
     */
    public static String getAuthorityKeyIdHex(X509Certificate cert) {
        byte[] keyId = getAuthorityKeyId(cert);
        String str = new String();
        for (int i = 0; i < keyId.length; i++) {
            str += String.format("%02x", keyId[i]);
        }
        return str;
    }

    /**
     * Collects the first value of each subject CN RDN; getCommonName, and through it
     * verifyTaxCertificate, rely on it.
     */
    private static String[] getCommonNames(X509Certificate cert) {

        List o = new ArrayList();

        X500Name x500name;
        try {
            x500name = new JcaX509CertificateHolder(cert).getSubject();
        } catch (CertificateEncodingException e) {
            throw new NorvatoException2(NorvatoException2.ErrorCode.PARSE_CERT_GET_X509NAME_FAIL);
        }

        RDN[] cnRDNs = x500name.getRDNs(BCStyle.CN);

        for (int i = 0; i < cnRDNs.length; i++) {
            o.add(cnRDNs[i].getFirst().getValue().toString());
        }

        return (String[]) o.toArray(new String[]{});

    }

    /**
     * 在不宣告的情況下重新拋出受檢例外
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and under erasure the cast is
        // unchecked. The original checked exception is therefore thrown as-is, neither declared
        // nor wrapped.
        throw (T) thrown;
    }
}
