// Stand-in for kobjects' Base64 (org.kobjects.base64), which no registry serves: only what the app
// calls, handed on to java.util.Base64.
package org.kobjects.base64;

public class Base64 {
    private Base64() {
    }

    /** Standard Base64 with padding. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
