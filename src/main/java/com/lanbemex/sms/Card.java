/*
 * Wraps a secure-element applet behind calls that return strings. Each public operation builds a
 * hex command and sends it through transmitHex and sendApdu, and parseStatus turns the card's
 * trailing status word into one of the RES_ codes. When secureChannelEnabled is set,
 * sendApduSecure uses appendMac to add a 4-byte random and a 4-byte MAC to each outgoing command,
 * and checks the same trailer on every reply with verifyMac. Both use the macKey and pinKey that
 * GetCardInfo loads from the card. OpenSEService must run first: it creates seService, and only
 * its success callback sets serviceReady, without which every send returns null. Long inputs are
 * split into 247-byte commands, and chained replies are gathered by following status words 90, 61,
 * 62 and 6C.
 */
package com.lanbemex.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Keys, the pending MAC random, callbacks and readiness live in instance fields, but the
 * secure-channel and MAC-check switches are static, so every instance in the process shares them.
 */
public class Card {
    /**
     * Message codes for eventHandler; the OK and FAIL of each pair reach the same callback, and
     * all of them differ from FLAG_ON (0) and FLAG_OFF (1), so the handler's switch never confuses
     * them.
     */
    private static final int MSG_STRING_OK = 10;
    private static final int MSG_STRING_FAIL = 11;
    private static final int MSG_ARRAY_OK = 20;
    private static final int MSG_ARRAY_FAIL = 21;
    private static final int MSG_BYTES_OK = 30;
    private static final int MSG_BYTES_FAIL = 31;

    /**
     * Pattern ids are sent as P1 of the keyboard-image command in GetKeyBoardImages; PATTERN_DIGIT
     * is the one pattern for which that method sizes its array at 10 instead of 36.
     */
    public static final byte PATTERN_RND = 0x00;
    public static final byte PATTERN_1 = 0x01;
    public static final byte PATTERN_2 = 0x02;
    public static final byte PATTERN_3 = 0x03;
    public static final byte PATTERN_4 = 0x04;
    public static final byte PATTERN_5 = 0x05;
    public static final byte PATTERN_6 = 0x06;
    public static final byte PATTERN_7 = 0x07;
    public static final byte PATTERN_8 = 0x08;
    public static final byte PATTERN_9 = 0x09;
    public static final byte PATTERN_10 = 0x0A;
    public static final byte PATTERN_11 = 0x0B;
    public static final byte PATTERN_12 = 0x0C;
    public static final byte PATTERN_13 = 0x0D;
    public static final byte PATTERN_14 = 0x0E;
    public static final byte PATTERN_15 = 0x0F;
    public static final byte PATTERN_16 = 0x10;
    public static final byte PATTERN_DIGIT = 0x11;
    /**
     * Values for the hashType argument of RSAPriKeyCalc: RSA_FULL_BLOCK sends the data as given
     * with P1 00, any other value sends P1 01, and only the three SHA values add a DigestInfo
     * prefix.
     */
    public static final int RSA_FULL_BLOCK = 0;
    public static final int RSA_HASH_OTHERS = -1;
    public static final int RSA_HASH_SHA1 = 1;
    public static final int RSA_HASH_SHA256 = 2;
    public static final int RSA_HASH_SHA512 = 3;
    /**
     * Access bytes that CreateFile copies straight into its command; the four PIN flags are
     * distinct single bits and ACC_NEVER is the top bit.
     */
    public static final byte ACC_NEVER = (byte)0x80;
    public static final byte ACC_ALWAYS = 0x00;
    public static final byte ACC_PIN1_ALLOW = 0x01;
    public static final byte ACC_PIN2_ALLOW = 0x02;
    public static final byte ACC_PIN3_ALLOW = 0x04;
    public static final byte ACC_PIN4_ALLOW = 0x08;
    /**
     * Written into the one-byte type field of the CreateFile command.
     */
    public static final byte FILE_TYPE_BINARY = 0x01;
    public static final byte FILE_TYPE_RSA_PUB = 0x02;
    public static final byte FILE_TYPE_RSA_PRI = 0x03;
    public static final int MODE_MANAGE = 0x00;
    public static final int MODE_OTI = 0x01;
    /**
     * Result codes produced by parseStatus, except RES_PARAMETER, which GenRSAKeyPair returns
     * itself for an unsupported key size without contacting the card.
     */
    public static final String RES_OK = "0";
    public static final String RES_IO_FAILED = "-1";
    public static final String RES_PARAMETER = "-10";
    public static final String RES_BACK_DATA = "-3";
    public static final String RES_DATAIN_SIZE = "-5";
    public static final String RES_NO_POWER = "-12";
    public static final String RES_FILE_NOT_EXIST = "-15";
    public static final String RES_DATA_PARAMETE = "-14";
    public static final String RES_CARD_LOCKED = "-21";
    public static final String RES_FILE_EXIST = "-18";
    public static final String RES_WRONG_MAC = "-25";
    public static final String RES_NOT_SUPPORT = "-99";
    public static final String RES_UNKNOWN = "-100";
    public static final int RSA_BITS_1024 = 1024;
    public static final int RSA_BITS_2048 = 2048;
    /**
     * Channel kinds compared with seService.getChannel(); only the two high-speed kinds let a 9000
     * reply be followed by a further fetch command in transmitRaw and sendApduSecure.
     */
    public static final int OTI_TYPE_HIGH_SPEED_1 = 0;
    public static final int OTI_TYPE_HIGH_SPEED_2 = 1;
    public static final int OTI_TYPE_LOW_SPEED_1 = 2;
    public static final int OTI_TYPE_LOW_SPEED_2_1 = 3;
    public static final int OTI_TYPE_LOW_SPEED_2_2 = 4;
    public static final int OTI_TYPE_NOT_SUPPORT = -1;

    /**
     * Applet identifier stored by OpenSEService and handed to OtiManager by initSeService.
     */
    private String serviceName;
    /**
     * Four random bytes that a PIN command shares between buildPinBlock and the next appendMac, so
     * the PIN-block key and the MAC sequence value come from the same random; appendMac clears it
     * after one use.
     */
    private byte[] macRandom = null;
    /**
     * Static and shared by all instances; sendApdu switches it off for good once seService reports
     * status 1, after which PIN commands go out unencrypted and no MAC is added or checked.
     */
    private static boolean secureChannelEnabled = true;
    private StringResponse stringCallback = null;
    private StringArrayResponse stringArrayCallback = null;
    /**
     * Set by sendAsync and read by eventHandler; being a single field, a later sendAsync call
     * replaces the receiver of any reply still pending.
     */
    private BytesResponse bytesCallback = null;

    /**
     * Static switch that makes verifyMac accept any reply; GetCardInfo turns it off only around
     * its own transmits.
     */
    private static boolean verifyMacEnabled = true;
    /**
     * Sizes are in bytes unless the name says Hex; the hex offsets index a hex string, so 8 marks
     * the end of CLA INS P1 P2 and 10 the end of the P3 byte.
     */
    private static int apduHeaderLength = 5;
    private static int macPrefixLength = 4;
    private static int macLength = 4;
    private static int swLength = 2;
    private static int headerHexLength = 8;
    private static int leHexOffset = 10;
    private static int maxByteValue = 0xFF;
    private static int blockSize = 256;
    /**
     * 247 = 255 - 4 - 4: the largest command data that still fits a one-byte Lc once appendMac
     * adds its 4-byte random and 4-byte MAC; it is also the chunk size for hashing, RSA, reading
     * and writing.
     */
    private static int maxDataLength = 255 - macPrefixLength - macLength;
    /**
     * 248 bytes; sendApduSecure verifies a reply longer than this plus the 2-byte status in
     * blockSize (256-byte) pieces.
     */
    private static int maxChunkLength = 256 - macPrefixLength - macLength;
    /**
     * Counted in hex characters: GetCardInfo takes the first 32 as macKey and the next 32 as
     * pinKey (64 in all), then treats the next 20 (10 bytes) as the part passed to
     * bcdToPhoneNumber.
     */
    private static int sessionKeyLength = 32;
    private static int sessionBlockLength = 64;
    private static int serialLength = 20;

    /**
     * DigestInfo prefixes that RSAPriKeyCalc places ahead of the caller's digest; by their hex
     * lengths they add 19, 19 and 15 bytes.
     */
    private static final String SHA512_PREFIX = "3051300D060960864801650304020305000440";
    private static final String SHA256_PREFIX = "3031300D060960864801650304020105000420";
    private static final String SHA1_PREFIX = "3021300906052B0E03021A05000414";

    /**
     * One shared generator supplies every 4-byte random used for MAC sequence values and PIN
     * blocks.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Six-character PIN given to OtiManager; OpenSEService normalizes it before initSeService
     * reads it.
     */
    private String userPin;
    /**
     * Hex keys used by appendMac, verifyMac and buildPinBlock; with the secure channel on,
     * GetCardInfo overwrites both from the card's reply, so MAC and PIN work after that call uses
     * the card's keys.
     */
    private String macKey = "00000000000000000000000000000000";
    private String pinKey = "00000000000000000000000000000000";

