// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
// The SDK's logging, here over android.util.Log.
package com.ixnotec.nmsp.client.sdk.common.oem.api;

public final class LogFactory {
    public static class Log {
        private final String _tag;

        protected Log(String tag) {
            _tag = tag;
        }

        public void debug(Object msg) {
            android.util.Log.d(_tag, String.valueOf(msg));
        }

        public void error(Object msg) {
            android.util.Log.e(_tag, String.valueOf(msg));
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> c) {
        return new Log(c.getSimpleName());
    }
}
