/*
 * Parses an X.509 CRL from a stream or DER bytes, keeps it, and indexes its revoked entries by
 * serial number into SerialRecord objects so a lookup is a single hash probe. Any parse or cast
 * failure in the constructor becomes CertificateEncodingException. The other methods read fields
 * and extensions from the held CRL. Parsing does not check the signature, so callers call
 * verifySignature before trusting the entries.
 */
package tw.com.norvato;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds the revoked entries of a CRL keyed by serial number; a lookup
 * returns either null (if the number isn't there), or a SerialRecord
 * (if the number is listed in the CRL).
 */
class CrlChecker {
    /**
     * Keyed by BigInteger, which compares by value. The table is empty, not null, when the CRL
     * lists no revocations.
     */
    Hashtable entries;
    private X509CRL crl;

    /**
     * Constructs a new CrlChecker instance using a DER-encoded CRL
     */
    public CrlChecker(InputStream input)
        throws CertificateEncodingException {
        //read in the CRL
        try {
            CertificateFactory fact = CertificateFactory.getInstance("X509");
            crl = (X509CRL) fact.generateCRL((InputStream) input);

            //create some convenience data structs
            Set certs = crl.getRevokedCertificates();
            entries = new Hashtable();

            // a CRL without revoked certificates has no entry set
            if (certs != null) {
                Iterator iter = certs.iterator();

                //hastable-ize the encoded entries
                for (int i = 0; i < certs.size(); i++) {
                    X509CRLEntry entry = (X509CRLEntry) iter.next();
                    BigInteger serial = entry.getSerialNumber();
                    Date rev = entry.getRevocationDate();
                    // getExtensionValue returns the value wrapped in a DER OCTET STRING: tag,
                    // length, ENUMERATED tag, length, value. That puts the reason at index 4, e.g.
                    // 04 03 0A 01 01 gives 1. When the extension is absent, the reason stays -1.
                    byte[] extVal = entry.getExtensionValue("2.5.29.21");
                    byte reason = -1;

                    if (extVal != null) {
                        reason = extVal[4];
                    }
                    // If a serial is listed twice, the record iterated last is the one kept.
                    entries.put(serial, new SerialRecord(serial, rev, reason));
                }
            }
        } catch (Exception e) {
            //more likely than not, this is a badly-encoded CRL
            throw new CertificateEncodingException("Bad CRL encoding");
        }
    }

    public CrlChecker(byte[] DERCRL)
        throws CertificateEncodingException {
        // Delegates to the stream constructor so both constructors share the same parsing and
        // error mapping.
        this(new ByteArrayInputStream(DERCRL));
    }

    public Date getThisUpdate() {
       return crl.getThisUpdate();
    }

    /**
     * looks in the hash table to see if a serial number is there.
     * if it is, a Record is returned containing the info about that
     * serial number.  If not, null is returned.
     */
    public SerialRecord findEntry(BigInteger serial) {
        return (SerialRecord) entries.get(serial);
    }

    /**
     * verifies the signature on the CRL you check it against
     */
    public boolean verifySignature(PublicKey key)
        throws InvalidKeyException, NoSuchAlgorithmException,
               NoSuchProviderException, CRLException {
        // Only SignatureException becomes false; key, algorithm or provider errors still throw. So
        // false means the signature was checked and did not match.
        try {
            crl.verify(key);
        } catch (SignatureException e) {
            return false;
        }

        return true;
    }

    /**
     * verifies the signature on the CRL you check it against
     */
    public boolean verifySignature(X509Certificate cert)
        throws InvalidKeyException, NoSuchAlgorithmException,
               NoSuchProviderException, CRLException {
        try {
            // Uses only the certificate's public key; the certificate's own validity and trust are
            // not checked.
            crl.verify(cert.getPublicKey());
        } catch (SignatureException e) {
            return false;
        }

        return true;
    }

    /**
     * gets the next update time listed in the CRL
     */
    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    /**
     * gets the CRL number from a CRL extension
     */
    public BigInteger getCrlNumber() {
        byte[] vals = crl.getExtensionValue("2.5.29.20");

        if (vals == null) {
            return null;
        }

        // Skips the OCTET STRING tag and length plus the INTEGER tag and length, assuming one-byte
        // lengths. For example, 04 03 02 01 2A leaves {2A}, read as signed big-endian 42.
        byte[] hex = new byte[vals.length - 4];
        //offset by four for the octet string and length(?) bytes
        System.arraycopy(vals, 4, hex, 0, hex.length);

        BigInteger serial = new BigInteger(hex);
        return serial;
    }

    /**
     * gets the Delta CRL indicator from a CRL extension
     */
    public BigInteger getDeltaCrlIndicator() {
        byte[] vals = crl.getExtensionValue("2.5.29.27");

        if (vals == null) {
            return null;
        }

        // Uses the same four-byte skip as getCrlNumber and yields the signed big-endian number
        // inside the indicator.
        byte[] hex = new byte[vals.length - 4];
        //offset by four for the octet string and length(?) bytes
        System.arraycopy(vals, 4, hex, 0, hex.length);

        BigInteger serial = new BigInteger(hex);
        return serial;
    }

    /**
     * gets the URL for the fresh CRL, extracted from a CRL extension
     */
    public String getFreshestCrl() {
        byte[] vals = crl.getExtensionValue("2.5.29.46");

        if (vals == null) {
            return null;
        }

        // Decodes every byte from offset 12 to the end as text in the platform default charset,
        // without parsing the structure in between.
        String dp = new String(vals, 12, vals.length - 12);
        return dp;
    }

    /**
     * returns the list of revoked certs in an array for easy searching.
     */
    public SerialRecord[] getRevokedEntries() {
        // Returns null, not an empty array, when nothing is revoked. Record order follows
        // Hashtable iteration, not the order in the CRL.
        if (entries.size() == 0) {
            return null;
        }

        SerialRecord[] recs = new SerialRecord[entries.size()];
        entries.values().toArray(recs);

        return recs;
    }
}
