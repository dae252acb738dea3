package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnorix.access.AccessMainActivity;
import com.belnorix.access.VideoMessageRecordPlayerFragment;
import com.belnorix.common.layout.CallActivity;
import com.belnorix.common.util.FacePhoneBookMgr;
import com.belnorix.common.util.InnerVideoPlayerHelper;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.PhoneStateMgr;
import com.belnorix.database.DataBaseOpebHelper;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.VideoMessageTask;
import com.norvato.tlsipsdk.callback.CallStateListener;
import com.norvato.tlsipsdk.sdk.EhomeManagerTest;
import com.norvato.tlsipsdk.sdk.ehomeManager;
import com.norvato.tlsipsdk.session.SipController2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The Access section (doors and elevator, video messages, family members, call history and
 * favourites, the call screen) from the launcher, against the stand-ins, sipp and the DP3000 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest extends StandIns {
    private static final int[] PHONE_TABS = {R.id.imageview_select_01, R.id.imageview_select_02, R.id.imageview_select_03};

    /** The device's front camera, which the app's photo and video screens open; a fresh call log and phone book. */
    @Before
    public void frontCameraAndFreshLog() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        set(DataBaseOpebHelper.class, "sInstance", null);
        set(FacePhoneBookMgr.class, "sInstance", null);
    }

    /** Logs in, opens the Intercom section and its tab i (0 doors, 1 video messages, 2 video phone). */
    static AccessMainActivity access(int tab) throws Exception {
        return tab(HomeJobsTest.openAccess(HomeJobsTest.loadedHome()), tab);
    }

    static AccessMainActivity tab(AccessMainActivity a, int tab) {
        if (a.findViewById(R.id.linearLayout) != null)
            ((ViewGroup) a.findViewById(R.id.linearLayout)).getChildAt(2 * tab).performClick();
        else
            a.findViewById(PHONE_TABS[tab]).performClick();
        idle();
        return a;
    }

    static void click(Activity a, int id) {
        StandIns.click(a, id);
        idle();
    }

    /** The bytes the stand-in serves at a path. */
    static byte[] served(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:19080" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The family as the stand-in keeps it. */
    static JSONArray family() throws Exception {
        return HomeJobsTest.state().getJSONArray("family");
    }

    /** The camera's surface appears (the app's camera helper starts its preview), and a picture is taken. */
    static File takePicture(Activity a) throws Exception {
        SurfaceView view = a.findViewById(R.id.surfaceview_record);
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(view.getHolder());
        click(a, R.id.button_takepic);
        File[] pictures = new File(a.getApplicationInfo().dataDir).listFiles((d, n) -> n.startsWith("Img"));
        Arrays.sort(pictures);
        return pictures[pictures.length - 1];
    }

    /** The member slot i of the member list (rows of three, five on a tablet), once it shows a member. */
    static View member(Activity a, int i) {
        int perRow = PerfSettingHelper.instance(a).loadTablet() ? 5 : 3;
        View row = listRow(a, R.id.listview_members, i / perRow);
        if (row == null)
            return null;
        View slot = row.findViewById(new int[]{R.id.layout_root1, R.id.layout_root2, R.id.layout_root3,
                R.id.layout_root4, R.id.layout_root5}[i % perRow]);
        return slot.getVisibility() == View.VISIBLE ? slot : null;
    }

    /** The width of the picture an image view shows (0: none). */
    static int width(View v, int id) {
        ImageView image = v == null ? null : v.findViewById(id);
        return image != null && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** The messages as the stand-in keeps them. */
    static JSONArray messages() throws Exception {
        return HomeJobsTest.state().getJSONArray("messages");
    }

    /** The row i of the video-message inbox, once it is there. */
    static View inboxRow(Activity a, int i) {
        return listRow(a, R.id.listview_record, i);
    }

    /** The row i of the activity's list listId, once the list has it (null before). */
    static View listRow(Activity a, int listId, int i) {
        ListView rows = a.findViewById(listId);
        if (rows == null || rows.getAdapter() == null || rows.getAdapter().getCount() <= i)
            return null;
        if (rows.getChildCount() == 0)
            shadowOf(rows).populateItems();
        return rows.getChildAt(i);
    }

    /** The video view's surface appears (the app's player or recorder can use it). */
    static void videoSurface(Activity a) {
        TextureView view = a.findViewById(R.id.surfaceview_record);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    }

    /** sipp on the home's PBX address with a scenario (its text), one call; returns once it listens. */
    static Process sipp(String scenario, String... args) throws Exception {
        File file = new File("target/sipp/access-" + Integer.toHexString(scenario.hashCode()) + ".xml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), scenario);
        List<String> command = new ArrayList<>(List.of("sipp", "-sf", file.getPath(), "-i", "127.0.0.2", "-p", "5060",
                "-m", "1", "-timeout", "60", "-timeout_error", "-nostdin", "-rtp_echo"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(file.getPath() + ".log")).start();
        for (int i = 0; i < 100 && !EhomeManagerTest.listening("127.0.0.2", 5060, false); i++)
            Thread.sleep(50);
        return p;
    }

    static String scenario(String name) throws Exception {
        return Files.readString(new File("stubs/sipp/" + name).toPath());
    }

    /** The home screen after login with the SIP account registered at sipp's registrar. */
    static MainActivity registeredHome() throws Exception {
        Process registrar = sipp(scenario("register.xml"));
        MainActivity m = HomeJobsTest.loadedHome();
        until("SIP registered", () -> ConfigData.instance().getRegistSip());
        assertTrue(registrar.waitFor(10, TimeUnit.SECONDS));
        return m;
    }

    static void finished(Process sipp) throws Exception {
        assertTrue("sipp still running", sipp.waitFor(30, TimeUnit.SECONDS));
        assertEquals("sipp's verdict (0: its scenario passed)", 0, sipp.exitValue());
    }

    /** The call states that the SIP SDK reports. */
    final List<Integer> callStates = new CopyOnWriteArrayList<>();
    final CallStateListener callListener = s -> callStates.add(s.getCallState());

    /** A call in the call log, as MainActivity and the dialler log them. */
    static void logCall(String number, int state, long hoursAgo) {
        PhoneStateMgr.PhoneStateInfo c = new PhoneStateMgr.PhoneStateInfo();
        c.name = c.phoneNumber = number;
        c.state = state;
        c.dateInComing = System.currentTimeMillis() - hoursAgo * 3600000;
        PhoneStateMgr.instance().addPhoneBook(c);
    }

    /** The row i of the call history, once it is there. */
    static View historyRow(Activity a, int i) {
        return listRow(a, R.id.listView_videotalk_record, i);
    }

    /** The favourites as the stand-in keeps them. */
    static String favorites() throws Exception {
        JSONArray f = HomeJobsTest.state().getJSONObject("phonebook").getJSONArray("favorite");
        StringBuilder sips = new StringBuilder();
        for (int i = 0; i < f.length(); i++)
            sips.append(f.getJSONObject(i).getString("SIP")).append(' ');
        return sips.toString().trim();
    }

    /** The called party: uas_video.xml (audio and H.264 video), hanging up without the DTMF that a call out doesn't send. */
    static Process callee() throws Exception {
        return sipp(scenario("uas_video.xml").replaceAll("(?s)<recv request=\"INFO\">.*?(?=<recv request=\"BYE\")|<Reference variables=\"dtmf\" />", ""));
    }

    /** The call screen that a call button opened, up only once the peer has answered (a busy device); the screen hangs up. */
    void callAnswered(Activity from, Process peer, String shows) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), i.getComponent().getClassName());
        until("answered", () -> callStates.contains(2));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, i).setup().get();
        assertEquals("callout", i.getStringExtra("state"));
        assertEquals(shows, i.getStringExtra("title"));
        assertEquals(R.drawable.arrowicon01, shadowOf(((ImageView) call.findViewById(R.id.call_direction)).getDrawable()).getCreatedFromResId());
        callStates.clear();
        // local video off and on again acts on the camera of the call's video
        waitCamera(true);
        click(call, R.id.btnLocalVideo);
        click(call, R.id.btnLocalVideo);
        waitCamera(false);
        click(call, R.id.btnStopCall);
        finished(peer);
        until("call screen closed", call::isFinishing);
    }

    static void waitCamera(boolean open) throws Exception {
        until("local camera " + open, () -> SipController2.sipClient.videoRtp != null
                && (SipController2.sipClient.videoRtp.getCameraController().getCamera() != null) == open);
    }

    /** A DP3000 stand-in on the given address. */
    static Process doorPhone(String ip) throws Exception {
        Process p = new ProcessBuilder("python3", "stubs/dp3000/dp3000_standin.py", "--bind", ip).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        assertTrue(out.readLine().startsWith("DP3000 stand-in ready"));
        return p;
    }

    /** The next line that the DP3000 stand-in logs for its door (",0": opened). */
    static String doorLog(Process p) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String[] logged = new String[1];
        until("the door phone logs", () -> {
            while (logged[0] == null && out.ready()) {
                String line = out.readLine();
                logged[0] = line.startsWith("logged ") ? line : null;
            }
            return logged[0] != null;
        });
        return logged[0];
    }

    /** A19 (phone): each configured door opens through its DP3000, the elevator row calls the elevator. */
    @Test
    public void doorsAndElevator() throws Exception {
        Process front = doorPhone("127.0.0.1"), back = doorPhone("127.0.0.3");
        try {
            AccessMainActivity a = access(0);
            ListView rows = a.findViewById(R.id.listView_elevator_door);
            shadowOf(rows).populateItems();
            assertEquals(3, rows.getChildCount());
            Button frontRow = rows.getChildAt(0).findViewById(R.id.button);
            Button backRow = rows.getChildAt(1).findViewById(R.id.button);
            Button elevatorRow = rows.getChildAt(2).findViewById(R.id.button);
            assertEquals("Front door", frontRow.getText().toString());
            assertEquals("Back door", backRow.getText().toString());
            assertEquals("Elevator", elevatorRow.getText().toString());
            frontRow.performClick();
            assertTrue(doorLog(front).endsWith(",0"));
            backRow.performClick();
            assertTrue(doorLog(back).endsWith(",0"));
            elevatorRow.performClick();
            until("elevator called", () -> HomeJobsTest.device("D_ELEVATOR") == 100);

            // both doors under the front door's cid: the rows drawn again still show each its own door and open it
            closeApp();
            JSONObject config = HomeJobsTest.state().getJSONObject("config");
            JSONObject oneCid = new JSONObject(config.toString());
            oneCid.getJSONArray("devices").getJSONObject(3).put("cid", 60104);
            http("POST", "/standin/state", new JSONObject().put("config", oneCid).toString());
            try {
                ListView again = access(0).findViewById(R.id.listView_elevator_door);
                shadowOf(again).populateItems();
                backRow = again.getAdapter().getView(1, null, again).findViewById(R.id.button);
                assertEquals("Back door", backRow.getText().toString());
                backRow.performClick();
                assertTrue(doorLog(back).endsWith(",0"));
            } finally {
                http("POST", "/standin/state", new JSONObject().put("config", config).toString());
            }
        } finally {
            front.destroy();
            back.destroy();
        }
    }

    /** Door rows (tablet): two doors and the elevator in two rows, each button its own device; no doors, the text. */
    @Test
    @Config(qualifiers = "xlarge")
    public void doorRowsOnTablet() throws Exception {
        LinearLayout rows = access(0).findViewById(R.id.linear);
        assertEquals(2, rows.getChildCount());
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            Button b = rows.getChildAt(i / 2).findViewById(i % 2 == 0 ? R.id.button_left : R.id.button_right);
            shown[i] = b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
        }
        assertEquals("[Front door, Back door, Elevator, null]", Arrays.toString(shown));
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        until("back door opened", () -> HomeJobsTest.device("D_BACKDOOR") == 100);
        assertEquals(0, HomeJobsTest.device("D_FRONTDOOR"));
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        until("front door opened", () -> HomeJobsTest.device("D_FRONTDOOR") == 100);

        closeApp();
        JSONObject config = HomeJobsTest.state().getJSONObject("config");
        JSONObject doors = new JSONObject(config.getJSONObject("url_settings").toString());
        config.getJSONObject("url_settings").remove("cidDoor");
        config.getJSONObject("url_settings").remove("cidElevator");
        http("POST", "/standin/state", new JSONObject().put("config", config).toString());
        try {
            AccessMainActivity a = access(0);
            assertEquals(0, ((LinearLayout) a.findViewById(R.id.linear)).getChildCount());
            assertEquals(View.VISIBLE, a.findViewById(R.id.nodoorlist).getVisibility());
        } finally {
            http("POST", "/standin/state", new JSONObject().put("config", config.put("url_settings", doors)).toString());
        }
    }

    /** A21 (tablet): the members with their pictures; add one with a camera photo, replace its photo, delete it. */
    @Test
    @Config(qualifiers = "xlarge")
    public void familyMembers() throws Exception {
        AccessMainActivity a = access(1);
        click(a, R.id.button_tab_2);
        until("Mom's and Dad's pictures", () -> width(member(a, 0), R.id.imageview_head1) == 40
                && width(member(a, 1), R.id.imageview_head2) == 32);

        click(a, R.id.button_add);
        File photo = takePicture(a);
        click(a, R.id.button_add);
        until("member added", () -> family().length() == 3);
        String pic = family().getJSONObject(2).getString("familyPic");
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), served(pic)));

        until("list again", () -> member(a, 2) != null);
        member(a, 2).performClick();
        click(a, R.id.button_exchange);
        photo = takePicture(a);
        click(a, R.id.button_exchange);
        until("photo replaced", () -> !family().getJSONObject(2).getString("familyPic").equals(pic));
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), served(family().getJSONObject(2).getString("familyPic"))));

        until("list again", () -> member(a, 2) != null);
        member(a, 2).performClick();
        click(a, R.id.button_delete);
        until("member deleted", () -> family().length() == 2);
        until("the list: Mom and Dad", () -> member(a, 2) == null && width(member(a, 0), R.id.imageview_head1) == 40
                && width(member(a, 1), R.id.imageview_head2) == 32);
    }

    /** A22 (phone): record a video message from Mom to Dad and send it; the inbox shows it with their pictures. */
    @Test
    public void recordAndSendVideoMessage() throws Exception {
        http("POST", "/standin/state", "{\"messages\": []}");
        AccessMainActivity a = access(1);
        click(a, R.id.button_tab_3);
        until("members", () -> member(a, 1) != null);
        member(a, 0).performClick();
        click(a, R.id.button_next);
        member(a, 1).performClick();
        click(a, R.id.button_next);
        videoSurface(a);
        click(a, R.id.button_record);
        // what the recorder writes to the file it was given
        byte[] video = "a recorded video".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(InnerVideoPlayerHelper.getPath()).toPath(), video);
        click(a, R.id.button_stop);
        click(a, R.id.button_1);
        until("message sent", () -> messages().length() == 1);
        JSONObject sent = messages().getJSONObject(0);
        assertEquals("1", sent.getString("fromFamilyID"));
        assertEquals("2", sent.getString("toFamilyID"));
        assertTrue(Arrays.equals(video, served(sent.getString("url") + ".mp4")));
        until("inbox shows it with Mom's and Dad's pictures", () -> width(inboxRow(a, 0), R.id.imageview_picfrom) == 40
                && width(inboxRow(a, 0), R.id.imageview_picto) == 32);
    }

    /** A20 (tablet): a message in the inbox opens in the player, which downloads and plays it; delete empties the inbox. */
    @Test
    @Config(qualifiers = "xlarge")
    public void videoMessageInboxAndPlayer() throws Exception {
        http("POST", "/standin/state", "{\"messages\": []}");
        AccessMainActivity a = access(1);
        File sent = new File(a.getCacheDir(), "message.mp4");
        Files.write(sent.toPath(), "a video message".getBytes(StandardCharsets.UTF_8));
        new VideoMessageTask(a).add("2", "1", sent, null, 0);
        until("message at the stand-in", () -> messages().length() == 1);
        click(a, R.id.button_tab_2);
        click(a, R.id.button_tab_1);
        until("inbox row", () -> inboxRow(a, 0) != null);
        inboxRow(a, 0).findViewById(R.id.layout_detial).performClick();
        idle();
        videoSurface(a);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        until("the message's date", () -> text(a.findViewById(android.R.id.content), R.id.textview_date)
                .equals(messages().getJSONObject(0).getString("dateTime")));
        assertFalse("read", messages().getJSONObject(0).getBoolean("isUnread"));
        click(a, R.id.button_play);
        until("playing", () -> player[0] != null && player[0].isPlaying());
        assertTrue(Arrays.equals(Files.readAllBytes(sent.toPath()),
                Files.readAllBytes(new File(VideoMessageRecordPlayerFragment.getMP4Path()).toPath())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("played to the end", a.findViewById(R.id.button_play).isEnabled());

        click(a, R.id.button_delete);
        until("deleted", () -> messages().length() == 0);
        until("empty inbox", () -> a.findViewById(R.id.layout_nomsglog) != null
                && a.findViewById(R.id.layout_nomsglog).getVisibility() == View.VISIBLE);

        // a row without a message ID opens the player with nothing to load, so no dialog waits
        http("POST", "/standin/state", "{\"messages\": [{\"messageID\": \"\", \"type\": \"1\", \"fromFamilyID\": \"2\","
                + " \"toFamilyID\": \"1\", \"dateTime\": \"2026-11-02 09:00:00\", \"isUnread\": false, \"url\": \"\", \"ext\": \"\"}]}");
        click(a, R.id.button_tab_2);
        click(a, R.id.button_tab_1);
        until("inbox row", () -> inboxRow(a, 0) != null);
        inboxRow(a, 0).findViewById(R.id.layout_detial).performClick();
        idle();
        assertTrue(a.findViewById(R.id.button_play) != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A11 (tablet): a call from the entrance door phone opens the call screen; answer, speaker, open the door (DTMF #), hang up. */
    @Test
    @Config(qualifiers = "xlarge")
    public void incomingCallScreen() throws Exception {
        MainActivity m = registeredHome();
        int calls = PhoneStateMgr.instance().getAll().size();
        ehomeManager.getInstance().addCallStatesListener(callListener);
        Field port = SipController2.sipClient.getClass().getDeclaredField("localPort");
        port.setAccessible(true);
        // the door phone 1 (999981) calls, as uac.xml's party
        Process door = sipp(scenario("uac.xml").replace("sip:2001@", "sip:999981@"), "127.0.0.1:" + port.get(SipController2.sipClient));
        until("call screen", () -> next(m) != null);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), i.getComponent().getClassName());
        CallActivity call = Robolectric.buildActivity(CallActivity.class, i).setup().get();
        assertEquals("大門口機來電", text(call.findViewById(android.R.id.content), R.id.new_incoming_state));
        assertEquals(R.drawable.new_answer_switch_panel, shadowOf(call.findViewById(R.id.btnAnswerCall).getBackground()).getCreatedFromResId());
        assertFalse(call.findViewById(R.id.door_switch_btn).isEnabled());

        click(call, R.id.btnAnswerCall);
        until("answered", () -> callStates.contains(2));
        click(call, R.id.btnSpeaker);
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(call.findViewById(R.id.door_switch_btn).isEnabled());
        click(call, R.id.door_switch_btn);
        click(call, R.id.btnStopCall);
        finished(door);
        until("call screen closed", () -> call.isFinishing());
        // the home screen logs the call on the SDK's report, which may come after the call screen's
        until("call logged", () -> PhoneStateMgr.instance().getAll().size() > calls);
        PhoneStateMgr.PhoneStateInfo logged = PhoneStateMgr.instance().getAll().get(0);
        assertEquals("999981", logged.phoneNumber);
        assertEquals(PhoneStateMgr.STATE_ANSWERED, logged.state);
        ehomeManager.getInstance().removeCallStatesListener(callListener);
    }

    /** A23 (tablet): the call history grouped by number and state; delete a group; its detail marks it read; favourite on and off. */
    @Test
    @Config(qualifiers = "xlarge")
    public void callHistory() throws Exception {
        MainActivity m = HomeJobsTest.loadedHome();
        logCall("8001", PhoneStateMgr.STATE_MISSED, 3);
        logCall("8001", PhoneStateMgr.STATE_MISSED, 2);
        logCall("1002", PhoneStateMgr.STATE_ANSWERED, 1);
        AccessMainActivity a = tab(HomeJobsTest.openAccess(m), 2);
        until("history", () -> historyRow(a, 1) != null);
        assertEquals("1002", text(historyRow(a, 0), R.id.textview_name));
        assertEquals("8001", text(historyRow(a, 1), R.id.textview_name));
        assertEquals("2", text(historyRow(a, 1), R.id.textview_number));

        historyRow(a, 0).findViewById(R.id.button_delete).performClick();
        until("1002 deleted", () -> PhoneStateMgr.instance().getAll().size() == 2 && historyRow(a, 1) == null);
        assertEquals("8001", text(historyRow(a, 0), R.id.textview_name));

        historyRow(a, 0).findViewById(R.id.button_info).performClick();
        idle();
        assertEquals(2, ((ListView) a.findViewById(R.id.listview_phonestate)).getAdapter().getCount());
        assertTrue(PhoneStateMgr.instance().getAll().stream().allMatch(PhoneStateMgr.PhoneStateInfo::isReaded));
        ImageView favorite = a.findViewById(R.id.imageview_favorite);
        assertFalse(favorite.isSelected());
        click(a, R.id.button_favorite);
        until("favourite at the stand-in", () -> favorites().equals("8001") && favorite.isSelected());
        click(a, R.id.button_favorite);
        until("favourite removed", () -> favorites().isEmpty() && !favorite.isSelected());
    }

    /** A12 (phone; and the call screen's local video): calls from the call history and from a favourite's detail reach the peer. */
    @Test
    public void outgoingCalls() throws Exception {
        // the camera and H.264 encoder of the video call (Robolectric's)
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21 /* BLOB: JPEG */, new Size(640, 480)).build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", characteristics);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 1000,
                (in, out) -> out.put(new byte[] {0, 0, 0, 1, 0x65}).put(new byte[in.remaining()])));
        JSONObject book = HomeJobsTest.state().getJSONObject("phonebook");
        http("POST", "/standin/state", new JSONObject().put("phonebook", new JSONObject(book.toString())
                .put("favorite", new JSONArray().put(book.getJSONArray("community").get(0)))).toString());
        try {
            MainActivity m = registeredHome();
            ehomeManager.getInstance().addCallStatesListener(callListener);
            logCall("999981", PhoneStateMgr.STATE_MISSED, 1);
            logCall("8001", PhoneStateMgr.STATE_MISSED, 2);
            AccessMainActivity a = tab(HomeJobsTest.openAccess(m), 2);
            until("history", () -> historyRow(a, 1) != null);

            Process peer = callee();
            historyRow(a, 0).findViewById(R.id.button_call).performClick();
            callAnswered(a, peer, "999981");

            historyRow(a, 1).findViewById(R.id.button_info).performClick();
            idle();
            assertTrue("8001 is a favourite", ((ImageView) a.findViewById(R.id.imageview_favorite)).isSelected());
            peer = callee();
            click(a, R.id.button_call);
            callAnswered(a, peer, "8001");
            ehomeManager.getInstance().removeCallStatesListener(callListener);
        } finally {
            http("POST", "/standin/state", new JSONObject().put("phonebook", book).toString());
        }
    }
}
