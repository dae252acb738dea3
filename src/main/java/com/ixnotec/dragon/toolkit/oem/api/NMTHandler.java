/*
 * Posts Runnables to a thread's message loop, with a run-now shortcut.
 */
package com.ixnotec.dragon.toolkit.oem.api;

public interface NMTHandler {
    void post(Runnable r);

    /** Runs r at once when called on this handler's looper thread, else posts it. */
    void postToLooper(Runnable r);
}
