// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
// Device facts, read from android.os.Build.
package com.ixnotec.nmsp.client2.sdk.components.general;

public final class ResourceUtil {
    private ResourceUtil() {
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getOSType() {
        return "Android";
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
}
