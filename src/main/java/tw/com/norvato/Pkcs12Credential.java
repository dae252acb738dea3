/*
 * Wraps a PKCS#12 keystore as an RSA signing credential and also builds new keystores. Either
 * constructor runs loadKeyStore, which records the first key-entry alias in aliasBuffer. Every
 * later lookup (login, getLeafCertificate, getCertificateChain) uses that one alias. In this class
 * only login assigns rsaKey, so the key getters need a successful login first. exportPkcs12 and
 * exportPkcs12Chain are static, independent of any loaded store, and return the new store as a
 * single Base64 line.
 */
package tw.com.norvato;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;

import tw.com.norvato.provider.CustomProvider;

public class Pkcs12Credential extends AbstractRsaKey 
{
	private static final long serialVersionUID = 2520108701454761733L;

	/**
	 * PKCS#12 keystore
	 */
	KeyStore keyStore;
	
	/**
	 * Filled once by loadKeyStore with the chosen alias.
	 */
	StringBuffer aliasBuffer;
	
	static {
		Security.addProvider(new CustomProvider());
	}
	
	public Pkcs12Credential(String pkcs12Path, String pinCode)
	{
		InputStream fis = null;
		try {
			try {
				// The finally closes the stream whether or not loading succeeds. A missing file
				// maps to P12_KEYSTORE_FILE_NOT_FOUND.
				fis = new FileInputStream(pkcs12Path);
			} catch (FileNotFoundException e) {
				throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_FILE_NOT_FOUND);
			}
			this.keyStore = loadKeyStore(fis, pinCode, aliasBuffer = new StringBuffer());
		} finally {
			StreamUtils.closeQuietly(fis);
		}
	}
	
	public Pkcs12Credential(InputStream pkcs12stream, String pinCode)
	{
		// loadKeyStore closes the caller's stream after a successful load.
		this.keyStore = loadKeyStore(pkcs12stream, pinCode, aliasBuffer = new StringBuffer());
	}

	/**
	 * 由簽章證書與金鑰產生PKCS12
	 * @param signCert
	 * @param keyPair
	 * @param pinCode
	 * @return PKCS#12 formatted string
	 */
	public static String exportPkcs12(
		X509Certificate signCert, 
		KeyPair keyPair, 
		String pinCode) 
	{
		return exportPkcs12Chain((signCert == null) ? null : new X509Certificate[]{signCert}, keyPair, pinCode);
	}
	
	/**
	 * 由證書鏈，簽章證書與金鑰產生PKCS12
	 * @param certChain
	 * @param keyPair
	 * @param pinCode
	 * @return PKCS#12 formatted string
	 */
	public static String exportPkcs12Chain(
		X509Certificate []certChain, 
		KeyPair keyPair, 
		String pinCode) 
	{
		// The key pair must match some certificate in the chain, at any position, by equal public
		// key; otherwise this throws P12_KEYSTORE_GENPFX_CERTS_KEY_NOT_MATCH.
		int certIdx;
		boolean matched = false;
		for (certIdx = 0; certIdx < certChain.length; certIdx++)
		{			
			if (certChain[certIdx].getPublicKey().equals(keyPair.getPublic()))
			{
				matched = true;
				break;
			}
		}
		if (! matched)
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_GENPFX_CERTS_KEY_NOT_MATCH);

		KeyStore keystore = null;
		try {
			keystore = KeyStore.getInstance("PKCS12");
			// Loading from a null stream initialises an empty store.
			keystore.load(null, (pinCode == null) ? null : pinCode.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_GENPFX_INIT_KEYSTORE_FAIL);
		}
        
        try {
			// The private key goes under a fixed alias, protected by the same PIN as the store,
			// with the chain in the order given.
			keystore.setKeyEntry("chtKeyAlias", 
					(keyPair == null) ? null : keyPair.getPrivate(),
					(pinCode == null) ? null : pinCode.toCharArray(), 
					certChain);
		} catch (Exception e) {
			e.printStackTrace();
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_GENPFX_IMPORT_KEY_CERTS_PWD_FAIL);
		}
        
        try{
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			keystore.store(baos, (pinCode == null) ? null : pinCode.toCharArray());
			// Line breaks in the Base64 output are removed so the result is a single line.
			return Base64Codec.encode(baos.toByteArray()).replace("\r\n", "").replace("\n", "");
	    } catch (Exception e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_GENPFX_STORE_KEYSTORE_FAIL);
		}
	}
	
	private KeyStore loadKeyStore(InputStream keyStorePath, String pinCode, 
			StringBuffer aliasBuf)
	{
		KeyStore keyStore = null;
		
		try {
			keyStore = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_NAME_NOT_EXIST);
		}
		
		// A null or blank PIN becomes a null password, as in login.
		char[] keyStorePwd = (pinCode == null || 
				pinCode.trim().equals("")) ? null : pinCode.toCharArray();
		
		// IOException messages separate a wrong password from other damage. The two messages
		// quoted below map to P12_KEYSTORE_WRONG_PASSWORD, and any other maps to
		// P12_KEYSTORE_WRONG_FORMAT.
		try {
			keyStore.load(keyStorePath, keyStorePwd);
			keyStorePath.close();
		} catch (NoSuchAlgorithmException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_WRONG_FORMAT);
		} catch (CertificateException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_WRONG_FORMAT);
		} catch (IOException e) {
			/* java.io.IOException: failed to decrypt safe contents entry: javax.crypto.BadPaddingException 
			 * java.io.IOException: PKCS12 key store mac invalid - wrong password or corrupted file. */
			if(e.getMessage().contains("failed to decrypt safe contents entry"))
				throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_WRONG_PASSWORD);
			else if(e.getMessage().contains("PKCS12 key store mac invalid - wrong password or corrupted file." ))
				throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_WRONG_PASSWORD);
			else
				throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_WRONG_FORMAT);
		}
		
		Enumeration<String> aliases;
		try {
			aliases = keyStore.aliases();
		} catch (KeyStoreException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_WRONG_FORMAT);
		}
		// The first alias that is a key entry wins, and further key entries are ignored. A store
		// holding only certificates ends in P12_KEYSTORE_KEY_NOT_FOUND.
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			try {
				if(keyStore.isKeyEntry(alias)) { aliasBuf.append(alias); return keyStore;}
			} catch (KeyStoreException e) {
				throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_WRONG_FORMAT);
			}
		}
		throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_KEY_NOT_FOUND);
	}

	@Override
	public X509Certificate getCertificate() 
	{
		return getLeafCertificate();
	}

	@Override
	public boolean login(String pin)
	{
		boolean loginSuccessfully = false;
		// A wrong PIN yields false rather than an exception. KeyStore and algorithm failures also
		// yield false, after printing the trace.
		char[] _pin = (pin == null || pin.trim().equals("")) ? null : pin.toCharArray();
		try {
			rsaKey = (RSAPrivateKey)keyStore.getKey(aliasBuffer.toString(), _pin);
			loginSuccessfully = true;
		} catch (UnrecoverableKeyException e) { 
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return loginSuccessfully;
	}

	@Override
	public X509Certificate getSignCertificate() 
	{
		return getLeafCertificate();
	}
	
	
	/**
	 * Leaves rsaKey set, so the key stays usable after logout.
	 */
	@Override
	public void logout() 
	{
	}

	@Override
	public PrivateKey getPrivateKey() {
		return this.rsaKey;
	}
	
	public X509Certificate getLeafCertificate() {
		try {
			// Both getCertificate and getSignCertificate resolve to the certificate stored under
			// the chosen alias.
			return (X509Certificate) this.keyStore.getCertificate(this.aliasBuffer.toString());
		} catch (KeyStoreException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_KEYSTORE_GETCERT_FAIL);
		}
	}
	
	public X509Certificate[] getCertificateChain() throws KeyStoreException {
		// Casts each stored chain entry to X509Certificate, preserving order.
		Certificate[] certChain = this.keyStore.getCertificateChain(this.aliasBuffer.toString());
		X509Certificate []x509CertChain = new X509Certificate[certChain.length];
		for (int i = 0; i < certChain.length; i++)
			x509CertChain[i] = (X509Certificate)certChain[i];
			
		return x509CertChain;
	}
	
	public X509Certificate getIssuerCertificate() throws KeyStoreException {
		X509Certificate leaf = getLeafCertificate();
		X509Certificate issuer = null;
		X509Certificate []certChain = getCertificateChain();
		
		for (int i = 0; i < certChain.length; i++)
		{
			// The issuer is the first chain member whose subject DN equals the leaf's issuer DN.
			// For a chain [leaf, intermediate, root] that is the intermediate at index 1; a chain
			// holding no such certificate gives null.
			if (leaf.getIssuerDN().equals(certChain[i].getSubjectDN()))
			{
				issuer = certChain[i];
				break;
			}
		}
	
		return issuer;
	}

	/**
	 * These getters read rsaKey, so they need a prior successful login.
	 */
	@Override
	public String getAlgorithm() {
		return this.rsaKey.getAlgorithm();
	}
	
	@Override
	public byte[] getEncoded() {
		return this.rsaKey.getEncoded();
	}
	
	@Override
	public String getFormat() {
		return this.rsaKey.getFormat();
	}

	@Override
	public BigInteger getModulus() {
		return this.rsaKey.getModulus();
	}
	
	@Override
	public BigInteger getPrivateExponent() {
		return this.rsaKey.getPrivateExponent();
	}
}
