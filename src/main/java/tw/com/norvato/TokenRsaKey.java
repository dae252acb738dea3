/*
 * Exposes a key held on a token opened through P11Manager as a SmartCardKey. Every operation
 * forwards to the Token opened in the constructor, and an alias chooses the call: keyAlias for the
 * signing-side methods, altAlias for getCertificate and decryption. An empty alias selects a call
 * keyed by a Token constant; a non-empty one selects a call keyed by that alias.
 */
package tw.com.norvato;

import java.math.BigInteger;
import java.security.Key;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.crypto.spec.SecretKeySpec;

import tw.com.norvato.provider.CustomProvider;

public class TokenRsaKey implements SmartCardKey {

	private Token token = null;
	/**
	 * Neither alias may be null, since each method calls length() on it; the two-argument
	 * constructor passes empty strings.
	 */
	private String keyAlias;
	private String altAlias;
	
	static {
		Security.addProvider(new CustomProvider());
	}
	
	public TokenRsaKey(P11Manager p11mgr, int slotId) {
		this(p11mgr, slotId, "", "");
	}
	
	public TokenRsaKey(P11Manager p11mgr, int slotId, String keyAlias, String altAlias)
	{
		// When RuntimeGuard.isDebugged() returns true, construction fails with the shared
		// licenseExpiredError before any token is opened.
		if (RuntimeGuard.isDebugged())
			throw NorvatoException2.licenseExpiredError;

		this.keyAlias = keyAlias;
		this.altAlias = altAlias;
		this.token = p11mgr.openToken(slotId);
	}

	@Override
	public Key unwrapKey(
		byte[] wrappedKey,
		String algorithm,
		String keyAlgorithm)
	{
		// The algorithm argument fills the second parameter of sign(byte[], String), and the
		// returned bytes become the raw key of a SecretKeySpec named keyAlgorithm.
		byte[] keyBytes = sign(wrappedKey, algorithm);
		return new SecretKeySpec(keyBytes, keyAlgorithm);
	}

	/**
	 * Return client mutual certificate, default is user certificate
	 */
	@Override
	public X509Certificate getCertificate() {
		if (this.altAlias.length() == 0) {
			return this.token.getCertificate(Token.logLevel);
		}
		return this.token.getCertificate(this.altAlias);
	}

	public void importCertificate(String pin, String ltcm)
	{
		this.token.changePin(pin, ltcm);
	}

	@Override
	public boolean login(String pin)
	{
		return this.token.hasKey(pin);
	}

	/**
	 * Private key operation on the data with the signing key.
	 */
	public byte[] sign(byte[] wrappedKey) {
		if (this.keyAlias.length() == 0) {
			return this.token.signRaw(Token.lastErrorCode, wrappedKey);
		}
		return this.token.encrypt(this.keyAlias, wrappedKey);
	}

	/**
	 * Decrypt the symmetric key wrapped(encrypted) by mutual certificate
	 * private key
	 */
	@Override
	public byte[] sign(byte[] wrappedKey, String pin) {
		if (this.altAlias.length() == 0) {
			return this.token.decryptByIndex(Token.logLevel, wrappedKey, pin);
		}
		return this.token.decryptById(this.altAlias.getBytes(), wrappedKey, pin);
	}

	@Override
	public X509Certificate getSignCertificate() {
		if (this.keyAlias.length() == 0) {
			return this.token.getCertificate(Token.lastErrorCode);
		}
		return this.token.getCertificate(this.keyAlias);
	}

	public boolean hasCertificate(String pin)
	{
		return this.token.loginUser(pin);
	}
	
	public PublicKey getPublicKey(String pin)
	{
		return this.token.getPublicKeyById(pin);
	}

	@Override
	public void logout()
	{
		this.token.isReady();
	}

	@Override
	public BigInteger getModulus()
	{
		if (this.keyAlias.length() == 0) {
			return this.token.getModulus(Token.lastErrorCode);
		}
		return this.token.getModulusById(this.keyAlias);
	}

	/**
	 * dummy method for SmartCardKey only
	 */
	@Override
	public String getAlgorithm() {
		// Fixed value, while getEncoded and getFormat return null.
		return "RSA";
	}

	/**
	 * dummy method for SmartCardKey only
	 */
	@Override
	public byte[] getEncoded() {
		return null;
	}

	/**
	 * dummy method for SmartCardKey only
	 */
	@Override
	public String getFormat() {
		return null;
	}
}
