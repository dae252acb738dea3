/*
 * Static helpers that read the app's version and check IPv4 text.
 */
package com.ixdavo.v700;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Utility {
	// get local app version
	public static String getAppVersion(Context context) {
		// Returned unchanged when the package lookup fails; otherwise the result is the version
		// code, two spaces, then the version name.
		String verName = "";

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			verName = pi.versionCode + "  " + pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return verName;
	}

	// check IP is valid
	public static boolean checkIp(String strIP) {
		if (strIP == null || strIP.length() <= 0)
			return false;
		String[] parseToken = strIP.replace(".", "-").split("-");
		int nTotal = parseToken.length;
		int a1 = 0, a2 = 0, a3 = 0, a4 = 0;

		if (nTotal != 4)
			return false;

		try {
			a1 = Integer.parseInt(parseToken[0]);
			a2 = Integer.parseInt(parseToken[1]);
			a3 = Integer.parseInt(parseToken[2]);
			a4 = Integer.parseInt(parseToken[3]);
		} catch (Exception e) {
			return false;
		}

		if (a1 <= 0 || a1 > 255 || a4 <= 0 || a4 > 255)
			return false;

		for (int i = 0; i < nTotal; i++) {
			if (Integer.parseInt(parseToken[i]) < 0 || Integer.parseInt(parseToken[i]) > 255)
				return false;
		}

		return true;
	}
}
