/*
 * Lets one date pattern be used from any thread: each thread builds its own SimpleDateFormat on
 * first use and reuses it afterwards.
 */
package PeldaRo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SimpleDateFormat is not thread safe, so each thread gets its own copy of the pattern.
 */
public class ThreadSafeSimpleDateFormat {

    private final ThreadLocal<SimpleDateFormat> format;

    public ThreadSafeSimpleDateFormat(final String pattern) {
        // withInitial runs the lambda once per thread, on that thread's first get, so no formatter
        // is built for a thread that never formats or parses.
        format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
    }

    public String format(Date date) {
        return format.get().format(date);
    }

    public Date parse(String source) throws ParseException {
        return format.get().parse(source);
    }
}