    /**
     * Encrypts a length-prefixed PIN block for the secure channel. A per-command key is made by
     * running encryptTripleDesEcb keyed by pinKey over 00000000||random followed by its bitwise
     * inverse. That key then encrypts the block, padded with 0xFF to whole 8-byte blocks. Returns
     * null if either encryption throws.
     */
    private String buildPinBlock(byte[] pinBlock, byte[] random) {
        // Fixed 40-byte scratch buffer, so a pinBlock longer than 40 bytes makes the arraycopy
        // throw; the FF fill supplies the padding.
        byte[] pin = new byte[40];
        Arrays.fill(pin, (byte) 0xFF);
        System.arraycopy(pinBlock, 0, pin, 0, pinBlock.length);
        byte[] paddingPin = pin;
        // Always one block more than pinBlock.length/8: a 7-byte block gives 1 block (16 hex
        // chars, last byte FF), while an 8-byte block gives 2, adding a whole block of FF.
        int  encryptSize = pinBlock.length / 8 + 1;
        String paddingPinHex = DesCipher.bytesToHex(paddingPin);
        paddingPinHex = paddingPinHex.substring(0, encryptSize * 16);
        byte[] splitPin = new byte[8];
        splitPin[0] = 0;
        splitPin[1] = 0;
        splitPin[2] = 0;
        splitPin[3] = 0;
        // The random fills the low four bytes; with random 11223344 the 16-byte input becomes
        // 0000000011223344FFFFFFFFEEDDCCBB.
        System.arraycopy(random, 0, splitPin, 4, 4);
        String pinKeyPart1 = DesCipher.bytesToHex(splitPin);
        String pinKeyPart2 = DesCipher.bytesToHex(invertBytes(splitPin));
        String pinKeyCalc = pinKeyPart1 + pinKeyPart2;
        try {
            pinKeyCalc = DesCipher.encryptTripleDesEcb(pinKey, pinKeyCalc);
            // The value derived in the previous step becomes the key for encrypting the padded
            // PIN.
            pinKeyCalc = DesCipher.encryptTripleDesEcb(pinKeyCalc, paddingPinHex);
            return pinKeyCalc;
        } catch (Exception e) {
            Log.e("OTI", "encryptPIN error!");
            return null;
        }
    }

    /**
     * Starts SendApduThread for apdu and routes its reply through eventHandler to result; it does
     * nothing before serviceReady is set.
     */
    private void sendAsync(byte[] apdu, BytesResponse result) {
        if (!serviceReady) {
            return;
        }
        bytesCallback = result;
        new SendApduThread(eventHandler, apdu).start();
    }

    /**
     * Checks the trailer of a secure-channel reply laid out as data || random(4) || MAC(4) ||
     * SW(2). The card's random is prefixed with 00000000, followed by its inverse, and run through
     * encryptTripleDesEcb with macKey. The first 8 bytes of that result key a CBC pass over the
     * padded data with a zero IV. The first 4 bytes of the last cipher block must match the
     * received MAC, ignoring case.
     */
    private boolean verifyMac(String response) {
        String dataserial;
        // Replies shorter than 10 bytes, such as a bare status word, have no room for the trailer
        // and are accepted unchecked; so is every reply while verifyMacEnabled is off.
        if (response.length() < (macPrefixLength + macLength + swLength) * 2) {
            return true;
        } else if (!verifyMacEnabled) {
            return true;
        } else {
            dataserial = stripMacAndSw(response);
            int dataLength = dataserial.length();

            // Padding is 0x80 then zeros up to an 8-byte boundary, or a whole 8000000000000000
            // block when the data already ends on one; 5 data bytes become 8, and 8 become 16.
            if ((dataLength / 2) % 8 != 0) {
                dataserial = dataserial + "80";
                for (dataLength += 2; (dataLength / 2) % 8 != 0; dataLength += 2) {
                    dataserial = dataserial + "00";
                }
            } else {
                dataserial = dataserial + "8000000000000000";
            }
            dataLength = response.length();
            // Picks out the 4-byte card random, which sits between 10 and 6 bytes from the end of
            // the reply.
            String macData = response.substring(dataLength - (macPrefixLength + macLength + swLength) * 2, dataLength - (macLength + swLength) * 2);
            String seqLength = "00000000";
            macData = seqLength + macData;
            Object seqToCountHexByte = DesCipher.hexToBytes(macData);
            String seqToCountHex = macData + DesCipher.bytesToHex(invertBytes((byte[]) seqToCountHexByte));
            try {
                seqToCountHex = DesCipher.encryptTripleDesEcb(macKey, seqToCountHex);
                seqToCountHex = seqToCountHex.substring(0, 16);
                seqToCountHex = DesCipher.desEncrypt(seqToCountHex, dataserial, "0000000000000000", "DES/CBC/NoPadding");
                if (seqToCountHex != null) {
                    // The last 16 hex chars are the final cipher block; its first macLength bytes
                    // (8 hex chars) are compared with the 4 bytes just before the status word.
                    dataserial = seqToCountHex.substring(seqToCountHex.length() - 16, seqToCountHex.length() - (16 - macLength * 2));
                    boolean result = dataserial.equalsIgnoreCase(response.substring(response.length() - (macLength + swLength) * 2, response.length() - swLength * 2));
                    return result;
                }
            } catch (Exception e) {
                Log.e("OTI", "verifyMac error!");
                boolean result = false;
                return result;
            }
        }
        // Reached only when desEncrypt returns null, which counts as a failed check.
        return false;
    }

    private byte[] randomBytes(int size) {
        byte[] temp = new byte[size];

        secureRandom.nextBytes(temp);

        return temp;
    }

    /**
     * Complements each byte into a new array (3C becomes C3); this builds the second half of the
     * 16-byte sequence values.
     */
    private byte[] invertBytes(byte[] source) {
        byte[] result = new byte[source.length];

        for (int i = 0; i < source.length; i++) {
            result[i] = (byte) (source[i] ^ 0xFF);
        }
        return result;
    }

    /**
     * Sends message (hex) for hashing with hashType as P1, using P2 to mark chunks. P2 is 00 for a
     * single command of at most 247 bytes. Otherwise it is 01 for the first 247, 02 for each
     * middle 247 and 03 for the rest, so 600 bytes go as 247 (01), 247 (02) and 106 (03). Returns
     * {status, digest hex without SW}, with the digest null unless the final reply is 9000.
     */
    private String[] hashCommand(String message, String hashType) {
        String[] result = new String[2];
        if (message.length() / 2 > maxDataLength) {
            int messageLength = message.length() / 2;
            result[1] = transmitHex("B0FC" + hashType + "01" + CardUtil.intToHex(maxDataLength) + message.substring(0, maxDataLength * 2));
            result[0] = parseStatus(result[1]);
            if (!result[0].equals(RES_OK)) {
                result[1] = null;
                return result;
            }
            while (true) {
                // Subtracting before the check leaves messageLength as what remains after the
                // chunk just sent.
                messageLength -= maxDataLength;
                message = message.substring(maxDataLength * 2);
                if (messageLength > maxDataLength) {
                    result[1] = transmitHex("B0FC" + hashType + "02" + CardUtil.intToHex(maxDataLength) + message.substring(0, maxDataLength * 2));
                    result[0] = parseStatus(result[1]);
                    if (!result[0].equals(RES_OK)) {
                        result[1] = null;
                        return result;
                    }
                } else {
                    // The last chunk's status is not checked inside the loop; the common check
                    // after it handles that reply.
                    result[1] = transmitHex("B0FC" + hashType + "03" + CardUtil.intToHex(message.length() / 2) + message);
                    break;
                }
            }
        } else {
            result[1] = transmitHex("B0FC" + hashType + "00" + CardUtil.intToHex(message.length() / 2) + message);
        }

        result[0] = parseStatus(result[1]);
        if (result[0].equals(RES_OK)) {
            result[1] = result[1].substring(0, result[1].length() - swLength * 2);
        } else {
            result[1] = null;
        }
        return result;
    }

    /**
     * Returns apdu with Lc raised by 8 and, after the data, the 4-byte sequence random plus a
     * 4-byte MAC; a command with no data goes out unchanged. Returns null if the MAC computation
     * throws.
     */
    private String appendMac(String apdu) {
        String dataserial;
        // Everything after the 5-byte header counts as data, so here P3 has to be an Lc.
        String data = apdu.substring(apduHeaderLength * 2);
        int dataLength = data.length();
        if (dataLength == 0) {
            return apdu;
        }
        if ((dataLength / 2) % 8 != 0) {
            dataserial = data + "80";
            for (dataLength += 2; (dataLength / 2) % 8 != 0; dataLength += 2) {
                dataserial = dataserial + "00";
            }
        } else {
            dataserial = data + "8000000000000000";
        }

        String seqLength = "00000000";
        String seqToCountHex = "";
        byte[] seqToCountHexByte;

        // SSC: random value unless a PIN command has preset one
        if (macRandom == null) {
            // The sequence value is 00000000||R followed by its bitwise inverse, 16 bytes in all,
            // the same shape verifyMac rebuilds from the card's random.
            seqToCountHexByte = new byte[8];
            seqToCountHexByte[0] = 0x00;
            seqToCountHexByte[1] = 0x00;
            seqToCountHexByte[2] = 0x00;
            seqToCountHexByte[3] = 0x00;
            System.arraycopy(randomBytes(4), 0, seqToCountHexByte, 4, 4);

            seqToCountHex = DesCipher.bytesToHex(seqToCountHexByte);
            seqToCountHex = seqToCountHex + DesCipher.bytesToHex(invertBytes(seqToCountHexByte));
        } else {
            seqToCountHexByte = new byte[8];
            seqToCountHexByte[0] = 0x00;
            seqToCountHexByte[1] = 0x00;
            seqToCountHexByte[2] = 0x00;
            seqToCountHexByte[3] = 0x00;
            System.arraycopy(macRandom, 0, seqToCountHexByte, 4, 4);

            seqToCountHex = DesCipher.bytesToHex(seqToCountHexByte);
            seqToCountHex = seqToCountHex + DesCipher.bytesToHex(invertBytes(seqToCountHexByte));

            // Cleared so a PIN command's random serves exactly one command; later commands draw a
            // fresh random.
            macRandom = null;
        }

        String macResult;
        String apduMac;
        try {
            // The first 8 bytes of the encrypted sequence value become the single-DES key for a
            // CBC pass over the padded data with a zero IV.
            macResult = DesCipher.encryptTripleDesEcb(macKey, seqToCountHex);
            macResult = macResult.substring(0, 16);
            macResult = DesCipher.desEncrypt(macResult, dataserial, "0000000000000000", "DES/CBC/NoPadding");
            // Trailer = R (hex chars 8 to 16 of the sequence value) + the first 4 bytes of the
            // last cipher block.
            apduMac = seqToCountHex.substring(8, 16) + macResult.substring(macResult.length() - 16, macResult.length() - 8);
            // New Lc is the data length plus 8; 3 data bytes give 11 (0B), and the 247-byte
            // ceiling in sendApduSecure keeps it at or below 255, so two hex digits always
            // suffice.
            int lcValue = (macPrefixLength + macLength) + (apdu.substring(10).length() / 2);
            String apurMacLc = Integer.toString(lcValue, 16).toUpperCase();
            if (apurMacLc.length() < 2) {
                apurMacLc = "0" + apurMacLc;
            }
            // Header up to P2, new Lc, original data, then the trailer; the old Lc byte is
            // dropped.
            apduMac = apdu.substring(0, headerHexLength) + apurMacLc + apdu.substring(leHexOffset) + apduMac;
            return apduMac;
        } catch (Exception e) {
            Log.e("OTI", "appendMac error!");
            return null;
        }

    }

