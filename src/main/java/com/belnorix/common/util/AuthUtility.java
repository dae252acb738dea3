/*
 * Builds and checks SHA-256 authentication codes, builds cloud MQTT credentials, and encrypts and
 * decrypts strings with AES-GCM. An auth code is the Base64 form, without line breaks, of a
 * SHA-256 digest over role, uid, serviceCode and sharedKey laid into one fixed template, and
 * validation recomputes that code and compares it. The MQTT username and password both start from
 * ConfigData's UID, encoded by encodeUID. Encrypt emits Base64 of the IV followed by the
 * ciphertext, and Decrypt splits that layout apart again.
 */
package com.belnorix.common.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belnorix.temp.ConfigData;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AuthUtility {
    /**
     * The four %s are filled in the order role, uid, serviceCode, sharedKey; both generateAuthCode
     * and validateAuthCode rely on it, so any change to this text changes every code either side
     * computes.
     */
    private static final String FORMAT_INPUT_COMBINATION = "EH$%s$%s$%s$%s$AUTH"; // "EH$Role$UID$ServiceCode$SharedKey$AUTH"

    /**
     * Decrypt takes exactly this many leading bytes as the IV; Encrypt copies whatever IV the
     * cipher produced, so the two only line up when that IV is 12 bytes long.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Tag length in bits (16 bytes), which GCM appends to the end of the ciphertext.
     */
    private static final int GCM_TAG_LENGTH = 128;

    public static final String SHARED_KEY = "YOUR_SHARED_KEY";

    public static final String HEADER_GATEWAY_UID = "uid";
    public static final String HEADER_GATEWAY_NONCE = "nonce";
    public static final String HEADER_GATEWAY_DIGEST = "digest";

    public static final String ROLE_ID_GATEWAY  = "Gateway";
    public static final String ROLE_ID_ACPROXY  = "AcProxy";
    public static final String ROLE_ID_CLOUD    = "Cloud";


    /**
     * 產生隨機亂數
     * @return String
     */
    public static String generateNonce() {
        SecureRandom rand = new SecureRandom();
        rand.setSeed(System.currentTimeMillis());
        // nextInt may return any int, and the sign is dropped below, so -42 and 42 both give "42".
        int nonce = rand.nextInt();

        return String.valueOf(Math.abs(nonce));
    }

    /**
     * 根據輸入值，產生 AuthCode
     * @param role 來源角色名稱
     * @param uid 來源 uid
     * @param serviceCode 來源 serviceCode or nonce
     * @param sharedKey 共享金鑰
     * @return String
     */
    public static String generateAuthCode(String role, String uid, String serviceCode, String sharedKey) {
        try {
            // Example: role "Gateway", uid "u1", serviceCode "123", sharedKey "k" gives
            // "EH$Gateway$u1$123$k$AUTH"; a null argument is formatted as the text "null" rather
            // than throwing.
            String inputStr = String.format(FORMAT_INPUT_COMBINATION, role, uid, serviceCode, sharedKey);

            // To byte array
            byte[] bin = inputStr.getBytes(Charset.forName("UTF-8"));
            // The 32-byte digest becomes 44 Base64 characters, and NO_WRAP keeps any newline out
            // of the result.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            md.update(bin);
            byte[] digest = md.digest();

            // To Base64 string
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure yields null instead of an exception.
            return null;
        }
    }

    /**
     * 驗證輸入值是否正確
     * @return boolean
     */
    public static boolean validateAuthCode(String authCode, String role, String uid, String serviceCode, String sharedKey) throws NoSuchAlgorithmException {
        String hashed_dg = generateAuthCode(role, uid, serviceCode, sharedKey);
        // Compares by content, and two nulls count as equal.
        return TextUtils.equals(authCode, hashed_dg);
    }

    /**
     * encode uid
     * @param str
     * @return String
     */
    public static String encodeUID(String str) {
        // Underscores are doubled before dots become underscores, so "a_b.c" turns into "a__b_c";
        // doing the steps in the other order would turn "a.b" into "a__b" as well.
        String str_new = str.replaceAll("_", "__");

        return str_new.replaceAll("\\.", "_");
    }

    /**
     * get SHA-256 digest
     * @param plain SHA-256 to hash
     * @return byte[]
     */
    public static byte[] getSHA256Digest(byte[] plain) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            return md.digest(plain);
        } catch (NoSuchAlgorithmException e) {
            // Logs the failure and falls through to return null.
            Log.e("AuthUtility","getSHA256Digest: Error generating SHA-256 hash. ", e);
        }
        return null;
    }

    /**
     * get Cloud mqtt broker username
     * @return String
     */
    public static String getCloudMqttUsername() {
        return encodeUID(ConfigData.getUID());
    }

    /**
     * get Cloud mqtt broker password
     * @return String
     */
    public static String getCloudMqttPassword() {
        // Produces "ehomeapp$<encoded uid>$mqtt$<secret>", which is then hashed and Base64-encoded
        // like an auth code.
        String cloudMqttPWPlain = TextUtils.join("$", new String[] {"ehomeapp", encodeUID(ConfigData.getUID()), "mqtt", "YOUR_MQTT_SECRET"});
        // getBytes() uses the platform default charset, unlike generateAuthCode, which uses UTF-8.
        return Base64.encodeToString(getSHA256Digest(cloudMqttPWPlain.getBytes()), Base64.NO_WRAP);
    }

    public static String Encrypt(String strToEncrypt, SecretKey secKey)
    {
        // Empty input gives empty output without encrypting, and Decrypt mirrors this.
        if (strToEncrypt.equals(""))
            return "";

        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No parameters are passed, so the provider generates a fresh IV on each call, which
            // is read back on the next line.
            cipher.init(Cipher.ENCRYPT_MODE, secKey);
            final byte[] IV = cipher.getIV();

            // doFinal returns the ciphertext with the authentication tag appended.
            final byte[] cipherText = cipher.doFinal(strToEncrypt.getBytes());
            byte[] cipherTextWithIV = new byte[IV.length + cipherText.length];

            // append IV ahead (IV + cipherText)
            System.arraycopy(IV, 0, cipherTextWithIV, 0, IV.length);
            System.arraycopy(cipherText, 0, cipherTextWithIV, IV.length, cipherText.length);

            // To Base64 string
            String output = java.util.Base64.getEncoder().encodeToString(cipherTextWithIV);
            return output;
        }
        catch(Exception e)
        {
            // Any failure returns "", which callers cannot tell apart from encrypting an empty
            // string.
            return "";
        }
    }

    public static String Decrypt(String encodedStr, SecretKey secKey)
    {
        if (encodedStr.equals(""))
            return "";

        try
        {
            // Decode from Base64 string
            byte[] cipherTextWithIV = java.util.Base64.getDecoder().decode(encodedStr);

            // Input shorter than 12 bytes makes the next copyOfRange throw, and the catch below
            // then turns that into "".
            final byte[] IV = Arrays.copyOfRange(cipherTextWithIV, 0, GCM_IV_LENGTH);
            final byte[] cipherText = Arrays.copyOfRange(cipherTextWithIV, GCM_IV_LENGTH, cipherTextWithIV.length);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, IV);
            // doFinal checks the tag, so a wrong key or altered data throws and ends in the catch,
            // which returns "".
            cipher.init(Cipher.DECRYPT_MODE, secKey, spec);

            // Decodes with the default charset, matching getBytes in Encrypt.
            String result = new String(cipher.doFinal(cipherText));
            return result;
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
