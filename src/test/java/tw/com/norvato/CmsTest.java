package tw.com.norvato;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.x509.KeyUsage;

/** CmsUtil with a PKCS#12 credential: sign/verify (attached, detached), encrypt/decrypt, and its failures. */
public class CmsTest {
    static final byte[] DATA = "transfer 100 to account 42".getBytes(StandardCharsets.UTF_8);
    static Pki pki;
    static X509Certificate cert;
    static Pkcs12Credential credential;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = new Pki();
        KeyPair keys = Pki.keys();
        cert = pki.issue("CN=Signer", keys, 10, 365, KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        credential = Pki.credential(cert, keys, "1234");
        assertTrue(credential.login("1234"));
    }

    @Test
    public void signsAndVerifiesAttachedAndDetached() throws Exception {
        assertTrue(CmsUtil.verify(CmsUtil.sign(credential, cert, DATA)));
        assertTrue(CmsUtil.verify(CmsUtil.sign(credential, cert, DATA, "SHA1withRSA")));
        byte[] detached = CmsUtil.sign(credential, cert, DATA, false);
        assertTrue(CmsUtil.verifyDetached(DATA, detached));
        assertFalse(CmsUtil.verify(detached));
    }

    @Test
    public void encryptsForTheCertificateAndDecryptsWithTheKey() throws Exception {
        byte[] enveloped = CmsUtil.encrypt(cert, "secret note");
        assertEquals("secret note", new String(CmsUtil.decrypt(credential, enveloped)));
    }

    @Test
    public void tamperedContentOrSignatureFailsVerification() throws Exception {
        byte[] detached = CmsUtil.sign(credential, cert, DATA, false);
        byte[] changed = DATA.clone();
        changed[0] ^= 1;
        assertFalse(CmsUtil.verifyDetached(changed, detached));
        byte[] attached = CmsUtil.sign(credential, cert, DATA);
        attached[attached.length - 1] ^= 1;   // the signature value ends the SignerInfo
        assertFalse(CmsUtil.verify(attached));
    }

    @Test
    public void expiredSignerCertificateFailsVerification() throws Exception {
        KeyPair keys = Pki.keys();
        X509Certificate expired = pki.issue("CN=Expired", keys, 11, -1, KeyUsage.digitalSignature);
        Pkcs12Credential old = Pki.credential(expired, keys, "1234");
        assertTrue(old.login("1234"));
        assertFalse(CmsUtil.verify(CmsUtil.sign(old, expired, DATA)));
    }
}
