/*
 * Card-held RSA private key that can log in with a PIN, sign, unwrap keys and expose its
 * certificates. Extending PrivateKey and RSAKey lets it be passed where the JCA expects such a
 * key.
 */
package tw.com.norvato;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;

public interface SmartCardKey extends PrivateKey, RSAKey
{

    Key unwrapKey(byte[] wrappedKey, String wrapAlgorithm, String keyAlgorithm);

    X509Certificate getCertificate();

    boolean login(String pin);

    byte[] sign(byte[] data, String algorithm);

    X509Certificate getSignCertificate();

    void logout();
}
