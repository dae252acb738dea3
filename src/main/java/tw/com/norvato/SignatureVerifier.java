/*
 * Static helpers that verify RSA signatures over SHA-1 or MD5 digests, load certificates or public
 * keys from streams, and wrap keys under a public key through KeyWrapper. Each certificate-based
 * variant takes the certificate's public key and delegates to its key-based counterpart. The
 * verification methods report every failure as false.
 */
package tw.com.norvato;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SignatureVerifier
{

    /**
     * 禁止外部對這個 Class 實體化
     */
    protected SignatureVerifier()
    {

    }

    /**
     * Treats null and the empty string alike by substituting SHA256withRSA. Any other value is
     * returned unchanged, without checking that it names a real algorithm.
     */
    public static String defaultSignatureAlgorithm(String signatureAlgorithm)
    {

        if ((signatureAlgorithm == null) || signatureAlgorithm.equals(""))
        {
            return "SHA256withRSA";
        }
        return signatureAlgorithm;
    }

    /**
     * Reads one certificate and keeps only its public key; unlike loadCertificate, it leaves the
     * stream open for the caller.
     */
    public static PublicKey getPublicKeyFromStream(InputStream certStream) throws CertificateException
    {

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(certStream);

        return certificate.getPublicKey();
    }

    /**
     * Any exception (an invalid key, a malformed signature, a null argument) returns false, so
     * false does not separate a bad signature from bad input.
     */
    public static boolean verifySha1Signature(PublicKey publicKey, byte[] signedData, byte[] signature)
    {

        try
        {
            Signature verifySignature = Signature.getInstance("SHA1withRSA");
            verifySignature.initVerify(publicKey);
            verifySignature.update(signedData);
            return verifySignature.verify(signature);
        } catch (Exception e)
        {
            return false;
        }
    }

    public static boolean verifySha1SignatureWithCert(X509Certificate certificate, byte[] signedData, byte[] signature)
    {

        return verifySha1Signature(certificate.getPublicKey(), signedData, signature);
    }

    /**
     * Builds a new KeyWrapper for publicKey on every call and lets it do the wrapping.
     */
    public static byte[] wrapKey(PublicKey publicKey, Key key) throws InvalidKeyException
    {

        KeyWrapper keyWrapper = new KeyWrapper(publicKey);
        return keyWrapper.wrap(key);
    }

    public static byte[] wrapAesKey(PublicKey publicKey, byte[] aesKey) throws InvalidKeyException
    {

        // The raw bytes become an AES SecretKeySpec with no length check here; SecretKeySpec
        // itself rejects a null or empty array.
        SecretKey aesSecretKey = new SecretKeySpec(aesKey, "AES");
        return wrapKey(publicKey, aesSecretKey);
    }

    public static byte[] wrapKeyWithCert(X509Certificate certificate, Key key) throws InvalidKeyException
    {

        return wrapKey(certificate.getPublicKey(), key);
    }

    public static byte[] wrapAesKeyWithCert(X509Certificate certificate, byte[] rawAesKey) throws InvalidKeyException
    {

        return wrapAesKey(certificate.getPublicKey(), rawAesKey);
    }

    /**
     * Parses one certificate and then closes the stream. If parsing throws, the close is never
     * reached and the stream stays open.
     */
    public static X509Certificate loadCertificate(InputStream certStream) throws CertificateException
    {

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(certStream);
        try
        {
            certStream.close();
        } catch (java.io.IOException e)
        {
            // A close failure is only printed, and the already parsed certificate is still
            // returned.
            System.out.println("close file error");
            e.printStackTrace();
        }
        return certificate;
    }

    /**
     * 以 MD5withRSA 驗證 token 的簽章
     */
    public static boolean verifyMd5Signature(PublicKey publicKey, byte[] token, byte[] signature)
    {
        try
        {
            Signature verifySignature = Signature.getInstance("MD5withRSA");
            verifySignature.initVerify(publicKey);
            verifySignature.update(token);
            return verifySignature.verify(signature);

        } catch (Exception e)
        {
            // As in the SHA-1 variant, every exception becomes false.
            return false;
        }

    }

    /**
     * 以憑證公鑰及 MD5withRSA 驗證 token 的簽章
     */
    public static boolean verifyMd5SignatureWithCert(X509Certificate certificate, byte[] token, byte[] signature)
    {

        return verifyMd5Signature(certificate.getPublicKey(), token, signature);
    }
}
