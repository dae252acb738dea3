/*
 * Holds one compile-time flag, DEBUG, which is false here.
 */
package com.ixnotec.dragon.toolkit;

public final class Build {
    public static final boolean DEBUG = false;
}
