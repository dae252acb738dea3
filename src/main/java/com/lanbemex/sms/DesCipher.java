/*
 * Wraps javax.crypto DES so that keys, data and IVs go in as hex and results come out as uppercase
 * hex. desEncrypt and desDecrypt each run one single-DES operation without padding.
 * encryptTripleDesEcb chains them into a two-key triple-DES encryption. Data must be a whole
 * number of 8-byte blocks, that is, a multiple of 16 hex digits, or doFinal throws.
 */
package com.lanbemex.sms;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
	public static final String ECB_TRANSFORM= "DES/ECB/NoPadding";
	public static final String CBC_TRANSFORM = "DES/CBC/NoPadding";
	/**
	 * 
	 * @param Key :3DES Key
	 * @param EnData :ENcrypt Data
	 */
	public static String encryptTripleDesEcb(String Key, String EnData)
	{
		// Splits a 32-hex-digit key into K1 (digits 0–15) and K2 (digits 16–31) and computes
		// E_K1(D_K2(E_K1(data))). Any failure, including a key shorter than 32 digits, is logged
		// and yields null. The IV passed here has no effect, because only the CBC path uses an IV.
		String Ret = null, Temp = null;

		try
		{
			Temp = desEncrypt(Key.substring(0, 16), EnData, "0000000000000000", ECB_TRANSFORM);
			Temp = desDecrypt(Key.substring(16, 32), Temp, "0000000000000000", ECB_TRANSFORM);
			Ret = desEncrypt(Key.substring(0, 16), Temp, "0000000000000000", ECB_TRANSFORM);
		}
		catch(Exception ex)
		{
			Log.e("OTI", "encryptTripleDESEcb error!");
		}
		return Ret;

	}
	
	/**
	 * 
	 * @param algorithm Ex:=DES/ECB/NoPadding, DES/CBC/NoPadding
	 */
	public static String desEncrypt(String Key, String enData, String IV, String algorithm) throws InvalidAlgorithmParameterException, InvalidKeyException, 
	NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		String Ret = null;

		byte[] zeroIv = new byte[8];
		// A null or empty IV becomes eight zero bytes; the IV is applied only when algorithm
		// equals CBC_TRANSFORM.
		byte[] iv = "".equals(IV)||IV == null ? zeroIv : hexToBytes(IV);

		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		// The key must decode to 8 bytes (16 hex digits) for DES. Odd-length hex decodes to null,
		// which makes SecretKeySpec throw IllegalArgumentException.
		SecretKeySpec SKey = new SecretKeySpec(hexToBytes(Key), "DES");
		Cipher cipher = Cipher.getInstance(algorithm);
		if(algorithm.equals(DesCipher.CBC_TRANSFORM))
			cipher.init(Cipher.ENCRYPT_MODE, SKey, ivSpec);
		else
			cipher.init(Cipher.ENCRYPT_MODE, SKey);
		Ret = bytesToHex(cipher.doFinal(hexToBytes(enData)));
		return Ret;
	}
	
	
	/**
	 * Masks each byte to 0–255 and left-pads it to two digits, so {0x0A, -1} becomes "0AFF". An
	 * empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] btData)
    {
        String Ret = "";
        for (int i = 0; i < btData.length; i++)
            {
                String temp = Integer.toHexString((0xFF & btData[i]));
                if (temp.length() == 1)
                    {
                        Ret += "0" + temp;
                    }
                else
                    {
                        Ret += temp;
                    }
            }
        return Ret.toUpperCase();
	}
	
	/**
	 * Returns null for null or odd-length input. Each pair of digits becomes one byte, and values
	 * above 0x7F wrap negative, so "0AFF" gives {10, -1}. Non-hex characters make parseInt throw
	 * NumberFormatException.
	 */
	public static byte[] hexToBytes(String hexaString)
	{
	 	if(hexaString==null)
	 	{
	 	 return null;
	 	}
	  
	 	int len = hexaString.length();
	 	if(len%2==1)
	 	{
	 		return null;
	 	}
	  
	 	byte[] result = new byte[len/2];
	  
	 	for(int i=0; i!=len/2; ++i)
	 	{
	 		int indexi = i*2;
	 		int indexj = indexi+2;
	 		String toParse = hexaString.substring(indexi, indexj);
	 		result[i] = (byte) Integer.parseInt(toParse, 16);
	 	}
	 	return result;
	}
		
	
	/**
	 * Mirrors desEncrypt in DECRYPT_MODE, with the same hex, IV and key-length rules.
	 */
	public static String desDecrypt(String Key, String enData, String IV, String algorithm) throws InvalidAlgorithmParameterException, InvalidKeyException, 
	NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		String Ret = null;

		byte[] zeroIv = new byte[8];
		byte[] iv = "".equals(IV)||IV == null ? zeroIv : hexToBytes(IV);

		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKeySpec SKey = new SecretKeySpec(hexToBytes(Key), "DES");
		Cipher cipher = Cipher.getInstance(algorithm);
		if(algorithm.equals(DesCipher.CBC_TRANSFORM))
			cipher.init(Cipher.DECRYPT_MODE, SKey, ivSpec);
		else
			cipher.init(Cipher.DECRYPT_MODE, SKey);
		Ret = bytesToHex(cipher.doFinal(hexToBytes(enData)));
		return Ret;
	}
	
}