    /**
     * Transport created by initSeService; its getStatus and getChannel decide CLA rewriting, plain
     * versus secure sending, and response chaining.
     */
    private OtiManager seService;

    /**
     * Set true only by a successful OtiManager callback; sendApdu and sendAsync return without
     * sending while it is false.
     */
    private boolean serviceReady;
    /**
     * Told by eventHandler whether OtiManager reported success.
     */
    public interface SCSupported {
        void isSupported(boolean supported);
    }

    public interface StringArrayResponse {
        void stringArrayResponse(String[] result);
    }

    public interface StringResponse {
        void stringResponse(String result);
    }

    private SCSupported scSupportedListener;

    private Context context;

    /**
     * Builds the OtiManager from the values OpenSEService stored; its callback reports through
     * eventHandler, so scSupportedListener runs on the handler's thread, not the callback's.
     */
    private void initSeService() {
        seService = new OtiManager(context, serviceName, userPin, new OtiManager.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                Message msg;
                if (!result) {
                    msg = Message.obtain(eventHandler, FLAG_OFF);
                } else {
                    msg = Message.obtain(eventHandler, FLAG_ON);
                    // Readiness is raised only here; a false result leaves the field as it was.
                    serviceReady = result;
                }
                msg.sendToTarget();

                // Logs the channel kind; both low-speed-2 kinds share one label, and unknown
                // values keep "Not Support".
                int type = getOtiType();
                String typeStr = "Not Support";
                switch (type) {
                    case OTI_TYPE_LOW_SPEED_2_1:
                    case OTI_TYPE_LOW_SPEED_2_2:
                        typeStr = "Low Speed 2";
                        break;
                    case OTI_TYPE_LOW_SPEED_1:
                        typeStr = "Low Speed 1";
                        break;
                    case OTI_TYPE_HIGH_SPEED_1:
                        typeStr = "High Speed 1";
                        break;
                    case OTI_TYPE_HIGH_SPEED_2:
                        typeStr = "High Speed 2";
                        break;
                }
                Log.i("OTI", "OTI Type: " + typeStr);
            }
        });
    }

    /**
     * 0 and 1 do not overlap the MSG_ codes, which start at 10.
     */
    private final int FLAG_OFF = 1;
    private final int FLAG_ON = 0;
    /**
     * Built with the no-argument Handler constructor while the Card is constructed, so messages
     * are handled on the Looper of the thread that created this Card.
     */
    private Handler eventHandler = new Handler() {

        public void handleMessage(Message msg) {

            // Each case forwards msg.obj unchanged; a FAIL message carries whatever obj its sender
            // attached, which is null for SendApduThread failures.
            switch (msg.what) {
                case FLAG_ON:
                    if (scSupportedListener != null) {
                        scSupportedListener.isSupported(true);
                    }
                    break;

                case FLAG_OFF:
                    if (scSupportedListener != null) {
                        scSupportedListener.isSupported(false);
                    }
                    break;

                case MSG_STRING_OK:
                case MSG_STRING_FAIL:
                    if (stringCallback != null) {
                        stringCallback.stringResponse((String) msg.obj);
                    }
                    break;

                case MSG_ARRAY_OK:
                case MSG_ARRAY_FAIL:
                    if (stringArrayCallback != null) {
                        stringArrayCallback.stringArrayResponse((String[]) msg.obj);
                    }
                    break;

                case MSG_BYTES_OK:
                case MSG_BYTES_FAIL:
                    if (bytesCallback != null) {
                        bytesCallback.bytesResponse((byte[]) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Central synchronous send path. It returns null for a null apdu or before serviceReady is
     * set. Otherwise it sends plainly through transmitRaw or, with the secure channel on, through
     * sendApduSecure, turning any exception there into null.
     */
    private byte[] sendApdu(byte[] apdu) {
        if (apdu == null || !serviceReady) {
            return null;
        }

        byte[] response;

        // Status 1 only takes plain commands: turn off the secure channel and map CLA B0 to 80
        if (seService != null && seService.getStatus() == 1) {
            secureChannelEnabled = false;
            // The mask test is true for any CLA with all of bits B0 set (B0, F0, FF) and false for
            // 80 or 90, so 90-class keyboard commands pass unchanged; the caller's array is
            // changed in place.
            if ((apdu[0] & 0xB0) == 0xB0) {
                apdu[0] = (byte) 0x80;
            }
        }
        if (!serviceReady) {
            return null;
        }
        if (!secureChannelEnabled) {
            response = transmitRaw(apdu);
        } else {
            try {
                response = sendApduSecure(apdu);
            } catch (Exception e) {
                Log.e("OTI", "sendAPDU error!");
                return null;
            }
        }
        return response;
    }

    /**
     * Hex-in, hex-out wrapper around sendApdu; the reply is upper-cased, which matters because
     * parseStatus tests 63C and 6C with case-sensitive startsWith. Returns null when no hex comes
     * back.
     */
    private String transmitHex(String hexString) {
        byte[] apdu = CardUtil.hexToBytes(hexString);
        byte[] resp = sendApdu(apdu);
        String hexResp = CardUtil.bytesToHex(resp);
        if (hexResp != null) {
            return hexResp.toUpperCase();
        }
        return null;
    }

    /**
     * Sends command without a MAC and gathers chained replies. While SW1 is 90, 61, 62 or 6C it
     * issues the matching follow-up and appends each reply's data. 6C resends the original header
     * with Le = SW2; 61 sends cls C0 00 00 SW2; 62 sends cls C1 00 00 SW2. 90 sends cls, the last
     * C0 or C1, then 000000, but only on high-speed channels; elsewhere it stops. Any other first
     * status returns the reply as it is.
     */
    private byte[] transmitRaw(byte[] command) {
        byte[] result;
        String commandHex;
        if (command == null) {
            return null;
        }

        byte[] firstResponse;
        String originHex = CardUtil.bytesToHex(command);
        String cls;

        // Under status 1 the follow-up commands use CLA 00; otherwise they reuse the command's own
        // CLA.
        if (seService.getStatus() == 1) {
            cls = "00";
        } else {
            cls = getCla(originHex);
        }
        firstResponse = seService.transceive(true, command);
        String firstResponseHex = CardUtil.bytesToHex(firstResponse);
        String returnData = "";
        String lastReturnData = null;

        if (firstResponseHex != null) {

            if (getSw1(firstResponseHex).equals("90") || getSw1(firstResponseHex).equals("6C") || getSw1(firstResponseHex).equals("61") || getSw1(firstResponseHex).equals("62")) {
                returnData = stripSw(firstResponseHex);
                lastReturnData = getSw(firstResponseHex);
                // Remembers which fetch instruction the last chaining step used, so a 90 on a
                // high-speed channel repeats C0 or C1 accordingly.
                String seqChr = "C0";
                while (getSw1(firstResponseHex).equals("90") || getSw1(firstResponseHex).equals("6C") || getSw1(firstResponseHex).equals("61") || getSw1(firstResponseHex).equals("62")) {
                    lastReturnData = getSw(firstResponseHex);
                    if (getSw1(firstResponseHex).equals("90")) {
                        if (seService.getChannel() == OTI_TYPE_HIGH_SPEED_1 || seService.getChannel() == OTI_TYPE_HIGH_SPEED_2) {
                            firstResponse = seService.transceive(false, CardUtil.hexToBytes(cls + seqChr + "000000"));
                            firstResponseHex = CardUtil.bytesToHex(firstResponse);

                            if (firstResponseHex == null) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else if (getSw1(firstResponseHex).equals("6C")) {
                        // A missing reply to the Le-corrected resend aborts the whole exchange
                        // with null, unlike the other steps, which keep the data gathered so far.
                        firstResponse = seService.transceive(true, CardUtil.hexToBytes(originHex.substring(0, headerHexLength) + getSw2(firstResponseHex)));
                        firstResponseHex = CardUtil.bytesToHex(firstResponse);

                        if (firstResponseHex == null) {
                            return null;
                        }

                    } else if (getSw1(firstResponseHex).equals("61")) {
                        firstResponse = seService.transceive(false, CardUtil.hexToBytes(cls + "C00000" + getSw2(firstResponseHex)));
                        firstResponseHex = CardUtil.bytesToHex(firstResponse);

                        if (firstResponseHex == null) {
                            break;
                        }
                        seqChr = "C0";
                    } else if (getSw1(firstResponseHex).equals("62")) {
                        firstResponse = seService.transceive(true, CardUtil.hexToBytes(cls + "C10000" + getSw2(firstResponseHex)));
                        firstResponseHex = CardUtil.bytesToHex(firstResponse);

                        if (firstResponseHex == null) {
                            break;
                        }
                        seqChr = "C1";
                    }
                    // A reply that is only a status word adds nothing, since stripSw of a
                    // 4-character string is empty.
                    returnData += stripSw(firstResponseHex);
                }
                // If the last SW recorded before the final step was 9000, the result ends in 9000
                // whatever that step returned. For example, a first reply ABCD9000 on a high-speed
                // channel followed by 6D00 yields ABCD9000. Otherwise the latest reply's SW is
                // used, or the recorded one if that reply was null.
                if (lastReturnData.equals("9000")) {
                    commandHex = returnData + getSw("9000");
                } else {
                    if (firstResponseHex != null) {
                        commandHex = returnData + getSw(firstResponseHex);
                    } else {
                        commandHex = returnData + getSw(lastReturnData);
                    }

                }
                result = CardUtil.hexToBytes(commandHex);
            } else {
                result = CardUtil.hexToBytes(firstResponseHex);
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * First byte as hex, or empty when the command is shorter than the 5-byte header.
     */
    private String getCla(String hex) {
        if (hex.length() < apduHeaderLength * 2) {
            return "";
        }
        return hex.substring(0, 2);
    }

    /**
     * Secure counterpart of transmitRaw. It checks the size, MACs the command with appendMac, and
     * verifies every reply with verifyMac, stripping its 8-byte trailer. It follows the same
     * 90/61/62/6C chaining. Throws on a bad size, a missing first reply, a failed MAC, or a
     * missing reply to the 6C resend.
     */
    private byte[] sendApduSecure(byte[] command) throws Exception {
        if (command == null) {
            return null;
        }
        byte[] firstResponse;
        String firstResponseHex;
        String originHex = CardUtil.bytesToHex(command);

        // The total may be at most 252 bytes (5-byte header + 247) and at least the 5-byte header.
        if (originHex.length() / 2 > apduHeaderLength + maxDataLength) {
            throw new Exception("APDU command Lc can't be larger than 247!");
        } else if (originHex.length() / 2 < apduHeaderLength) {
            throw new Exception("APDU command can't be less than 5 bytes!");
        } else if (originHex.length() % 2 > 0) {
            throw new Exception("APDU command format error!");
        }
        // P3 is read as Le whatever it holds; when data follows it is really Lc, and the same 247
        // cap applies.
        int Le = Integer.valueOf(originHex.substring(headerHexLength, leHexOffset), 16);
        if (Le > maxDataLength) {
            throw new Exception("APDU command Le can't be larger than 247!");
        }

        String cls;

        if (seService.getStatus() == 1) {
            cls = "00";
        } else {
            cls = getCla(originHex);
        }

        // Header-only command with Le > 0: extend Le to cover the MAC
        if ((originHex.length() / 2 == apduHeaderLength) && (Le > 0)) {
            // GetFileInfo asks for Le 08, which goes out as 10 (16 bytes) so the reply can hold
            // the card's random and MAC; appendMac leaves such header-only commands without a MAC.
            Le += (macPrefixLength + macLength);
            originHex = originHex.substring(0, headerHexLength) + CardUtil.intToHex(Le);
        }

        // The reply has to be verified against the macKey in place at this moment, so keys loaded
        // later by GetCardInfo apply only to later exchanges.
        firstResponse = seService.transceive(true, CardUtil.hexToBytes(appendMac(originHex)));
        firstResponseHex = CardUtil.bytesToHex(firstResponse);
        String remainHex = "";
        String finalHex = "";

        if (firstResponseHex != null) {
            // Replies over 250 bytes (500 hex chars) are handled as 256-byte pieces, each with its
            // own trailer. Every piece but the last gets a dummy 9000 so verifyMac and the 10-byte
            // strip see the same layout. A 302-byte reply gives pieces of 258 and 46 bytes, which
            // keep 248 + 36 = 284 data bytes, and then the real SW is appended. No chaining
            // follows in this branch.
            if (firstResponseHex.length() > (maxChunkLength + swLength) * 2) {
                for (int j = 0; j < firstResponseHex.length() - swLength * 2; j = j + blockSize * 2) {
                    if (j + blockSize * 2 <= firstResponseHex.length() - swLength * 2) {
                        remainHex = firstResponseHex.substring(j, j + blockSize * 2) + "9000";
                    } else {
                        remainHex = firstResponseHex.substring(j);
                    }
                    if (!verifyMac(remainHex)) {
                        throw new Exception("Verify Mac failed!");
                    }
                    remainHex = remainHex.substring(0, remainHex.length() - (macPrefixLength + macLength + swLength) * 2);
                    finalHex = finalHex + remainHex;
                }
                finalHex = finalHex + getSw(firstResponseHex);
            } else {
                if (!verifyMac(firstResponseHex)) {
                    throw new Exception("Verify Mac failed!");
                } else {
                    // The 10-byte strip runs even while verifyMacEnabled is off, so the trailer
                    // bytes are removed from GetCardInfo's reply too.
                    finalHex = finalHex + stripMacAndSw(firstResponseHex);
                    String lastReturnHex = null;
                    if (getSw1(firstResponseHex).equals("90") || getSw1(firstResponseHex).equals("6C") || getSw1(firstResponseHex).equals("61") || getSw1(firstResponseHex).equals("62")) {
                        lastReturnHex = getSw(firstResponseHex);
                        String seqChr = "C0";
                        while (getSw1(firstResponseHex).equals("90") || getSw1(firstResponseHex).equals("6C") || getSw1(firstResponseHex).equals("61") || getSw1(firstResponseHex).equals("62")) {
                            lastReturnHex = getSw(firstResponseHex);
                            if (getSw1(firstResponseHex).equals("90")) {
                                if (seService.getChannel() == OTI_TYPE_HIGH_SPEED_1 || seService.getChannel() == OTI_TYPE_HIGH_SPEED_2) {
                                    firstResponse = seService.transceive(false, CardUtil.hexToBytes(cls + seqChr + "000000"));
                                    firstResponseHex = CardUtil.bytesToHex(firstResponse);

                                    if (firstResponseHex == null) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } else if (getSw1(firstResponseHex).equals("6C")) {
                                firstResponse = seService.transceive(true, CardUtil.hexToBytes(originHex.substring(0, headerHexLength) + getSw2(firstResponseHex)));
                                firstResponseHex = CardUtil.bytesToHex(firstResponse);

                                if (firstResponseHex == null) {
                                    throw new Exception("Card response error!");
                                }
                            } else if (getSw1(firstResponseHex).equals("61")) {
                                firstResponse = seService.transceive(false, CardUtil.hexToBytes(cls + "C00000" + getSw2(firstResponseHex)));
                                firstResponseHex = CardUtil.bytesToHex(firstResponse);

                                if (firstResponseHex == null) {
                                    break;
                                }
                                seqChr = "C0";
                            } else if (getSw1(firstResponseHex).equals("62")) {
                                firstResponse = seService.transceive(true, CardUtil.hexToBytes(cls + "C10000" + getSw2(firstResponseHex)));
                                firstResponseHex = CardUtil.bytesToHex(firstResponse);

                                if (firstResponseHex == null) {
                                    break;
                                }
                                seqChr = "C1";
                            }
                            // Each chained reply is MAC-checked on its own before its data is
                            // appended.
                            if (!verifyMac(firstResponseHex)) {
                                throw new Exception("Verify Mac failed!");
                            }
                            finalHex = finalHex + stripMacAndSw(firstResponseHex);
                        }
                        // Same final-status rule as in transmitRaw: a 9000 recorded before the
                        // last step wins over that step's own status.
                        if (lastReturnHex.equals("9000")) {
                            finalHex = finalHex + getSw("9000");
                        } else {
                            if (firstResponseHex != null) {
                                finalHex = finalHex + getSw(firstResponseHex);
                            } else {
                                finalHex = finalHex + getSw(lastReturnHex);
                            }
                        }
                    } else {
                        finalHex = finalHex + getSw(firstResponseHex);
                    }
                }
            }
            return CardUtil.hexToBytes(finalHex);

        } else {
            throw new Exception("Card response error!");
        }

    }

    /**
     * For ABCD9000, getSw gives 9000, getSw1 90, getSw2 00 and stripSw ABCD; all four return an
     * empty string for input under 4 characters.
     */
    private String getSw(String serialData) {
        if (serialData.length() < swLength * 2) {
            return "";
        }
        return serialData.substring(serialData.length() - (swLength * 2));
    }

    private String getSw1(String serialData) {
        if (serialData.length() < swLength * 2) {
            return "";
        }
        return serialData.substring(serialData.length() - (swLength * 2), serialData.length() - (swLength * 2) + 2);
    }

    private String getSw2(String serialData) {
        if (serialData.length() < swLength * 2) {
            return "";
        }
        return serialData.substring(serialData.length() - (swLength * 2) + 2);
    }

    private String stripSw(String serialData) {
        if (serialData.length() < swLength * 2) {
            return "";
        }
        return serialData.substring(0, serialData.length() - (swLength * 2));
    }

    /**
     * Drops the last 10 bytes (random, MAC, SW); shorter input yields an empty string.
     */
    private String stripMacAndSw(String serialData) {
        if (serialData.length() < (macPrefixLength + macLength + swLength) * 2) {
            return "";
        }
        return serialData.substring(0, serialData.length() - (macPrefixLength + macLength + swLength) * 2);
    }

    /**
     * Maps a whole reply hex to a RES_ code; sw is the full reply, not just its status word. A
     * trailing 9000 wins, and a reply starting 63C returns its fourth character, the try count
     * (63C3 gives 3). The other cases compare the whole string, so they match only a bare status
     * word, and a reply with data ending in an error falls to RES_BACK_DATA. Null or under 4
     * characters gives RES_IO_FAILED.
     */
    private String parseStatus(String sw) {
        String status;
        if (sw != null && sw.length() >= swLength * 2) {
            if (sw.endsWith("9000")) { //normal
                status = RES_OK;
            } else if (sw.startsWith("63C")) {
                status = sw.substring(swLength * 2 - 1, swLength * 2);
            } else {
                // Any reply starting 6C counts as a size error, whatever follows.
                if (sw.equalsIgnoreCase("6700") || sw.startsWith("6C")) {
                    status = RES_DATAIN_SIZE;     //LC wrong(data_size)
                } else if (sw.equalsIgnoreCase("6982") || sw.equalsIgnoreCase("9804") || sw.equalsIgnoreCase("698F")) {
                    status = RES_NO_POWER; //no_power
                } else if (sw.equalsIgnoreCase("6A87") || sw.equalsIgnoreCase("6A86") || sw.equalsIgnoreCase("6989")) {
                    status = RES_DATA_PARAMETE; //parameter or incorrect data
                } else if (sw.equalsIgnoreCase("6A82")) {
                    status = RES_FILE_NOT_EXIST; //file not exist
                } else if (sw.equalsIgnoreCase("6F88")) {
                    status = RES_FILE_EXIST; //file exist
                } else if (sw.equalsIgnoreCase("6983")) {
                    status = RES_CARD_LOCKED; //card lock
                } else if (sw.equalsIgnoreCase("6A83")) {
                    status = RES_NOT_SUPPORT; //not support
                } else if (sw.equalsIgnoreCase("6988")) {
                    status = RES_WRONG_MAC; //wrong mac
                } else if (sw.equalsIgnoreCase("6F00") || sw.equalsIgnoreCase("6F01")) {
                    status = RES_UNKNOWN; //unknown
                } else {
                    status = RES_BACK_DATA;   //other response
                }
            }
        } else {
            status = RES_IO_FAILED;   //no or too short response
        }
        return status;
    }

    /****************************
     *
     * Public Interface
     *
     */

    /**
     * Interface: String ChangePIN(int pinIndex, String oldPIN, String newPIN)
     * <p>
     * Function:
     * <p>
     * Change the specific PIN
     * <p>
     * Remark:
     * <p>
     * Input: pinIndex: PIN index
     * oldPIN: original PIN code
     * newPIN: new PIN code
     *
     * @return Output: "0":  operation is successful
     * "-12": no power
     * "-3": response data error
     * "-1": IO operation failed
     * "-5": data size error
     * "-14": data parameter error
     */
    public String ChangePIN(int pinIndex, String oldPIN, String newPIN) {
        // Builds len(old)||old||len(new)||new, so old 1234 and new 567890 give 02 1234 03 567890
        // (7 bytes). With the secure channel on, this becomes one encrypted 8-byte block;
        // otherwise it is sent as it is. Returns null when hexToBytes yields null for either input
        // or the block cannot be encrypted.
        byte[] oldPINByte = CardUtil.hexToBytes(oldPIN);
        byte[] newPINByte = CardUtil.hexToBytes(newPIN);
        byte[] pinByte;
        String pinHex;
        String pinHexLength;

        if (oldPINByte == null || newPINByte == null) {
            return null;
        } else {
            pinByte = new byte[oldPINByte.length + newPINByte.length + 2];
            pinByte[0] = (byte) (oldPINByte.length);
            System.arraycopy(oldPINByte, 0, pinByte, 1, oldPINByte.length);
            pinByte[oldPINByte.length + 1] = (byte) (newPINByte.length);
            System.arraycopy(newPINByte, 0, pinByte, 1 + oldPINByte.length + 1, newPINByte.length);
        }

        if (secureChannelEnabled) {
            // The same random must reach both buildPinBlock and appendMac, so it is stored before
            // transmitHex is called; appendMac then consumes it.
            macRandom = randomBytes(4);
            pinHex = buildPinBlock(pinByte, macRandom);
        } else {
            pinHex = CardUtil.bytesToHex(pinByte);
        }

        if (pinHex == null) {
            return null;
        } else {
            pinHexLength = CardUtil.intToHex(pinHex.length() / 2);
        }
        // Instruction 24 with P1 00 and P2 set to the index; ChangePUK sends the same with P1 01.
        return parseStatus(transmitHex("B02400" + CardUtil.intToHex(pinIndex) + pinHexLength + pinHex));
    }

    /**
     * Interface: String ChangePUK(int pukIndex, String oldPUK, String newPUK)
     * <p>
     * Function:
     * <p>
     * Change the specific PUK
     * <p>
     * Remark:
     * <p>
     * Input: pukIndex: PUK index
     * oldPUK: original PUK code
     * newPUK: new PUK code
     *
     * @return Output: "0":  operation is successful
     * "-12": no power
     * "-3": response data error
     * "-1": IO operation failed
     * "-5": data size error
     * "-14": data parameter error
     */
    public String ChangePUK(int pukIndex, String oldPUK, String newPUK) {
        // Same block layout and encryption as ChangePIN, sent with P1 01.
        byte[] oldPUKByte = CardUtil.hexToBytes(oldPUK);
        byte[] newPUKByte = CardUtil.hexToBytes(newPUK);
        byte[] pukByte;
        String pukHex;
        String pukHexLength;

        if (oldPUKByte == null || newPUKByte == null) {
            return null;
        } else {
            pukByte = new byte[oldPUKByte.length + newPUKByte.length + 2];
            pukByte[0] = (byte) (oldPUKByte.length);
            System.arraycopy(oldPUKByte, 0, pukByte, 1, oldPUKByte.length);
            pukByte[oldPUKByte.length + 1] = (byte) (newPUKByte.length);
            System.arraycopy(newPUKByte, 0, pukByte, 1 + oldPUKByte.length + 1, newPUKByte.length);
        }
        if (secureChannelEnabled) {
            macRandom = randomBytes(4);
            pukHex = buildPinBlock(pukByte, macRandom);
        } else {
            pukHex = CardUtil.bytesToHex(pukByte);
        }

        if (pukHex == null) {
            return null;
        } else {
            pukHexLength = CardUtil.intToHex(pukHex.length() / 2);
        }
        return parseStatus(transmitHex("B02401" + CardUtil.intToHex(pukIndex) + pukHexLength + pukHex));
    }

    /**
     * Interface: void CloseSEService()
     * <p>
     * Function:
     * <p>
     * Close SE service
     * <p>
     * Remark:
     * <p>
     * Input: none
     * <p>
     * Output: none
     */
    public void CloseSEService() {
        // The null check lets this run even when OpenSEService never did.
        if (seService != null) {
            seService.closeAll();
        }
    }

    /**
     * Interface: String CreateFile(int fileID, byte fileType, int fileSize, byte readCondition, byte writeCondition, byte deleteCondition)
     * <p>
     * Function:
     * <p>
     * Create specific size of file
     * <p>
     * Remark:
     * <p>
     * Input: fileID: file ID
     * fileType: FILE_TYPE_BINARY (1)
     * FILE_TYPE_RSA_PUB (2)
     * FILE_TYPE_RSA_PRI (3)
     * fileSize: file size in bytes
     * readCondition: read access limitation
     * writeCondition: write access limitation
     * deleteCondition: delete access limitation
     * <p>
     * Output: "0": operation is successful
     * "-12": no power
     * "-18": file is existing
     * "-3": response data error
     * "-5": data size error
     * "-14": data parameter error
     * "-1": IO operation failed
     */
    public String CreateFile(int fileID, byte fileType, int fileSize, byte readCondition, byte writeCondition, byte deleteCondition) {
        // Lc 08 matches the data that follows: a 2-byte ID, a 1-byte type, a 2-byte size and three
        // 1-byte access conditions. fileID and fileSize are cast to short, so only their low 16
        // bits are sent.
        String command = "B0E0000008";
        command = command + CardUtil.shortToHex((short) fileID);
        command = command + CardUtil.byteToHex(fileType);
        command = command + CardUtil.shortToHex((short) fileSize);
        command = command + CardUtil.byteToHex(readCondition);
        command = command + CardUtil.byteToHex(writeCondition);
        command = command + CardUtil.byteToHex(deleteCondition);
        return parseStatus(transmitHex(command));
    }

    /**
     * Interface: String DeleteFile(int fileID)
     * <p>
     * Function:
     * <p>
     * Delete file
     * <p>
     * Remark:
     * <p>
     * Input: fileID: file ID
     * <p>
     * Output: "0": operation is successful
     * "-12": no power
     * "-3": response data error
     * "-5": data size error
     * "-14": data parameter error
     * "-15": file not exist
     * "-1": IO operation failed
     */
    public String DeleteFile(int fileID) {
        // Lc 02 followed by the 2-byte file ID.
        String command = "B004000002";
        command = command + CardUtil.shortToHex((short) fileID);
        return parseStatus(transmitHex(command));
    }

    /**
     * Interface: String GenRSAKeyPair(int bits, int priKeyID, int pubKeyID)
     * <p>
     * Function:
     * <p>
     * Generate RSA key pair in the card
     * <p>
     * Remark:
     * <p>
     * Input: bits: 1024/2048 key size in bits
     * priKeyID: RSA private key file ID
     * pubKeyID: RSA public key file ID
     * <p>
     * Output: "0": operation is successful
     * "-12": no power
     * "-3": response data error
     * "-10": bits is not 1024 or 2048
     * "-5": data size error
     * "-14": data parameter error
     * "-1": IO operation failed
     */
    public String GenRSAKeyPair(int bits, int priKeyID, int pubKeyID) {
        String cData = "";
        // Only 1024 and 2048 are accepted, as P1 01 or 02; anything else returns RES_PARAMETER
        // without sending.
        if (bits == 1024) {
            cData = "01";
        } else if (bits == 2048) {
            cData = "02";
        } else {
            return RES_PARAMETER;
        }
        // Lc 04, then the private and the public key file IDs, two bytes each.
        return parseStatus(transmitHex("B0FB" + cData + "0004" + CardUtil.shortToHex((short) priKeyID) + CardUtil.shortToHex((short) pubKeyID)));
    }

    /**
     * Interface: String[] GetCardInfo()
     * <p>
     * Function:
     * <p>
     * Get card information; with the secure channel on, the session keys are loaded too
     * <p>
     * Remark:
     * <p>
     * Input: none
     * <p>
     * Output: result[0]="0": operation is successful
     * result[0]="-12": no power
     * result[0]="-3": response data error
     * result[0]="-1": IO operation failed
     * result[1]=card information hex string
     */
    public String[] GetCardInfo() {
        String[] str = new String[2];
        // The card-info reply is where macKey and pinKey come from, so MAC checking is off for
        // this exchange and turned back on right after each transmit.
        verifyMacEnabled = false;
        str[1] = transmitHex("B0FF000000");
        verifyMacEnabled = true;
        str[0] = parseStatus(str[1]);
        // On a size error the command is retried with Le taken from characters 2 to 4 of the
        // reply, its second byte, so a reply of 6C40 retries with Le 40.
        if (str[0].equals(RES_DATAIN_SIZE)) {
            verifyMacEnabled = false;
            str[1] = transmitHex("B0FF0000" + str[1].substring(swLength, swLength * 2));
            verifyMacEnabled = true;
            str[0] = parseStatus(str[1]);
            if (str[0].equals(RES_OK)) {
                if (secureChannelEnabled) {
                    // The reply must exceed 64 hex chars: 32 for macKey, then 32 for pinKey, then
                    // card data and SW. The first 20 hex chars of the card data go through
                    // bcdToPhoneNumber and the rest is appended as it is.
                    if (str[1].length() > sessionBlockLength) {
                        macKey = str[1].substring(0, sessionKeyLength);
                        pinKey = str[1].substring(sessionKeyLength, sessionBlockLength);
                        str[1] = str[1].substring(sessionBlockLength, str[1].length() - swLength * 2);
                        str[1] = CardUtil.bcdToPhoneNumber(str[1].substring(0, serialLength)) + str[1].substring(serialLength);
                    } else {
                        str[0] = RES_BACK_DATA;
                        str[1] = null;
                        return str;
                    }
                } else {
                    // Without the secure channel no keys are taken; only the status word is
                    // removed before the same conversion.
                    str[1] = str[1].substring(0, str[1].length() - swLength * 2);
                    str[1] = CardUtil.bcdToPhoneNumber(str[1].substring(0, serialLength)) + str[1].substring(serialLength);
                }
            } else {
                str[1] = null;
            }
        } else if (str[0].equals(RES_OK)) {
            if (secureChannelEnabled) {
                if (str[1].length() > sessionBlockLength) {
                    macKey = str[1].substring(0, sessionKeyLength);
                    pinKey = str[1].substring(sessionKeyLength, sessionBlockLength);
                    str[1] = str[1].substring(sessionBlockLength, str[1].length() - swLength * 2);
                    str[1] = CardUtil.bcdToPhoneNumber(str[1].substring(0, serialLength)) + str[1].substring(serialLength);
                } else {
                    str[0] = RES_BACK_DATA;
                    str[1] = null;
                    return str;
                }
            } else {
                str[1] = str[1].substring(0, str[1].length() - swLength * 2);
                str[1] = CardUtil.bcdToPhoneNumber(str[1].substring(0, serialLength)) + str[1].substring(serialLength);
            }
        } else {
            str[1] = null;
        }

        return str;
    }

    /**
     * Interface: String[] GetFileInfo(int fileID)
     * <p>
     * Function:
     * <p>
     * Get file information
     * <p>
     * Remark:
     * <p>
     * Input: fileID: file ID
     * <p>
     * Output: result[0]="0": operation is successful
     * result[0]="-12": no power
     * result[0]="-3": response data error
     * result[0]="-1": IO operation failed
     * result[1] = file information (8 bytes requested)
     */
    public String[] GetFileInfo(int fileID) {
        // P1P2 carry the file ID and Le 08 asks for 8 bytes; on the secure channel sendApduSecure
        // raises that Le to 16 for the trailer.
        String command = "B0B1" + CardUtil.shortToHex((short) fileID) + "08";
        String[] str = new String[2];
        str[1] = transmitHex(command);
        str[0] = parseStatus(str[1]);
        if (str[0].equals(RES_OK)) {
            str[1] = str[1].substring(0, str[1].length() - (swLength * 2));
        } else {
            str[1] = null;
        }
        return str;
    }

    /**
     * Interface: String[] GetKeyBoardImages(byte pattern)
     * <p>
     * Function:
     * <p>
     * Get monkey keyboard images
     * <p>
     * Remark:
     * <p>
     * Input: pattern: monkey keyboard pattern id
     * <p>
     * Output: null: operation is fully failed
     * not null: operation is success
     */
    public String[] GetKeyBoardImages(byte pattern) {
        String[] images = new String[pattern == PATTERN_DIGIT ? 10 : 36];
        String result = "";
        RSAPrivateKey priKey = null;
        RSAPublicKey pubKey = null;
        try {
            // A fresh 1024-bit RSA pair is made on each call; the card receives its public
            // modulus, and the reply is decrypted here with the matching private key.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            KeyPair kp = kpg.generateKeyPair();
            priKey = (RSAPrivateKey) kp.getPrivate();
            pubKey = (RSAPublicKey) kp.getPublic();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Round-trips the modulus through decimal into hex; the loop left-pads it to 256 hex chars
        // (128 bytes) one 0 at a time, so a 255-char value gains a single leading 0.
        BigInteger tmpInt = new BigInteger(pubKey.getModulus().toString(), 10);
        String modulus = tmpInt.toString(16).toUpperCase();
        if (modulus != null) {
            while (modulus.length() / 2 < 128) {
                modulus = "0" + modulus;
            }
        }
        // Class 90 does not match the B0 mask in sendApdu, so this command keeps its CLA under
        // status 1.
        String apdu = "90D3" + CardUtil.byteToHex(pattern) + "01828201" + modulus;
        result = transmitHex(apdu);
        if (parseStatus(result).equals(RES_OK)) {
            byte[] encryptResult = null;
            byte[] decryptResult;
            try {
                // PKCS#1 decryption of the reply without its status word; any failure returns
                // null.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, priKey);
                encryptResult = CardUtil.hexToBytes(result.substring(0, result.length() - swLength * 2));
                decryptResult = cipher.doFinal(encryptResult);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            result = "";
            // Values 0 to 9 become '0' to '9' (+0x30) and larger values become letters (+0x37), so
            // 10 gives 'A' and 35 gives 'Z'.
            for (int i = 0; i < decryptResult.length; i++) {
                if (decryptResult[i] >= 0x00 && decryptResult[i] <= 0x09) {
                    result = result + (char) (decryptResult[i] + 0x30);
                } else {
                    result = result + (char) (decryptResult[i] + 0x37);
                }
            }
            CaptchaImage ci;
            ci = CaptchaImage.getInstance();
            // The character string is handed to CaptchaImage.renderEachChar, whose result is
            // returned.
            return ci.renderEachChar(result);
        }
        return null;
    }

    /**
     * Interface: String GetPINTryCount(int pinIndex)
     * <p>
     * Function:
     * <p>
     * Get PIN try count
     * <p>
     * Remark:
     * <p>
     * Input: pinIndex: PIN index
     * <p>
     * Output: one hex digit: remaining try count from status 63Cx
     * "-3": response data error
     * "-12": no power
     * "-1": IO operation failed
     * "-5": data size error
     * "-14": data parameter error
     * "-99": function not support
     */
    public String GetPINTryCount(int pinIndex) {
        // B0 20 with P1 01, P2 set to the index and Le 00; a 63Cx reply makes parseStatus return
        // x, and Le 0 is not enlarged by sendApduSecure.
        return parseStatus(transmitHex("B02001" + CardUtil.intToHex(pinIndex) + "00"));
    }

    /**
     * Interface: String GetPUKTryCount(int pukIndex)
     * <p>
     * Function:
     * <p>
     * Get PUK try count
     * <p>
     * Remark:
     * <p>
     * Input: pukIndex: PUK index
     * <p>
     * Output: one hex digit: remaining try count from status 63Cx
     * "-3": response data error
     * "-12": no power
     * "-1": IO operation failed
     * "-5": data size error
     * "-14": data parameter error
     * "-99": function not support
     */
    public String GetPUKTryCount(int pukIndex) {
        // Same exchange as GetPINTryCount, but with instruction 2C.
        return parseStatus(transmitHex("B02C01" + CardUtil.intToHex(pukIndex) + "00"));
    }

    /**
     * Interface: void OpenSEService(Context ctx, String aid, String pin, int pinStatus, SCSupported listener)
     * <p>
     * Function:
     * <p>
     * Open SE service
     * <p>
     * Remark:
     * <p>
     * Input: aid: for selecting the corresponding applet
     * pin: for checkpin, first 6 characters without spaces
     * pinStatus: 0 uses the default pin "000000"
     * listener: informed whether the service is supported
     * <p>
     * Output: none
     */
    public void OpenSEService(Context ctx, String aid, String pin, int pinStatus, SCSupported listener) {
        // Stores what initSeService needs; every other call depends on the seService and
        // serviceReady produced here, so this must run first.
        context = ctx;
        serviceName = aid;
        userPin = pin;
        scSupportedListener = listener;
        // Spaces are removed before counting, so " 12 34 5678" gives 123456; pinStatus 0, null, or
        // fewer than 6 non-space characters fall back to 000000.
        if (pinStatus == 0 || pin == null || pin.replace(" ", "").length() < 6) {
            userPin = "000000";
        } else {
            userPin = pin.replace(" ", "").substring(0, 6);
        }

        // The listener is reached through a message posted to eventHandler, not directly from the
        // OtiManager callback.
        initSeService();
    }

    /**
     * Interface: String[] RSAPriKeyCalc(String data, int hashType, int fileID)
     * <p>
     * Function:
     * <p>
     * Private key calculation by card
     * <p>
     * Remark:
     * <p>
     * Input: data: data buffer input from SE
     * hashType: RSA_FULL_BLOCK (0): data used as is
     * RSA_HASH_SHA1 (1): SHA-1 DigestInfo prefix added
     * RSA_HASH_SHA256 (2): SHA-256 DigestInfo prefix added
     * RSA_HASH_SHA512 (3): SHA-512 DigestInfo prefix added
     * fileID: RSA private key file ID
     * <p>
     * Output: result[0]="0": operation is successful
     * result[0]="-12": no power
     * result[0]="-3": response data error
     * result[0]="-1": IO operation failed
     * <p>
     * result[1] = data calculated by card
     */
    public String[] RSAPriKeyCalc(String srcHex, int hashType, int fileID) {
        // Puts the 2-byte file ID (and, for the SHA types, the DigestInfo prefix) in front of
        // srcHex and sends it with instruction F9. P1 is 00 for RSA_FULL_BLOCK and 01 otherwise. A
        // 32-byte SHA-256 digest gives 2 + 19 + 32 = 53 bytes, sent as a single command with P2 00
        // and Lc 35.
        String paddingData, fullBlock;
        String[] str = new String[2];
        if (hashType == RSA_FULL_BLOCK) {
            fullBlock = "00";
            paddingData = CardUtil.shortToHex((short) fileID) + srcHex;
        } else {
            fullBlock = "01";
            if (hashType == RSA_HASH_SHA1) {
                paddingData = CardUtil.shortToHex((short) fileID) + SHA1_PREFIX + srcHex;
            } else if (hashType == RSA_HASH_SHA256) {
                paddingData = CardUtil.shortToHex((short) fileID) + SHA256_PREFIX + srcHex;
            } else if (hashType == RSA_HASH_SHA512) {
                paddingData = CardUtil.shortToHex((short) fileID) + SHA512_PREFIX + srcHex;
            } else {
                // RSA_HASH_OTHERS, or any other unlisted value, gets P1 01 but no prefix.
                paddingData = CardUtil.shortToHex((short) fileID) + srcHex;
            }
        }

        // Chunking as in hashCommand: P2 01 for the first 247 bytes, 02 for each middle piece, 03
        // for the last, with the file ID counted in the first chunk; 300 bytes of data plus the ID
        // (302) go as 247 (01) and 55 (03).
        if (paddingData.length() / 2 > maxDataLength) {
            int data_size = paddingData.length() / 2;
            str[1] = transmitHex("B0F9" + fullBlock + "01" + CardUtil.intToHex(maxDataLength) + paddingData.substring(0, maxDataLength * 2));
            str[0] = parseStatus(str[1]);
            if (str[0].equals(RES_OK)) {
                data_size = data_size - maxDataLength;
                paddingData = paddingData.substring(maxDataLength * 2);
                while (true) {
                    if (data_size > maxDataLength) {
                        str[1] = transmitHex("B0F9" + fullBlock + "02" + CardUtil.intToHex(maxDataLength) + paddingData.substring(0, maxDataLength * 2));
                        str[0] = parseStatus(str[1]);
                        if (str[0].equals(RES_OK)) {
                            data_size = data_size - maxDataLength;
                            paddingData = paddingData.substring(maxDataLength * 2);
                        } else {
                            str[1] = null;
                            return str;
                        }
                    } else {
                        str[1] = transmitHex("B0F9" + fullBlock + "03" + CardUtil.intToHex(paddingData.length() / 2) + paddingData);
                        break;
                    }
                }
            } else {
                str[1] = null;
                return str;
            }
        } else {
            str[1] = transmitHex("B0F9" + fullBlock + "00" + CardUtil.intToHex(paddingData.length() / 2) + paddingData);
        }
        str[0] = parseStatus(str[1]);
        if (str[0].equals(RES_OK)) {
            str[1] = str[1].substring(0, str[1].length() - swLength * 2);
        } else {
            str[1] = null;
        }
        return str;
    }

    /**
     * Interface: String[] RSAPubKeyCalc(String data, int fileID)
     * <p>
     * Function:
     * <p>
     * Encrypt data by public key
     * <p>
     * Remark:
     * <p>
     * Input: data: data buffer input from SE
     * fileID: RSA public key file ID
     * <p>
     * Output: result[0]="0": operation is successful
     * result[0]="-12": no power
     * result[0]="-3": response data error
     * result[0]="-1": IO operation failed
     * <p>
     * result[1] = data encrypted by card
     */
    public String[] RSAPubKeyCalc(String pubData, int fileID) {
        // Same chunking as RSAPriKeyCalc, with P1 fixed at 00 and no digest prefix; the 2-byte
        // file ID leads the data.
        String paddingData = CardUtil.shortToHex((short) fileID) + pubData;
        String[] str = new String[2];
        if (paddingData.length() / 2 > maxDataLength) {
            int data_size = paddingData.length() / 2;
            str[1] = transmitHex("B0F9" + "0001" + CardUtil.intToHex(maxDataLength) + paddingData.substring(0, maxDataLength * 2));
            str[0] = parseStatus(str[1]);
            if (str[0].equals(RES_OK)) {
                paddingData = paddingData.substring(maxDataLength * 2);
                data_size = data_size - maxDataLength;
                while (true) {
                    if (data_size > maxDataLength) {
                        str[1] = transmitHex("B0F9" + "0002" + CardUtil.intToHex(maxDataLength) + paddingData.substring(0, maxDataLength * 2));
                        str[0] = parseStatus(str[1]);
                        if (str[0].equals(RES_OK)) {
                            data_size = data_size - maxDataLength;
                            paddingData = paddingData.substring(maxDataLength * 2);
                        } else {
                            str[1] = null;
                            return str;
                        }
                    } else {
                        str[1] = transmitHex("B0F9" + "0003" + CardUtil.intToHex(paddingData.length() / 2) + paddingData);
                        break;
                    }
                }
            } else {
                str[1] = null;
                return str;
            }
        } else {
            str[1] = transmitHex("B0F9" + "0000" + CardUtil.intToHex(paddingData.length() / 2) + paddingData);
        }

        str[0] = parseStatus(str[1]);
        if (str[0].equals(RES_OK)) {
            str[1] = str[1].substring(0, str[1].length() - swLength * 2);
        } else {
            str[1] = null;
        }

        return str;
    }

    /**
     * Interface: String[] ReadFile(int fileID, int offset, int size)
     * <p>
     * Function:
     * <p>
     * Read binary file
     * <p>
     * Remark:
     * <p>
     * Input: fileID: file ID
     * offset: offset address
     * size: data size
     * <p>
     * Output: result[0]="0": operation is successful
     * result[0]="-12": no PIN power
     * result[0]="-3": response data error
     * result[0]="-5": data_size error
     * result[0]="-1": IO operation failed
     * result[1]= result
     */
    public String[] ReadFile(int fileID, int offset, int length) {
        // Selects the file first, then reads in 247-byte pieces from offset upward; length 600 at
        // offset 0 reads 247 at 0, 247 at 247 and 106 at 494. The data of all pieces is joined
        // without status words, and any failing step returns its status with null data.
        String command = "B0A4000C02" + CardUtil.shortToHex((short) fileID);
        String[] str = new String[2];
        str[0] = parseStatus(str[1] = transmitHex(command));

        if (!str[0].equals(RES_OK)) {
            str[1] = null;
            return str;
        } else {
            String allResult = "";
            while (true) {
                if (length > maxDataLength) {
                    // The offset travels in P1P2 as 2 bytes; each read is header-only, so on the
                    // secure channel sendApduSecure adds 8 to its Le.
                    str[0] = parseStatus(str[1] = transmitHex("B0B0" + CardUtil.shortToHex((short) offset) + CardUtil.intToHex(maxDataLength)));
                    if (str[0].equals(RES_OK)) {
                        allResult = allResult + str[1].substring(0, str[1].length() - swLength * 2);
                        length = length - maxDataLength;
                        offset = offset + maxDataLength;
                    } else {
                        str[1] = null;
                        return str;
                    }
                } else {
                    str[0] = parseStatus(str[1] = transmitHex("B0B0" + CardUtil.shortToHex((short) offset) + CardUtil.intToHex(length)));
                    if (str[0].equals(RES_OK)) {
                        break;
                    }
                    str[1] = null;
                    return str;
                }
            }
            allResult = allResult + str[1].substring(0, str[1].length() - swLength * 2);
            str[1] = allResult;
        }

        return str;
    }

    /**
     * Interface: String[] SHA1Calc(String data)
     * <p>
     * Function:
     * <p>
     * SHA-1 calculation by card
     * <p>
     * Remark:
     * <p>
     * Input: data: data buffer input from card
     * <p>
     * Output: result[0]="0": operation is successful
     * result[0]="-12": no power
     * result[0]="-3": response data error
     * result[0]="-1": IO operation failed
     * <p>
     * result[1] = SHA-1
     */
    public String[] SHA1Calc(String srcHex) {
        // Sends srcHex through hashCommand's chunked exchange with P1 01.
        return hashCommand(srcHex, "01");
    }

    /**
     * Interface: String[] SHA256Calc(String data)
     * <p>
     * Function:
     * <p>
     * SHA-256 calculation by card
     * <p>
     * Remark:
     * <p>
     * Input: data: data buffer input from SE
     * <p>
     * Output: result[0]="0": operation is successful
     * result[0]="-12": no power
     * result[0]="-3": response data error
     * result[0]="-1": IO operation failed
     * <p>
     * result[1] = SHA-256
     */
    public String[] SHA256Calc(String srcHex) {
        // Same chunked exchange with P1 02.
        return hashCommand(srcHex, "02");
    }

    /**
     * Interface: String SelectFile(int fileID)
     * <p>
     * Function:
     * <p>
     * Select file by file ID
     * <p>
     * Remark:
     * <p>
     * Input: fileID: file ID
     * <p>
     * Output: "0": operation is successful
     * "-12": no power
     * "-3": response data error
     * "-15": file not exist
     * "-1": IO operation failed
     */
    public String SelectFile(int fileID) {
        // The same select command that ReadFile and WriteFile send before they touch a file.
        return parseStatus(transmitHex("B0A4000C02" + CardUtil.shortToHex((short) fileID)));
    }

    /**
     * Interface: String SendAPDU(String apdu)
     * <p>
     * Function:
     * <p>
     * Send apdu command to card without appending mac and checking mac when receive
     * <p>
     * Remark:
     * <p>
     * Input: apdu: apdu command, spaces are removed
     * <p>
     * Output: card response hex string, null on failure
     * throws an exception when the card type is not supported or the command is larger than 247 bytes
     */
    public String SendAPDU(String command) throws Exception {

        // Allowed only when seService reports status 1, where sendApdu turns the secure channel
        // off and rewrites B0-class CLAs to 80; seService is used directly, so OpenSEService must
        // have run.
        if (seService.getStatus() != 1) {
            throw new Exception("Only Java card supported");
        }
        String commandHex = command.toUpperCase().replace(" ", "");
        // Here the 247 limit covers the whole command, header included.
        if (commandHex.length() / 2 > 247) {
            throw new Exception("The Lc of APDU command can not be larger than 247");
        } else {
            return transmitHex(commandHex);
        }
    }

    /**
     * Interface: String UnlockPIN(int pinIndex, String puk, String newPin)
     * <p>
     * Function:
     * <p>
     * Unlock the PIN
     * <p>
     * Remark:
     * <p>
     * <p>
     * Input: pinIndex: PIN index
     * puk: PUK code
     * newPin: new PIN code
     * <p>
     * Output: "0":  operation is successful
     * "-12": no power
     * "-3": response data error
     * "-1": IO operation failed
     * "-5": data size error
     * "-14": data parameter error
     */
    public String UnlockPIN(int pinIndex, String pukHex, String newPinHex) {
        // Same block layout as ChangePIN, with the PUK and then the new PIN, each length-prefixed;
        // sent as B0 2C 00 with P2 set to the index.
        byte[] oldPUKByte = CardUtil.hexToBytes(pukHex);
        byte[] newPINByte = CardUtil.hexToBytes(newPinHex);
        byte[] pinByte;
        String pinHex;
        String pinHexLength;

        if (oldPUKByte == null || newPINByte == null) {
            return null;
        } else {
            pinByte = new byte[oldPUKByte.length + newPINByte.length + 2];
            pinByte[0] = (byte) (oldPUKByte.length);
            System.arraycopy(oldPUKByte, 0, pinByte, 1, oldPUKByte.length);
            pinByte[oldPUKByte.length + 1] = (byte) (newPINByte.length);
            System.arraycopy(newPINByte, 0, pinByte, 1 + oldPUKByte.length + 1, newPINByte.length);
        }

        if (secureChannelEnabled) {
            macRandom = randomBytes(4);
            pinHex = buildPinBlock(pinByte, macRandom);
        } else {
            pinHex = CardUtil.bytesToHex(pinByte);
        }

        if (pinHex == null) {
            return null;
        } else {
            pinHexLength = CardUtil.intToHex(pinHex.length() / 2);
        }
        return parseStatus(transmitHex("B02C00" + CardUtil.intToHex(pinIndex) + pinHexLength + pinHex));
    }

    /**
     * Interface: String VerifyPIN(int pinIndex, String pinCode)
     * <p>
     * Function:
     * <p>
     * Verify PIN code for setting card status.
     * <p>
     * Remark:
     * <p>
     * Input: pinIndex: PIN index
     * pinCode: PIN code
     * <p>
     * Output: "0":  operation is successful
     * "-12": no power
     * "-3": response data error
     * "-1": IO operation failed
     * "-5": data size error
     * "-14": data parameter error
     */
    public String VerifyPIN(int pinIndex, String pinCode) {

        String pinHex;
        byte[] pinByte;
        String pinHexLength;

        // Only the secure path uses the length-prefixed block; the plain path sends pinCode
        // unchanged, so its Lc is pinCode's byte count (123456 gives Lc 03).
        byte[] oldPUKByte = CardUtil.hexToBytes(pinCode);
        if (oldPUKByte == null) {
            return null;
        } else {
            pinByte = new byte[oldPUKByte.length + 1];
            pinByte[0] = (byte) (oldPUKByte.length);
            System.arraycopy(oldPUKByte, 0, pinByte, 1, oldPUKByte.length);
        }

        if (secureChannelEnabled) {
            macRandom = randomBytes(4);
            // The random is stored before sending so that appendMac reuses it for this command's
            // sequence value.
            pinHex = buildPinBlock(pinByte, macRandom);
            pinHexLength = CardUtil.intToHex(pinHex.length() / 2);
            return parseStatus(transmitHex("B02000" + CardUtil.intToHex(pinIndex) + pinHexLength + pinHex));
        } else {
            pinHex = pinCode;
            pinHexLength = CardUtil.intToHex(pinHex.length() / 2);
            return parseStatus(transmitHex("B02000" + CardUtil.intToHex(pinIndex) + pinHexLength + pinHex));
        }
    }

    /**
     * Interface: String VerifyPinByKeyBoard(byte[] encryResult)
     * <p>
     * Function:
     * <p>
     * Verify PIN with the encrypted result of the keyboard input
     * <p>
     * Input: encryResult: encryResult buffer
     * <p>
     * Output: "0": operation is successful
     * "-12": no power
     * "-3": response data error
     * "-15": file not exist
     * "-1": IO operation failed
     */
    public String VerifyPinByKeyBoard(byte[] encryResult) {
        // Sends the keyboard result as the data of 90 D2 00 00, with Lc set to its length; null
        // input returns null without sending.
        if (encryResult == null) {
            return null;
        } else {
            String command = "90D2" + "0000" + CardUtil.intToHex(encryResult.length) + CardUtil.bytesToHex(encryResult);
            String response = transmitHex(command);
            return parseStatus(response);
        }
    }

    /**
     * Interface: String WriteFile(int fileID, int offset, String data)
     * <p>
     * Function:
     * <p>
     * Write binary file
     * <p>
     * Remark:
     * <p>
     * Input: fileID: file ID
     * offset: offset address
     * data: data buffer input from SE
     * <p>
     * Output: "0": operation is successful
     * "-12": no power
     * "-3": response data error
     * "-5": data size error
     * "-14": data parameter error
     * "-15": file not exist
     * "-1": IO operation failed
     */
    public String WriteFile(int fileID, int offset, String data) {

        // Selects the file, then writes data in 247-byte pieces at increasing offsets; 500 bytes
        // at offset 16 write 247 at 16, 247 at 263 and 6 at 510. Returns the first failing status
        // as soon as it appears. Empty data still sends one final command with no data bytes.
        String result = parseStatus(transmitHex("B0A4000C02" + CardUtil.shortToHex((short) fileID)));

        if (!result.equals(RES_OK)) {
            return result;
        } else {
            while (true) {
                if (data.length() / 2 > maxDataLength) {
                    result = parseStatus(transmitHex("B0D6" + CardUtil.shortToHex((short) offset) + CardUtil.intToHex(maxDataLength) + data.substring(0, maxDataLength * 2)));
                    if (result.equals(RES_OK)) {
                        data = data.substring(maxDataLength * 2);
                        offset = offset + maxDataLength;
                    } else {
                        return result;
                    }
                } else {
                    result = parseStatus(transmitHex("B0D6" + CardUtil.shortToHex((short) offset) + CardUtil.intToHex(data.length() / 2) + data));
                    return result;
                }
            }
        }
    }

    /**
     * Reads the channel kind from seService, so it throws NullPointerException if OpenSEService
     * has not run.
     */
    public int getOtiType() {
        return seService.getChannel();
    }

    public String getSDKVersion() {
        return "Android SDK for MobileID v1.1.6";
    }

    /**
     * These setters change static switches on OtiManager, which are shared by the whole process
     * rather than held per Card.
     */
    public void setADNUsed(boolean used) {
        OtiManager.setEnableAdn(used);
    }

    public void setCSUsed(boolean used) {
        OtiManager.setEnableSim(used);
    }

    public void setOMAUsed(boolean used) {
        OtiManager.setEnableOti(used);
    }

    /**
     * Sets the static CardUtil.debugEnabled flag.
     */
    public void setPrintLog(boolean log) {
        CardUtil.debugEnabled = log;
    }

    public void setSMSUsed(boolean used) {
        OtiManager.setEnableSms(used);
    }

    /**
     * Runs one exchange off the calling thread and posts the reply to the handler as MSG_BYTES_OK
     * or MSG_BYTES_FAIL. Unlike sendApdu, it neither checks serviceReady nor applies the status-1
     * CLA rewrite.
     */
    private class SendApduThread extends Thread {
        private Handler alertHandler;
        private byte[] apdu;

        public SendApduThread(Handler handler, byte[] param) {
            this.alertHandler = handler;
            this.apdu = param;
        }

        public void run() {

            // Default FAIL message, replaced on every path below.
            Message msg = Message.obtain(alertHandler, MSG_BYTES_FAIL);
            byte[] response;

            if (!secureChannelEnabled) {
                response = transmitRaw(apdu);
                if (response == null) {
                    msg = Message.obtain(alertHandler, MSG_BYTES_FAIL, response);
                } else {
                    msg = Message.obtain(alertHandler, MSG_BYTES_OK, response);
                }
            } else {
                try {
                    // A null reply from sendApduSecure still posts MSG_BYTES_OK; only an exception
                    // posts FAIL.
                    response = sendApduSecure(apdu);
                    msg = Message.obtain(alertHandler, MSG_BYTES_OK, response);
                } catch (Exception e) {
                    Log.e("OTI", "sendAPDU Thread error!");
                    msg = Message.obtain(alertHandler, MSG_BYTES_FAIL, null);
                }
            }

            // Handled on the handler's Looper, where eventHandler passes the bytes to
            // bytesCallback.
            msg.sendToTarget();
        }
    }
}
