/*
 * Drives the app's environment-control section under Robolectric against a test server whose state
 * is reset from stubs/servers/state.json before each test, and checks scenario editing, live
 * device control and the weekly schedule pages against the server's config record. openTab opens
 * the section from the home menu and registers a counting receiver for the schedule-list
 * broadcast, so settled and quiet can wait until list replies stop arriving before a test reads
 * the screen. Two shadows change the runtime: broadcasts to unregistered receivers are dropped,
 * and a grid can be made to take its adapter slowly. The picker helpers drive the add and amend
 * page, and schedule and week read the saved schedule pairs back from the server.
 */
package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnorix.common.layout.NotifyWithButtonMaskActivity;
import com.belnorix.envcontrol.EnvControlMainActivity;
import com.belnorix.mqtt.MQTTScenarioScheduleList;
import com.belnorix.temp.ConfigData;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsListView;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Both shadows apply to every test in the class; SlowGrid slows a grid only while its flag is set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EnvControlJobsTest.RegisteredReceivers.class, EnvControlJobsTest.SlowGrid.class })
public class EnvControlJobsTest extends StandIns {
    /** As on a device, a broadcast still queued for a receiver that a closed page unregistered is dropped. */
    @Implements(BroadcastReceiver.class)
    public static class RegisteredReceivers extends ShadowBroadcastReceiver {
        /**
         * The receiver this shadow belongs to, compared by identity with the registered ones.
         */
        @RealObject
        BroadcastReceiver real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // A broadcast reaches the receiver only while that same object is still in the
            // application's registered list; once a closed page has unregistered it, queued
            // deliveries are dropped instead of reaching a page that is gone.
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
                if (w.broadcastReceiver == real)
                    super.onReceive(context, intent, abort);
        }
    }

    /** A slow device: while slow is set, a grid takes 300 ms to take its adapter (the overview sets its scenario grid up). */
    @Implements(GridView.class)
    public static class SlowGrid extends ShadowAbsListView {
        /**
         * Static and shared by every grid, so it is set around a single tab press and cleared
         * right after; left true, it would slow every later grid in the run.
         */
        static boolean slow;
        @RealObject
        GridView real;

        @Implementation
        protected void setAdapter(ListAdapter adapter) {
            // Blocks the calling thread, the main one here, for about 300 ms, so that answers can
            // come in while the page is still being set up.
            if (slow)
                LockSupport.parkNanos(300_000_000L);
            // The @Direct reflector calls GridView's own setAdapter, bypassing this shadow so that
            // the call does not recurse.
            reflector(GridViewReflector.class, real).setAdapter(adapter);
        }

        @ForType(GridView.class)
        interface GridViewReflector {
            @Direct
            void setAdapter(ListAdapter adapter);
        }
    }

    /** Each test starts from the stand-in's shipped home (the class shares one stand-in). */
    @Before
    public void shippedHome() throws Exception {
        // The whole shipped state is posted back so that edits one test made on the server do not
        // carry into the next.
        http("POST", "/standin/state", new String(Files.readAllBytes(Paths.get("stubs/servers/state.json")), "UTF-8"));
    }

    // Fetched fresh on each call, so a changed copy has no effect until it is posted back.
    static JSONObject config() throws Exception {
        return HomeJobsTest.state().getJSONObject("config");
    }

    // Compares as strings, so 3 finds a record whose key holds "3" and the other way round; a
    // record without the key throws from get, and no match fails with key and value.
    static JSONObject find(JSONArray a, String key, Object value) throws Exception {
        for (int i = 0; i < a.length(); i++)
            if (String.valueOf(value).equals(a.getJSONObject(i).get(key).toString()))
                return a.getJSONObject(i);
        throw new AssertionError(key + "=" + value);
    }

    /** Logs in, opens the section from the home menu, and selects the tab (0: scenarios, 1: devices, 2: schedule). */
    static EnvControlMainActivity openTab(int tab) throws Exception {
        return openTab(HomeJobsTest.loadedHome(), tab);
    }

    static EnvControlMainActivity openTab(MainActivity m, int tab) throws Exception {
        ((GridView) m.findViewById(R.id.gridview_menu)).performItemClick(null, 2, 2);
        // Position 2 of the menu grid is the environment-control entry; its intent is built by
        // hand because Robolectric does not launch started activities.
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(EnvControlMainActivity.class.getName(), i.getComponent().getClassName());
        EnvControlMainActivity env = Robolectric.buildActivity(EnvControlMainActivity.class, i).setup().get();
        // The counter restarts for each opened activity. The receiver is registered on this
        // activity with the action named after MQTTScenarioScheduleList and the in-app permission,
        // so every schedule list broadcast counts once.
        sLists = 0;
        env.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sLists++;
            }
        }, new IntentFilter(MQTTScenarioScheduleList.class.toString()), "com.belnorix.IN_APP_BROADCAST", null);
        // Tab 0, the scenario page, shows on open, so only the other tabs are tapped.
        if (tab > 0)
            tab(env, tab);
        settled();
        return env;
    }

    /** Taps a tab: on a phone in the tab bar, on a tablet in the column of tabs. */
    static void tab(EnvControlMainActivity env, int tab) {
        // The phone ids are looked up first; on a tablet they are absent and the column's child 2
        // × tab is pressed, since the tabs sit at even positions.
        View phone = env.findViewById(new int[] { R.id.imageview_select_01, R.id.imageview_select_02, R.id.imageview_select_03 }[tab]);
        assertTrue((phone != null ? phone : ((ViewGroup) env.findViewById(R.id.linearLayout)).getChildAt(2 * tab)).performClick());
        idle();
    }

    /** The list's row named so, as drawn, or scrolled to (all rows laid out). */
    static View row(ListView list, String name) {
        return row(list, R.id.textview_name, name);
    }

    static View row(ListView list, int nameId, String name) {
        // The first pass searches the rows already laid out; the loop's update then calls
        // populateItems, which lays out every row, and the second pass searches again. A name
        // found on no row fails after both passes.
        for (int pass = 0; pass < 2; pass++, shadowOf(list).populateItems())
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(nameId);
                if (t != null && name.equals(t.getText().toString()))
                    return list.getChildAt(i);
            }
        throw new AssertionError(name);
    }

    /** A button of a row's own button bar (custom rows) by its label. */
    static View button(View row, String label) {
        // Custom rows keep their labelled buttons in ll_btn_base; children that are not text views
        // are skipped, and a label that is not found fails.
        ViewGroup bar = row.findViewById(R.id.ll_btn_base);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof TextView && label.equals(((TextView) bar.getChildAt(i)).getText().toString()))
                return bar.getChildAt(i);
        throw new AssertionError(label);
    }

    static void slide(View row, int progress) {
        SeekBar bar = row.findViewById(R.id.seekbar_value);
        bar.setProgress(progress);
        // setProgress reports only a change that is not from the user, so the stop-tracking
        // callback, where a drag would end, is fired by hand for the row to act on the new value.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Long-presses a scenario of the first tab's grid: its editor opens. */
    static ListView editScenario(EnvControlMainActivity env, int position) {
        GridView grid = env.findViewById(R.id.gridview_scenario);
        // populateItems lays out the grid so that getChildAt(position) is the scenario's cell; in
        // the shipped state position 2 is 自訂1 (cno 3) and position 3 is scenario cno 4.
        shadowOf(grid).populateItems();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        idle();
        // The editor shows its devices in listview_envcontrol, the same id the device tab's list
        // uses.
        return env.findViewById(R.id.listview_envcontrol);
    }

    static JSONObject action(String cno, String tag) throws Exception {
        // The scenario is found by cno first, then its action by tag_id; both lookups fail if
        // nothing matches.
        return find(find(config().getJSONArray("scenarios"), "cno", cno).getJSONArray("actions"), "tag_id", tag);
    }

    /** Schedule lists the app has received (each answer replaces the schedules it holds). */
    static int sLists;

    /** Waits until the screen is up with the controller's schedules: a page may ask before it listens and
     *  the stand-in answers at once, so one more list is asked for, then no new one comes for a while. */
    static void settled() throws Exception {
        // Replies to requests the page made on its own are let finish first; the mark then tells
        // an answer to this request apart from those, and the last quiet waits out any list that
        // still follows.
        quiet();
        int mark = sLists;
        MQTTScenarioScheduleList.publish();
        until("schedule list", () -> sLists > mark);
        quiet();
    }

    static void quiet() throws Exception {
        // Repeats 300 ms windows until one passes with no new list. Each window advances the main
        // looper 20 ms at a time and also sleeps 20 ms of real time, so that replies arriving from
        // other threads reach the looper.
        for (int seen = -1; seen != sLists; ) {
            seen = sLists;
            for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The controller's schedule record by its number (null once removed). */
    static JSONObject schedule(int scno) throws Exception {
        // Returns null instead of failing, so a test can wait for a record to appear or to be
        // removed.
        JSONArray a = config().getJSONArray("schedules");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getInt("scno") == scno)
                return a.getJSONObject(i);
        return null;
    }

    static String week(int scno) throws Exception {
        // A seven-letter day mask, Sunday first: "0111110" is Monday to Friday, and adding Sunday
        // makes "1111110".
        return schedule(scno).getString("smtwtfs");
    }

    /** The overview's weekday row, tapped: that day's schedules. */
    static ListView openDay(EnvControlMainActivity env, String day) throws Exception {
        ListView days = env.findViewById(R.id.listview_allenv);
        View row = row(days, R.id.textView_weekday, day);
        int mark = sLists;
        // The click position is the row's child index plus the first visible position, which gives
        // the adapter position the list's listener receives.
        days.performItemClick(row, days.indexOfChild(row) + days.getFirstVisiblePosition(), 0);
        // the day's page asks for the list itself, and edits what the answer holds
        until("the day's schedule list", () -> sLists > mark);
        quiet();
        return env.findViewById(R.id.listview_allenv);
    }

    /** In the weekday picker, taps the days given (each toggles), then confirms. */
    static void pickDays(EnvControlMainActivity env, String... days) {
        click(env, R.id.layout_weekday);
        idle();
        // Each tapped day toggles, so a day already ticked is unticked; with no days given, the
        // picker only opens and confirms, keeping the days it was loaded with.
        for (String d : days)
            row(env.findViewById(R.id.listview_weekdays), R.id.textview_weekday, d).performClick();
        click(env, R.id.button_confrim);
        idle();
    }

    /** In the time picker, steps the hour by hours and the minute by fives, then confirms. */
    static void pickTime(EnvControlMainActivity env, int hours, int fives) {
        click(env, R.id.layout_time);
        idle();
        // Negative hours step down. A new schedule in these tests starts at 00:00, so −6 wraps to
        // 18:00 and 8 gives 08:00. Minutes only step up, by five.
        for (int i = 0; i < Math.abs(hours); i++)
            click(env, hours > 0 ? R.id.imageview_add_hour : R.id.imageview_dec_hour);
        for (int i = 0; i < fives; i++)
            click(env, R.id.imageview_add_min);
        click(env, R.id.button_confrim);
        idle();
    }

    /** In the scenario picker, taps the scenario at the position, then confirms. */
    static void pickScenario(EnvControlMainActivity env, int position) {
        click(env, R.id.layout_mode);
        idle();
        ListView modes = env.findViewById(R.id.listview_modes);
        // populateItems lays out the modes list so that getChildAt(position) exists; the tap only
        // selects, and the confirm button applies the choice.
        shadowOf(modes).populateItems();
        modes.performItemClick(modes.getChildAt(position), position, position);
        click(env, R.id.button_confrim);
        idle();
    }

    /** The overlap dialog the setup page opens, answered with OK or cancel. */
    static void answerOverlap(EnvControlMainActivity env, boolean ok) throws Exception {
        // The setup page starts the dialog as an activity for a result. It is built from that
        // intent and answered, it must then finish, and its result code is handed back to the
        // setup page. settled then waits for the lists the answer brings.
        Intent i = shadowOf(env).getNextStartedActivity();
        assertEquals(NotifyWithButtonMaskActivity.class.getName(), i.getComponent().getClassName());
        NotifyWithButtonMaskActivity dialog = Robolectric.buildActivity(NotifyWithButtonMaskActivity.class, i).setup().get();
        click(dialog, ok ? R.id.notify_ok : R.id.notify_cancel);
        assertTrue(dialog.isFinishing());
        shadowOf(env).receiveResult(i, shadowOf(dialog).getResultCode(), null);
        settled();
    }

    /** The info button shows the current tab's help picture. */
    static void assertHelp(EnvControlMainActivity env, int picture) {
        env.getActionBar().getCustomView().findViewById(R.id.imageview_info).performClick();
        Intent i = shadowOf(env).getNextStartedActivity();
        assertEquals(InfoImageActivity.class.getName(), i.getComponent().getClassName());
        InfoImageActivity info = Robolectric.buildActivity(InfoImageActivity.class, i).setup().get();
        // The help picture is compared by the resource id its drawable was created from.
        assertEquals(picture, shadowOf(((ImageView) info.findViewById(R.id.iv_info)).getDrawable()).getCreatedFromResId());
    }

    /** A34 indoor: a custom scenario's devices are set and sent (scenario_config_set); the list redraws on the report. */
    @Test
    public void customScenarioIndoor() throws Exception {
        EnvControlMainActivity env = openTab(0);
        ListView list = editScenario(env, 2);
        assertEquals("自訂1", text(env.findViewById(R.id.layout_item), R.id.textview_name));
        // Indoors the editor's mask is hidden, and changes are sent.
        assertEquals(View.GONE, env.findViewById(R.id.layout_mask).getVisibility());
        // The fan goes to 100, the aroma diffuser to 不控制 (stored as controllable 0) and the
        // ventilation to 高 (stored value 3); sending stores all of scenario 3's actions.
        row(list, "Ceiling fan").findViewById(R.id.button_value100).performClick();
        button(row(list, "Aroma diffuser"), "不控制").performClick();
        button(row(list, "Ventilation"), "高").performClick();
        click(env, R.id.btn_send_cmd);
        until("scenario 3 stored", () -> action("3", "D_FAN").getInt("value") == 100);
        assertEquals(3, action("3", "D_VENT").getInt("value"));
        assertEquals(0, action("3", "D_AROMA").getInt("controllable"));
        // The air conditioner was not touched, so its stored 26 is kept.
        assertEquals(26, action("3", "D_AC").getInt("value"));
        // The selection must come back from the server's report, not only from the taps.
        until("redrawn from the report", () -> button(row(list, "Ventilation"), "高").isSelected()
                && button(row(list, "Aroma diffuser"), "不控制").isSelected());

        // run, it leaves the device marked 不控制 as it is
        env.onBackPressed();
        idle();
        ((GridView) env.findViewById(R.id.gridview_scenario)).performItemClick(null, 2, 2);
        // Grid position 2 is the scenario just edited, cno 3.
        until("scenario 3 run", () -> HomeJobsTest.device("D_FAN") == 100);
        assertEquals(0, HomeJobsTest.device("D_AROMA"));

        // the second scenario has its own devices
        ListView list2 = editScenario(env, 3);
        // Scenario 4's editor lists only its own two devices.
        assertEquals(2, list2.getAdapter().getCount());
        slide(row(list2, "Dimmer"), 70);
        click(env, R.id.btn_send_cmd);
        until("scenario 4 stored", () -> action("4", "D_DIMMER").getInt("value") == 70);
        // Only the dimmer moved, so the curtain keeps its stored 100.
        assertEquals(100, action("4", "D_CURTAIN").getInt("value"));
    }

    /** A34 outdoor: the editor edits the scenario on the phone only (masked, nothing is sent). */
    @Test
    public void customScenarioOutdoor() throws Exception {
        // Setting the side to outdoor and reopening the home screen starts an outdoor session; the
        // menu must load before openTab clicks it.
        http("POST", "/standin/state", "{\"side\": \"outdoor\"}");
        MainActivity m = home();
        until("outdoor MQTT session", () -> ConfigData.isOutSide() && ConfigData.instance().isMQTTConnected());
        until("home menu", () -> ((GridView) m.findViewById(R.id.gridview_menu)).getCount() > 0);
        EnvControlMainActivity env = openTab(m, 0);
        ListView list = editScenario(env, 2);
        // Outdoors the mask shows and edits stay in ConfigData; on the server the fan's stored
        // value remains 50.
        assertEquals(View.VISIBLE, env.findViewById(R.id.layout_mask).getVisibility());
        View fan = row(list, "Ceiling fan");
        assertTrue(fan.findViewById(R.id.button_value50).isSelected());
        assertFalse(fan.findViewById(R.id.button_value100).isSelected());
        fan.findViewById(R.id.button_value0).performClick();
        assertEquals("關閉", text(fan, R.id.textview_state));
        // The tap changed only the local scenario record, whose D_FAN value is now 0.
        assertEquals(0, ConfigData.instance().getScenarioInfo("3").getCircumstances("D_FAN").value, 0);

        env.onBackPressed();
        idle();
        list = editScenario(env, 3);
        View curtain = row(list, "Curtain");
        assertTrue(curtain.findViewById(R.id.button_value100).isSelected());
        curtain.findViewById(R.id.button_value0).performClick();
        assertTrue(curtain.findViewById(R.id.button_value0).isSelected());
        slide(row(list, "Dimmer"), 70);
        assertEquals("70%", text(row(list, "Dimmer"), R.id.textview_value));
        // The server still holds the shipped values, so neither editor sent anything.
        assertEquals(50, action("3", "D_FAN").getInt("value"));
        assertEquals(100, action("4", "D_CURTAIN").getInt("value"));
    }

    /** A35: device_list on open; buttons and sliders write their devices; the rows redraw on the controller's reports. */
    @Test
    public void liveControl() throws Exception {
        // after login the controller's fan runs at 50 (no report): device_list tells
        MainActivity m = HomeJobsTest.loadedHome();
        // The fan's value changes in the server's config without a device report, so the row can
        // learn it only from the device_list answer on open.
        JSONObject cfg = config();
        find(cfg.getJSONArray("devices"), "tag_id", "D_FAN").put("value", 50);
        http("POST", "/standin/state", new JSONObject().put("config", cfg).toString());
        EnvControlMainActivity env = openTab(m, 1);
        ListView list = env.findViewById(R.id.listview_envcontrol);
        until("device_list answered", () -> {
            // populateItems runs on each check so that the rows redrawn from the answer are the
            // ones searched.
            shadowOf(list).populateItems();
            return "開啟".equals(text(row(list, "Ceiling fan"), R.id.textview_state));
        });

        row(list, "Curtain").findViewById(R.id.button_value100).performClick();
        until("curtain open", () -> HomeJobsTest.device("D_CURTAIN") == 100);
        // The report that follows the curtain write redraws the rows; the fan row must keep its
        // state through that redraw.
        until("rows redrawn", () -> "開啟".equals(text(row(list, "Curtain"), R.id.textview_state))
                && "開啟".equals(text(row(list, "Ceiling fan"), R.id.textview_state)));

        slide(row(list, "Dimmer"), 40);
        until("dimmer 40", () -> HomeJobsTest.device("D_DIMMER") == 40);
        // Progress 10 on the air conditioner row is expected to set 26 on the device and in the
        // row's state text.
        slide(row(list, "Air conditioner"), 10);
        until("air conditioner 26", () -> HomeJobsTest.device("D_AC") == 26);
        until("AC row", () -> "26".equals(text(row(list, "Air conditioner"), R.id.textview_state)));

        // custom rows: a button of the first such row, then of the last
        button(row(list, "Ventilation"), "中").performClick();
        // 中 writes 2 to the ventilation and 海洋 writes 2 to the aroma diffuser.
        until("ventilation 2", () -> HomeJobsTest.device("D_VENT") == 2);
        button(row(list, "Aroma diffuser"), "海洋").performClick();
        until("aroma 2", () -> HomeJobsTest.device("D_AROMA") == 2);
    }

    /** A36: the week overview: seven days, each with the scenarios at their times (greyed where off), and the scenario grid. */
    @Test
    public void weekOverview() throws Exception {
        EnvControlMainActivity env = openTab(2);
        ListView days = env.findViewById(R.id.listview_allenv);
        assertEquals(7, days.getCount());
        // Monday holds one entry on each line, both selected, that is enabled.
        View mon = row(days, R.id.textView_weekday, "星期一");
        ViewGroup away = mon.findViewById(R.id.layout_downline), home = mon.findViewById(R.id.layout_upline);
        assertEquals(1, away.getChildCount());
        assertEquals(1, home.getChildCount());
        assertTrue(away.getChildAt(0).isSelected() && home.getChildAt(0).isSelected());
        // Saturday's lower line holds one entry, unselected, a greyed day; Sunday's is empty.
        ViewGroup sat = row(days, R.id.textView_weekday, "星期六").findViewById(R.id.layout_downline);
        assertEquals(1, sat.getChildCount());
        assertFalse(sat.getChildAt(0).isSelected());
        assertEquals(0, ((ViewGroup) row(days, R.id.textView_weekday, "星期日").findViewById(R.id.layout_downline)).getChildCount());
        // The grid shows all four scenarios.
        assertEquals(4, ((GridView) env.findViewById(R.id.gridview_scenario)).getCount());
    }

    /** A36: the overview draws the list that its own request brings, not the one the app held before. */
    @Test
    public void overviewTakesItsOwnList() throws Exception {
        EnvControlMainActivity env = openTab(0);
        JSONObject config = config();
        // Two schedules are added after the section has opened: 13 runs on Monday and 14 on no
        // day.
        config.getJSONArray("schedules").put(new JSONObject("{scno: 13, cno: '3', desc: 'x', smtwtfs: '0100000', begtime: '12:00', enable: 1}"))
                .put(new JSONObject("{scno: 14, cno: '3', desc: 'x', smtwtfs: '0000000', begtime: '12:00', enable: 0}"));
        http("POST", "/standin/state", new JSONObject().put("config", config).toString());
        int mark = sLists;
        // With the grid slowed, the overview's setup takes 300 ms, so the list the app held before
        // and the one its own request brings can arrive in either order.
        SlowGrid.slow = true;
        tab(env, 2);
        SlowGrid.slow = false;
        until("the overview's schedule list", () -> sLists > mark);
        quiet();
        View mon = row((ListView) env.findViewById(R.id.listview_allenv), R.id.textView_weekday, "星期一");
        // Monday must count three entries, the two shipped ones plus 13, which only the newly
        // requested list holds.
        assertEquals(3, ((ViewGroup) mon.findViewById(R.id.layout_upline)).getChildCount()
                + ((ViewGroup) mon.findViewById(R.id.layout_downline)).getChildCount());
    }

    /** A36: one weekday: enabling is held until OK publishes it; removing a schedule publishes at once. */
    @Test
    public void weekdaySchedules() throws Exception {
        EnvControlMainActivity env = openTab(2);
        ListView rows = openDay(env, "星期六");
        View home = row(rows, R.id.textview_scenario, "Home");
        // Saturday's Home entry is off. Tapping it ticks it on the page only, and schedule 1 still
        // reads Monday to Friday until OK.
        assertFalse(home.findViewById(R.id.imageview_checkbox).isSelected());
        home.findViewById(R.id.layout_mid).performClick();
        idle();
        assertTrue(row(rows, R.id.textview_scenario, "Home").findViewById(R.id.imageview_checkbox).isSelected());
        assertEquals("0111110", week(1));
        click(env, R.id.button_ok);
        settled();
        // OK adds Saturday to schedule 1 and clears it from schedule 2, which held it greyed; in
        // this data each pair's odd number holds the enabled days and the even number the greyed
        // ones.
        until("Saturday on", () -> week(1).equals("0111111") && week(2).equals("0000000"));

        rows = openDay(env, "星期一");
        row(rows, R.id.textview_scenario, "Away").findViewById(R.id.imageview_remove).performClick();
        // Removing Away from Monday publishes at once: Monday's bit in schedule 11 turns from 1 to
        // 0, and schedule 1 keeps its days.
        until("Monday off for Away", () -> week(11).equals("0011110"));
        assertEquals("0111111", week(1));
    }

    /** A36: a schedule added with the three pickers; an overlap asks first, and OK takes the day from the other scenario. */
    @Test
    public void addSchedule() throws Exception {
        EnvControlMainActivity env = openTab(2);
        click(env, R.id.button_add);
        idle();
        pickDays(env, "星期一");
        assertEquals("一", text(env.findViewById(R.id.layout_weekday), R.id.textwiew_weekday));
        pickTime(env, -6, 0);
        // Six steps down from 00:00 wrap to 18:00, shown as PM 06:00.
        assertEquals("PM 06:00", text(env.findViewById(R.id.layout_time), R.id.textview_time));
        pickScenario(env, 2);
        // Picker position 2 is 自訂1, cno 3.
        assertEquals("自訂1", text(env.findViewById(R.id.layout_mode), R.id.textview_mode));
        click(env, R.id.button_add);
        // Home already runs Monday at 18:00, so adding opens the overlap dialog, and OK takes
        // Monday from Home.
        answerOverlap(env, true);
        // The new scenario gets the pair 13 and 14: 13 is enabled on Monday, 14 is disabled.
        until("new pair", () -> schedule(13) != null && schedule(14) != null);
        assertEquals("3", schedule(13).getString("cno"));
        assertEquals("18:00", schedule(13).getString("begtime"));
        assertEquals("0100000", week(13));
        assertEquals(0, schedule(14).getInt("enable"));
        // Home's schedule 1 loses Monday (0111110 becomes 0011110), and its pair 2 keeps the
        // greyed Saturday.
        until("Monday taken from Home", () -> week(1).equals("0011110"));
        assertEquals("0000001", week(2));
    }

    /** A36: amend a schedule: cancel restores what the pickers changed; a new scenario is published to the pair. */
    @Test
    public void amendSchedule() throws Exception {
        EnvControlMainActivity env = openTab(2);
        ListView rows = openDay(env, "星期一");
        row(rows, R.id.textview_scenario, "Away").findViewById(R.id.imageview_detail).performClick();
        idle();
        // The detail button opens the add page under the title 修改, loaded with Away's days, Monday
        // to Friday.
        assertEquals("修改", ((TextView) env.findViewById(R.id.button_add)).getText().toString());
        assertEquals("一二三四五", text(env.findViewById(R.id.layout_weekday), R.id.textwiew_weekday));
        pickTime(env, 1, 0);
        // One hour up from Away's 08:00 shows AM 09:00; cancel must bring the list back to 08:00.
        assertEquals("AM 09:00", text(env.findViewById(R.id.layout_time), R.id.textview_time));
        click(env, R.id.button_cancel);
        settled();
        rows = env.findViewById(R.id.listview_allenv);
        View away = row(rows, R.id.textview_scenario, "Away");
        assertEquals("AM 08:00", text(away, R.id.textview_time));

        away.findViewById(R.id.imageview_detail).performClick();
        idle();
        // Picker position 3 is cno 4.
        pickScenario(env, 3);
        click(env, R.id.button_add);
        settled();
        // Only the scenario changed, so no overlap dialog is expected; both numbers of the Away
        // pair take cno 4, with time and days unchanged.
        assertEquals(null, next(env));
        until("Away pair now runs 自訂2", () -> schedule(11).getString("cno").equals("4") && schedule(12).getString("cno").equals("4"));
        assertEquals("08:00", schedule(11).getString("begtime"));
        assertEquals("0111110", week(11));
    }

    /** Amending schedule 1 beside a pair numbered 15: the weekday picker ticks schedule 1's own days. */
    @Test
    public void amendPicksItsOwnPair() throws Exception {
        JSONObject cfg = config();
        JSONArray pairs = cfg.getJSONArray("schedules");
        // Schedule 1 is set to Sunday and Saturday and its pair to no day, both at 06:45, and the
        // other pair is renumbered 15 and 16.
        pairs.getJSONObject(0).put("smtwtfs", "1000001").put("begtime", "06:45");
        pairs.getJSONObject(1).put("smtwtfs", "0000000").put("begtime", "06:45");
        pairs.getJSONObject(2).put("scno", 15);
        pairs.getJSONObject(3).put("scno", 16);
        http("POST", "/standin/state", new JSONObject().put("config", cfg).toString());
        EnvControlMainActivity env = openTab(2);
        row(openDay(env, "星期六"), R.id.textview_scenario, "Home").findViewById(R.id.imageview_detail).performClick();
        idle();
        // Opening the picker and confirming without taps keeps the days it was loaded with, which
        // must be schedule 1's own, 六日.
        pickDays(env);
        assertEquals("六日", text(env.findViewById(R.id.layout_weekday), R.id.textwiew_weekday));
    }

    /** On a tablet each tab sets its help picture, and the section's screens open in their tablet layouts. */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletHelpPicturesAndScreens() throws Exception {
        EnvControlMainActivity env = openTab(0);
        assertHelp(env, R.drawable.info_3_1_env_control_main_panel);
        ListView list = editScenario(env, 2);
        button(row(list, "Ventilation"), "高").performClick();
        // On a tablet, a tap on one row must leave another row's selection, the fan at 50, as it
        // was.
        assertTrue(row(list, "Ceiling fan").findViewById(R.id.button_value50).isSelected());

        tab(env, 1);
        assertHelp(env, R.drawable.info_3_2_env_control_signal_control_panel);
        // On the device tab, 高 writes 3 to the ventilation.
        button(row(env.findViewById(R.id.listview_envcontrol), "Ventilation"), "高").performClick();
        until("ventilation 3", () -> HomeJobsTest.device("D_VENT") == 3);

        tab(env, 2);
        settled();
        assertHelp(env, R.drawable.info_3_3_env_control_schdule_main_panel);
        // The tablet overview draws each day on a single layout_line, and Saturday holds one entry
        // there.
        assertEquals(1, ((ViewGroup) row(env.findViewById(R.id.listview_allenv), R.id.textView_weekday, "星期六")
                .findViewById(R.id.layout_line)).getChildCount());
        ListView rows = openDay(env, "星期一");
        // Away, at 08:00 on Monday to Friday, gains Sunday, moves ten hours to 18:00 and takes the
        // scenario at picker position 1. That overlaps Home at 18:00; after OK, schedule 11 runs
        // Sunday to Friday and Home's schedule 1 is gone.
        row(rows, R.id.textview_scenario, "Away").findViewById(R.id.imageview_detail).performClick();
        idle();
        pickDays(env, "星期日");
        pickTime(env, 10, 0);
        pickScenario(env, 1);
        click(env, R.id.button_add);
        answerOverlap(env, true);
        until("Away at 18:00 every day", () -> week(11).equals("1111110") && schedule(1) == null);
    }

    /** Adding: a schedule at a time and scenario that exist joins that pair; a cancelled overlap sends nothing;
     *  an accepted one takes every day from the other scenario, whose pair is then removed. */
    @Test
    public void scheduleAddRules() throws Exception {
        EnvControlMainActivity env = openTab(2);
        click(env, R.id.button_add);
        idle();
        // Sunday at 18:00 with picker position 0 matches Home's time and scenario, so Sunday joins
        // schedule 1 (0111110 becomes 1111110), the greyed pair 2 stays as it was, and no pair 13
        // is made.
        pickDays(env, "星期日");
        pickTime(env, -6, 0);
        pickScenario(env, 0);
        click(env, R.id.button_add);
        settled();
        until("Sunday joins Home", () -> week(1).equals("1111110"));
        assertEquals("0000001", week(2));
        assertEquals(null, schedule(13));

        click(env, R.id.button_add);
        idle();
        // Monday to Friday at 08:00 under cno 4 overlaps Away; cancelling leaves schedule 11 as it
        // was and creates nothing.
        pickDays(env, "星期一", "星期二", "星期三", "星期四", "星期五");
        pickTime(env, 8, 0);
        pickScenario(env, 3);
        click(env, R.id.button_add);
        answerOverlap(env, false);
        assertEquals(null, schedule(13));
        assertEquals("0111110", week(11));
        // The page still holds the picks, so adding again reopens the dialog; OK removes the Away
        // pair 11 and 12 and makes pair 13 with cno 4 on Away's days.
        click(env, R.id.button_add);
        answerOverlap(env, true);
        until("Away replaced", () -> schedule(11) == null && schedule(12) == null && schedule(13) != null);
        assertEquals("4", schedule(13).getString("cno"));
        assertEquals("0111110", week(13));
    }

    /** Amending: a time that another scenario holds replaces it (its unused greyed days carried over);
     *  a greyed day un-ticked in the picker is removed. */
    @Test
    public void scheduleAmendRules() throws Exception {
        EnvControlMainActivity env = openTab(2);
        ListView rows = openDay(env, "星期一");
        row(rows, R.id.textview_scenario, "Away").findViewById(R.id.imageview_detail).performClick();
        idle();
        // Moving Away from 08:00 to 18:00 lands on Home's time. OK removes Home's pair 1 and 2,
        // and Away's greyed schedule 12 takes Home's greyed Saturday, 0000001.
        pickTime(env, 10, 0);
        click(env, R.id.button_add);
        answerOverlap(env, true);
        until("Away at 18:00, Home removed", () -> schedule(1) == null && schedule(2) == null
                && schedule(11).getString("begtime").equals("18:00"));
        assertEquals("0111110", week(11));
        assertEquals("0000001", week(12));

        settled();
        // The list redraws Away at PM 06:00, and its picker now shows Monday to Saturday, the
        // greyed day included.
        assertEquals("PM 06:00", text(row(env.findViewById(R.id.listview_allenv), R.id.textview_scenario, "Away"), R.id.textview_time));
        row(env.findViewById(R.id.listview_allenv), R.id.textview_scenario, "Away").findViewById(R.id.imageview_detail).performClick();
        idle();
        assertEquals("一二三四五六", text(env.findViewById(R.id.layout_weekday), R.id.textwiew_weekday));
        // Unticking Saturday and saving clears it from schedule 12, while schedule 11 keeps Monday
        // to Friday.
        pickDays(env, "星期六");
        assertEquals("一二三四五", text(env.findViewById(R.id.layout_weekday), R.id.textwiew_weekday));
        click(env, R.id.button_add);
        settled();
        until("greyed Saturday removed", () -> week(12).equals("0000000"));
        assertEquals("0111110", week(11));
    }
}
