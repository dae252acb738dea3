/*
 * Static helpers for talking to a SIM-side applet: converting between bytes and hex, BCD and
 * character forms, building SELECT and wrapped command APDUs, reading status words from responses,
 * and probing the phone for smart-card services, per-slot SIM readiness and subscriber IDs. Most
 * conversions go through bytesToHex and hexToBytes, so hex strings are the common form passed
 * between them. Some results are left in shared static fields: getSimReadyState fills
 * subscriberIds and isOtiCard fills cardId, so callers read those fields only after the matching
 * call. Debug output goes through logDebug and appears only while debugEnabled is true.
 */
package com.lanbemex.sms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class CardUtil {
	public static final String APPLET_AID = "A000000701000104000601";
	
	/**
	 * Status words are compared as four uppercase hex digits, the form getStatusWord returns.
	 */
	public static final String SW_SUCCESS = "9000";
	public static final String SW_CLA_NOT_SUPPORTED = "6E00";
	public static final String SW_INCORRECT_P1P2 = "6A86";
	public static final String SW_WRONG_LENGTH = "6700";
	public static final String SW_INCORRECT_DATA = "6A80";

	public static final String LOG_TAG = "OTI";

	public static final String OTI_AID_PREFIX = "4F5449"; // OTI
	public static final String OTI_AID_FULL = "4F54492D4A4353"; // OTI-JCS
	
	public static byte[] dataBytes = {
			(byte) 0x91, (byte) 0xb0, (byte) 0x55, (byte) 0xaa, (byte) 0x1a };

	/**
	 * Gates logDebug and so every debug line in this class, including those from logMethodNames.
	 */
	public static boolean debugEnabled = false;
	public static final int MODE_SIM=0;
	public static final int MODE_USIM=1;
	public static final int MODE_ISIM=2;
	
	private static final String SELECT_HEADER = "01A40400";
	private static final String DEFAULT_AID = "A000000018475041432D31";
	private static final byte PROPRIETARY_CLA = (byte)0xff;
	
	/**
	 * Filled by getSimReadyState as {slot 0, slot 1}; either entry may be null.
	 */
	public static String[] subscriberIds;
	public static int simStatus;
	
	/**
	 * Stays empty until isOtiCard sees a response with more than three fields, then holds the
	 * value from the most recent such response.
	 */
	public static String cardId = "";
	/**
	 * Adding 256 maps negative bytes to 128–255, e.g. (byte)0xAB is -85 and becomes 171, giving
	 * lowercase "ab"; a single digit gets a leading zero, so the output is always two characters.
	 */
	public static String byteToHex(byte nibble) {
		int intNibble=0x00;
		
		if (nibble < 0) {
			intNibble = 256 + nibble;
		} else {
			intNibble = nibble;
		}
		
		String hexValue = Integer.toString(intNibble, 16);
		if (hexValue.length() < 2) {
			hexValue = "0" + hexValue;
		}
		return hexValue;
	}
	
	/**
	 * Same mapping for an int; inputs from -256 to 255 give exactly two digits, e.g. 8 gives "08".
	 * The output is lowercase, which hexToBytes still accepts.
	 */
	public static String intToHex(int nibble) {
		int intNibble=0x00;
		
		if (nibble < 0) {
			intNibble = 256 + nibble;
		} else {
			intNibble = nibble;
		}
		
		String hexValue = Integer.toString(intNibble, 16);
		if (hexValue.length() < 2) {
			hexValue = "0" + hexValue;
		}
		return hexValue;
	}	
	
	/**
	 * Returns str unchanged when the delimiter does not occur.
	 */
	public static String substringBefore(String str,String delimiter){
		String result=str;
		int index=str.indexOf(delimiter);
		if(index>-1){
			result=str.substring(0, index);
		}
		return result;
	}
	
	/**
	 * Adds 65536 for negative shorts and left-pads to four digits, e.g. -1 becomes "ffff" and 10
	 * becomes "000a".
	 */
	public static String shortToHex(short nibble) {
		int intNibble=0x00;
		
		if (nibble < 0) {
			intNibble = 65536 + nibble;
		} else {
			intNibble = nibble;
		}
		
		String hexValue = Integer.toString(intNibble, 16);
		while (hexValue.length() < 4) {
			hexValue = "0" + hexValue;
		}
		return hexValue;
	}
	
	/**
	 * getMethods includes inherited public methods; each name is logged, followed by one "==>"
	 * line per parameter type.
	 */
	public static void logMethodNames(Class<?> cls) {
		Method m[] = cls.getMethods();
		for (int i = 0; i < m.length; i++) {
			logDebug(m[i].getName());
			Class<?> pt[] = m[i].getParameterTypes();	
			for (int j = 0; j < pt.length; j++) {
				logDebug("==>" + pt[j].getName());
			}
		}		
	}
	
	/**
	 * Logs at warning level whatever debugEnabled is set to, one frame per line.
	 */
	public static void logStackTrace(StackTraceElement[] elements) {
		for (StackTraceElement ste : elements) {
			Log.w(LOG_TAG, ste.toString());
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, so each
	 * catch falls through to the next candidate; the result is true as soon as one of the three
	 * packages is found, checked in the order shown.
	 */
	public static boolean hasSmartCardService(Context context) {
		boolean hasSmartCard=false;
		try {
			logDebug("check android.smartcard");
			context.getPackageManager().getPackageInfo("android.smartcard", 0);
			hasSmartCard=true;
		} catch (PackageManager.NameNotFoundException e) {		    		    
		    try {
		    	logDebug("check org.simalliance.openmobileapi.service");
		    	context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0);
		    	hasSmartCard=true;
		    } catch (PackageManager.NameNotFoundException e2) {
		    	try {
		    		logDebug("check com.sonyericsson.smartcard");
		    		context.getPackageManager().getPackageInfo("com.sonyericsson.smartcard", 0);
		    		hasSmartCard=true;
		    	} catch (PackageManager.NameNotFoundException e3) {
		    		hasSmartCard=false;
		    	}
		    }
		}
		return hasSmartCard;
	}
	
	/**
	 * Resolves the method on the runtime class of the TelephonyManager, so a method that exists
	 * only on a device-specific subclass can still be found. The returned value is parsed as an
	 * int and compared with SIM_STATE_READY. Any failure, such as a missing method, is rethrown as
	 * a plain Exception carrying methodName, which lets getSimReadyState fall back to the next
	 * method name.
	 */
	private static boolean isSimReadyForSlot(Context context, String methodName, int slotId) throws Exception {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
		boolean isReady = false;

		try {
			Method getSimState = Class.forName(tm.getClass().getName()).getMethod(methodName, new Class[] { int.class });
			Object ret = getSimState.invoke(tm, slotId);

			if (ret != null) {
				isReady = Integer.parseInt(ret.toString()) == TelephonyManager.SIM_STATE_READY;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(methodName);
		}
		return isReady;
	}
	
	/**
	 * Tests the response through its hex form: true when it starts with OTI_AID_PREFIX. As a side
	 * effect it splits that same hex on "2D" and stores the fourth field in cardId, even when the
	 * prefix does not match.
	 */
	public static boolean isOtiCard(byte[] returnData) {
		logDebug("Card Found=" + bytesToHex(returnData));
		logDebug(new String(returnData));
		String[] parts=bytesToHex(returnData).split("2D");

		if(parts.length>3){
			// the fourth '-' separated field is the card id
			cardId=parts[3];
		}
		if(bytesToHex(returnData).startsWith(OTI_AID_PREFIX)){
			return true;
		} else{
			return false;
		}
	}	
	
	public static byte[] buildDefaultSelect(){
		return buildSelectApdu(DEFAULT_AID);
	}
	
	/**
	 * Builds SELECT_HEADER, then the AID length in bytes as two uppercase hex digits, then the AID
	 * itself; the 22-character DEFAULT_AID gives length 11, written "0B". An odd-length AID makes
	 * the whole string odd, so hexToBytes returns null.
	 */
	public static byte[] buildSelectApdu(String aidHex) {
		String apdu = SELECT_HEADER + String.format("%02X", aidHex.length()/ 2 )+ aidHex;
		return CardUtil.hexToBytes(apdu);
	}	
	
	/**
	 * Without a six-character AID the command comes back as an unchanged copy. Otherwise four
	 * bytes are prepended: PROPRIETARY_CLA and the three AID bytes, e.g. AID "A1B2C3" and a 5-byte
	 * command give 9 bytes starting FF A1 B2 C3.
	 */
	public static byte[] buildWrappedApdu(String AID,byte[] data) {
		if(TextUtils.isEmpty(AID) || AID.length()!=6){
			byte[] rawData=new byte[data.length];
			System.arraycopy(data, 0, rawData, 0, data.length);
			return rawData;
		}
		byte[] midStr = CardUtil.hexToBytes(AID);
		
		byte[] rawData=new byte[data.length + 4];
		rawData[0] = PROPRIETARY_CLA;
		rawData[1] = midStr[0];
		rawData[2] = midStr[1];
		rawData[3] = midStr[2];
		System.arraycopy(data, 0, rawData, 4, data.length);
		return rawData;
	}
	
	/**
	 * Masking widens each nibble to a positive int before the shift, so sign extension cannot leak
	 * in; 0x21 becomes 0x12 and 0xF1 becomes 0x1F.
	 */
	public static byte swapNibbles(byte bcd) {
		return (byte)(((bcd & 0xf0) >> 4) | ((bcd & 0x0f) << 4));
	}
	
	/**
	 * Returns a bit mask: 1 when slot 0 is ready plus 2 when slot 1 is ready, so both ready gives
	 * 3 and none gives 0. The standard single-SIM check sets the first bit, but a successful
	 * reflective call for slot 0 replaces that bit. The vendor "Gemini" names are tried before the
	 * plain getSimState(int); if both throw, slot 1 counts as not ready. Also stores both slots'
	 * subscriber IDs in subscriberIds.
	 */
	public static int getSimReadyState(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
		boolean simReady2=false;
		int status=0;
		if(tm.getSimState() == TelephonyManager.SIM_STATE_READY){
			status=status + 1;
		}
		

		// for dual sim
		try {
			status=isSimReadyForSlot(context,"getSimStateGemini",0) ? 1 : 0;
			simReady2=isSimReadyForSlot(context,"getSimStateGemini",1);
		} catch (Exception e) {
			try{
				status=isSimReadyForSlot(context,"getSimState",0) ? 1 : 0;
				simReady2=isSimReadyForSlot(context,"getSimState",1);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// Defaults to the standard subscriber ID; if the Gemini call for slot 0 succeeds but the
		// slot 1 call throws, slot 0 keeps the Gemini value and slot 1 stays null.
		String subscriberId=tm.getSubscriberId();
		String subscriberId2=null;
		try {
			subscriberId=getSubscriberIdForSlot(context,"getSubscriberIdGemini",0);
			subscriberId2=getSubscriberIdForSlot(context,"getSubscriberIdGemini",1);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		subscriberIds=new String[]{subscriberId,subscriberId2};
		if (simReady2) {
			status=status + 2;
		}
		logDebug("SIM Ready State=" + status);
		return status;
	}
	
	/**
	 * Returns the whole SELECT command for DEFAULT_AID as uppercase hex, with the header and
	 * length byte included.
	 */
	public static String getDefaultAidHex(){
		byte[] apdu=buildDefaultSelect();
		return CardUtil.bytesToHex(apdu);
	}
	
	/**
	 * Uses the same reflective lookup as isSimReadyForSlot; a null result stays null, anything
	 * else goes through String.valueOf, and any failure becomes an Exception carrying methodName.
	 */
	private static String getSubscriberIdForSlot(Context context, String methodName, int slotId) throws Exception {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);

		String subscriberId = null;
		try {
			Method getSubscriberId = Class.forName(tm.getClass().getName()).getMethod(methodName,
					new Class[] { int.class });
			Object result = getSubscriberId.invoke(tm, slotId);
			if(result!=null){
				subscriberId=String.valueOf(result);
			}
		} catch (Exception e) {
			throw new Exception(methodName);
		}
		return subscriberId;
	}
	
	/**
	 * Takes the last two bytes, e.g. a response ending 90 00 gives "9000"; null gives null, and a
	 * response shorter than two bytes gives "0000".
	 */
	public static String getStatusWord(byte[] resultBytes) {
		if(resultBytes==null)
			return null;
		byte[] sw = new byte[2];
		if ((resultBytes != null) && (resultBytes.length >= 2)) {
			sw[0] = resultBytes[(resultBytes.length - 2)];
			sw[1] = resultBytes[(resultBytes.length - 1)];
		}
		return bytesToHex(sw);
	}
	
	/**
	 * Each pair of characters becomes one byte through Character.digit, so upper and lower case
	 * both work; an odd-length string throws at charAt, and the catch turns that into null.
	 */
	public static byte[] hexToBytes(String s) {
		if(s==null){
			return null;
		}
		int len = s.length();
		byte[] data = new byte[len / 2];
		try {
			for (int i = 0; i < len; i += 2) {
				data[(i / 2)] = ((byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
						.digit(s.charAt(i + 1), 16)));
			}
		}catch (Exception e) {
            e.printStackTrace();
            return null;
        }
		return data;
	}
	
	/**
	 * Puts the ones digit in the high nibble and the tens digit in the low one, e.g. 25 gives
	 * 0x52; only 0–99 keep both nibbles as decimal digits.
	 */
	public static byte toBcd(byte intBcd){
		int lowBcd=intBcd%10;
		int hightBcd=(intBcd/10);
		int bcd=(lowBcd<<4)|hightBcd;
		return (byte)bcd;
	}
	
	/**
	 * Returns 0 without a subscriber ID, 2 when it starts with one of the three listed prefixes,
	 * and 1 for anything else.
	 */
	public static int getOperatorType(Context context) {  
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        String actualIMSI = tm.getSubscriberId();  
          
        if(actualIMSI==null) return 0;
        logDebug("imsi: " + actualIMSI);
        if(actualIMSI.startsWith("46003") || actualIMSI.startsWith("46005") || actualIMSI.startsWith("46011"))
            return 2; // ctel
        else 
            return 1;
    }
	
	/**
	 * Each hex pair becomes one char with a code from 0 to 255, so the result has half the input's
	 * length; an odd length yields null, as in hexToBytes.
	 */
	public static String hexToString(String s) {
		if(s==null){
			return null;
		}
		int len = s.length();
		char[] data = new char[len / 2];
		try {
			for (int i = 0; i < len; i += 2) {
				data[(i / 2)] = ((char) ((Character.digit(s.charAt(i), 16) << 4) + Character
						.digit(s.charAt(i + 1), 16)));
			}
		} catch (Exception e) {
            e.printStackTrace();
            return null;
        }
		return new String(data);
	}
	
	public static boolean logTelephonyMethods() {
		try {
			Class<?> tSS = Class.forName("android.telephony.TelephonyManager");
			Method m[] = tSS.getMethods();
			for (int i = 0; i < m.length; i++) {
				logDebug(m[i].getName());
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * True only for the four listed error words; 9000 and any other word give false.
	 */
	public static boolean isErrorStatus(byte[] returnData) {
		String[] EF_ERROR = { SW_CLA_NOT_SUPPORTED, SW_INCORRECT_P1P2,
				SW_WRONG_LENGTH, SW_INCORRECT_DATA };
		for (int k = 0; k < EF_ERROR.length; k++) {
			if (getStatusWord(returnData).equals(EF_ERROR[k]))
				return true;
		}
		return false;
	}
	
	/**
	 * Reads the high nibble as tens and the low nibble as ones, e.g. 0x25 gives 25; unlike toBcd,
	 * this expects the tens digit in the high nibble.
	 */
	public static int fromBcd(byte b){
		int bcd=(b&0x0F)+(((b&0xf0)>>4)*10);
		return bcd;
	}
	
	/**
	 * Swaps both nibbles of every byte so digits stored low-first read in order, e.g. "2143" gives
	 * "1234".
	 */
	public static String bcdToPhoneNumber(String numBcd){
		return CardUtil.bytesToHex(swapNibblesAll(hexToBytes(numBcd)));
	}

	public static byte[] swapNibblesAll(byte[] bytes) {
		if (bytes == null)
			return null;
		byte[] swapped = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			swapped[i] = swapNibbles(bytes[i]);
		}
		return swapped;
	}
	
	/**
	 * Cuts at the first "FF", e.g. "1234FFFF" gives "1234"; a string without one is returned as
	 * is.
	 */
	public static String trimFFPadding(String v){
		int index=v.indexOf("FF");
		String result=v;
		if(index>-1){
			result=v.substring(0, index);
		}
		return result;
	}
	
	public static boolean isSuccessStatus(byte[] data){
		return CardUtil.getStatusWord(data).equals(CardUtil.SW_SUCCESS);
	}
	
	/**
	 * Masking with 0xFF maps negative bytes into 0–255 so both table lookups stay in range, e.g.
	 * (byte)0x9A gives "9A"; the output is uppercase.
	 */
	public static String bytesToHex(byte[] bytes) {
		if(bytes==null)
            return null;
		
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[(j * 2)] = "0123456789ABCDEF".toCharArray()[(v >>> 4)];
			hexChars[(j * 2 + 1)] = "0123456789ABCDEF".toCharArray()[(v & 0xF)];
		}
		return new String(hexChars);
	}
	
	/**
	 * Cuts at the first 'F', so a digit string padded with F, such as "1234F", becomes "1234".
	 */
	public static String trimFPadding(String v){
		int index=v.indexOf("F");
		String result=v;
		if(index>-1){
			result=v.substring(0, index);
		}
		return result;
	}
	
	public static int getRecordCount(String resultData){
		return 0;
	}
	
	/**
	 * Pairs bytes big-endian into UTF-16 chars, e.g. bytes 00 41 give the char with code 0x0041.
	 * An odd-length input first gets a trailing FF byte so the last byte still forms a pair, e.g.
	 * 3 bytes become 2 chars.
	 */
	public static String bytesToChars(byte[] raw){
		String hex=bytesToHex(raw);
		int odd=raw.length%2;
		if(odd>0){
			hex=hex+"FF";
		}
		raw=hexToBytes(hex);
	    char[] hexChars = new char[raw.length/2];
	    for (int i=0; i<raw.length/2; ++i)
	    {
	        int baseIndex = i*2;

	        hexChars[i] = (char)(((raw[baseIndex]&0xFF)<<8) + (raw[baseIndex+1]&0xFF));
	    }
	    return String.valueOf(hexChars);
	}
	
	public static void logDebug(String msg) {
		if (debugEnabled) {
			Log.i(LOG_TAG, msg);
		}
	}
}
