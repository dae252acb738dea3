/*
 * A sleep helper that turns InterruptedException into a restored interrupt flag.
 */
package com.ixnotec.dragon.toolkit.util.internal;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** Sleeps, ending early (with the interrupt flag kept) when interrupted. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the flag lets code further up still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
