/*
 * The JCA creates one RsaSignature per Signature object, picking the subclass registered under the
 * requested name. engineInitSign or engineInitVerify must come first; the choice fixes where
 * engineUpdate routes bytes. In sign mode, bytes go to a running digest, or to a buffer for
 * NONEwithRSA. engineSign then builds the DigestInfo, pads it unless the key is a TokenRsaKey, and
 * has the SmartCardKey sign it. Verify mode hands everything to a platform Signature of the same
 * algorithm.
 */
package tw.com.norvato.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;

import tw.com.norvato.SmartCardKey;
import tw.com.norvato.TokenRsaKey;

/**
 * JCA provider "CHT": SHA1withRSA and SHA256withRSA signatures made with a SmartCardKey, and
 * NONEwithRSA, which signs the bytes given (a DigestInfo, as TLS hands its client signature on).
 * A TokenRsaKey signs the DigestInfo on its token (PKCS#1 v1.5 there); any other
 * SmartCardKey gets the PKCS#1 v1.5 block and does the raw private-key operation.
 * Verification with a public key is handed on to the platform's signature.
 */
public class CustomProvider extends Provider
{
    private static final long serialVersionUID = 1L;

    public CustomProvider()
    {
        super("CHT", 1.0, "SmartCardKey RSA signatures");
        // The JCA creates these classes by name through their public no-argument constructors,
        // which is why each variant is a public static class.
        put("Signature.SHA1withRSA", Sha1WithRsa.class.getName());
        put("Signature.SHA256withRSA", Sha256WithRsa.class.getName());
        put("Signature.NONEwithRSA", NoneWithRsa.class.getName());
    }

    public static class Sha1WithRsa extends RsaSignature
    {
        public Sha1WithRsa()
        {
            super("SHA1withRSA", "SHA-1", OIWObjectIdentifiers.idSHA1);
        }
    }

    public static class Sha256WithRsa extends RsaSignature
    {
        public Sha256WithRsa()
        {
            super("SHA256withRSA", "SHA-256", NISTObjectIdentifiers.id_sha256);
        }
    }

    public static class NoneWithRsa extends RsaSignature
    {
        public NoneWithRsa()
        {
            super("NONEwithRSA", null, null);
        }
    }

    /**
     * A non-null verifier means verify mode; otherwise key holds the signing key.
     */
    static class RsaSignature extends SignatureSpi
    {
        private final String algorithm;
        private final MessageDigest digest;
        private final AlgorithmIdentifier digestId;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private SmartCardKey key;
        private Signature verifier;

        RsaSignature(String algorithm, String digestName, ASN1ObjectIdentifier digestOid)
        {
            this.algorithm = algorithm;
            try {
                // A null digestName (NONEwithRSA) leaves digest null, so update buffers the raw
                // bytes in data instead.
                this.digest = digestName == null ? null : MessageDigest.getInstance(digestName);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            // The digest algorithm is encoded with explicit NULL parameters, as PKCS#1 v1.5
            // DigestInfo expects.
            this.digestId = digestOid == null ? null : new AlgorithmIdentifier(digestOid, DERNull.INSTANCE);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
        {
            if (!(privateKey instanceof SmartCardKey))
                throw new InvalidKeyException("CHT signs with a SmartCardKey only");
            this.key = (SmartCardKey) privateKey;
            // Clearing verifier puts a reused instance back in sign mode, and the resets keep
            // bytes from an earlier use out of this signature.
            this.verifier = null;
            this.data.reset();
            if (digest != null)
                this.digest.reset();
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
        {
            try {
                this.verifier = Signature.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
            this.verifier.initVerify(publicKey);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException
        {
            engineUpdate(new byte[] {b}, 0, 1);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
        {
            // The verifier comes first, so after initVerify every byte goes to it whatever the
            // algorithm.
            if (verifier != null)
                verifier.update(b, off, len);
            else if (digest == null)
                data.write(b, off, len);
            else
                digest.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException
        {
            byte[] info = data.toByteArray();
            // The buffer is emptied at once so the next signature starts clean; digest.digest()
            // resets the digest in the same way.
            data.reset();
            try {
                if (digest != null)
                    info = new DigestInfo(digestId, digest.digest()).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new SignatureException(e);
            }
            if (key instanceof TokenRsaKey)
                return ((TokenRsaKey) key).sign(info);
            // EMSA-PKCS1-v1_5: 00 01 FF..FF 00 DigestInfo, then the raw private-key operation
            int k = (key.getModulus().bitLength() + 7) / 8;
            byte[] block = new byte[k];
            block[1] = 1;
            // block[0] and the separator before info stay 0 from array creation. With k = 256 and
            // a 51-byte info, FF fills indexes 2 to 203, index 204 is 0 and info fills 205 to 255.
            // Info must fit in k - 3 bytes, or the fill range is reversed and Arrays.fill throws.
            Arrays.fill(block, 2, k - info.length - 1, (byte) 0xFF);
            System.arraycopy(info, 0, block, k - info.length, info.length);
            // The block is already padded, so the key applies the bare RSA operation to it.
            return key.sign(block, "RSA/ECB/NoPadding");
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException
        {
            // Needs a prior engineInitVerify; in sign mode verifier is null.
            return verifier.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value)
        {
            // No parameters are supported, so both getting and setting one throw.
            throw new InvalidParameterException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param)
        {
            throw new InvalidParameterException(param);
        }
    }
}
