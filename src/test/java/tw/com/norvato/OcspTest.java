package tw.com.norvato;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.KeyUsage;

import stub.OcspResponder;

/** OcspVerifier.verify2 against the stand-in responder on 127.0.0.1. */
public class OcspTest {
    static final String URL = "http://127.0.0.1:18642/ocsp";
    static final Date REVOKED_AT = new Date(System.currentTimeMillis() / 1000 * 1000 - Pki.DAY);
    static Pki pki;
    static OcspResponder responder;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = new Pki();
        KeyPair responderKeys = Pki.keys();
        X509Certificate responderCert = pki.issue("CN=OCSP Responder", responderKeys, 2, 365, KeyUsage.digitalSignature);
        responder = new OcspResponder(18642, pki.ca, responderCert, responderKeys.getPrivate(),
                Collections.singletonMap(BigInteger.valueOf(31), REVOKED_AT));
    }

    @AfterClass
    public static void tearDown() {
        responder.stop();
    }

    private static SerialRecord check(long serial) throws Exception {
        OcspVerifier verifier = new OcspVerifier(pki.ca);
        verifier.setOcspUrl(URL);
        return verifier.verify2(pki.issue("CN=User " + serial, Pki.keys(), serial, 365, KeyUsage.digitalSignature));
    }

    @Test
    public void goodCertificateGivesNull() throws Exception {
        assertNull(check(30));
    }

    @Test
    public void revokedCertificateGivesDateAndReason() throws Exception {
        SerialRecord record = check(31);
        assertEquals(BigInteger.valueOf(31), record.getSerialNumber());
        assertEquals(CRLReason.keyCompromise, record.getExpiry());
        assertEquals(REVOKED_AT, record.getIssued());
    }

    @Test
    public void certificateOfAnotherCaIsRefusedBeforeAsking() throws Exception {
        OcspVerifier verifier = new OcspVerifier(new Pki().ca);
        verifier.setOcspUrl(URL);
        try {
            verifier.verify2(pki.issue("CN=Stranger", Pki.keys(), 32, 365, KeyUsage.digitalSignature));
            fail("a certificate of another CA was checked");
        } catch (NorvatoException2 e) {
            assertEquals(NorvatoException2.ErrorCode.OCSP_VERIFY_EE_CERT_SIG_FAIL.getMessage(), e.getMessage());
        }
    }
}
