// Stand-in for the vendor intercom stack ("talk", a native library that can't be had) that
// com.ixdavo.v700 drives: only what the app calls. No intercom is reached: requests are logged and
// nothing answers, so queryResult and sipResult keep what the app sets, and no audio comes in.
package com.ixdavo.v700;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

public class talk {
    private static final String TAG = "talk";

    /** Result of "/talk/sip/query": the SIP address of the queried id, and its door station. */
    public static class QueryResult {
        public Sip sip = new Sip();
        public D600 d600 = new D600();

        public static class Sip {
            public String url;
            public int mode;
        }

        public static class D600 {
            public String name;
            public String ip;
        }
    }

    /** Installed by the app before init(). */
    public static QueryResult queryResult;
    /** SIP status code of the last call request; 0 while none has come. */
    public static int sipResult;
    /** 0: called, 1: calling out, 2: monitoring. */
    public static int talk_mode;
    /** 1: calling, 2: talking, 3: answered. */
    public static int mStatus;
    public static int sCallState;

    public static void init() {
        Log.i(TAG, "init (stand-in: no intercom stack)");
    }

    public static void exit() {
        stop();
    }

    /** Reads the intercom settings; the stand-in has no stack to hand them to. */
    public static void setConfig(Context context) {
        Log.i(TAG, "setConfig");
    }

    /** Sends a request such as "/talk/sip/query" with its XML parameters; nothing answers. */
    public static void request(String url, String xml) {
        Log.i(TAG, "request " + url + (xml == null ? "" : " " + xml));
    }

    public static void setRect(int x, int y, int width, int height) {
    }

    public static void setSurfaceView(SurfaceView view) {
    }

    public static void stopSurfaceView() {
    }

    /** Ends the current call. */
    public static void stop() {
        mStatus = 0;
        sCallState = 0;
    }

    /** Microphone samples out to the call; dropped. */
    public static void atx(short[] data, int length) {
    }

    /** Call audio in; there is none, so 0 samples. */
    public static int arx(short[] data, int length) {
        return 0;
    }
}
