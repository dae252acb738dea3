/*
 * Lets the CMS library decrypt enveloped data with a SmartCardKey. The library calls
 * getRecipientOperator with the key-transport algorithm, the content-encryption algorithm and the
 * encrypted content key, and gets back an operator that decrypts the content stream. The content
 * key is recovered through keyDecryptor.sign, which performs the RSA private-key operation, and is
 * then turned into a CBC cipher using the IV held in the content algorithm's parameters. The
 * static maps translate algorithm OIDs into JCE names, and they are filled once at class load,
 * before any instance exists.
 */
package tw.com.norvato;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.KeyTransRecipient;
import org.spongycastle.cms.Recipient;
import org.spongycastle.cms.RecipientOperator;
import org.spongycastle.operator.InputDecryptor;

public class CmsKeyDecryptor implements KeyTransRecipient, Recipient {

	InputStream inputStream;
	/**
	 * Only its sign method is used here, as the RSA decryption step for the content key.
	 */
	SmartCardKey keyDecryptor;
	public CmsKeyDecryptor(SmartCardKey keyDecryptor) {
		super();
		
		this.keyDecryptor = keyDecryptor;
	}
	
	private static final Map<String, Integer> keySizes = new HashMap<String, Integer>();
	
	/**
	 * Maps a content-encryption OID to the key algorithm name given to SecretKeySpec; an OID
	 * missing from the map makes get return null.
	 */
	protected static final Map<String, String> jceNames = new HashMap<String, String>();
    /**
     * A single map serves both lookups in createCipher: the RSA key-transport OID maps to its
     * PKCS#1 transformation, and the content-encryption OIDs map to their CBC transformations.
     */
    protected static final Map<String, String> transformNames = new HashMap<String, String>();

    protected static final Map<String, String> macNames = new HashMap<String, String>();	
	static {
		keySizes.put(CMSAlgorithm.DES_EDE3_CBC.getId(), 192);
		keySizes.put(CMSAlgorithm.AES128_CBC.getId(), 128);
		keySizes.put(CMSAlgorithm.AES192_CBC.getId(), 192);
		keySizes.put(CMSAlgorithm.AES256_CBC.getId(), 256);
		
		jceNames.put(CMSAlgorithm.DES_EDE3_CBC.getId(), "DESEDE");
        jceNames.put(CMSAlgorithm.AES128_CBC.getId(), "AES");
        jceNames.put(CMSAlgorithm.AES192_CBC.getId(), "AES");
        jceNames.put(CMSAlgorithm.AES256_CBC.getId(), "AES");
        jceNames.put(CMSAlgorithm.RC2_CBC.getId(), "RC2");

        jceNames.put(CMSAlgorithm.CAST5_CBC.getId(), "CAST5");
        jceNames.put(CMSAlgorithm.CAMELLIA128_CBC.getId(), "Camellia");
        jceNames.put(CMSAlgorithm.CAMELLIA192_CBC.getId(), "Camellia");
        jceNames.put(CMSAlgorithm.CAMELLIA256_CBC.getId(), "Camellia");
        jceNames.put(CMSAlgorithm.SEED_CBC.getId(), "SEED");
		
        transformNames.put(CMSAlgorithm.DES_EDE3_CBC.getId(), "DESEDE/CBC/PKCS5Padding");
        transformNames.put(CMSAlgorithm.AES128_CBC.getId(), "AES/CBC/PKCS5Padding");
        transformNames.put(CMSAlgorithm.AES192_CBC.getId(), "AES/CBC/PKCS5Padding");
        transformNames.put(CMSAlgorithm.AES256_CBC.getId(), "AES/CBC/PKCS5Padding");

        transformNames.put(PKCSObjectIdentifiers.rsaEncryption.getId(), "RSA/ECB/PKCS1Padding");
        
        transformNames.put(CMSAlgorithm.CAST5_CBC.getId(), "CAST5/CBC/PKCS5Padding");
        transformNames.put(CMSAlgorithm.CAMELLIA128_CBC.getId(), "Camellia/CBC/PKCS5Padding");
        transformNames.put(CMSAlgorithm.CAMELLIA192_CBC.getId(), "Camellia/CBC/PKCS5Padding");    
        transformNames.put(CMSAlgorithm.CAMELLIA256_CBC.getId(), "Camellia/CBC/PKCS5Padding");
        transformNames.put(CMSAlgorithm.SEED_CBC.getId(), "SEED/CBC/PKCS5Padding");        
        
        macNames.put(CMSAlgorithm.DES_EDE3_CBC.getId(), "DESEDEMac");
        macNames.put(CMSAlgorithm.AES128_CBC.getId(), "AESMac");
        macNames.put(CMSAlgorithm.AES192_CBC.getId(), "AESMac");
        macNames.put(CMSAlgorithm.AES256_CBC.getId(), "AESMac");
        macNames.put(CMSAlgorithm.RC2_CBC.getId(), "RC2Mac");		
	}
	
	/**
	 * Recovers the content key and builds the decrypting cipher in three steps. It RSA-decrypts
	 * encryptedKey through keyDecryptor with the transformation for keyAlgId, wraps the resulting
	 * bytes as a key named by encAlgId, and reads the IV from encAlgId's parameters. For example,
	 * an AES256_CBC content algorithm maps to key name AES and to transformation
	 * AES/CBC/PKCS5Padding.
	 */
	private Cipher createCipher(
	           AlgorithmIdentifier  keyAlgId,
	           AlgorithmIdentifier  encAlgId,
	           byte[]               encryptedKey)
	   {
		Cipher cipher = null;
		try {
			byte[] keyBytes = keyDecryptor.sign(encryptedKey, transformNames.get(keyAlgId.getAlgorithm().getId()));
			SecretKeySpec  desKey = new SecretKeySpec(keyBytes, jceNames.get(encAlgId.getAlgorithm().getId()));
			// For CBC content algorithms the parameters field holds the IV as an ASN.1 OCTET
			// STRING.
			ASN1OctetString encoded = ASN1OctetString.getInstance(encAlgId.getParameters());
			IvParameterSpec  ivSpec = new IvParameterSpec(encoded.getOctets());

			cipher = javax.crypto.Cipher.getInstance(transformNames.get(encAlgId.getAlgorithm().getId()));
			cipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
			
			return cipher;
		} catch (Exception e) {
			e.printStackTrace();
			return cipher;
		}
	   }	

	/**
	 * The CMS library calls this for a key-transport recipient. The cipher is built here once,
	 * before any content is read, and the returned InputDecryptor captures it.
	 */
	@Override
	public RecipientOperator getRecipientOperator(AlgorithmIdentifier  keyEncryptionAlgorithm,
            AlgorithmIdentifier  contentEncryptionAlgorithm,
            byte[]               encryptedContentEncryptionKey) {
		
		final Cipher cipher = this.createCipher(keyEncryptionAlgorithm, contentEncryptionAlgorithm, encryptedContentEncryptionKey);
			
		return new RecipientOperator(
		           new InputDecryptor()
		           {
		               @Override
		               public AlgorithmIdentifier getAlgorithmIdentifier()
		               {
		                   return contentEncryptionAlgorithm;
		               }

		               @Override
		               public InputStream getInputStream(InputStream input)
		               {
		                   // The content is decrypted as the caller reads, and the CBC padding is
		                   // removed when the stream reaches its end. Every stream from this
		                   // operator shares the one cipher, so only one of them should be read.
		                   return new CipherInputStream(input, cipher);
		               }
		           });		
	}

}
