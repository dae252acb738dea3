/*
 * Drives the app's energy section under Robolectric against a test server whose state each test
 * posts over HTTP, then checks both the drawn views and the server's record. openEnergy logs in
 * through the home screen and starts the section's activity from the intent the menu fires. tab
 * and header press the section's tabs and a page's header tabs, and return the fragment that comes
 * to show. lines and chart read the chart's dataset and renderer out of the drawn GraphicalView by
 * reflection. The tests compare what the pages draw with values worked out by hand from the
 * readings they post, and check that bound rules reach the server's link_interactions list and are
 * read back from it.
 */
package com.belnorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belnorix.envcontrol.EnvControlMainActivity;
import com.belnorix.envcontrol.EnvControlSchduleMainFragment;
import com.belnorix.envsaving.EnvSavingElectricChartFragment;
import com.belnorix.envsaving.EnvSavingEnergyMgrMainFragment;
import com.belnorix.envsaving.EnvSavingEnvSenseFragment;
import com.belnorix.envsaving.EnvSavingEnvSenseMainFragment;
import com.belnorix.envsaving.EnvSavingInteractionHumidityFragment;
import com.belnorix.envsaving.EnvSavingInteractionMainFragment;
import com.belnorix.envsaving.EnvSavingInteractionTemperatureFragment;
import com.belnorix.envsaving.EnvSavingMainActivity;
import com.belnorix.envsaving.EnvSavingWaterChartFragment;
import com.belnorix.farglory.GasClockFragment;
import com.belnorix.webservice.GasTask;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The Energy section (A37-A39): meter charts, environment sensors and link rules. */
@RunWith(RobolectricTestRunner.class)
public class EnergyJobsTest extends StandIns {
    /**
     * The phone tab bar's four tab views by index, as the tests use them: 0 meter charts, 1
     * sensors, 2 link rules, 3 gas record.
     */
    private static final int[] TABS = { R.id.imageview_select_01, R.id.imageview_select_02, R.id.imageview_select_03,
            R.id.imageview_select_04 };
    /**
     * The two header tabs a section page shows over its child container: index 0 is the first page
     * (electricity or temperature), 1 the second (water or humidity).
     */
    private static final int[] HEADER_TABS = { R.id.button_tab_1, R.id.button_tab_2 };

