/*
 * Null-tolerant equality and a slice copy for short arrays.
 */
package com.ixnotec.dragon.toolkit.util.internal;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** true when both are null or equal. */
    public static boolean compareObjects(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static short[] createSubArray(short[] source, int start, int length) {
        short[] sub = new short[length];
        // Throws if start or length runs outside source, or if length is negative.
        System.arraycopy(source, start, sub, 0, length);
        return sub;
    }
}
