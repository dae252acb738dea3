package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnorix.access.AccessMainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Access section (doors and elevator, video messages, family members, call history and
 * favourites, the call screen) from the launcher, against the stand-ins, sipp and the DP3000 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest extends StandIns {
    private static final int[] PHONE_TABS = {R.id.imageview_select_01, R.id.imageview_select_02, R.id.imageview_select_03};

    /** Logs in, opens the Intercom section and its tab i (0 doors, 1 video messages, 2 video phone). */
    static AccessMainActivity access(int tab) throws Exception {
        AccessMainActivity a = HomeJobsTest.openAccess(HomeJobsTest.loadedHome());
        if (a.findViewById(R.id.linearLayout) != null)
            ((ViewGroup) a.findViewById(R.id.linearLayout)).getChildAt(2 * tab).performClick();
        else
            a.findViewById(PHONE_TABS[tab]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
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
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("logged "))
            ;
        return line;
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
        assertEquals("[Front door, Back door, Elevator, null]", java.util.Arrays.toString(shown));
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
}
