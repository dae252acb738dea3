/*
 * Base class for Robolectric tests that run the app against local servers started by a shell
 * script. Class-level hooks start the servers before a test class and stop them after it. Per-test
 * hooks reset the app's static singletons by reflection, so each test builds its state from
 * scratch. Helpers let a test log in through the real login screen, wait on background work by
 * pumping the main looper, read and type into views, and call the server's HTTP hooks. home()
 * stores the home screen controller in sHome, and closeApp tears it down.
 */
package com.belnorix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.mqtt.MQTTHelper;
import com.belnorix.temp.ConfigData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app against the stand-in servers (stubs/servers/start.sh: mosquitto and standin.py);
 * surefire points the app's hosts at them. Each test class starts them afresh.
 */
public abstract class StandIns {
    @BeforeClass
    public static void startStandIns() throws Exception {
        sh("start.sh");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        sh("start.sh", "stop");
    }

    /**
     * Builds the command as sh, then the script path, then any extra args: the args are copied in
     * after "sh", and the first one is then replaced by its path under stubs/servers. For
     * ("start.sh", "stop") that gives sh stubs/servers/start.sh stop. The script's output goes to
     * the test's console, and any non-zero exit fails the test.
     */
    static void sh(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "sh";
        System.arraycopy(args, 0, cmd, 1, args.length);
        cmd[1] = "stubs/servers/" + args[0];
        assertTrue(new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0);
    }

    /** Each test starts from a fresh app: the app's own statics back to their first state. */
    @Before
    public void freshApp() throws Exception {
        // Permissions are granted again on every reset because closeApp calls this too. The
        // singletons are nulled so the next instance() call builds them anew, and the login state
        // goes back to "out".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_IMAGES);
        set(PerfSettingHelper.class, "sInstance", null);
        set(MainActivity.class, "instance", null);
        set(ConfigData.class, "sInstance", null);
        set(ConfigData.class, "sUid", null);
        set(ConfigData.class, "sLogin", "out");
    }

    /**
     * Shared by home(), which sets it, and closeApp, which takes the activity through pause, stop
     * and destroy once per test and then clears it.
     */
    private static ActivityController<MainActivity> sHome;

    /** The home screen closes (SIP stops), MQTT disconnects, and the app's statics start afresh. */
    @After
    public void closeApp() throws Exception {
        if (sHome != null)
            sHome.pause().stop().destroy();
        sHome = null;
        // MQTT is torn down only when a config with a current side was loaded; tests that never
        // got that far skip it.
        if (ConfigData.instance() != null && ConfigData.instance().getCurSide() != null) {
            MQTTHelper.instance().stopWatchconnect();
            MQTTHelper.instance().disconnect();
        }
        // Statics are reset only after the activity and MQTT are closed, because the steps above
        // still read ConfigData and MQTTHelper.
        freshApp();
    }

    /**
     * Writes a static field by reflection, private or not; a renamed field throws
     * NoSuchFieldException and fails the test.
     */
    static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** An HTTP request to the stand-in (its test hooks under /standin/). */
    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:19080" + path).openConnection();
        c.setRequestMethod(method);
        // The body is written as UTF-8 only when one is given. A non-2xx reply makes
        // getInputStream throw and fails the test; otherwise the reply is read whole and decoded
        // as UTF-8.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Runs the main looper until the condition holds (the app's network work runs on threads). */
    interface Check {
        boolean holds() throws Exception;
    }

    static void until(String what, Check done) throws Exception {
        // Checks the condition first. On each miss it asserts that the 20-second deadline has not
        // passed, runs due main-looper work and sleeps 50 ms, so background threads get real time
        // to post their results. A condition that already holds returns without idling.
        for (long end = System.currentTimeMillis() + 20000; !done.holds(); Thread.sleep(50)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Runs what the main looper has due now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView id under v. */
    static String text(View v, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if no
        // view has that id.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * The fragment's view must already exist, because getView() is null before it is created.
     */
    static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * performClick returns true only when a click listener ran, so this also asserts that the view
     * has one.
     */
    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.performClick());
    }

    /** The activity that the given one started last, started in turn (null if none). */
    static Intent next(Activity a) {
        // Peeks without consuming, so it can be polled repeatedly; home() later consumes the same
        // intent with getNextStartedActivity.
        return shadowOf(a).peekNextStartedActivity();
    }

    /** Types the account and password into the login screen and presses the login button. */
    static LoginActivity login(String account, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // typing.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.edittext_account, account);
        type(a, R.id.edittext_password, password);
        click(a, R.id.button_login);
        return a;
    }

    /** Logs in as the stand-in's user and brings up the home screen the login opens. */
    static MainActivity home() throws Exception {
        LoginActivity a = login("user@example.com", "pass1234");
        // The wait ends once the login screen has started its next activity.
        until("login", () -> next(a) != null);
        // the device's task list: the home screen on top
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // ActivityManager will report a single task with the home screen as both its base and its
        // top activity.
        task.baseActivity = task.topActivity = new ComponentName(a, MainActivity.class);
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // The home screen is built from the intent the login screen started, so it receives
        // whatever the login put in it; the controller is kept in sHome for closeApp.
        sHome = Robolectric.buildActivity(MainActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        return sHome.get();
    }
}
