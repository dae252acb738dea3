/*
 * Formats the current moment as a UTC timestamp with millisecond precision, building a fresh
 * formatter on every call.
 */
package com.ixnotec.dragon.toolkit.oem.api.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class SystemClock {
    private SystemClock() {
    }

    /** The current time as an RFC 3339 UTC string, e.g. 2014-05-01T12:00:00.000Z. */
    public static String get3339TimeString() {
        // A new SimpleDateFormat per call because that class is not thread-safe; Locale.US keeps
        // the digits ASCII.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
