/*
 * Tests sign-in on LoginActivity under Robolectric against a local HTTP server whose state
 * (accounts, pending one-time passwords, tokens) is read and written as JSON through
 * /standin/state. Each test builds the activity, fills the fields through the inherited helpers
 * and submits. It then polls with until, because the login answer arrives asynchronously. The
 * outcome is judged by the intent that next returns for the activity and by the error mask's
 * visibility and text.
 */
package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.belnorix.common.util.PerfSettingHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends StandIns {
    /**
     * A3: account and password → the stand-in → MainActivity; with auto-login on, the next start shows
     * the saved account and password as typed (URL characters included) and logs in by itself.
     */
    @Test
    public void loginOpensHomeAndAutoLogsIn() throws Exception {
        // The whole state is fetched first so that the new account can be appended to the accounts
        // already there instead of replacing them.
        JSONObject state = new JSONObject(http("GET", "/standin/state", null));
        state.getJSONArray("accounts").put(new JSONObject().put("username", "lena+panel@home.test")
                .put("password", "Tide50%").put("uid", "U1000003").put("otp", false));
        // Only the accounts key is posted back, carrying the full array with the new entry at its
        // end.
        http("POST", "/standin/state", new JSONObject().put("accounts", state.getJSONArray("accounts")).toString());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Auto-login is switched on before submitting, so the credentials are kept for the next
        // start.
        click(a, R.id.layout_autoconnect);
        type(a, R.id.edittext_account, "lena+panel@home.test");
        type(a, R.id.edittext_password, "Tide50%");
        click(a, R.id.button_login);
        // The click only starts the request, so the test waits for a recorded activity start
        // instead of asserting at once.
        until("MainActivity started", () -> next(a) != null);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        // After handing over to MainActivity the login screen finishes itself, so back does not
        // return to it.
        assertTrue(a.isFinishing());

        // A second, fresh LoginActivity plays the next app start and must fill its fields from
        // what the first one saved.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("lena+panel@home.test", ((TextView) again.findViewById(R.id.edittext_account)).getText().toString());
        assertEquals("Tide50%", ((TextView) again.findViewById(R.id.edittext_password)).getText().toString());
        // No button is pressed here; the start must come from auto-login alone.
        until("auto-login", () -> next(again) != null);
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
    }

    /** A3: a wrong password shows the code's mask. */
    @Test
    public void wrongPasswordShowsMask() throws Exception {
        // The failure shows the mask layout with its message in textView2, and no activity is
        // started.
        LoginActivity a = login("user@example.com", "wrong");
        until("mask", () -> a.findViewById(R.id.layout_mask).getVisibility() == View.VISIBLE);
        assertEquals("密碼錯誤，請重新輸入。", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
        // A null next intent proves the failed login leaves the user on the login screen.
        assertEquals(null, next(a));
    }

    /** A3: with no network the sign-in gets no answer and the network-error mask shows. */
    @Test
    public void noNetworkShowsNetworkMask() throws Exception {
        sh("start.sh", "stop");
        // The finally block makes the second call run even when an assertion fails, so the tests
        // after this one are not affected by the first call.
        try {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Clearing the active network info makes ConnectivityManager report no connection,
            // which leads to the network-error text instead of the wrong-password text.
            shadowOf(cm).setActiveNetworkInfo(null);
            LoginActivity a = login("user@example.com", "pass1234");
            until("mask", () -> a.findViewById(R.id.layout_mask).getVisibility() == View.VISIBLE);
            assertEquals("網路連線異常，請確認網路連線。", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
        } finally {
            sh("start.sh");
        }
    }

    /** A4: an account with a one-time password: ask for it, type what was mailed, log in. */
    @Test
    public void oneTimePasswordLogin() throws Exception {
        // This account needs a one-time password, so the login stops at an intermediate step that
        // shows the get-OTP button instead of starting MainActivity.
        LoginActivity a = login("otp@example.com", "pass1234");
        until("OTP step", () -> a.findViewById(R.id.button_getOTP).getVisibility() == View.VISIBLE);
        click(a, R.id.button_getOTP);
        until("OTP mailed", () -> a.findViewById(R.id.button_login_with_opt).getVisibility() == View.VISIBLE);
        // The code the server generated is read back from pending_otp; taking index 0 relies on
        // this request being the only one pending.
        JSONObject pending = new JSONObject(http("GET", "/standin/state", null)).getJSONArray("pending_otp").getJSONObject(0);
        // The screen shows the code's prefix so that the user can match it with the mailed code;
        // here it must equal the server's record.
        assertEquals(pending.getString("prefix"), ((TextView) a.findViewById(R.id.textview_otpprefix)).getText().toString());
        type(a, R.id.edittext_otp, pending.getString("otp"));
        click(a, R.id.button_login_with_opt);
        until("MainActivity started", () -> next(a) != null);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        // the token kept for the next start is the one the OTP login got
        assertTrue(new JSONObject(http("GET", "/standin/state", null)).getJSONObject("tokens").has(PerfSettingHelper.instance(a).loadTn()));
    }
}
