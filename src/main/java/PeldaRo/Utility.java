/*
 * Static helpers for the package. They cover the caller's method name read from the stack, a
 * line-by-line HTTP GET that reports failures through the given logger and DP3000Exception, a
 * shared per-thread date formatter with a fixed second-precision pattern, and an exception's stack
 * trace as text.
 */
package PeldaRo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class Utility {

    private static final ThreadSafeSimpleDateFormat sdf = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Name of the method that calls this one.
     */
    public static String getCurrentMethodName() {
        // The index counts frames from the top of the current stack, so putting another helper
        // between the real caller and this method changes which name comes back.
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }

    /**
     * Fetches url over HTTP and returns its lines, empty lines left out.
     *
     * @throws DP3000Exception QueryLogFailed when the file cannot be fetched
     */
    public static ArrayList<String> getListFromHttp(String url, AutoDateLogger logger) throws DP3000Exception {
        logger.DWriteLine("GET %s", url);
        ArrayList<String> lines = new ArrayList<String>();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both connect and read give up after ten seconds, so a stalled server ends in the
            // catch below instead of blocking the calling thread indefinitely.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Lines are decoded as UTF-8 whatever charset the server declares.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (!line.isEmpty())
                    lines.add(line);
            }
            br.close();
        } catch (Exception e) {
            logger.LogException(e);
            throw new DP3000Exception(url + " : " + e.getMessage(), ErrorTypeEnum.QueryLogFailed);
        } finally {
            // Runs on success and on failure; conn is still null here only when the URL could not
            // be built or opened.
            if (conn != null)
                conn.disconnect();
        }
        return lines;
    }

    public static String formatDate(Date date) {
        return sdf.format(date);
    }

    public static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
