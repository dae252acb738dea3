/*
 * Checks app start-up under Robolectric: the manifest's Application class, the app name, the SDK
 * level, and the login screen's fields and version text. It also checks the login screen's
 * permission request, where refusing one permission sends the user to the app's settings and
 * closes the screen.
 */
package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** A1: the manifest's Application (MultiDex, security provider), then the launcher's login screen. */
    @Test
    public void startsAtLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplication);
        assertEquals("Belnorix", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        // The tests expect Robolectric to run at SDK level 35.
        assertEquals(35, Build.VERSION.SDK_INT);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.edittext_account) instanceof EditText);
        assertTrue(a.findViewById(R.id.edittext_password) instanceof EditText);
        assertTrue(a.findViewById(R.id.button_login).isClickable());
        assertEquals("1.0", ((TextView) a.findViewById(R.id.textview_version)).getText().toString());
    }

    /** A2: the login screen asks for its permissions; a refusal sends the user to the app's settings. */
    @Test
    public void refusedPermissionOpensSettings() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Reads the permissions of the last request the screen made: four of them, with
        // RECORD_AUDIO first.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // Denying only the second permission is enough to open the app-details settings and finish
        // the login screen.
        a.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
    }
}
