/*
 * Adapts an RSA private key held in rsaKey to the SmartCardKey operations by running JCE Cipher
 * calls on it, while subclasses set that key and supply login, logout and getPrivateKey. unwrapKey
 * and sign each build a fresh Cipher per call, so no cipher state is shared between calls. Each
 * checked JCE failure becomes a NorvatoException2 carrying a matching error code, and that
 * exception must be unchecked because neither method declares it.
 */
package tw.com.norvato;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class AbstractRsaKey implements RSAPrivateKey, SmartCardKey {
	/**
	 * A subclass must set this before unwrapKey or sign is called, since both pass it straight to
	 * Cipher.init.
	 */
	protected RSAPrivateKey rsaKey;
	
	private String classNameOf(Object obj) {
		return obj==null ? null : obj.getClass().getName();
	}

	/**
	 * wrappedKeyAlgorithm is used as the whole Cipher transformation, and the bytes are always
	 * unwrapped as a secret key of algorithm wrappedKeyType, never as a public or private key.
	 */
	@Override
	public Key unwrapKey(byte[] wrappedKey, String wrappedKeyAlgorithm, String wrappedKeyType) {
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(wrappedKeyAlgorithm);
			cipher.init(Cipher.UNWRAP_MODE, this.rsaKey);
			return cipher.unwrap(wrappedKey, wrappedKeyType, Cipher.SECRET_KEY);
		} catch (NoSuchAlgorithmException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_WRONG_ALGORITH);

		} catch (NoSuchPaddingException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_WRONG_PADDING_NAME);
		} catch (InvalidKeyException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_INVALID_KEY);
		}
	}
	
	@Override
	public abstract boolean login(String pin);
	
	/**
	 * The transformation runs in DECRYPT_MODE with the private key, so the input goes through the
	 * private-key operation. With RSA/ECB/PKCS1Padding this recovers data encrypted to the
	 * matching public key, which is how CmsKeyDecryptor obtains content keys.
	 */
	@Override
	public byte[] sign(byte[] in, String signatureAlgorithm) {
		try {																
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(signatureAlgorithm);
			cipher.init(Cipher.DECRYPT_MODE, rsaKey);
			return cipher.doFinal(in);
		} catch (NoSuchAlgorithmException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_WRONG_ALGORITH);
		} catch (NoSuchPaddingException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_WRONG_PADDING_NAME);
		} catch (InvalidKeyException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_INVALID_KEY);
		} catch (IllegalBlockSizeException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_ILLEGAL_BLOCKSIZE);
		} catch (BadPaddingException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_BAD_PADDING);
		}
	}	
	
	@Override
	public abstract void logout();
	public abstract PrivateKey getPrivateKey();
	

}
