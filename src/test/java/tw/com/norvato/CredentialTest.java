package tw.com.norvato;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Attribute;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v2CRLBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.encoders.Hex;

/** PKCS#12 credential, certificate inspection and CRL lookup. */
public class CredentialTest {
    static Pki pki;
    static KeyPair keys;
    static X509Certificate cert;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = new Pki();
        keys = Pki.keys();
        Extension idNumber = new Extension(Extension.subjectDirectoryAttributes, false, new DERSequence(new Attribute(
                new ASN1ObjectIdentifier("2.16.886.1.100.2.51"), new DERSet(new DERPrintableString("A123456789")))).getEncoded());
        cert = pki.issue("CN=Holder", keys, 0x1234, 365, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, idNumber);
    }

    @Test
    public void pkcs12ExportLoginAndLeafCertificate() throws Exception {
        Pkcs12Credential credential = Pki.credential(cert, keys, "5678");
        assertFalse(credential.login("0000"));
        assertTrue(credential.login("5678"));
        assertEquals(cert, credential.getLeafCertificate());
        assertEquals(keys.getPrivate(), credential.getPrivateKey());
        try {
            Pkcs12Credential.exportPkcs12(pki.ca, keys, "5678");
            fail("a certificate of another key was exported");
        } catch (NorvatoException2 e) {
            assertEquals(NorvatoException2.ErrorCode.P12_KEYSTORE_GENPFX_CERTS_KEY_NOT_MATCH.getCode(), e.getErrorCode());
        }
    }

    @Test
    public void inspectsKeyUsageThumbprintAndCertificateNumber() throws Exception {
        X509Certificate parsed = CertificateUtils.parseCertificate(cert.getEncoded());
        assertEquals("digitalSignature|nonRepudiation", CertificateUtils.getKeyUsageString(parsed));
        assertEquals("keyCertSign|cRLSign", CertificateUtils.getKeyUsageString(pki.ca));
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())).toUpperCase(),
                CertificateUtils.getSha1Thumbprint(parsed));
        assertEquals("A123456789", CertificateUtils.getCertificateNumber(parsed));
        assertNull(CertificateUtils.getCertificateNumber(pki.ca));
    }

    @Test
    public void crlFindsRevokedSerialOnly() throws Exception {
        Date now = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(pki.ca.getSubjectX500Principal().getEncoded()), now);
        b.addCRLEntry(BigInteger.valueOf(0x1234), new Date(now.getTime() - Pki.DAY), CRLReason.keyCompromise);
        b.addCRLEntry(BigInteger.valueOf(99), now, CRLReason.superseded);
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKeys.getPrivate())).getEncoded();
        CrlChecker crl = new CrlChecker(der);
        assertTrue(crl.verifySignature(pki.ca));
        assertFalse(crl.verifySignature(cert));
        SerialRecord entry = crl.findEntry(cert.getSerialNumber());
        assertEquals(CRLReason.keyCompromise, entry.getExpiry());
        assertEquals((now.getTime() - Pki.DAY) / 1000, entry.getIssued().getTime() / 1000);
        assertNull(crl.findEntry(BigInteger.valueOf(0x1235)));
    }
}
