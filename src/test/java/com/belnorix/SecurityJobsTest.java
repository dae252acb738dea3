package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.belnorix.common.layout.DeviceErrActivity;
import com.belnorix.common.layout.DoorAlertMaskActivity;
import com.belnorix.common.layout.InputActivity;
import com.belnorix.common.layout.PasswordInputActivity;
import com.belnorix.common.layout.WarningMaskActivity;
import com.belnorix.common.layout.WrongPasswordMaskActivity;
import com.belnorix.common.util.PasswordHelper;
import com.belnorix.security.SecurityMainActivity;
import com.belnorix.temp.ConfigData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The security section (home menu → SecurityMainActivity) and its alarm and doorbell overlays. */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest extends StandIns {
    private static final int[] DIGITS = { R.id.button_num0, R.id.button_num1, R.id.button_num2, R.id.button_num3,
            R.id.button_num4, R.id.button_num5, R.id.button_num6, R.id.button_num7, R.id.button_num8, R.id.button_num9 };
    private static final int[] PHONE_TABS = { R.id.imageview_select_01, R.id.imageview_select_02,
            R.id.imageview_select_03, R.id.imageview_select_04 };
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    interface Change {
        void on(JSONObject config) throws Exception;
    }

    /** The site controller as state.json starts it, changed as given, and no alarm pending. */
    static void controller(Change change) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servers/state.json")),
                StandardCharsets.UTF_8)).getJSONObject("config");
        change.on(config);
        http("POST", "/standin/state", new JSONObject().put("config", config).put("last_alert", JSONObject.NULL).toString());
    }

    @Before
    public void freshController() throws Exception {
        controller(config -> { });
        // the device plays its sounds: every media source is a minute long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    static JSONObject security() throws Exception {
        return HomeJobsTest.state().getJSONObject("config").getJSONObject("security");
    }

    static JSONObject gas() throws Exception {
        return HomeJobsTest.state().getJSONObject("config").getJSONArray("gas_detectors").getJSONObject(0);
    }

    static JSONObject detector(String tag) throws Exception {
        JSONArray ds = security().getJSONArray("detect_list");
        for (int i = 0; i < ds.length(); i++)
            if (ds.getJSONObject(i).getString("tag_id").equals(tag))
                return ds.getJSONObject(i);
        throw new AssertionError(tag);
    }

    static void tap(Activity a, int id) {
        click(a, id);
        idle();
    }

    /** Waits for the app to start the given activity, takes its intent and brings it up. */
    static <T extends Activity> ActivityController<T> started(Class<T> c) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        until(c.getSimpleName() + " started", () -> shadowOf(app).peekNextStartedActivity() != null
                && c.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        return Robolectric.buildActivity(c, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Types the digits on a keypad (PasswordInputActivity, InputActivity) and presses OK. */
    static void keypad(Activity a, String digits) {
        for (char c : digits.toCharArray())
            click(a, DIGITS[c - '0']);
        tap(a, R.id.button_numok);
    }

    /** The home menu's second section: Security. */
    static SecurityMainActivity openSecurity(MainActivity m) {
        ((GridView) m.findViewById(R.id.gridview_menu)).performItemClick(null, 1, 1);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(SecurityMainActivity.class.getName(), i.getComponent().getClassName());
        SecurityMainActivity s = Robolectric.buildActivity(SecurityMainActivity.class, i).setup().get();
        idle();
        return s;
    }

    /** Selects the section's tab: the phone's tab pager or the tablet's tab column. */
    static void tab(SecurityMainActivity s, int index) {
        ViewGroup column = s.findViewById(R.id.linearLayout);
        assertTrue((column != null ? column.getChildAt(2 * index) : s.findViewById(PHONE_TABS[index])).performClick());
        idle();
    }

    /** Touches a password field, which opens the keypad, and types the digits there. */
    static InputActivity input(Activity a, int field, String digits) throws Exception {
        a.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        InputActivity in = started(InputActivity.class).get();
        keypad(in, digits);
        return in;
    }

    /** One detector row of the page in view. */
    static View row(Activity a, int index) {
        return ((ViewGroup) a.findViewById(R.id.layout_root)).getChildAt(index);
    }

    static void alert(String tag, String desc) throws Exception {
        http("POST", "/standin/event", "{\"topic\":\"sc/event/alert\",\"func\":\"alert\",\"data\":{\"tag_id\":\"" + tag
                + "\",\"alert_msg\":\"" + desc + "\",\"releasePSNeedPSW\":true}}");
    }

    private ShadowMediaPlayer.State sound() {
        return shadowOf(mPlayers.get(mPlayers.size() - 1)).getState();
    }

    /** A26: arming reaches the controller and lists the open front door; disarming asks the password. */
    @Test
    public void armAndDisarm() throws Exception {
        http("POST", "/standin/device", "{\"tag_id\":\"D_DOORSENSOR\",\"value\":1}");
        SecurityMainActivity s = openSecurity(HomeJobsTest.loadedHome());
        tap(s, R.id.layout_open);
        DeviceErrActivity err = started(DeviceErrActivity.class).get();
        assertEquals("Front door sensor", ((TextView) row(err, 0).findViewById(R.id.textview_name)).getText().toString());
        until("armed", () -> security().optBoolean("onoff") && s.findViewById(R.id.imageview_open).isSelected());
        String delay = text(s, R.id.textview_countdown);
        assertTrue(delay, delay.matches("(59|60)秒"));

        tap(s, R.id.layout_close);
        PasswordInputActivity p = started(PasswordInputActivity.class).get();
        keypad(p, "9999");
        started(WrongPasswordMaskActivity.class);
        assertFalse(p.isFinishing());
        click(p, R.id.button_clear);
        keypad(p, "1234");
        assertTrue(p.isFinishing());
        until("disarmed", () -> !security().optBoolean("onoff") && s.findViewById(R.id.imageview_close).isSelected());
        assertEquals("", text(s, R.id.textview_countdown));
    }

    /**
     * A27: a detector's detect on/off goes straight to the controller while disarmed, behind the
     * password while armed; armed, each row counts its exit delay down, then shows its state.
     */
    @Test
    public void detectorsDisarmedAndArmed() throws Exception {
        controller(config -> config.getJSONObject("security").put("countdown", 3));
        SecurityMainActivity s = openSecurity(HomeJobsTest.loadedHome());
        tap(s, R.id.button_open);
        row(s, 1).findViewById(R.id.button_close).performClick();
        until("smoke detector off", () -> !detector("D_SMOKE").getBoolean("detect")
                && !row(s, 1).findViewById(R.id.button_open).isSelected());

        tap(s, R.id.button_back);
        tap(s, R.id.layout_open);
        until("armed", () -> security().optBoolean("onoff"));
        tap(s, R.id.button_open);
        until("door sensor counted down", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return row(s, 0).findViewById(R.id.imageview_state).isSelected()
                    && row(s, 0).findViewById(R.id.textview_discount).getVisibility() == View.GONE;
        });
        row(s, 0).findViewById(R.id.button_close).performClick();
        keypad(started(PasswordInputActivity.class).get(), "1234");
        until("door sensor off", () -> !detector("D_DOORSENSOR").getBoolean("detect")
                && row(s, 0).findViewById(R.id.button_close).isSelected());
        row(s, 1).findViewById(R.id.button_open).performClick();
        until("smoke detector on", () -> detector("D_SMOKE").getBoolean("detect")
                && row(s, 1).findViewById(R.id.button_open).isSelected());
    }

    /**
     * A27 on a tablet: the detectors' warning lamps follow the controller's reports, and the rows
     * keep the tablet's layout when a report redraws them.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void detectorLampsOnTablet() throws Exception {
        SecurityMainActivity s = openSecurity(HomeJobsTest.loadedHome());
        tap(s, R.id.button_open);
        tap(s, R.id.button_tab_2);
        assertEquals("Smoke detector", ((TextView) row(s, 0).findViewById(R.id.textview_name)).getText().toString());
        assertEquals(View.INVISIBLE, row(s, 0).findViewById(R.id.imageview_warning).getVisibility());
        int height = row(s, 0).findViewById(R.id.layout_2_1_1).getLayoutParams().height;
        assertTrue(height > 0);
        http("POST", "/standin/device", "{\"tag_id\":\"D_SMOKE\",\"value\":1}");
        until("warning lamp", () -> row(s, 0).findViewById(R.id.imageview_warning).getVisibility() == View.VISIBLE);
        assertEquals(height, row(s, 0).findViewById(R.id.layout_2_1_1).getLayoutParams().height);
        assertEquals(View.INVISIBLE, row(s, 1).findViewById(R.id.imageview_warning).getVisibility());
    }

    /** On a tablet each of the section's screens opens in its panel layout. */
    @Test
    @Config(qualifiers = "xlarge")
    public void screensOnTablet() throws Exception {
        SecurityMainActivity s = openSecurity(HomeJobsTest.loadedHome());
        tap(s, R.id.button_close);
        assertEquals("Front door sensor", ((TextView) row(s, 0).findViewById(R.id.textview_name)).getText().toString());
        tab(s, 1);
        input(s, R.id.edittext_oldpwd, "9999");
        started(WrongPasswordMaskActivity.class);
        tab(s, 2);
        tap(s, R.id.button_delay_time2);
        until("delay", () -> security().getInt("countdown") == 180);
        tab(s, 3);
        tap(s, R.id.layout_close);
        until("gas detection off", () -> !gas().getBoolean("detect"));
        tap(s, R.id.button_tab_2);
        tap(s, R.id.button_continue_time2);
        until("gas alarm time", () -> gas().getInt("delay") == 5400);
        tab(s, 0);
        tap(s, R.id.layout_close);
        keypad(started(PasswordInputActivity.class).get(), "1234");
    }

    /** A28: empty, wrong and mismatched entries show the mask; a good one changes the hash, and it then disarms. */
    @Test
    public void changePassword() throws Exception {
        SecurityMainActivity s = openSecurity(HomeJobsTest.loadedHome());
        tab(s, 1);
        tap(s, R.id.button_change);
        started(WrongPasswordMaskActivity.class);
        assertFalse(input(s, R.id.edittext_oldpwd, "9999").isFinishing());
        started(WrongPasswordMaskActivity.class);
        input(s, R.id.edittext_oldpwd, "1234");
        input(s, R.id.edittext_newpwd, "5678");
        input(s, R.id.edittext_confrimpwd, "5679");
        tap(s, R.id.button_change);
        assertEquals("新密碼不一致,請重新輸入", text(started(WrongPasswordMaskActivity.class).get(), R.id.textView1));
        input(s, R.id.edittext_confrimpwd, "5678");
        tap(s, R.id.button_change);
        until("fields cleared", () -> text(s, R.id.edittext_oldpwd).isEmpty());
        assertEquals("密碼修改成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(PasswordHelper.checkPassword("5678", security().getString("password")));

        tab(s, 0);
        tap(s, R.id.layout_open);
        until("armed", () -> security().optBoolean("onoff"));
        tap(s, R.id.layout_close);
        keypad(started(PasswordInputActivity.class).get(), "5678");
        until("disarmed", () -> !security().optBoolean("onoff"));
    }

    /** A29: exit delay and alarm length reach the controller and show again on reopening. */
    @Test
    public void exitDelayAndAlarmLength() throws Exception {
        MainActivity m = HomeJobsTest.loadedHome();
        SecurityMainActivity s = openSecurity(m);
        tab(s, 2);
        assertTrue(s.findViewById(R.id.button_delay_time1).isSelected());
        assertTrue(s.findViewById(R.id.button_warning_time1).isSelected());
        tap(s, R.id.button_delay_time3);
        tap(s, R.id.button_warning_time3);
        until("set", () -> security().getInt("countdown") == 300 && security().getInt("alerttime") == -1
                && s.findViewById(R.id.button_warning_time3).isSelected());
        SecurityMainActivity again = openSecurity(m);
        tab(again, 2);
        assertTrue(again.findViewById(R.id.button_delay_time3).isSelected());
        assertFalse(again.findViewById(R.id.button_delay_time1).isSelected());
        assertTrue(again.findViewById(R.id.button_warning_time3).isSelected());
    }

    /** A30: a gas detector's flame state, recount, detect on/off and alarm time. */
    @Test
    public void gasDetectorSettings() throws Exception {
        MainActivity m = HomeJobsTest.loadedHome();
        SecurityMainActivity s = openSecurity(m);
        tab(s, 3);
        assertEquals("Stove flame state:", text(s, R.id.txtState));
        assertEquals("未開火", text(s, R.id.gas_state_txt));
        http("POST", "/standin/device", "{\"tag_id\":\"D_GAS\",\"value\":100}");
        until("flame lit, an hour to count", () -> text(s, R.id.gas_state_txt).equals("開火中\n(0/60分鐘)"));
        double lit = gas().getDouble("lit_at");
        tap(s, R.id.buttonCount);
        until("counting again", () -> gas().getDouble("lit_at") > lit);
        tap(s, R.id.layout_close);
        until("detection off", () -> !gas().getBoolean("detect") && text(s, R.id.gas_state_txt).isEmpty());
        tap(s, R.id.button_tab_2);
        assertTrue(s.findViewById(R.id.button_continue_time1).isSelected());
        tap(s, R.id.button_continue_time3);
        until("two hours", () -> gas().getInt("delay") == 7200 && s.findViewById(R.id.button_continue_time3).isSelected());

        SecurityMainActivity again = openSecurity(m);
        tab(again, 3);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.buttonCount).getVisibility());
        tap(again, R.id.button_tab_2);
        assertTrue(again.findViewById(R.id.button_continue_time3).isSelected());
    }

    /** A13: an alarm from the controller opens the mask with its sound and countdown; the password relieves it. */
    @Test
    public void alarmOverlay() throws Exception {
        HomeJobsTest.loadedHome();
        alert("D_DOORSENSOR", "Front door sensor");
        WarningMaskActivity w = started(WarningMaskActivity.class).get();
        assertEquals("Front door sensor", text(w, R.id.textview_desc));
        assertTrue(text(w, R.id.textview_countdown).matches("29\\d|300"));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound());
        tap(w, R.id.layout_close);
        keypad(started(PasswordInputActivity.class).get(), "1234");
        until("relieved", () -> HomeJobsTest.state().isNull("last_alert") && w.isFinishing());
    }

    /** A14: the doorbell opens its mask and rings; a tap answers it at the controller. */
    @Test
    public void doorbellOverlay() throws Exception {
        HomeJobsTest.loadedHome();
        http("POST", "/standin/device", "{\"tag_id\":\"D_DOORBELL\",\"value\":100}");
        DoorAlertMaskActivity d = started(DoorAlertMaskActivity.class).get();
        assertEquals(ShadowMediaPlayer.State.STARTED, sound());
        assertTrue(text(d, R.id.textview_door_time).matches("畫面將於 (9|10) 秒後自動關閉"));
        tap(d, R.id.layout_dooralert_mask);
        assertTrue(d.isFinishing());
        until("answered", () -> HomeJobsTest.device("D_DOORBELL") == 0);
    }

    /** PasswordHelper: MD5-crypt with a fresh salt; only the password itself checks, and only against such a hash. */
    @Test
    public void passwordRules() {
        String hash = PasswordHelper.encryptPassword("5678");
        assertTrue(hash.matches("\\$1\\$[./0-9A-Za-z]{8}\\$[./0-9A-Za-z]{22}"));
        assertNotEquals(hash, PasswordHelper.encryptPassword("5678"));
        assertTrue(PasswordHelper.checkPassword("5678", hash));
        assertFalse(PasswordHelper.checkPassword("5679", hash));
        assertFalse(PasswordHelper.checkPassword("", hash));
        assertFalse(PasswordHelper.checkPassword("5678", "5678"));
    }

    /**
     * The alarm's countdown: a controller alarm time of 0 sounds nothing; a whole day (86400 s)
     * or no time limit (-1), which the app reads again when the section opens, sounds with no countdown.
     */
    @Test
    public void alarmCountdownBranches() throws Exception {
        controller(config -> config.getJSONObject("security").put("alerttime", 0));
        MainActivity m = HomeJobsTest.loadedHome();
        for (int seconds : new int[] { 0, 86400, -1 }) {
            controller(config -> config.getJSONObject("security").put("alerttime", seconds));
            openSecurity(m);
            until("alarm time read", () -> ConfigData.instance().getSecurityData().alertTime == seconds);
            alert("D_SMOKE", "Smoke detector");
            ActivityController<WarningMaskActivity> w = started(WarningMaskActivity.class);
            idle();
            assertEquals("", text(w.get(), R.id.textview_countdown));
            assertEquals(seconds == 0 ? ShadowMediaPlayer.State.PREPARED : ShadowMediaPlayer.State.STARTED, sound());
            w.pause().stop().destroy();
        }
    }
}
