/*
 * Lets a SpongyCastle builder sign through a given key. The builder writes the bytes to be signed
 * into getOutputStream, then calls getSignature, which signs them with SHA1withRSA through a named
 * JCA provider. The buffer is replaced after every signing attempt, so each signature covers only
 * data written since the last call.
 */
package tw.com.norvato;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Signature;

import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

class RsaContentSigner implements ContentSigner {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private SmartCardKey key;

    public RsaContentSigner(SmartCardKey key) {
        // Refuses to construct when RuntimeGuard.isDebugged() is true, throwing the shared
        // license-expired exception instead.
        if (RuntimeGuard.isDebugged())
            throw NorvatoException2.licenseExpiredError;
        this.key = key;
    }

    public void logException(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        System.out.println("exception: " + sw.toString());
    }

    /**
     * Returns the alg identifier.
     *
     * @return the SHA1withRSA algorithm identifier.
     */
    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
    }

    /**
     * Returns the output stream for the data to be signed.
     *
     * @return the buffer that collects the data until getSignature() is called.
     */
    @Override
    public OutputStream getOutputStream() {
        return buffer;
    }

    /**
     * signs the buffered data with SHA1withRSA through the CHT provider.
     *
     * @return the signature bytes, or null if signing fails
     */
    @Override
    public byte[] getSignature() {
        try {
            byte[] data = buffer.toByteArray();

            // The provider name is fixed. If that provider isn't installed, getInstance throws,
            // the error is logged and null is returned.
            Signature sig = Signature.getInstance("SHA1withRSA", "CHT");
            sig.initSign(key);
            sig.update(data);
            byte[] sigbytes = sig.sign();

            // Reset buffer
            buffer = new ByteArrayOutputStream();

            return sigbytes;
        } catch (Exception e) {
            logException(e);
        }
        // Clears the buffer on failure too, so a retry does not sign stale data twice.
        buffer  = new ByteArrayOutputStream();
        return null;
    }
}