    /** Logs in and opens the home menu's Energy section. */
    static EnvSavingMainActivity openEnergy() throws Exception {
        // The home screen comes with its menu loaded; the Energy entry is the grid's fourth item,
        // position 3, and a null row view is passed because only the position and id are used
        // here.
        MainActivity m = HomeJobsTest.loadedHome();
        ((GridView) m.findViewById(R.id.gridview_menu)).performItemClick(null, 3, 3);
        // Robolectric does not launch started activities, so the intent the menu fired is taken
        // from the shadow and built by hand, keeping whatever extras the menu put in it.
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(EnvSavingMainActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(EnvSavingMainActivity.class, i).setup().get();
    }

    /** Presses the section's tab (the phone's tab page, or the tablet's column) and returns its page. */
    static <T extends Fragment> T tab(EnvSavingMainActivity a, int index, Class<T> shows) throws Exception {
        // linearLayout exists only in the tablet layout; on a phone it is null and the tab id from
        // TABS is pressed instead.
        View column = a.findViewById(R.id.linearLayout);
        // The column's tabs sit at even child positions, so tab index 2 is child 4; tabletPages
        // asserts eight children for the four tabs.
        assertTrue((column != null ? ((ViewGroup) column).getChildAt(2 * index) : a.findViewById(TABS[index])).performClick());
        // The page swap goes through the fragment manager and may show up later than the click;
        // once content_fragment holds the wanted class, the cast below cannot fail.
        until("tab " + index, () -> shows.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.content_fragment)));
        return shows.cast(a.getSupportFragmentManager().findFragmentById(R.id.content_fragment));
    }

    /** Presses a header tab of the section's page and returns the page it shows. */
    static <T extends Fragment> T header(Fragment page, int index, Class<T> shows) throws Exception {
        assertTrue(page.getView().findViewById(HEADER_TABS[index]).performClick());
        // Same wait as in tab, but in the page's child fragment manager, whose container is
        // container_tab_fragment.
        until("header tab " + index, () -> shows.isInstance(page.getChildFragmentManager().findFragmentById(R.id.container_tab_fragment)));
        return shows.cast(page.getChildFragmentManager().findFragmentById(R.id.container_tab_fragment));
    }

    /**
     * Each click asserts that a listener handled it, so a press on a view without one fails the
     * test; the bound tests count steps by it.
     */
    static void press(Fragment f, int id, int times) {
        for (int k = 0; k < times; k++)
            assertTrue(f.getView().findViewById(id).performClick());
    }

    /**
     * Reads a private field of the chart view by its declared name, mDataset or mRenderer; a wrong
     * name throws NoSuchFieldException.
     */
    static Object chart(Fragment f, String field) throws Exception {
        Field d = GraphicalView.class.getDeclaredField(field);
        d.setAccessible(true);
        // The chart is taken as the first child of layout_chart, so a page that lays its chart out
        // differently fails here with a cast or null error.
        return d.get(((ViewGroup) f.getView().findViewById(R.id.layout_chart)).getChildAt(0));
    }

    /** The y values of the chart's meter lines (each point is also a one-point series of its own). */
    static List<double[]> lines(Fragment f) throws Exception {
        XYMultipleSeriesDataset ds = (XYMultipleSeriesDataset) chart(f, "mDataset");
        List<double[]> lines = new ArrayList<double[]>();
        // Keeps only series with more than one point, in dataset order: the single-point series
        // drawn on each point are skipped, so index 0 is the first meter's line and index 1 the
        // second's once it is toggled on.
        for (int s = 0; s < ds.getSeriesCount(); s++) {
            if (ds.getSeriesAt(s).getItemCount() > 1) {
                double[] y = new double[ds.getSeriesAt(s).getItemCount()];
                for (int k = 0; k < y.length; k++)
                    y[k] = ds.getSeriesAt(s).getY(k);
                lines.add(y);
            }
        }
        return lines;
    }

    /**
     * A series of n zeros with v at slot at, the shape of a period whose whole rise falls in one
     * slot; slots(7, 6, 4) is a week whose last day, today, rose by 4.
     */
    static double[] slots(int n, int at, double v) {
        double[] y = new double[n];
        y[at] = v;
        return y;
    }

    /**
     * Finds the server's link rule by lno; the tests use 1 for the temperature rule and 2 for the
     * humidity rule. An absent lno fails with an AssertionError that carries it.
     */
    static JSONObject link(int lno) throws Exception {
        JSONArray links = HomeJobsTest.state().getJSONObject("config").getJSONArray("link_interactions");
        for (int i = 0; i < links.length(); i++)
            if (links.getJSONObject(i).getInt("lno") == lno)
                return links.getJSONObject(i);
        throw new AssertionError(lno);
    }

    /** A37: the meters' toggles and period tabs draw what the controller computes from its readings. */
    @Test
    public void meterCharts() throws Exception {
        // The readings are dated today so that the day, week, month and year views all hold them.
        LocalDate today = LocalDate.now();
        // D_ELEC goes from 100 to 101.5 to 104 over the first three hours; D_ELEC2 goes from 50 to
        // 50.5 in the first hour.
        http("POST", "/standin/state", "{\"meter_readings\": {"
                + "\"D_ELEC\": [[\"" + today + " 00:00:00\", 100], [\"" + today + " 01:00:00\", 101.5], [\"" + today + " 02:00:00\", 104]],"
                + "\"D_ELEC2\": [[\"" + today + " 00:00:00\", 50], [\"" + today + " 01:00:00\", 50.5]]}}");
        Fragment energy = tab(openEnergy(), 0, EnvSavingEnergyMgrMainFragment.class);
        EnvSavingElectricChartFragment elec = (EnvSavingElectricChartFragment) energy.getChildFragmentManager()
                .findFragmentById(R.id.container_tab_fragment);
        // today, the first meter: its rise per hour
        double[] day = new double[24];
        // Each hour's slot holds the rise to the next reading: 101.5 − 100 = 1.5 in hour 0 and 104
        // − 101.5 = 2.5 in hour 1, while hour 2 has no later reading and stays 0.
        day[0] = 1.5;
        day[1] = 2.5;
        assertArrayEquals(day, lines(elec).get(0), 1e-9);
        assertEquals("小時", text(elec, R.id.textview_xdesc));
        // The first x label stacks year, month-day and hour on three lines; substring(5) drops the
        // year and its dash from the ISO date, which leaves MM-dd.
        assertEquals(today.getYear() + "\n" + today.toString().substring(5) + "\n00",
                ((XYMultipleSeriesRenderer) chart(elec, "mRenderer")).getXTextLabels().get(0.0));
        // Only two meters are posted, so the third circuit's toggle is hidden.
        assertEquals(View.GONE, elec.getView().findViewById(R.id.button_circuit03).getVisibility());
        // Toggling the second meter on adds its line after the first: 50.5 − 50 = 0.5 in hour 0.
        press(elec, R.id.button_circuit02, 1);
        assertArrayEquals(slots(24, 0, 0.5), lines(elec).get(1), 1e-9);
        // The week has seven slots ending today, so all of today's rise lands in slot 6: 104 − 100
        // = 4 for the first meter and 0.5 for the second.
        press(elec, R.id.textview_week, 1);
        assertArrayEquals(slots(7, 6, 4), lines(elec).get(0), 1e-9);
        assertArrayEquals(slots(7, 6, 0.5), lines(elec).get(1), 1e-9);
        // A second press toggles the second meter off and its line goes away.
        press(elec, R.id.button_circuit02, 1);
        assertEquals(1, lines(elec).size());
        press(elec, R.id.textview_month, 1);
        // The month view has one slot per day of the month, with today at dayOfMonth − 1; the year
        // view has one slot per month, with this month at monthValue − 1.
        assertArrayEquals(slots(today.lengthOfMonth(), today.getDayOfMonth() - 1, 4), lines(elec).get(0), 1e-9);
        press(elec, R.id.textview_year, 1);
        assertArrayEquals(slots(12, today.getMonthValue() - 1, 4), lines(elec).get(0), 1e-9);

        // the current-power list, refreshed by the meter's report
        press(elec, R.id.textview_current, 1);
        assertEquals("瓦(w)", text(elec, R.id.textview_unit));
        // A report of 0.75 for the first meter is expected to show as 750 watts, a factor of 1000.
        http("POST", "/standin/device", "{\"tag_id\": \"D_ELEC\", \"value\": 0.75}");
        until("current power", () -> "750".equals(text(elec, R.id.textview_total)));
    }

    /** A37: water opens on the week view (the menu's EnergyManagementTWNWater); the gas tab shows its record. */
    @Test
    public void waterWeekAndGasRecord() throws Exception {
        LocalDate today = LocalDate.now();
        // Water readings one day apart: 10 two days ago, 10.4 yesterday, 11.3 today.
        http("POST", "/standin/state", "{\"meter_readings\": {\"D_WATER\": [[\"" + today.minusDays(2) + " 00:00:00\", 10], [\""
                + today.minusDays(1) + " 00:00:00\", 10.4], [\"" + today + " 00:00:00\", 11.3]]}}");
        EnvSavingMainActivity a = openEnergy();
        EnvSavingWaterChartFragment water = header(tab(a, 0, EnvSavingEnergyMgrMainFragment.class), 1, EnvSavingWaterChartFragment.class);
        // The water page has no day view: its today label is empty and not clickable, and the page
        // opens with the week selected.
        assertEquals("", text(water, R.id.textview_today));
        assertFalse(water.getView().findViewById(R.id.textview_today).isClickable());
        assertTrue(water.getView().findViewById(R.id.textview_week).isSelected());
        // Each day's slot holds the rise to the next day's reading: slot 4 (two days ago) is 10.4
        // − 10 = 0.4, slot 5 (yesterday) is 11.3 − 10.4 = 0.9, and today's slot 6 stays 0 with no
        // later reading.
        assertArrayEquals(new double[] { 0, 0, 0, 0, 0.4, 0.9, 0 }, lines(water).get(0), 1e-9);

        GasClockFragment gas = tab(a, 3, GasClockFragment.class);
        // The gas page opens without its input form.
        assertEquals(View.GONE, gas.getView().findViewById(R.id.layout_input).getVisibility());
        ListView list = gas.getView().findViewById(R.id.listview_gas);
        // The period list fills from an answer that arrives after the page shows; the server's
        // state holds two gas_periods.
        until("gas periods", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        GasTask.PeriodListItem first = (GasTask.PeriodListItem) list.getAdapter().getItem(0);
        JSONObject period = HomeJobsTest.state().getJSONArray("gas_periods").getJSONObject(0);
        // The first row must carry the first record's Period and Degree strings as they are.
        assertEquals(period.getString("Period"), first.period);
        assertEquals(period.getString("Degree"), first.degree);
    }

    /** A38: the configured sensors' values and state texts, refreshed by a device report. */
    @Test
    public void environmentSensors() throws Exception {
        // The temperature report is posted before the section opens, so the first draw already
        // holds 22.6; the other values come from the server's shipped state.
        http("POST", "/standin/device", "{\"tag_id\": \"D_TEMP\", \"value\": 22.6}");
        Fragment sensors = tab(openEnergy(), 1, EnvSavingEnvSenseMainFragment.class);
        // The header tab takes the configured sensor's name.
        assertEquals("Living room", ((TextView) sensors.getView().findViewById(R.id.button_tab_1)).getText().toString());
        Fragment page = sensors.getChildFragmentManager().findFragmentById(R.id.container_tab_fragment);
        assertTrue(page instanceof EnvSavingEnvSenseFragment);
        assertEquals("22.6", text(page, R.id.textview_temperature));
        assertEquals("舒適", text(page, R.id.textview_temperature_desc));
        assertEquals("55", text(page, R.id.textview_humidity));
        assertEquals("800", text(page, R.id.textview_co2));
        assertEquals("普通", text(page, R.id.textview_co2_desc));
        // No PM2.5 value is configured, so its row is hidden.
        assertEquals(View.GONE, page.getView().findViewById(R.id.LL_pm25).getVisibility());
        // A later report must redraw the open page, and 31.5 moves the temperature text into
        // another band, 悶熱.
        http("POST", "/standin/device", "{\"tag_id\": \"D_TEMP\", \"value\": 31.5}");
        until("temperature report", () -> "31.5".equals(text(page, R.id.textview_temperature)));
        assertEquals("悶熱", text(page, R.id.textview_temperature_desc));
    }

    /** A39: bounds and enable saved to the controller, force open/close, the environment-control tab, reopening. */
    @Test
    public void linkRules() throws Exception {
        EnvSavingMainActivity a = openEnergy();
        Fragment rules = tab(a, 2, EnvSavingInteractionMainFragment.class);
        Fragment temp = rules.getChildFragmentManager().findFragmentById(R.id.container_tab_fragment);
        assertTrue(temp instanceof EnvSavingInteractionTemperatureFragment);
        // The temperature rule opens first, with the server's bounds 28 and 18 and the rule
        // disabled.
        assertEquals("28", text(temp, R.id.textview_max));
        assertEquals("18", text(temp, R.id.textview_min));
        assertFalse(((CheckBox) temp.getView().findViewById(R.id.checkbox_enable)).isChecked());
        // Temperature steps by 1: two ups give 30, one down gives 17, and the single checkbox
        // enables both bounds.
        press(temp, R.id.imageview_max_btn_up, 2);
        press(temp, R.id.imageview_min_btn_down, 1);
        press(temp, R.id.checkbox_enable, 1);
        press(temp, R.id.button_save, 1);
        // The wait ends only when record lno 1 holds both new values and both enable flags.
        until("rule saved", () -> link(1).getInt("ub_value") == 30 && link(1).getInt("lb_value") == 17
                && link(1).getBoolean("ub_enable") && link(1).getBoolean("lb_enable"));

        // Force open and force close drive the light to 100 and then 0.
        press(temp, R.id.button_force_open, 1);
        until("light forced open", () -> HomeJobsTest.device("D_LIGHT") == 100);
        press(temp, R.id.button_force_close, 1);
        until("light forced closed", () -> HomeJobsTest.device("D_LIGHT") == 0);
        EnvSavingInteractionHumidityFragment humi = header(rules, 1, EnvSavingInteractionHumidityFragment.class);
        press(humi, R.id.button_force_open, 1);
        // Forcing the humidity rule open sets service 00 of the first smart appliance to "1"; the
        // check searches the services by service_id and stays false while that entry is absent.
        until("air conditioner forced on", () -> {
            JSONArray service = HomeJobsTest.state().getJSONObject("config").getJSONArray("smart_appliances")
                    .getJSONObject(0).getJSONArray("service");
            for (int i = 0; i < service.length(); i++)
                if (service.getJSONObject(i).getString("service_id").equals("00"))
                    return service.getJSONObject(i).getString("value").equals("1");
            return false;
        });

        // The environment-control button starts that section as a new activity, which opens on its
        // schedule overview.
        press(humi, R.id.button_envctrl, 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(EnvControlMainActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<EnvControlMainActivity> env = Robolectric.buildActivity(EnvControlMainActivity.class, i).setup();
        assertTrue(env.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof EnvControlSchduleMainFragment);
        // closed while the session stands, so that its schedule list's reply finds no page after it
        env.pause().stop().destroy();
        idle();

        // a new session reads the rules from the controller again
        closeApp();
        // The reopened page must show the saved 30 and 17 with enable checked, so the values come
        // from the server and not from the page left behind.
        temp = tab(openEnergy(), 2, EnvSavingInteractionMainFragment.class).getChildFragmentManager().findFragmentById(R.id.container_tab_fragment);
        assertEquals("30", text(temp, R.id.textview_max));
        assertEquals("17", text(temp, R.id.textview_min));
        assertTrue(((CheckBox) temp.getView().findViewById(R.id.checkbox_enable)).isChecked());
    }

    /** The bound rules: steps of the rule's scale, the upper bound above the lower, both within the limits. */
    @Test
    public void boundRules() throws Exception {
        Fragment rules = tab(openEnergy(), 2, EnvSavingInteractionMainFragment.class);
        // humidity: 40 to 70 in steps of 5, limits 20 and 90, both bounds enabled
        Fragment humi = header(rules, 1, EnvSavingInteractionHumidityFragment.class);
        // Humidity steps by 5 within 40–70: five downs bring the upper bound to 45; a sixth would
        // make it 40, equal to the lower bound, and is refused.
        press(humi, R.id.imageview_max_btn_down, 6);
        assertEquals("45", text(humi, R.id.textview_max));
        // Raising the lower bound to 45 would equal the upper bound, so it stays at 40.
        press(humi, R.id.imageview_min_btn_up, 1);
        assertEquals("40", text(humi, R.id.textview_min));
        // From 40 the limit 20 is four steps away; the fifth down is clamped.
        press(humi, R.id.imageview_min_btn_down, 5);
        assertEquals("20", text(humi, R.id.textview_min));
        // From 45 the limit 90 is nine steps away; the tenth up is clamped.
        press(humi, R.id.imageview_max_btn_up, 10);
        assertEquals("90", text(humi, R.id.textview_max));
        CheckBox enable = humi.getView().findViewById(R.id.checkbox_enable);
        assertTrue(enable.isChecked());
        // Tapping the checkbox's label toggles it as well.
        press(humi, R.id.textbiew_checkmsg, 1);
        assertFalse(enable.isChecked());
        // Saving with the box unchecked clears both enable flags and still stores 90 and 20.
        press(humi, R.id.button_save, 1);
        until("both bounds off", () -> !link(2).getBoolean("ub_enable") && !link(2).getBoolean("lb_enable")
                && link(2).getInt("ub_value") == 90 && link(2).getInt("lb_value") == 20);
        press(humi, R.id.checkbox_enable, 1);
        assertTrue(enable.isChecked());
        press(humi, R.id.button_save, 1);
        until("both bounds on", () -> link(2).getBoolean("ub_enable") && link(2).getBoolean("lb_enable"));
    }

    /** Bounds moved and not saved are dropped when the page is left. */
    @Test
    public void unsavedBoundsDropped() throws Exception {
        Fragment rules = tab(openEnergy(), 2, EnvSavingInteractionMainFragment.class);
        Fragment temp = rules.getChildFragmentManager().findFragmentById(R.id.container_tab_fragment);
        String max = text(temp, R.id.textview_max);
        press(temp, R.id.imageview_max_btn_down, 1);
        // Temperature steps by 1, so one down shows max − 1 on the page.
        assertEquals(String.valueOf(Integer.parseInt(max) - 1), text(temp, R.id.textview_max));
        // Switching to humidity and back rebuilds the temperature page from the saved rule, which
        // drops the unsaved step.
        header(rules, 1, EnvSavingInteractionHumidityFragment.class);
        temp = header(rules, 0, EnvSavingInteractionTemperatureFragment.class);
        assertEquals(max, text(temp, R.id.textview_max));
        // and after a save, a bound moved again stays unsaved too
        press(temp, R.id.button_save, 1);
        press(temp, R.id.imageview_max_btn_down, 1);
        header(rules, 1, EnvSavingInteractionHumidityFragment.class);
        temp = header(rules, 0, EnvSavingInteractionTemperatureFragment.class);
        assertEquals(max, text(temp, R.id.textview_max));
    }

    /** On a tablet the section lists its four tabs in the column, and each page opens in its panel layout. */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletPages() throws Exception {
        EnvSavingMainActivity a = openEnergy();
        // The column holds the four tabs at even positions, eight children in all.
        assertEquals(8, ((ViewGroup) a.findViewById(R.id.linearLayout)).getChildCount());
        Fragment energy = tab(a, 0, EnvSavingEnergyMgrMainFragment.class);
        // Both chart pages must still draw a chart with a dataset in the tablet layout.
        assertTrue(chart(energy.getChildFragmentManager().findFragmentById(R.id.container_tab_fragment), "mDataset") != null);
        assertTrue(chart(header(energy, 1, EnvSavingWaterChartFragment.class), "mDataset") != null);
        Fragment sensors = tab(a, 1, EnvSavingEnvSenseMainFragment.class).getChildFragmentManager().findFragmentById(R.id.container_tab_fragment);
        assertEquals("舒適", text(sensors, R.id.textview_humidity_desc));
        Fragment rules = tab(a, 2, EnvSavingInteractionMainFragment.class);
        // The humidity page's upper bound must match rule lno 2 on the server.
        assertEquals(String.valueOf(link(2).getInt("ub_value")),
                text(header(rules, 1, EnvSavingInteractionHumidityFragment.class), R.id.textview_max));
        ListView gas = tab(a, 3, GasClockFragment.class).getView().findViewById(R.id.listview_gas);
        until("gas periods", () -> gas.getAdapter() != null && gas.getAdapter().getCount() == 2);
    }
}
