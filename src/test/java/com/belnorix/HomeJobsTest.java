package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorix.access.AccessMainActivity;
import com.belnorix.common.layout.LoginMaskActivity;
import com.belnorix.common.layout.SystemDetialActivity;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.infoservice.InfoServiceMainActivity;
import com.belnorix.temp.ConfigData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends StandIns {
    static JSONObject state() throws Exception {
        return new JSONObject(http("GET", "/standin/state", null));
    }

    /**
     * Scans `config.devices` linearly for the entry whose `tag_id` matches and returns its integer
     * `value`. A missing tag throws an `AssertionError` carrying the tag, instead of returning a
     * default that a condition could mistake for a real reading.
     */
    static int device(String tag) throws Exception {
        JSONArray ds = state().getJSONObject("config").getJSONArray("devices");
        for (int i = 0; i < ds.length(); i++)
            if (ds.getJSONObject(i).getString("tag_id").equals(tag))
                return ds.getJSONObject(i).getInt("value");
        throw new AssertionError(tag);
    }

    /**
     * Order matters: the first activity `home()` starts must be the login mask, then the MQTT
     * session must be connected, and only then is the grid checked, because the menu exists and
     * has entries only after the configuration arrives.
     */
    static MainActivity loadedHome() throws Exception {
        MainActivity m = home();
        assertEquals(LoginMaskActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        until("configuration and MQTT", () -> ConfigData.instance().isMQTTConnected());
        until("home menu", () -> m.findViewById(R.id.gridview_menu) != null
                && ((GridView) m.findViewById(R.id.gridview_menu)).getCount() > 0);
        return m;
    }

    /** Opens the home menu's first section (Intercom). */
    static AccessMainActivity openAccess(MainActivity m) throws Exception {
        // Position 0 is the first grid entry; the click is expected to start `AccessMainActivity`,
        // whose intent is captured from the shadow and rebuilt with `setup()` so the activity runs
        // through its full start lifecycle.
        GridView menu = m.findViewById(R.id.gridview_menu);
        menu.performItemClick(null, 0, 0);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(AccessMainActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(AccessMainActivity.class, i).setup().get();
    }

    /** A5 + A6: clock, indoor label and the home menu from the configuration; MQTT, SIP account. */
    @Test
    public void homeShowsMenuFromConfiguration() throws Exception {
        // the home's SIP server: stubs/sipp's registrar (the SIP SDK's test peer) on the PBX address
        Process pbx = new ProcessBuilder("sipp", "-sf", "stubs/sipp/register.xml", "-i", "127.0.0.2", "-p", "5060",
                "-timeout", "30", "-nostdin").redirectErrorStream(true).redirectOutput(new File("target/sipp-app.log")).start();
        // The `finally` destroys the registrar even when an assertion fails, so no sipp process
        // stays alive holding port 5060 for the next test.
        try {
            homeWithSip();
        } finally {
            pbx.destroy();
        }
    }

    private void homeWithSip() throws Exception {
        MainActivity m = loadedHome();
        assertEquals("Indoor", ((TextView) m.findViewById(R.id.textview_inout)).getText().toString());
        Calendar now = Calendar.getInstance();
        // The expected minute comes from Robolectric's shadow clock, the same clock the app reads;
        // minute 7 is expected as "07" through `%02d`.
        now.setTimeInMillis(ShadowSystem.currentTimeMillis());
        assertEquals(String.format("%02d", now.get(Calendar.MINUTE)),
                ((TextView) m.findViewById(R.id.textview_minute)).getText().toString());
        // The configuration yields six menu entries; `getLogin()` must report "in" once the home
        // has loaded.
        assertEquals(6, ((GridView) m.findViewById(R.id.gridview_menu)).getCount());
        assertEquals("in", ConfigData.getLogin());
        // a home closed just before may still register its late-fetched account: the registrar answers any
        until("SIP account fetched", () -> "1001".equals(ConfigData.instance().getSipData().acc));
        until("SIP registered", () -> ConfigData.instance().getRegistSip());
    }

    /** A6: away from home the indoor controller does not answer: the outdoor configuration, MQTT over TLS. */
    @Test
    public void outdoorConfiguration() throws Exception {
        // The side is switched before `home()` so the app's first connection attempt already meets
        // the outdoor setup.
        http("POST", "/standin/state", "{\"side\": \"outdoor\"}");
        try {
            MainActivity m = home();
            // Both conditions must hold together: the app has chosen the outside path and its MQTT
            // session is connected.
            until("outdoor MQTT session", () -> ConfigData.isOutSide() && ConfigData.instance().isMQTTConnected());
            until("Outdoor", () -> "Outdoor".equals(((TextView) m.findViewById(R.id.textview_inout)).getText().toString()));
        } finally {
            // Restores the indoor side even on failure, because later tests assume the indoor
            // configuration.
            http("POST", "/standin/state", "{\"side\": \"indoor\"}");
        }
    }

    /** A7: the quick buttons: home scenario, away scenario, elevator (MQTT), community door (DP3000). */
    @Test
    public void quickButtonsCommandTheHome() throws Exception {
        Process door = new ProcessBuilder("python3", "stubs/dp3000/dp3000_standin.py").redirectErrorStream(true).start();
        try {
            MainActivity m = loadedHome();
            // Each button click is paired with the device value it should produce: the home
            // scenario sets D_LIGHT to 1, the away scenario sets it to 0, and the elevator call
            // sets D_ELEVATOR to 100.
            click(m, R.id.imageview_select_02);
            until("home scenario: light on", () -> device("D_LIGHT") == 1);
            click(m, R.id.imageview_select_01);
            until("away scenario: light off", () -> device("D_LIGHT") == 0);
            click(m, R.id.imageview_select_04);
            until("elevator called", () -> device("D_ELEVATOR") == 100);
            click(m, R.id.imageview_select_03);
            BufferedReader out = new BufferedReader(new InputStreamReader(door.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("logged "))
                ;
            // The last comma-separated field of that logged line must be 0.
            assertTrue(line, line.endsWith(",0"));
        } finally {
            door.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    static void fcmToken(MainActivity m, String token) throws Exception {
        // the token arrives through MainActivity's own FCM callback (no Google service here)
        for (int i = 1; ; i++) {
            // Tries `MainActivity$1`, `$2` and so on, and stops at the first anonymous class that
            // implements `OnCompleteListener`. If no class matches, `Class.forName` eventually
            // throws `ClassNotFoundException`.
            Class<?> c = Class.forName(MainActivity.class.getName() + "$" + i);
            if (OnCompleteListener.class.isAssignableFrom(c)) {
                // The first declared constructor is called with `m` as the enclosing instance, and
                // the listener is handed an already completed task carrying the token.
                Constructor<?> k = c.getDeclaredConstructors()[0];
                k.setAccessible(true);
                ((OnCompleteListener<String>) k.newInstance(m)).onComplete(Tasks.forResult(token));
                return;
            }
        }
    }

    /** A9 + A8: the FCM token goes to the push server; log out unregisters it and returns to login. */
    @Test
    public void pushRegistrationAndLogout() throws Exception {
        MainActivity m = loadedHome();
        // Push is enabled before `fcmToken`, so the token callback runs with the setting already
        // saved.
        PerfSettingHelper.instance(m).savePushstatus(true);
        fcmToken(m, "fcm-token-1");
        // Exactly one registration must appear on the push server, with the given token as `GCMID`
        // and the account's `ServiceID`.
        until("push registered", () -> state().getJSONArray("push").length() == 1);
        JSONObject push = state().getJSONArray("push").getJSONObject(0);
        assertEquals("fcm-token-1", push.getString("GCMID"));
        assertEquals("U1000001", push.getString("ServiceID"));
        until("toast", () -> "設定推播成功".equals(ShadowToast.getTextOfLatestToast()));

        // Back on the home screen raises a confirmation dialog; its positive button confirms the
        // logout.
        m.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("back at the login screen", () -> next(m) != null);
        assertEquals(LoginActivity.class.getName(), next(m).getComponent().getClassName());
        until("push unregistered", () -> state().getJSONArray("push").length() == 0);
        until("signed out", () -> !state().getJSONObject("tokens").has(ConfigData.getAccessToken()));
        assertEquals("out", ConfigData.getLogin());
        assertFalse(PerfSettingHelper.instance(m).loadAutoLogin());
    }

    /** A10: a pushed announcement becomes a notification whose tap opens the information service. */
    @Test
    public void pushMessageNotifies() throws Exception {
        loadedHome();
        Bundle data = new Bundle();
        data.putString("mykey1", "Community");
        // `mykey1` carries the title and `mykey2` a JSON body; the notification text embeds the
        // body's `content`, and `ConfigData` keeps its `key` and `ID` for the information service.
        data.putString("mykey2", "{\"key\":\"Ann\",\"ID\":\"7\",\"content\":\"Water outage\",\"time\":\"10:00\"}");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("您有一則未讀訊息，主旨:Water outage", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(InfoServiceMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Ann", ConfigData.getpushmsgkey());
        assertEquals("7", ConfigData.getpushmsgID());
        // Building the activity from the saved tap intent shows that intent can start the
        // information service.
        Robolectric.buildActivity(InfoServiceMainActivity.class, tap).setup();
        // a data message without its body is shown under its title, not dropped by a crash
        data.remove("mykey2");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** A15: on a tablet, a section's info button shows that section's help picture. */
    @Test
    @Config(qualifiers = "xlarge")
    public void helpPicture() throws Exception {
        AccessMainActivity access = openAccess(loadedHome());
        access.getActionBar().getCustomView().findViewById(R.id.imageview_info).performClick();
        Intent i = shadowOf(access).getNextStartedActivity();
        assertEquals(InfoImageActivity.class.getName(), i.getComponent().getClassName());
        InfoImageActivity info = Robolectric.buildActivity(InfoImageActivity.class, i).setup().get();
        // The picture is identified by the resource id its drawable was created from.
        assertEquals(R.drawable.info_1_3_elevator_door_main_panel,
                shadowOf(((ImageView) info.findViewById(R.id.iv_info)).getDrawable()).getCreatedFromResId());
    }

    /** A16 + A5: the action bar's and the home page's security lights follow the controller's security state. */
    @Test
    public void securityLightFollowsState() throws Exception {
        MainActivity m = loadedHome();
        ImageView home = m.findViewById(R.id.imageview_security);
        AccessMainActivity access = openAccess(m);
        ImageView light = access.getActionBar().getCustomView().findViewById(R.id.imageview_security);
        assertEquals(R.drawable.ic_red_light, shadowOf(light.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_red_light, shadowOf(home.getDrawable()).getCreatedFromResId());
        http("POST", "/standin/event", "{\"topic\":\"sc/status\",\"func\":\"security_onoff_report\","
                + "\"data\":{\"onoff\":true,\"countdown_devices\":[]}}");
        until("light green", () -> shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.ic_green_light);
        until("home light green", () -> shadowOf(home.getDrawable()).getCreatedFromResId() == R.drawable.ic_green_light);
    }

    /** A17: the system light opens the connection list: controller, community host and SIP server. */
    @Test
    public void connectionStatusList() throws Exception {
        MainActivity m = loadedHome();
        // The system icon must open `SystemDetialActivity`. There, the controller entry's checkbox
        // must be checked and its address must read 127.0.0.1.
        click(m, R.id.imageview_system);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(SystemDetialActivity.class.getName(), i.getComponent().getClassName());
        SystemDetialActivity s = Robolectric.buildActivity(SystemDetialActivity.class, i).setup().get();
        CheckBox controller = s.findViewById(R.id.checkboxk_name);
        assertEquals("服務控制器", controller.getText().toString());
        assertTrue(controller.isChecked());
        assertEquals("127.0.0.1", ((TextView) s.findViewById(R.id.textview_ip)).getText().toString());
    }
}
