package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.belnorix.access.AccessMainActivity;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.PhoneStateMgr;
import com.belnorix.database.DataBaseOpebHelper;
import com.belnorix.setup.SetupCustomServiceFragment;
import com.belnorix.setup.SetupMainActivity;
import com.belnorix.temp.ConfigData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixdavo.v700.AppContextHelper;
import com.ixdavo.v700.SmarthomeService;
import com.ixdavo.v700.SysQR2DReaderActivity;
import com.ixdavo.v700.TalkActivity;
import com.ixdavo.v700.audio;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The setup section (phone number, push, SIP account, customer service) and, with the
 * configuration's ixdavo_talk on, the intercom (com.ixdavo.v700) against the intercom stack's
 * stand-in and its management server in standin.py.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest extends StandIns {
    /**
     * Only these top-level state keys are restored after each test; any other key keeps what the
     * test left.
     */
    private static final String[] STAND_IN_KEYS = { "config", "sip", "push", "intercom" };
    /**
     * The server state captured before each test; restore copies the four keys in STAND_IN_KEYS
     * out of it.
     */
    private JSONObject mSaved;
    private ServiceController<SmarthomeService> mStack;
    private ActivityController<SetupMainActivity> mSetup;

    /** The stand-in's state is kept to restore; the call log starts fresh. */
    @Before
    public void saveStandIn() throws Exception {
        // Taken before the test changes anything, so restore can put back the values from before
        // the test.
        mSaved = HomeJobsTest.state();
        set(DataBaseOpebHelper.class, "sInstance", null);
    }

    /** The setup section closes, the intercom stack stops, and the stand-in's configuration, SIP account, push list and calls go back; no call log is left for the next test. */
    @After
    public void restore() throws Exception {
        set(DataBaseOpebHelper.class, "sInstance", null);
        // Skips an activity that is already destroyed, as intercomSettings destroys its own.
        if (mSetup != null && !mSetup.get().isDestroyed())
            mSetup.pause().stop().destroy();
        // Only homeWithIntercom sets mStack, so tests that never start the intercom skip this.
        if (mStack != null)
            mStack.destroy();
        set(TalkActivity.class, "intent", null);
        // AppContextHelper's flags are static and live on across the tests in this JVM, so all
        // three are reset here.
        AppContextHelper.setConnectionState(false);
        AppContextHelper.setSipState(false);
        AppContextHelper.isVideoCalling = false;
        JSONObject back = new JSONObject();
        for (String key : STAND_IN_KEYS)
            back.put(key, mSaved.get(key));
        // One POST carries all four saved keys.
        http("POST", "/standin/state", back.toString());
    }

    static JSONObject intercom() throws Exception {
        return HomeJobsTest.state().getJSONObject("intercom");
    }

    /** The configuration's ixdavo_talk on; with the dial pad, the intercom section lists IxdavoVideoPhone first. */
    static void useIxdavoTalk(boolean dialPad) throws Exception {
        // put returns the same object, so config already holds ixdavo_talk true.
        JSONObject config = HomeJobsTest.state().getJSONObject("config").put("ixdavo_talk", true);
        if (dialPad) {
            // The intercom tab list is the id_arrays entry whose index is stored under
            // inside_menu.Intercom.
            JSONArray tabs = config.getJSONArray("id_arrays").getJSONArray(config.getJSONObject("inside_menu").getInt("Intercom"));
            // Shifts every entry one place to the right, working from the end so that no entry is
            // overwritten before it is read: [A, B] becomes [A, B, B], then [A, A, B], and put(0)
            // makes it [IxdavoVideoPhone, A, B].
            for (int i = tabs.length(); i > 0; i--)
                tabs.put(i, tabs.get(i - 1));
            tabs.put(0, new JSONObject().put("id", "IxdavoVideoPhone").put("desc", "Video phone").put("clientID", "23"));
        }
        // Only config is posted, so the other state keys stay as they are.
        http("POST", "/standin/state", new JSONObject().put("config", config).toString());
    }

    /** Logs in; the home starts the intercom service, which starts the stack. */
    private MainActivity homeWithIntercom() throws Exception {
        MainActivity m = HomeJobsTest.loadedHome();
        Intent[] service = new Intent[1];
        // A one-element array lets the lambda store the polled service intent for use after the
        // wait.
        until("intercom service started", () -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(SmarthomeService.class.getName(), service[0].getComponent().getClassName());
        // The service gets onCreate, then onStartCommand with flags 0 and startId 1, and the
        // controller is kept for restore.
        mStack = Robolectric.buildService(SmarthomeService.class, service[0]).create().startCommand(0, 1);
        return m;
    }

    /** Opens the home menu's setup section. */
    private SetupMainActivity openSetup(MainActivity m) {
        GridView menu = m.findViewById(R.id.gridview_menu);
        // The setup section is found by its activity class, not by a fixed position. The loop does
        // not stop at the first match, so each matching item is clicked.
        for (int i = 0; i < menu.getCount(); i++)
            if (((MainPage1Fragment.Section) menu.getItemAtPosition(i)).activity == SetupMainActivity.class)
                menu.performItemClick(null, i, 0);
        // Consumes the queued start, which must be SetupMainActivity.
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(SetupMainActivity.class.getName(), i.getComponent().getClassName());
        // Kept in mSetup so that restore can tear it down; a second call replaces the field.
        mSetup = Robolectric.buildActivity(SetupMainActivity.class, i).setup();
        return mSetup.get();
    }

    /** The activity of the given class that the app starts next (those started before it are passed over). */
    static Intent started(Class<?> c) throws Exception {
        Intent[] next = new Intent[1];
        // Unlike the peek in SecurityJobsTest.started, each poll consumes the queue head, so
        // starts of other classes are dropped until one of class c arrives.
        until(c.getSimpleName() + " started", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(c.getName()));
        return next[0];
    }

    // ---- A31, A32: setup ---------------------------------------------------------------------

    /** A31: the phone number is saved and shows again when the setup section opens next. */
    @Test
    public void phoneNumberSaved() throws Exception {
        MainActivity m = HomeJobsTest.loadedHome();
        SetupMainActivity setup = openSetup(m);
        type(setup, R.id.edittext_phone, "0912345678");
        click(setup, R.id.button_phone_save);
        // The state text is read right after the click, so the save completes within the click.
        assertEquals("成功", text(setup, R.id.text_phone_state));
        // A newly opened setup must show the saved number again.
        assertEquals("0912345678", text(openSetup(m), R.id.edittext_phone));
    }

    /** A31 + A32 on a tablet: the push item registers and deletes the token; the customer-service page. */
    @Test
    @Config(qualifiers = "xlarge")
    public void pushToggleAndCustomerService() throws Exception {
        MainActivity m = HomeJobsTest.loadedHome();
        // The app is given the push token "fcm-setup", which must reach the server's push list.
        HomeJobsTest.fcmToken(m, "fcm-setup");
        SetupMainActivity setup = openSetup(m);
        click(setup, R.id.layout_pushconnect);
        // The first click registers the token and leaves exactly one push entry.
        until("push registered", () -> HomeJobsTest.state().getJSONArray("push").length() == 1);
        assertEquals("fcm-setup", HomeJobsTest.state().getJSONArray("push").getJSONObject(0).getString("GCMID"));
        until("toast", () -> "設定推播成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("接收推播訊息", text(setup, R.id.textview_pushtext));
        // The toast count is taken before the second click, so only a new toast counts as the
        // delete's answer.
        int toasts = ShadowToast.shownToastCount();
        click(setup, R.id.layout_pushconnect);
        until("push deleted", () -> HomeJobsTest.state().getJSONArray("push").length() == 0);
        // its answer reaches the page before the tab changes
        until("delete answered", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("關閉推播訊息", text(setup, R.id.textview_pushtext));

        // the tablet's tab column: the second tab is customer service
        ((ViewGroup) setup.findViewById(R.id.linearLayout)).getChildAt(2).performClick();
        // On the tablet, the column's child 2 is the customer-service tab.
        assertCustomerService(setup);
    }

    static void assertCustomerService(SetupMainActivity setup) {
        // Idling lets the fragment transaction commit before the fragment is looked up.
        shadowOf(setup.getMainLooper()).idle();
        Fragment page = setup.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(page instanceof SetupCustomServiceFragment);
        assertTrue(page.isVisible());
    }

    /** A31: a long press reveals the SIP form; saving it starts the SIP SDK, which registers with sipp. */
    @Test
    public void sipAccountRegisters() throws Exception {
        // the stand-in hands out no SIP account, so nothing registers at login
        http("POST", "/standin/state", "{\"sip\": {\"pbx_ip\": \"127.0.0.2\", \"account\": \"\", \"password\": \"\"}}");
        Process pbx = new ProcessBuilder("sipp", "-sf", "stubs/sipp/register.xml", "-i", "127.0.0.2", "-p", "5060",
                "-m", "1", "-timeout", "30", "-nostdin").redirectErrorStream(true).redirectOutput(new File("target/sipp-setup.log")).start();
        try {
            SetupMainActivity setup = openSetup(HomeJobsTest.loadedHome());
            // With an empty account nothing has registered yet.
            assertFalse(ConfigData.instance().getRegistSip());
            // The long press reveals the SIP form; performLongClick returns true only when a
            // listener handled it.
            assertTrue(setup.findViewById(R.id.Layout_video3).performLongClick());
            type(setup, R.id.edittext_acc, "1001");
            type(setup, R.id.edittext_pwd, "secret");
            type(setup, R.id.edittext_ip, "127.0.0.2");
            click(setup, R.id.button_sip_save);
            // Registration happens asynchronously once the SDK starts, so it is polled.
            until("registered with sipp", () -> ConfigData.instance().getRegistSip());
            until("account saved", () -> "1001".equals(PerfSettingHelper.instance(setup).loadFacetoneAcc()));
        } finally {
            // sipp is stopped even when an assertion fails.
            pbx.destroy();
        }
    }

    /** A32: the customer-service page shows. */
    @Test
    public void customerServicePage() throws Exception {
        SetupMainActivity setup = openSetup(HomeJobsTest.loadedHome());
        click(setup, R.id.imageview_select_02);
        assertCustomerService(setup);
    }

    // ---- A33: the intercom --------------------------------------------------------------------

    /** A33: the home starts SmarthomeService, whose stack signs the room in at the management server. */
    @Test
    public void serviceStartsIntercomStack() throws Exception {
        // No dial pad is needed, so the tab list is left as it is.
        useIxdavoTalk(false);
        homeWithIntercom();
        // Station 0 in the server's list is this room, and it must come online.
        until("room signed in", () -> intercom().getJSONArray("stations").getJSONObject(0).optBoolean("online"));
        until("synchronised", AppContextHelper::isSynchronizedWithIndoor);
        assertTrue(AppContextHelper.isServiceStarted());
    }

    /** A33: intercom settings: sync state, engineering password, save, phone number, push item; leaving ends its refresh. */
    @Test
    public void intercomSettings() throws Exception {
        useIxdavoTalk(false);
        MainActivity m = homeWithIntercom();
        HomeJobsTest.fcmToken(m, "fcm-intercom");
        SetupMainActivity setup = openSetup(m);
        // The sync state is refreshed on a timer, so it is polled.
        until("synchronised", () -> "已同步".equals(text(setup, R.id.syncState)));
        assertEquals("SIP未註冊", text(setup, R.id.sipState));

        TextView room = setup.findViewById(R.id.title_roomSetting);
        // The long press opens the engineering password dialog, which is the latest AlertDialog.
        assertTrue(room.performLongClick());
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("YOUR_ENGINEERING_PASSWORD");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(setup.getMainLooper()).idle();
        // An accepted password enables the room field.
        assertTrue(setup.findViewById(R.id.roomNum).isEnabled());
        type(setup, R.id.roomNum, "7");
        // A normal click on the same title then saves the room number.
        click(setup, R.id.title_roomSetting);
        assertEquals("設定成功", ShadowToast.getTextOfLatestToast());
        // The room number is stored in the default preferences under talk.family.
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(setup).getString("talk.family", null));
        assertFalse(setup.findViewById(R.id.roomNum).isEnabled());

        type(setup, R.id.edittext_phone, "0922333444");
        click(setup, R.id.button_phone_save);
        assertEquals("0922333444", PerfSettingHelper.instance(setup).loadPhoneNum());

        click(setup, R.id.layout_pushconnect);
        until("push registered", () -> HomeJobsTest.state().getJSONArray("push").length() == 1);

        // leaving the section ends the tab's 500 ms refresh
        TextView sync = setup.findViewById(R.id.syncState);
        // The activity is destroyed, then the test waits past one 500 ms period and idles so that
        // any queued refresh runs.
        mSetup.pause().stop().destroy();
        Thread.sleep(600);
        shadowOf(setup.getMainLooper()).idle();
        // The text is cleared, and the next 1100 ms cover two more periods; if the refresh were
        // still running it would write the text again.
        sync.setText("");
        Thread.sleep(1100);
        shadowOf(setup.getMainLooper()).idle();
        assertEquals("", sync.getText().toString());
    }

    /** The call screen's ring (ring1.wav from the assets), null when none plays. */
    private static MediaPlayer ringer() throws Exception {
        // The field is static, so it is read with a null instance; null means no ring is playing.
        Field f = TalkActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }

    /** A door station rings the room; the stack shows the call screen, which rings. */
    private TalkActivity ring() throws Exception {
        // Each media source lasts 2 s, so the ring is still playing when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Door station 9001 rings room 1010101, and the call screen's start is then built from the
        // queued intent.
        http("POST", "/standin/ring", "{\"from\": \"9001\", \"to\": \"1010101\"}");
        return Robolectric.buildActivity(TalkActivity.class, started(TalkActivity.class)).setup().get();
    }

    /** The far station's stack answers ("/talk/start") or hangs up ("/talk/stop") at the management server. */
    private static void station(String id, String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:19080" + request).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Talk-User", id);
        c.setDoOutput(true);
        // Closing the output stream at once sends an empty POST body.
        c.getOutputStream().close();
        assertEquals(200, c.getResponseCode());
    }

    private static JSONObject lastCall() throws Exception {
        JSONArray calls = intercom().getJSONArray("calls");
        // The newest call record; with no calls, index -1 throws.
        return calls.getJSONObject(calls.length() - 1);
    }

    /** A33: an incoming call: TalkActivity answers and unlocks the door station, whose hang-up closes the call screen. */
    @Test
    public void talkActivityAnswersUnlocksHangsUp() throws Exception {
        useIxdavoTalk(false);
        homeWithIntercom();
        CountDownLatch talking = new CountDownLatch(1);
        // The fake microphone counts the latch down on every read, proving that the call's
        // recording has started reading.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                talking.countDown();
                try {
                    // At 8000 samples a second, size samples last size/8 ms: 1600 shorts give 200
                    // ms, so reads keep a real-time pace.
                    Thread.sleep(size / 8); // the microphone's 8 kHz
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        TalkActivity talk = ring();
        Button answer = talk.findViewById(R.id.talk_answer);
        assertEquals("接聽", answer.getText().toString());
        // Before answering, the call screen plays its ring.
        assertTrue(ringer().isPlaying());
        answer.performClick();
        assertEquals("掛斷", answer.getText().toString());
        // Answering releases the ring player, leaving the static field null.
        assertNull(ringer());
        assertTrue("the microphone goes to the call", talking.await(10, TimeUnit.SECONDS));
        until("talking", () -> "talking".equals(lastCall().getString("state")));
        click(talk, R.id.talk_unlock);
        until("door unlocked", () -> intercom().getJSONArray("unlocked").length() == 1);
        assertEquals("9001", intercom().getJSONArray("unlocked").getJSONObject(0).getString("door"));
        // The door station hangs up at the server, and the call screen must then close itself.
        station("9001", "/talk/stop");
        until("call screen closed", () -> !AppContextHelper.isVideoCalling);
        assertTrue(talk.isFinishing());
    }

    /** Opens the intercom section's video phone tab and its dial pad. */
    private Activity dialPad() throws Exception {
        useIxdavoTalk(true);
        // Logs in with the dial-pad tab list and opens the intercom section; button_tab_2 is the
        // video phone tab.
        AccessMainActivity access = HomeJobsTest.openAccess(homeWithIntercom());
        click(access, R.id.button_tab_2);
        shadowOf(access.getMainLooper()).idle();
        return access;
    }

    /** A33: the dial pad calls a room (12-34): the stack looks it up, calls it, the call screen rings back; the room answers, then this side hangs up; within 10 s a new dial pad's center key calls office 10001, not 10002 (one timer polls a call). */
    @Test
    public void dialPadCallsUser() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity pad = dialPad();
        // Keys 1, 2, building, 3, 4 make the room number "12-34".
        for (int key : new int[] { R.id.button_num1, R.id.button_num2, R.id.button_building, R.id.button_num3, R.id.button_num4 })
            click(pad, key);
        assertEquals("12-34", text(pad, R.id.video_call_no));
        click(pad, R.id.button_numcall);
        // The time the call was placed, used later to wait until 3 s after it.
        long placed = System.currentTimeMillis();
        assertEquals("12-34 搜尋中…", text(pad, R.id.video_call_no));
        until("room 12-34 rings", () -> intercom().getJSONArray("calls").length() == 1);
        // Room 12-34 is looked up as the id 12000034, and this room's id 1010101 is the caller.
        assertEquals("12000034", lastCall().getString("to"));
        assertEquals("1010101", lastCall().getString("from"));
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, started(TalkActivity.class)).setup().get();
        assertEquals("掛斷", text(talk, R.id.talk_answer));
        assertTrue("ringback", ringer().isPlaying());
        station("12000034", "/talk/start");
        // Once the room answers, the ringback player is released and audio.aRec is set.
        until("answered: the ringback stops, the call audio starts", () -> ringer() == null && audio.aRec != null);
        click(talk, R.id.talk_answer);
        until("hung up", () -> "ended".equals(lastCall().getString("state")));
        assertTrue(talk.isFinishing());
        assertFalse(AppContextHelper.isVideoCalling);
        // Waits until no thread is running code from audio's nested classes, whose names start
        // with the class name followed by "$".
        until("the microphone and speaker threads end", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(f -> f.getClassName().startsWith(audio.class.getName() + "$")));

        // Switching tabs away and back opens a new dial pad.
        click(pad, R.id.button_tab_1);
        click(pad, R.id.button_tab_2);
        idle();
        Thread.sleep(Math.max(0, placed + 3000 - System.currentTimeMillis())); // the room call's timer is past its lookup's ticks
        click(pad, R.id.button_center);
        until("an office rings", () -> intercom().getJSONArray("calls").length() == 2);
        assertEquals("the first of the home's two offices", "10001", lastCall().getString("to"));
    }

    /** A33 on a tablet: the dial pad's center key calls the management center. */
    @Test
    @Config(qualifiers = "xlarge")
    public void dialPadCallsCenter() throws Exception {
        Activity pad = dialPad();
        click(pad, R.id.button_center);
        shadowOf(pad.getMainLooper()).idle();
        // The center key shows the first management center's searching text.
        assertEquals("管理中心1搜尋中…", text(pad, R.id.video_call_no));
        until("center rings", () -> intercom().getJSONArray("calls").length() == 1);
        assertEquals("10001", lastCall().getString("to"));
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, started(TalkActivity.class)).setup().get();
        assertEquals("掛斷", text(talk, R.id.talk_answer));

        // the call record beside the dial pad: a caller that isn't a door machine shows its number, a door machine its name
        AccessJobsTest.logCall("5173", PhoneStateMgr.STATE_MISSED, 2);
        // Two call records are logged for the record list beside the dial pad.
        AccessJobsTest.logCall("1", PhoneStateMgr.STATE_ANSWERED, 1);
        click(pad, R.id.button_tab_1);
        // Waits until the second row exists, which means both records are shown.
        until("the record", () -> AccessJobsTest.historyRow(pad, 1) != null);
        assertEquals("大門口機", text(AccessJobsTest.historyRow(pad, 0), R.id.textview_name));
        assertEquals("5173", text(AccessJobsTest.historyRow(pad, 1), R.id.textview_name));
    }

    // ---- A33: the QR reader and its parsing rule ------------------------------------------------

    /** The QR reader as the intercom settings open it, with Robolectric's camera (autofocus) behind its preview. */
    private SysQR2DReaderActivity qrReader() throws Exception {
        useIxdavoTalk(false);
        click(openSetup(homeWithIntercom()), R.id.qrCodeClickArea);
        // Sets the camera's supported focus modes to "auto" only, before the reader opens its
        // camera.
        Camera.Parameters camera = Camera.open().getParameters();
        shadowOf(camera).setSupportedFocusModes("auto");
        SysQR2DReaderActivity reader = Robolectric.buildActivity(SysQR2DReaderActivity.class, started(SysQR2DReaderActivity.class)).setup().get();
        SurfaceView preview = reader.findViewById(R.id.system_config_qrcode_preview);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric creates no real surface, so the preview's callbacks are driven by hand with
        // a 640x480 size.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, 640, 480);
        }
        return reader;
    }

    /** The camera's next preview frame (NV21, 640x480) shows a QR code of the text. */
    private static void show(SysQR2DReaderActivity reader, String text) throws Exception {
        // The QR code is drawn at the preview's full 640x480 size.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        // An NV21 frame holds a full-size Y plane followed by interleaved V/U at a quarter size
        // each: 640*480*3/2 = 460800 bytes. Only the Y plane is written, and the chroma bytes stay
        // 0.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                frame[y * 640 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        Field f = SysQR2DReaderActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        // The frame reaches the reader through the preview callback of its own camera, read from
        // the mCamera field.
        shadowOf((Camera) f.get(reader)).invokePreviewCallback(frame);
    }

    /** A33 on a tablet: the QR reader decodes the room's code, saves the settings and signs the new room in. */
    @Test
    @Config(qualifiers = "xlarge")
    public void qrReaderSavesSettings() throws Exception {
        SysQR2DReaderActivity reader = qrReader();
        // The room fields 2,3,4,5 are saved as the user id 2030405: the building as given, then
        // unit, floor and family as two digits each.
        show(reader, "sip:127.0.0.1|2,3,4,5,0,127.0.0.1");
        assertEquals("配置信息已成功更新", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(reader);
        assertEquals("2030405", prefs.getString("talk.user", null));
        assertEquals("sip:127.0.0.1", prefs.getString("sip.proxy.ip", null));
        // Station 1 in the server's list is the room from the code, and it must sign in.
        until("room 2-3-4-5 signed in", () -> intercom().getJSONArray("stations").getJSONObject(1).optBoolean("online"));
    }

    /** Rule: a code is taken only as "proxy|building,unit,floor,family,sync,server" with numbers for the room. */
    @Test
    public void qrParsingRule() throws Exception {
        SysQR2DReaderActivity reader = qrReader();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(reader);
        // These are refused: text with no '|', too few fields, and a unit that is not a number.
        for (String refused : new String[] { "hello", "sip:127.0.0.1|2,3,4", "sip:127.0.0.1|2,x,4,5,0,127.0.0.1" }) {
            show(reader, refused);
            // A refused code gives no toast, keeps the reader open and saves nothing.
            assertNull(refused, ShadowToast.getTextOfLatestToast());
            assertFalse(refused, reader.isFinishing());
            assertNull(refused, prefs.getString("talk.user", null));
        }
        show(reader, "sip:127.0.0.1|12,0,3,4,1,127.0.0.1");
        // 12,0,3,4 makes 12, 00, 03, 04, which is 12000304.
        assertEquals("12000304", prefs.getString("talk.user", null));
        // The sync field is saved as given under talk.sync.
        assertEquals("1", prefs.getString("talk.sync", null));
        assertTrue(reader.isFinishing());
    }
}
