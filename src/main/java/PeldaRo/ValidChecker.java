/*
 * Checks strings against a dotted-quad IPv4 pattern.
 */
package PeldaRo;

import java.util.regex.Pattern;

public class ValidChecker {

    private static final Pattern IPV4_PATTERN = Pattern.compile("((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])");

    /**
     * True for a dotted IPv4 address such as "192.168.1.10": four parts of 0 to 255.
     */
    public static boolean ValidIP(String ip) {
        return ip != null && IPV4_PATTERN.matcher(ip).matches();
    }
}
