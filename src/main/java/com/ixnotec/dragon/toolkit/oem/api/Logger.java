/*
 * Android log wrapper that tags each message with the simple class name of its source; verbose and
 * debug write only when Build.DEBUG is true, the other levels always write.
 */
package com.ixnotec.dragon.toolkit.oem.api;

import android.util.Log;

import com.ixnotec.dragon.toolkit.Build;

public final class Logger {
    private Logger() {
    }

    private static String tag(Object source) {
        // A Class is used as it is, any other object by its runtime class, and null falls back to
        // Logger; e.g. "com.a.Foo" gives "Foo" and "com.a.Outer$Inner" gives "Outer$Inner".
        Class<?> c = source instanceof Class ? (Class<?>) source : (source == null ? Logger.class : source.getClass());
        String name = c.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static void verbose(Object source, String msg) {
        if (Build.DEBUG) Log.v(tag(source), msg);
    }

    public static void debug(Object source, String msg) {
        if (Build.DEBUG) Log.d(tag(source), msg);
    }

    public static void info(Object source, String msg) {
        Log.i(tag(source), msg);
    }

    public static void warn(Object source, String msg) {
        Log.w(tag(source), msg);
    }

    public static void error(Object source, String msg) {
        Log.e(tag(source), msg);
    }

    public static void error(Object source, String msg, Throwable t) {
        Log.e(tag(source), msg, t);
    }
}
