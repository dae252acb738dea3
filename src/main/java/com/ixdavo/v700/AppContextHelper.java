/*
 * Keeps process-wide static state: the running SmarthomeService plus the indoor, SIP, alarm and
 * video-call flags. initAppContextHelper stores the service once and releaseAppContextHelper
 * clears it so a later init can store a new one; showTalk and isServiceStarted both depend on that
 * reference.
 */
package com.ixdavo.v700;

import android.app.Application;

import java.util.logging.Logger;

public class AppContextHelper extends Application {

    private static boolean isConnectedIndoor = false;
    private static boolean isConnectedSip = false;
    private static boolean isInited = false;
    public static boolean isAlarming = false;
    public static boolean isVideoCalling = false;

    public static SmarthomeService mService;

    private static Logger log = Logger.getLogger("AppContext");

    /**
     * Only the first call after start or after a release takes effect; later calls keep the
     * service already stored.
     */
    public static void initAppContextHelper(SmarthomeService service) {
        if (!isInited) {
            mService = service;
            isInited = true;
            log.info("------> Init App Context Helper ...");
        }
    }

    /**
     * Resets isInited so the next initAppContextHelper call is accepted again.
     */
    public static void releaseAppContextHelper() {
        if (mService != null) {
            mService = null;
        }
        isInited = false;
        log.info("------> Release App Context Helper ...");
    }

    public static boolean isSynchronizedWithIndoor() {
        return isConnectedIndoor;
    }

    public static boolean isSipConnection() {
        return isConnectedSip;
    }

    public static void setConnectionState(boolean state) {
        isConnectedIndoor = state;
    }

    public static void setSipState(boolean state) {
        isConnectedSip = state;
    }

    public static void showTalk() {
        if (mService != null) {
            mService.showTalk();
        }
    }

    public static boolean isServiceStarted() {
        return mService != null;
    }
}
