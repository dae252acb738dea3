/*
 * Inspects os.arch and /proc/cpuinfo to answer architecture questions; each call reads afresh and
 * nothing is cached.
 */
package com.ixnotec.dragon.toolkit.util.internal;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/** What the CPU is, for choosing a native library build. */
public final class NativeUtils {
    private NativeUtils() {
    }

    private static String arch() {
        // A missing property gives "", which matches none of the tests.
        return System.getProperty("os.arch", "").toLowerCase(Locale.US);
    }

    public static boolean isArmV7() {
        String a = arch();
        // For example, "armv7l" matches by its prefix, and a plain "arm" also counts.
        return a.startsWith("armv7") || a.equals("arm");
    }

    public static boolean isX86() {
        String a = arch();
        // "x86", "i686" and "x86_64" all contain "86".
        return a.contains("86") || a.equals("amd64");
    }

    public static boolean isNeonSupported() {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = r.readLine()) != null) {
                // Only a Features line containing " neon" counts, so the leading space is
                // required.
                if (line.startsWith("Features") && line.contains(" neon")) return true;
            }
        } catch (IOException e) {
            // no cpuinfo: no NEON
        } finally {
            if (r != null) try { r.close(); } catch (IOException e) { }
        }
        return false;
    }
}
