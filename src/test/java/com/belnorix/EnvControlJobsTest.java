package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnorix.envcontrol.EnvControlMainActivity;
import com.belnorix.temp.ConfigData;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvControlJobsTest extends StandIns {
    /** Each test starts from the stand-in's shipped home (the class shares one stand-in). */
    @Before
    public void shippedHome() throws Exception {
        http("POST", "/standin/state", new String(Files.readAllBytes(Paths.get("stubs/servers/state.json")), "UTF-8"));
    }

    static JSONObject config() throws Exception {
        return HomeJobsTest.state().getJSONObject("config");
    }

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
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(EnvControlMainActivity.class.getName(), i.getComponent().getClassName());
        EnvControlMainActivity env = Robolectric.buildActivity(EnvControlMainActivity.class, i).setup().get();
        if (tab > 0)
            click(env, new int[] { 0, R.id.imageview_select_02, R.id.imageview_select_03 }[tab]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return env;
    }

    /** The list's row named so, as drawn, or scrolled to (all rows laid out). */
    static View row(ListView list, String name) {
        for (int pass = 0; pass < 2; pass++, shadowOf(list).populateItems())
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.textview_name);
                if (t != null && name.equals(t.getText().toString()))
                    return list.getChildAt(i);
            }
        throw new AssertionError(name);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A button of a row's own button bar (custom rows) by its label. */
    static View button(View row, String label) {
        ViewGroup bar = row.findViewById(R.id.ll_btn_base);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof TextView && label.equals(((TextView) bar.getChildAt(i)).getText().toString()))
                return bar.getChildAt(i);
        throw new AssertionError(label);
    }

    static void slide(View row, int progress) {
        SeekBar bar = row.findViewById(R.id.seekbar_value);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Long-presses a scenario of the first tab's grid: its editor opens. */
    static ListView editScenario(EnvControlMainActivity env, int position) {
        GridView grid = env.findViewById(R.id.gridview_scenario);
        shadowOf(grid).populateItems();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return env.findViewById(R.id.listview_envcontrol);
    }

    static JSONObject action(String cno, String tag) throws Exception {
        return find(find(config().getJSONArray("scenarios"), "cno", cno).getJSONArray("actions"), "tag_id", tag);
    }

    /** A34 indoor: a custom scenario's devices are set and sent (scenario_config_set); the list redraws on the report. */
    @Test
    public void customScenarioIndoor() throws Exception {
        EnvControlMainActivity env = openTab(0);
        ListView list = editScenario(env, 2);
        assertEquals("自訂1", text(env.findViewById(R.id.layout_item), R.id.textview_name));
        assertEquals(View.GONE, env.findViewById(R.id.layout_mask).getVisibility());
        row(list, "Ceiling fan").findViewById(R.id.button_value100).performClick();
        button(row(list, "Aroma diffuser"), "不控制").performClick();
        button(row(list, "Ventilation"), "高").performClick();
        click(env, R.id.btn_send_cmd);
        until("scenario 3 stored", () -> action("3", "D_FAN").getInt("value") == 100);
        assertEquals(3, action("3", "D_VENT").getInt("value"));
        assertEquals(0, action("3", "D_AROMA").getInt("controllable"));
        assertEquals(26, action("3", "D_AC").getInt("value"));
        until("redrawn from the report", () -> button(row(list, "Ventilation"), "高").isSelected()
                && button(row(list, "Aroma diffuser"), "不控制").isSelected());

        // the second scenario has its own devices
        env.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list2 = editScenario(env, 3);
        assertEquals(2, list2.getAdapter().getCount());
        slide(row(list2, "Dimmer"), 70);
        click(env, R.id.btn_send_cmd);
        until("scenario 4 stored", () -> action("4", "D_DIMMER").getInt("value") == 70);
        assertEquals(100, action("4", "D_CURTAIN").getInt("value"));
    }

    /** A34 outdoor: the editor edits the scenario on the phone only (masked, nothing is sent). */
    @Test
    public void customScenarioOutdoor() throws Exception {
        http("POST", "/standin/state", "{\"side\": \"outdoor\"}");
        MainActivity m = home();
        until("outdoor MQTT session", () -> ConfigData.isOutSide() && ConfigData.instance().isMQTTConnected());
        until("home menu", () -> ((GridView) m.findViewById(R.id.gridview_menu)).getCount() > 0);
        EnvControlMainActivity env = openTab(m, 0);
        ListView list = editScenario(env, 2);
        assertEquals(View.VISIBLE, env.findViewById(R.id.layout_mask).getVisibility());
        View fan = row(list, "Ceiling fan");
        assertTrue(fan.findViewById(R.id.button_value50).isSelected());
        assertFalse(fan.findViewById(R.id.button_value100).isSelected());
        fan.findViewById(R.id.button_value0).performClick();
        assertEquals("關閉", text(fan, R.id.textview_state));
        assertEquals(0, ConfigData.instance().getScenarioInfo("3").getCircumstances("D_FAN").value, 0);

        env.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list = editScenario(env, 3);
        View curtain = row(list, "Curtain");
        assertTrue(curtain.findViewById(R.id.button_value100).isSelected());
        curtain.findViewById(R.id.button_value0).performClick();
        assertTrue(curtain.findViewById(R.id.button_value0).isSelected());
        slide(row(list, "Dimmer"), 70);
        assertEquals("70%", text(row(list, "Dimmer"), R.id.textview_value));
        assertEquals(50, action("3", "D_FAN").getInt("value"));
        assertEquals(100, action("4", "D_CURTAIN").getInt("value"));
    }

    /** A35: device_list on open; buttons and sliders write their devices; the rows redraw on the controller's reports. */
    @Test
    public void liveControl() throws Exception {
        // after login the controller's fan runs at 50 (no report): device_list tells
        MainActivity m = HomeJobsTest.loadedHome();
        JSONObject cfg = config();
        find(cfg.getJSONArray("devices"), "tag_id", "D_FAN").put("value", 50);
        http("POST", "/standin/state", new JSONObject().put("config", cfg).toString());
        EnvControlMainActivity env = openTab(m, 1);
        ListView list = env.findViewById(R.id.listview_envcontrol);
        until("device_list answered", () -> {
            shadowOf(list).populateItems();
            return "開啟".equals(text(row(list, "Ceiling fan"), R.id.textview_state));
        });

        row(list, "Curtain").findViewById(R.id.button_value100).performClick();
        until("curtain open", () -> HomeJobsTest.device("D_CURTAIN") == 100);
        until("rows redrawn", () -> "開啟".equals(text(row(list, "Curtain"), R.id.textview_state))
                && "開啟".equals(text(row(list, "Ceiling fan"), R.id.textview_state)));

        slide(row(list, "Dimmer"), 40);
        until("dimmer 40", () -> HomeJobsTest.device("D_DIMMER") == 40);
        slide(row(list, "Air conditioner"), 10);
        until("air conditioner 26", () -> HomeJobsTest.device("D_AC") == 26);
        until("AC row", () -> "26".equals(text(row(list, "Air conditioner"), R.id.textview_state)));

        // custom rows: a button of the first such row, then of the last
        button(row(list, "Ventilation"), "中").performClick();
        until("ventilation 2", () -> HomeJobsTest.device("D_VENT") == 2);
        button(row(list, "Aroma diffuser"), "海洋").performClick();
        until("aroma 2", () -> HomeJobsTest.device("D_AROMA") == 2);
    }
}
