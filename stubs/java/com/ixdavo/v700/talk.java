// Stand-in for the vendor intercom stack ("talk", a native library that can't be had) that
// com.ixdavo.v700 drives: only what the app calls. A plain stand-in of the device: it hands each
// request, with the XML parameters the app builds, to the intercom's management server (the
// setting manage.server.ip, on the stand-in servers' port; stubs/servers/standin.py there) and
// answers the app as the stack does: a lookup fills queryResult, a call sets sipResult and shows
// the call screen while it rings, setConfig reports the sync and SIP state. No audio or video is
// carried: microphone samples are dropped and no call audio comes in.
package com.ixdavo.v700;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceView;

import com.belnorix.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class talk {
    private static final String TAG = "talk";
    /** The management server's port: the stand-in servers' (stubs/servers). */
    private static final int SERVER_PORT = 19080;
    /** Requests go out one after another, off the caller's thread, as the stack's own do. */
    private static final ExecutorService sRequests = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "talk");
        t.setDaemon(true);
        return t;
    });
    /** The settings' context, from dmsg_event.init or setConfig; no request goes out before. */
    static Context sContext;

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
        Log.i(TAG, "init");
    }

    public static void exit() {
        stop();
        dmsg_event.stop();
    }

    /** Reads the intercom settings and signs the room and its SIP account in at the management server. */
    public static void setConfig(Context context) {
        sContext = context.getApplicationContext();
        dxml xml = new dxml();
        xml.setText("/params/user", setting(Constant.KEY_TALK_USER, R.string.default_talk_user));
        xml.setText("/params/password", setting(Constant.KEY_TALK_P, R.string.default_talk_pd));
        xml.setText("/params/sip_user", setting(Constant.KEY_SIP_USER, R.string.default_sip_user));
        xml.setText("/params/sip_password", setting(Constant.KEY_SIP_P, R.string.default_sip_pd));
        xml.setText("/params/sip_switch", setting(Constant.KEY_SIP_SWITCH, R.string.default_sip_switch));
        request("/talk/config", xml.toString());
    }

    /** Sends a request such as "/talk/sip/query" with its XML parameters; the answer comes later. */
    public static void request(String url, String xml) {
        Log.i(TAG, "request " + url + (xml == null ? "" : " " + xml));
        sRequests.execute(() -> {
            JSONObject answer = post(url, xml);
            if (answer == null) {
                return;
            }
            if (url.equals("/talk/config")) {
                AppContextHelper.setConnectionState(answer.optBoolean("synced"));
                AppContextHelper.setSipState(answer.optBoolean("sip"));
            } else if (url.equals("/talk/sip/query")) {
                queryResult.sip.url = answer.optString("url");
            } else if (url.equals("/talk/sip/call")) {
                sipResult = answer.optInt("code");
                if (sipResult == 180) {
                    talk_mode = 1;
                    AppContextHelper.showTalk();
                }
            }
        });
    }

    /** One request to the management server as the room in the settings; null when it has no answer. */
    static JSONObject post(String path, String xml) {
        if (sContext == null) {
            return null;
        }
        try {
            URL url = new URL("http://" + setting(Constant.KEY_OTHER_MANAGE_SERVER_IP, R.string.default_manage_server_ip)
                    + ":" + SERVER_PORT + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("X-Talk-User", setting(Constant.KEY_TALK_USER, R.string.default_talk_user));
            c.setDoOutput(true);
            c.getOutputStream().write((xml == null ? "" : xml).getBytes(StandardCharsets.UTF_8));
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return new JSONObject(out.toString("UTF-8"));
            }
        } catch (Exception e) {
            Log.e(TAG, path + ": " + e);
            return null;
        }
    }

    private static String setting(String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(sContext).getString(key, sContext.getString(defaultValue));
    }

    public static void setRect(int x, int y, int width, int height) {
    }

    public static void setSurfaceView(SurfaceView view) {
    }

    public static void stopSurfaceView() {
    }

    /** Ends the current call here, and its audio. */
    public static void stop() {
        mStatus = 0;
        sCallState = 0;
        audio.stop();
    }

    /** Microphone samples out to the call; dropped. */
    public static void atx(short[] data, int length) {
    }

    /** Call audio in; there is none, so 0 samples. */
    public static int arx(short[] data, int length) {
        return 0;
    }
}
