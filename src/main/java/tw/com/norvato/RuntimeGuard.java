/*
 * Both checks always return false, so guarded code never throws.
 */
package tw.com.norvato;

class RuntimeGuard {
    static boolean isTampered() {
        return false;
    }
    static boolean isDebugged() {
        return false;
    }
}
