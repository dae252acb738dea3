/*
 * Creates and checks MD5-crypt password strings with commons-codec Crypt. encryptPassword picks a
 * fresh random salt for every call. checkPassword pulls the "$1$" prefix and salt out of a stored
 * string, hashes the candidate with that same salt and compares the whole result. The one-argument
 * overload checks against the password held in ConfigData's security data.
 */
package com.belnorix.common.util;

import com.belnorix.temp.ConfigData;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.Crypt;

public class PasswordHelper {

	/** 密码算法是：[$][1][$][SALT][$][PASSWORDDIGEST]
	 * 以$1$开头的是使用的MD5算法，轻量级的可以使用。
	 * [SALT]是一个8个字符的随机字符串，每次都不一样，也有可能永远是相同的
	 * [PASSWORDDIGEST]是密码的签名
	 * [PASSWORDDIGEST]也包含有[SALT]的数据
	 */
	public static final String encryptPassword(String passwordToHash) {
		// 密码算法是：[$][1][$][SALT][$][PASSWORDDIGEST]
		// 以$1$开头的是使用的MD5算法，轻量级的可以使用。
		// [SALT]是一个8个字符的随机字符串，每次都不一样。[PASSWORDDIGEST]是密码的签名
		char[] salt = new char[]{'$', '1', '$', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
		// The salt array is the three-character prefix plus eight slots filled below.
		SecureRandom prng = new SecureRandom();

		String saltChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		// Indices 3 to 10 give eight characters, each drawn by SecureRandom from the 62 letters
		// and digits.
		for (int i = 3; i < salt.length; i++) {
			salt[i] = saltChars.charAt(prng.nextInt(saltChars.length()));
		}

		String saltString = new String(salt);
		// A "$1$" prefix selects Crypt's MD5 scheme, producing "$1$", the salt, "$" and a
		// 22-character digest, the form checkPassword expects.
		return Crypt.crypt(passwordToHash, saltString);
	}
	
	
	/** 
	 * 验证密码是否正确<br/>
	 * 密码算法是：[$][1][$][SALT][$][PASSWORDDIGEST]
	 * 以$1$开头的是使用的MD5算法，轻量级的可以使用。
	 * [SALT]是一个8个字符的随机字符串，每次都不一样<br/>
	 * [PASSWORDDIGEST]是密码的签名<br/>
	 * [PASSWORDDIGEST]也包含有[SALT]的数据
	 * @param passwordToTest 新输入的密码
	 * @return true表示验证通过
	 */
	public static boolean checkPassword(String passwordToTest) {
		return checkPassword(passwordToTest, ConfigData.instance().getSecurityData().password);
	}
	
	/** 
	 * 验证密码是否正确<br/>
	 * 密码算法是：[$][1][$][SALT][$][PASSWORDDIGEST]
	 * 以$1$开头的是使用的MD5算法，轻量级的可以使用。
	 * [SALT]是一个8个字符的随机字符串，每次都不一样<br/>
	 * [PASSWORDDIGEST]是密码的签名<br/>
	 * [PASSWORDDIGEST]也包含有[SALT]的数据
	 * @param passwordToTest 新输入的密码
	 * @param encrytedPassword 已经加密过的密码/参照密码
	 * @return true表示验证通过
	 */
	public static boolean checkPassword(String passwordToTest, String encrytedPassword) {
		String passwordToTestHashed = "";
		
		// 密码算法是：[$][1][$][SALT][$][PASSWORDDIGEST]
		// 以$1$开头的是使用的MD5算法，轻量级的可以使用。
		// [SALT]是一个8个字符的随机字符串，每次都不一样。[PASSWORDDIGEST]是密码的签名
		Pattern saltFinder = Pattern.compile("([$]1[$][./0-9A-Za-z]{8})[$]([./0-9A-Za-z]{22})");
		Matcher matcher = saltFinder.matcher(encrytedPassword);
		// find may match inside a longer string, but the final equals compares the whole stored
		// value, so any extra text around the match still fails.
		if (!matcher.find()) {
			return false;
		}
		
		String salt = matcher.group(1); // Include $1$ followed by 8 char salt
		if (salt == null) {
			return false;
		}

		// The same salt and password always reproduce the same string, so equality means the
		// password matches.
		passwordToTestHashed = Crypt.crypt(passwordToTest, salt);
        
        return passwordToTestHashed.equals(encrytedPassword);
	}
	
	
}
