/*
 * Tests how LoginActivity decides from default shared preferences. With neither "admin" nor "user"
 * set, it opens MainActivity as admin at once and finishes. With "admin" set, the credentials are
 * admin/admin until ADMIN_NAME and ADMIN_PW are stored, and after that only those match. With
 * "user" set, user/user opens MainActivity in user mode, and a wrong password keeps the screen
 * open. login fills the two fields, clicks sign in and returns the next started intent, which is
 * null when nothing started.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private Intent login(LoginActivity activity, String name, String pw) {
        ((TextView) activity.findViewById(R.id.email)).setText(name);
        ((TextView) activity.findViewById(R.id.password)).setText(pw);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertMain(Intent intent, boolean admin) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails.
        assertEquals(admin, intent.getBooleanExtra("user_mode_admin", !admin));
    }

    @Test
    public void noLoginOpensMainAsAdmin_adminLoginUsesDefaultsThenStored() {
        LoginActivity open = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertMain(shadowOf(open).getNextStartedActivity(), true);
        assertTrue(open.isFinishing());

        // apply updates the in-memory preferences at once, so the next LoginActivity sees the
        // flag.
        prefs.edit().putBoolean("admin", true).apply();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a login required, nothing starts until the form is submitted.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertMain(login(activity, "admin", "admin"), true);

        prefs.edit().putString("ADMIN_NAME", "boss").putString("ADMIN_PW", "secret").apply();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Once a name and password are stored, they replace the admin/admin defaults.
        assertNull(login(activity, "admin", "admin"));
        assertFalse(activity.isFinishing());
        assertMain(login(activity, "boss", "secret"), true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userLoginOpensMainAsUser_wrongPasswordStays() {
        prefs.edit().putBoolean("user", true).apply();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(login(activity, "user", "wrong"));
        assertFalse(activity.isFinishing());
        assertMain(login(activity, "user", "user"), false);
        // Each call takes one intent off the queue, so this shows the login started only one
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
