// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
// The SDK's logging: the nmsp.client generation's, under this generation's names.
package com.ixnotec.nmsp.client2.sdk.common.oem.api;

public final class LogFactory {
    public static final class Log extends com.ixnotec.nmsp.client.sdk.common.oem.api.LogFactory.Log {
        Log(String tag) {
            super(tag);
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> c) {
        return new Log(c.getSimpleName());
    }
}
