package com.fenmemex.easypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final int[] FIELDS = {R.id.settingsHeader, R.id.settingsFooter, R.id.nameServer,
            R.id.settingsCurrency, R.id.settingsCent, R.id.settingsTaxRate, R.id.settingsTaxDescription,
            R.id.nameAdmin, R.id.passwordAdmin, R.id.nameUser, R.id.passwordUser};
    private static final String[] KEYS = {"header", "footer", "server", "currency", "cent", "tax_rate",
            "tax_desc", "ADMIN_NAME", "ADMIN_PW", "USER_NAME", "USER_PW"};
    private static final int[] CHECKS = {R.id.switchTax, R.id.switchAdmin, R.id.switchUser, R.id.checkLogo};
    private static final String[] CHECK_KEYS = {"tax", "admin", "user", "print_logo"};

    @Test
    public void savedSettingsAreStoredShownAgainAndTheAdminLoginIsAccepted() {
        Activity settings = start();
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) settings.findViewById(FIELDS[i])).setText("v" + i);
        }
        for (int id : CHECKS) {
            ((CompoundButton) settings.findViewById(id)).setChecked(true);
        }
        ((Spinner) settings.findViewById(R.id.languageSpinner)).setSelection(1);
        settings.findViewById(R.id.fab).performClick();
        assertTrue(settings.isFinishing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Activity again = start();
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals("v" + i, prefs.getString(KEYS[i], null));
            assertEquals("v" + i, ((EditText) again.findViewById(FIELDS[i])).getText().toString());
        }
        for (int i = 0; i < CHECKS.length; i++) {
            assertTrue(prefs.getBoolean(CHECK_KEYS[i], false));
            assertTrue(((CompoundButton) again.findViewById(CHECKS[i])).isChecked());
        }
        assertEquals(1, prefs.getInt("print_language", 0));
        assertEquals(1, ((Spinner) again.findViewById(R.id.languageSpinner)).getSelectedItemPosition());

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.email)).setText("v7");
        ((EditText) login.findViewById(R.id.password)).setText("v8");
        login.findViewById(R.id.email_sign_in_button).performClick();
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("user_mode_admin", false));
    }

    private static Activity start() {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("user_mode_admin", true)).setup().get();
    }
}
