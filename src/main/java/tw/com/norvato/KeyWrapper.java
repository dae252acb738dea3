/*
 * Encrypts a key's encoded form under one fixed RSA public key and returns the wrapped bytes.
 */
package tw.com.norvato;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Wraps a key with an RSA public key (RSA/ECB/PKCS1Padding), the form that
 * SmartCardKey.unwrapKey and Token.decryptKeyById take back.
 */
class KeyWrapper
{
    private PublicKey publicKey;

    KeyWrapper(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    /**
     * A new Cipher is made on every call, so no cipher state is shared between calls.
     * Missing-algorithm, padding and block-size failures become NorvatoException2 codes; since
     * only InvalidKeyException is declared, NorvatoException2 must be unchecked.
     * InvalidKeyException from init or wrap passes through as it is.
     */
    byte[] wrap(Key key) throws InvalidKeyException
    {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.WRAP_MODE, this.publicKey);
            return cipher.wrap(key);
        } catch (NoSuchAlgorithmException e) {
            throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_WRONG_ALGORITH);
        } catch (NoSuchPaddingException e) {
            throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_WRONG_PADDING_NAME);
        } catch (IllegalBlockSizeException e) {
            throw new NorvatoException2(NorvatoException2.ErrorCode.P12_CIPHER_ILLEGAL_BLOCKSIZE);
        }
    }
}
