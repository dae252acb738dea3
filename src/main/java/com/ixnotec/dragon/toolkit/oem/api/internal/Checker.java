/*
 * Static guards that throw at the first failed check, with a message built from the given name;
 * the multi-argument forms pass as soon as one argument is usable. checkJsonForNull throws a
 * checked JSONException instead, so it fits code already handling JSON failures.
 */
package com.ixnotec.dragon.toolkit.oem.api.internal;

import org.json.JSONException;
import org.json.JSONObject;

/** Argument and state checks; each failure is an unchecked exception naming the argument. */
public final class Checker {
    private Checker() {
    }

    public static void checkArgForNull(String name, Object arg) {
        if (arg == null) throw new IllegalArgumentException(name + " must not be null");
    }

    /** Fails only when every argument is null. */
    public static void checkArgsForNull(String names, Object... args) {
        // Returns at the first non-null argument; with no arguments nothing returns early, so it
        // throws.
        for (Object a : args) {
            if (a != null) return;
        }
        throw new IllegalArgumentException(names + " must not all be null");
    }

    public static void checkArgForCondition(String name, String condition, boolean ok) {
        // The message joins name, "must be" and condition, e.g. ("count", "positive", false) gives
        // "count must be positive".
        if (!ok) throw new IllegalArgumentException(name + " must be " + condition);
    }

    /** null passes; an empty string fails. */
    public static void checkStringArgForEmpty(String name, String arg) {
        if (arg != null && arg.length() == 0) throw new IllegalArgumentException(name + " must not be empty");
    }

    public static void checkStringArgForNullOrEmpty(String name, String arg) {
        if (arg == null || arg.length() == 0) throw new IllegalArgumentException(name + " must not be null or empty");
    }

    /** Fails only when every argument is null or empty. */
    public static void checkStringArgsForAllNullOrEmpty(String names, String... args) {
        for (String a : args) {
            // e.g. ("", null, "x") passes at "x", while ("", null) throws.
            if (a != null && a.length() > 0) return;
        }
        throw new IllegalArgumentException(names + " must not all be null or empty");
    }

    public static void checkJsonForNull(String name, JSONObject json) throws JSONException {
        if (json == null) throw new JSONException(name + " must not be null");
    }

    public static void checkState(Object owner, boolean ok) {
        // The message names the owner's runtime class rather than a reason; the three-argument
        // form gives a specific one.
        if (!ok) throw new IllegalStateException("Illegal state of " + owner.getClass().getName());
    }

    public static void checkState(Object owner, boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
