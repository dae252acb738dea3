package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.appyvet.rangebar.RangeBar;
import com.belnorix.appliances.IntelligentAppliancesAirFragment;
import com.belnorix.appliances.IntelligentAppliancesAirMainFragment;
import com.belnorix.appliances.IntelligentAppliancesControl;
import com.belnorix.appliances.IntelligentAppliancesDehumidifierFragment;
import com.belnorix.appliances.IntelligentAppliancesFanFragment;
import com.belnorix.appliances.IntelligentAppliancesMainActivity;
import com.belnorix.smartappliances.SmartApplianceAirFragment;
import com.belnorix.smartappliances.SmartApplianceAirMainFragment;
import com.belnorix.smartappliances.SmartApplianceDehumFragment;
import com.belnorix.smartappliances.SmartApplianceDeviceMainFragment;
import com.belnorix.smartappliances.SmartApplianceMainActivity;
import com.belnorix.smartappliances.SmartApplianceWashingFragment;
import com.belnorix.temp.ConfigData;
import com.triggertrap.seekarc.SeekArc;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A24 smart appliances (site controller over MQTT) and A25 intelligent appliances (the cloud's
 * HTTP service and its MQTT reports), from the home menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AppliancesJobsTest extends StandIns {
    /** Spinners tell their listener of a new selection only, when they lay out, as on a device. */
    @BeforeClass
    public static void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Opens a section from the home menu's page that lists it. */
    static <T extends Activity> T open(MainActivity m, Class<T> section) throws Exception {
        for (Fragment f : m.getSupportFragmentManager().getFragments()) {
            GridView grid = f instanceof MainPage1Fragment ? f.getView().findViewById(R.id.gridview_menu) : null;
            for (int i = 0; grid != null && i < grid.getCount(); i++)
                if (((MainPage1Fragment.Section) grid.getItemAtPosition(i)).activity == section) {
                    grid.performItemClick(null, i, 0);
                    Intent intent = shadowOf(m).getNextStartedActivity();
                    assertEquals(section.getName(), intent.getComponent().getClassName());
                    return Robolectric.buildActivity(section, intent).setup().get();
                }
        }
        throw new AssertionError(section);
    }

    /** The shown fragment of that class, among the activity's fragments and theirs. */
    static <T extends Fragment> T shown(FragmentActivity a, Class<T> c) {
        return shown(a.getSupportFragmentManager(), c);
    }

    private static <T extends Fragment> T shown(FragmentManager fm, Class<T> c) {
        for (Fragment f : fm.getFragments()) {
            if (c.isInstance(f) && f.getView() != null)
                return c.cast(f);
            T inner = f.isAdded() ? shown(f.getChildFragmentManager(), c) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** Lets the screens lay out and commit their fragments (frames run as the clock moves). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void tap(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        settle();
    }

    /** A finger put down and lifted at x, y of the view. */
    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Touches the temperature arc where it shows the given progress (the arc: 0..14 around the circle, 16..30 degrees). */
    static void arc(SeekArc arc, int progress) {
        double a = Math.toRadians(progress * 360.0 / 14);
        float r = Math.min(arc.getWidth(), arc.getHeight()) / 3f;
        touch(arc, (float) (arc.getWidth() / 2.0 + r * Math.sin(a)), (float) (arc.getHeight() / 2.0 - r * Math.cos(a)));
    }

    /** Waits for the reports of earlier writes to arrive: a late one moves a spinner back, and Robolectric,
     *  unlike a device, delivers a broadcast queued before a screen's receiver went with its screen. */
    static void quiet() throws Exception {
        Thread.sleep(500);
        settle();
    }

    /** Another tab of a tab row, shown once the reports are in. */
    static void tab(Fragment tabs, int id) throws Exception {
        quiet();
        tap(tabs, id);
    }

    /** A user's pick, once the reports are in. */
    static void pick(Fragment f, int spinner, int position) throws Exception {
        quiet();
        ((Spinner) f.getView().findViewById(spinner)).setSelection(position);
        settle();
    }

    static JSONObject find(JSONArray a, String key, String value) throws Exception {
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getString(key).equals(value))
                return a.getJSONObject(i);
        throw new AssertionError(value);
    }

    /** A smart appliance's service value at the site controller. */
    static String service(String tagid, String serviceId) throws Exception {
        JSONArray services = find(HomeJobsTest.state().getJSONObject("config").getJSONArray("smart_appliances"), "tagid", tagid)
                .getJSONArray("service");
        return find(services, "service_id", serviceId).getString("value");
    }

    /** An intelligent appliance's service value (hex) at the cloud. */
    static String cloud(String dongle, String serviceId) throws Exception {
        return find(HomeJobsTest.state().getJSONArray("intelligent_appliances"), "dongle_id", dongle)
                .getJSONObject("values").getString(serviceId);
    }

    static final String AIR1 = "a4c1380e0001", AIR2 = "a4c1380e0002", DEHUM = "a4c1380e0003", FAN = "a4c1380e0004";

    static SmartApplianceMainActivity openSmart(MainActivity m) throws Exception {
        until("appliance list", () -> ConfigData.instance().getSmartAirList().size() == 2);
        ConfigData.SmartApplianceData before = ConfigData.instance().getSmartAirList().get(0);
        SmartApplianceMainActivity a = open(m, SmartApplianceMainActivity.class);
        until("list asked again on open", () -> ConfigData.instance().getSmartAirList().size() == 2
                && ConfigData.instance().getSmartAirList().get(0) != before);
        settle();
        return a;
    }

    /** A24: the list on open; air conditioner, dehumidifier and washer; each unit its own values. */
    @Test
    public void smartAppliances() throws Exception {
        SmartApplianceMainActivity a = openSmart(HomeJobsTest.loadedHome());
        SmartApplianceAirFragment air = shown(a, SmartApplianceAirFragment.class);
        tap(air, R.id.button_smartair_close);
        until("air conditioner off", () -> "0".equals(service("A_AIR", "00")) && "關".equals(text(air, R.id.textview_value_onoff)));
        tap(air, R.id.button_smartair_open);
        until("air conditioner on", () -> "1".equals(service("A_AIR", "00")) && "開".equals(text(air, R.id.textview_value_onoff)));
        assertEquals(service("A_AIR", "03"), text(air, R.id.textview_seek_value));
        tap(air, R.id.button_nanoe_open);
        until("nanoe on", () -> "1".equals(service("A_AIR", "08")) && "開".equals(text(air, R.id.textview_value_nanoe)));
        pick(air, R.id.spinner_air_mode, 2);
        until("mode 送風", () -> "2".equals(service("A_AIR", "01")));

        // the second air conditioner, its own tab and values
        tab(shown(a, SmartApplianceAirMainFragment.class), R.id.button_tab_2);
        SmartApplianceAirFragment air2 = shown(a, SmartApplianceAirFragment.class);
        assertEquals(1, air2.index);
        assertEquals(service("A_AIR2", "03"), text(air2, R.id.textview_seek_value));
        assertNotEquals(service("A_AIR", "03"), service("A_AIR2", "03"));
        tap(air2, R.id.button_nanoe_close);
        until("second unit's nanoe off", () -> "0".equals(service("A_AIR2", "08")) && "關".equals(text(air2, R.id.textview_value_nanoe)));
        assertEquals("1", service("A_AIR", "08"));

        // the dehumidifier: power, nanoe, speed, humidity
        tab(shown(a, SmartApplianceDeviceMainFragment.class), R.id.button_tab_2);
        SmartApplianceDehumFragment dehum = shown(a, SmartApplianceDehumFragment.class);
        tap(dehum, R.id.button_smartdehum_open);
        until("dehumidifier on", () -> "1".equals(service("A_DEHUM", "00")) && "開".equals(text(dehum, R.id.textview_dehum_onoff)));
        tap(dehum, R.id.button_nanoe_open);
        until("dehumidifier nanoe", () -> "1".equals(service("A_DEHUM", "0D")) && "開".equals(text(dehum, R.id.textview_value_nanoe)));
        pick(dehum, R.id.spinner_dehum_speed, 2);
        until("speed 中", () -> "2".equals(service("A_DEHUM", "0E")));
        RangeBar humidity = dehum.getView().findViewById(R.id.seekbar_dehum);
        touch(humidity, humidity.getWidth() - 1, humidity.getHeight() / 2f);
        until("humidity 70%", () -> "6".equals(service("A_DEHUM", "04")) && "70%".equals(text(dehum, R.id.textview_dehum_humidity)));
        touch(humidity, 1, humidity.getHeight() / 2f);
        until("one pin: humidity 40%", () -> "0".equals(service("A_DEHUM", "04")) && "40%".equals(text(dehum, R.id.textview_dehum_humidity)));

        // the washer shows its state
        tab(shown(a, SmartApplianceDeviceMainFragment.class), R.id.button_tab_3);
        SmartApplianceWashingFragment washer = shown(a, SmartApplianceWashingFragment.class);
        assertEquals("洗衣中", text(washer, R.id.textview_washing_state));
        assertEquals("1", text(washer, R.id.textview_washing_hours));
        assertEquals("15", text(washer, R.id.textview_washing_minutes));
    }

    static IntelligentAppliancesMainActivity openIntelligent(MainActivity m) throws Exception {
        IntelligentAppliancesMainActivity a = open(m, IntelligentAppliancesMainActivity.class);
        until("devices and reports", () -> shown(a, IntelligentAppliancesAirFragment.class) != null
                && ConfigData.instance().getAirMap(AIR1).airTemp != 0);
        settle();
        return a;
    }

    /** A25: the cloud's devices and reports; air conditioners, dehumidifier and fan write through the cloud. */
    @Test
    public void intelligentAppliances() throws Exception {
        IntelligentAppliancesMainActivity a = openIntelligent(HomeJobsTest.loadedHome());
        IntelligentAppliancesAirFragment air = shown(a, IntelligentAppliancesAirFragment.class);
        tap(air, R.id.button_value_open);
        until("air conditioner on", () -> "0001".equals(cloud(AIR1, "00")) && "開".equals(text(air, R.id.textview_value_onoff)));
        assertEquals(Integer.parseInt(cloud(AIR1, "03"), 16) + "", text(air, R.id.textview_seek_value));
        tap(air, R.id.button_value_close);
        until("air conditioner off", () -> "0000".equals(cloud(AIR1, "00")) && "關".equals(text(air, R.id.textview_value_onoff)));

        // the second air conditioner, its own tab and values
        IntelligentAppliancesControl control = shown(a, IntelligentAppliancesControl.class);
        tab(shown(a, IntelligentAppliancesAirMainFragment.class), R.id.button_tab_2);
        IntelligentAppliancesAirFragment air2 = shown(a, IntelligentAppliancesAirFragment.class);
        assertNotEquals(air, air2);
        tap(air2, R.id.button_value_open);
        until("second unit on", () -> "0001".equals(cloud(AIR2, "00")) && "開".equals(text(air2, R.id.textview_value_onoff)));
        assertEquals(Integer.parseInt(cloud(AIR2, "03"), 16) + "", text(air2, R.id.textview_seek_value));
        assertEquals("0000", cloud(AIR1, "00"));

        // the dehumidifier (no reports reach its screen): the cloud's timer, then power
        until("dehumidifier read", () -> ConfigData.instance().getDehumMap(DEHUM).time == 4);
        tab(control, R.id.button_tab_2);
        IntelligentAppliancesDehumidifierFragment dehum = shown(a, IntelligentAppliancesDehumidifierFragment.class);
        assertEquals("4", text(dehum, R.id.textview_dehum_time));
        tap(dehum, R.id.button_dehum_open);
        until("dehumidifier on", () -> "0001".equals(cloud(DEHUM, "00")));
        assertEquals("開", text(dehum, R.id.textview_dehum_onoff));

        // the fan
        tab(control, R.id.button_tab_3);
        IntelligentAppliancesFanFragment fan = shown(a, IntelligentAppliancesFanFragment.class);
        tap(fan, R.id.button_fan_open);
        until("fan on", () -> "0001".equals(cloud(FAN, "00")) && "開".equals(text(fan, R.id.textview_fan_onoff)));
        tap(fan, R.id.button_fan_auto);
        until("fan speed automatic", () -> "0000".equals(cloud(FAN, "02")) && "自動".equals(text(fan, R.id.textview_fan_speed)));
    }

    /** A smart appliance's report from the controller, as the appliance changes by itself. */
    static void report(String tagid, String type, String serviceId, String value) throws Exception {
        http("POST", "/standin/event", "{\"topic\": \"sc/status\", \"func\": \"smart_appliance_report\", \"data\": [{\"tagid\": \""
                + tagid + "\", \"type\": \"" + type + "\", \"service\": [{\"service_id\": \"" + serviceId + "\", \"value\": \"" + value + "\"}]}]}");
    }

    static int selected(Fragment f, int spinner) {
        return ((Spinner) f.getView().findViewById(spinner)).getSelectedItemPosition();
    }

    /** A24's values: speed 0 is automatic, the arc shows the temperature less 16, the timer goes in minutes and shows whole hours. */
    @Test
    public void smartAirValueRules() throws Exception {
        SmartApplianceMainActivity a = openSmart(HomeJobsTest.loadedHome());
        SmartApplianceAirFragment air = shown(a, SmartApplianceAirFragment.class);
        tap(air, R.id.button_smartair_open);
        until("on", () -> "1".equals(service("A_AIR", "00")) && "開".equals(text(air, R.id.textview_value_onoff)));
        tap(air, R.id.button_speed_auto_smartair);
        until("speed 0, automatic", () -> "0".equals(service("A_AIR", "02")) && "自動".equals(text(air, R.id.textview_air_speed)));
        RangeBar speed = air.getView().findViewById(R.id.seekbar_air);
        touch(speed, speed.getWidth() - 1, speed.getHeight() / 2f);
        until("last pin, speed 4", () -> "4".equals(service("A_AIR", "02")) && "強風".equals(text(air, R.id.textview_air_speed)));
        touch(speed, 1, speed.getHeight() / 2f);
        until("one pin: speed 1", () -> "1".equals(service("A_AIR", "02")) && "微風".equals(text(air, R.id.textview_air_speed)));
        arc(air.getView().findViewById(R.id.seekArc), 9);
        until("progress 9, 25 degrees", () -> "25".equals(service("A_AIR", "03")) && "25".equals(text(air, R.id.textview_seek_value)));

        // on, the timer switches it off after whole hours; the controller's minutes show rounded up, none past 12 hours
        pick(air, R.id.spinner_air_timing, 2);
        until("off in 120 minutes", () -> "120".equals(service("A_AIR", "0C")));
        report("A_AIR", "01", "0C", "150");
        until("150 minutes: 3 hours", () -> selected(air, R.id.spinner_air_timing) == 3);
        report("A_AIR", "01", "0C", "721");
        until("past 12 hours: none", () -> selected(air, R.id.spinner_air_timing) == 0);
        assertEquals("定時關", text(air, R.id.textview_timing_title));

        // off, it switches it on
        tap(air, R.id.button_smartair_close);
        until("off", () -> "定時開".equals(text(air, R.id.textview_timing_title)));
        pick(air, R.id.spinner_air_timing, 1);
        until("on in 60 minutes", () -> "60".equals(service("A_AIR", "0B")));
    }

    /** A25's values: speed 0 is automatic, the speed bar counts from speed 1, the arc's temperature (progress + 16) goes in hex. */
    @Test
    public void intelligentValueRules() throws Exception {
        IntelligentAppliancesMainActivity a = openIntelligent(HomeJobsTest.loadedHome());
        IntelligentAppliancesAirFragment air = shown(a, IntelligentAppliancesAirFragment.class);
        tap(air, R.id.button_value_open);
        until("on", () -> "開".equals(text(air, R.id.textview_value_onoff)));
        tap(air, R.id.button_speed_auto);
        until("speed 0, automatic", () -> "0000".equals(cloud(AIR1, "02")) && "自動".equals(text(air, R.id.textview_air_speed)));
        RangeBar speed = air.getView().findViewById(R.id.seekbar_air);
        touch(speed, speed.getWidth() - 1, speed.getHeight() / 2f);
        until("last pin, speed 3", () -> "0003".equals(cloud(AIR1, "02")) && "3".equals(text(air, R.id.textview_air_speed)));
        touch(speed, 1, speed.getHeight() / 2f);
        until("one pin: speed 1", () -> "0001".equals(cloud(AIR1, "02")) && "1".equals(text(air, R.id.textview_air_speed)));
        arc(air.getView().findViewById(R.id.seekArc), 9);
        until("progress 9, 25 degrees", () -> "0019".equals(cloud(AIR1, "03")) && "25".equals(text(air, R.id.textview_seek_value)));
        pick(air, R.id.spinner_air_mode, 1);
        until("mode 除濕", () -> "0001".equals(cloud(AIR1, "01")));
    }

    /** A24 and A25 on a tablet: the sections' screens in their tablet layouts. */
    @Test
    @Config(qualifiers = "xlarge")
    public void appliancesOnTablet() throws Exception {
        MainActivity m = HomeJobsTest.loadedHome();
        SmartApplianceMainActivity smart = openSmart(m);
        SmartApplianceAirFragment air = shown(smart, SmartApplianceAirFragment.class);
        assertEquals(ConfigData.instance().getAirOnOffMap().get(service("A_AIR", "00")), text(air, R.id.textview_value_onoff));
        tab(shown(smart, SmartApplianceDeviceMainFragment.class), R.id.button_tab_2);
        SmartApplianceDehumFragment dehum = shown(smart, SmartApplianceDehumFragment.class);
        assertEquals(service("A_DEHUM", "07"), text(dehum, R.id.textview_humidity_value));
        tab(shown(smart, SmartApplianceDeviceMainFragment.class), R.id.button_tab_3);
        assertEquals("洗衣中", text(shown(smart, SmartApplianceWashingFragment.class), R.id.textview_washing_state));

        IntelligentAppliancesMainActivity intelligent = openIntelligent(m);
        IntelligentAppliancesAirFragment air1 = shown(intelligent, IntelligentAppliancesAirFragment.class);
        tap(air1, R.id.button_value_open);
        until("on, at the reported temperature", () -> "開".equals(text(air1, R.id.textview_value_onoff))
                && (Integer.parseInt(cloud(AIR1, "03"), 16) + "").equals(text(air1, R.id.textview_seek_value)));
    }
}
