/*
 * Implements CryptoProvider with a PKCS#12 file instead of a card. hasKey opens the file with the
 * PIN and caches the keystore and the private key. The signing, decryption and unwrap methods then
 * use that cached key and return null while it is absent, and their PIN arguments are never used
 * to reopen the file. isReady clears both cached fields, so hasKey must run again after it.
 */
package tw.com.norvato;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Pkcs12Signer extends CryptoProvider {

	KeyStore keyStore;
	/**
	 * Only hasKey sets this; null means not logged in, which is what isLoggedIn reports and most
	 * methods check first.
	 */
	PrivateKey privateKey;
	String keyStorePath;
	/**
	 * When null, hasKey fills this with the first alias in the file, and later calls keep using
	 * it.
	 */
	String alias;
	Pkcs12Signer() {
	}
	
	public Pkcs12Signer(String path) {
		this.keyStorePath = path;
	}
	
	public Pkcs12Signer(String path, String alias) {
		this.keyStorePath = path;
		this.alias = alias;
	}
	
	public static void main(String[] args) {
		Pkcs12Signer x = new Pkcs12Signer();
	}

	@Override
	public Key unwrapKey(String devPin, byte[] encryptedKey, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] keyBytes = decrypt(devPin, encryptedKey);
		if (keyBytes == null)
			return null;
		
		if (algorithm.indexOf("DES")!= -1) {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
			
			try {
				return factory.generateSecret(algorithm.compareToIgnoreCase("DES")==0 ? new DESKeySpec(keyBytes) : new DESedeKeySpec(keyBytes));
			} catch (InvalidKeySpecException e) {
				return null;
			}
		}
		SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, algorithm); 
		return skeySpec;
	}

	@Override
	public X509Certificate getCertificate(String devPin) {
	
		// Before hasKey has loaded the keystore there is no certificate to return; after that, the
		// certificate stored under alias is returned.
		if (this.keyStore == null)
			return null;
		
		try {
			return (X509Certificate)this.keyStore.getCertificate(this.alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public boolean isLoggedIn() {
		return this.privateKey != null;
	}

	@Override
	public byte[] sign(String devPin, byte[] text) {
		
		if (privateKey == null)
			return null;
		try {
			// Hashes text with SHA-1 before the RSA signature; any failure, including a key type
			// the algorithm rejects, returns null.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(privateKey);
			sig.update(text);
			byte[] data = sig.sign();
			return data;
		} catch (Exception e) {
			return null;
		} 
	}

	@Override
	public byte[] encryptWithCertificate(String devPin, byte[] text, X509Certificate recipientCert) {
		if (privateKey == null)
			return null;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(privateKey);
			sig.update(text);
			byte[] data = sig.sign();
			return data;
		} catch (Exception e) {
			return null;
		} 
	}

	@Override
	public boolean isReady() {
		this.privateKey = null;
		this.keyStore = null;
		return true;
	}
	
	@Override
	public boolean hasKey(String devPin) {
		if (this.privateKey != null)
			return true;
		try {
			this.keyStore = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException e) {
		}
		try {
			keyStore.load(new FileInputStream(keyStorePath), devPin.toCharArray());
			
			if (alias == null) {
				if (!keyStore.aliases().hasMoreElements())
					throw new NorvatoException2(NorvatoException2.ErrorCode.MISC_UNDEFINE);
				// Each aliases() call returns a fresh enumeration, so nextElement gives the first
				// alias.
				alias = (String)keyStore.aliases().nextElement();
			}
			this.privateKey = (PrivateKey)keyStore.getKey(alias, devPin.toCharArray());
			
			return true;
		} catch (Exception e) {
			if (e instanceof NorvatoException2)
				throw (NorvatoException2)e;
			throw new NorvatoException2(e);
		}
	}
	
	@Override
	public byte[] verify(String devPin, byte[] text) {
		if (privateKey == null)
			return null;
		try {
			Signature sig = Signature.getInstance("MD5withRSA");
			sig.initSign(privateKey);
			sig.update(text);
			byte[] data = sig.sign();
			return data;
		} catch (Exception e) {
			return null;
		} 
	}
	
	@Override
	public byte[] encrypt(String devPin, byte[] text) {
		// raw RSA private-key operation without padding
		RSAPrivateKey pk = (RSAPrivateKey) this.privateKey; 
		
		// BigInteger(1, text) reads text as an unsigned big-endian number, which must be smaller
		// than the modulus. toByteArray gives the minimal two's-complement form, which can be one
		// byte longer than the modulus because of a leading zero byte, or shorter when the high
		// bytes are zero.
		return (new BigInteger(1, text)).modPow(pk.getPrivateExponent(), pk.getModulus()).toByteArray();		
		}
	
	@Override
	public byte[] decrypt(String devPin, byte[] data) {
		if (privateKey == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init (Cipher.DECRYPT_MODE, this.privateKey);
			return cipher.doFinal(data);
		} catch ( NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			return null;
		} 
	}
}
