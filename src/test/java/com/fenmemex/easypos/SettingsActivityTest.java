/*
 * Drives the settings screen end to end. It writes a distinct value into every text field, switch
 * and the language spinner, then saves. It checks the values in default SharedPreferences and in a
 * freshly started screen. The stored admin credentials are then used to pass the login screen.
 * Finally the logo picker is fed a real image and then a non-image, and the test waits for the
 * background save to record the logo path.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * FIELDS and KEYS are parallel arrays: index i pairs a view with its preference key and
     * receives the text "v" + i. This puts nameAdmin at index 7 and passwordAdmin at index 8,
     * which the login step below reuses as "v7" and "v8".
     */
    private static final int[] FIELDS = {R.id.settingsHeader, R.id.settingsFooter, R.id.nameServer,
            R.id.settingsCurrency, R.id.settingsCent, R.id.settingsTaxRate, R.id.settingsTaxDescription,
            R.id.nameAdmin, R.id.passwordAdmin, R.id.nameUser, R.id.passwordUser};
    private static final String[] KEYS = {"header", "footer", "server", "currency", "cent", "tax_rate",
            "tax_desc", "ADMIN_NAME", "ADMIN_PW", "USER_NAME", "USER_PW"};
    /**
     * CHECKS and CHECK_KEYS are paired by index in the same way. Every one of them is switched on
     * and must read back true.
     */
    private static final int[] CHECKS = {R.id.switchTax, R.id.switchAdmin, R.id.switchUser, R.id.checkLogo};
    private static final String[] CHECK_KEYS = {"tax", "admin", "user", "print_logo"};

    @Test
    public void savedSettingsAreStoredShownAgainAndTheAdminLoginIsAccepted() throws Exception {
        Activity settings = start();
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) settings.findViewById(FIELDS[i])).setText("v" + i);
        }
        for (int id : CHECKS) {
            ((CompoundButton) settings.findViewById(id)).setChecked(true);
        }
        ((Spinner) settings.findViewById(R.id.languageSpinner)).setSelection(1);
        // The floating button saves and closes the screen; the test relies on it finishing.
        settings.findViewById(R.id.fab).performClick();
        assertTrue(settings.isFinishing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A second instance must load every saved value back into its views.
        Activity again = start();
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals("v" + i, prefs.getString(KEYS[i], null));
            assertEquals("v" + i, ((EditText) again.findViewById(FIELDS[i])).getText().toString());
        }
        for (int i = 0; i < CHECKS.length; i++) {
            assertTrue(prefs.getBoolean(CHECK_KEYS[i], false));
            assertTrue(((CompoundButton) again.findViewById(CHECKS[i])).isChecked());
        }
        // The spinner position is stored as an int, so selecting position 1 must store 1.
        assertEquals(1, prefs.getInt("print_language", 0));
        assertEquals(1, ((Spinner) again.findViewById(R.id.languageSpinner)).getSelectedItemPosition());

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Before any credentials are typed, the login screen must not jump to another activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.email)).setText("v7");
        ((EditText) login.findViewById(R.id.password)).setText("v8");
        // "v7"/"v8" match the saved ADMIN_NAME/ADMIN_PW, so MainActivity must start with the admin
        // flag set.
        login.findViewById(R.id.email_sign_in_button).performClick();
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("user_mode_admin", false));

        // A gallery answers the logo picker with a content:// Uri; the logo is scaled to fit 200x100.
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front so the logo button goes straight on to
        // start the picker, which the next lines collect.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File png = new File(app.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // At 400x100, fitting the image into 200x100 halves it, making it 200 wide.
            Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        again.findViewById(R.id.buttonLogo).performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "com.fenmemex.easypos.provider", png)));
        assertEquals(200, logo(again).getWidth());
        // A picked file that is no image keeps the logo shown.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(app.getFilesDir(), "note.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        again.findViewById(R.id.buttonLogo).performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(text)));
        // The width is still 200, so the failed decode left the earlier logo in place.
        assertEquals(200, logo(again).getWidth());
        again.findViewById(R.id.fab).performClick();
        // The logo is written on a background thread; its path is stored once the file is there.
        for (int i = 0; i < 500 && prefs.getString("logo_path", null) == null; i++) {
            // Polls for at most 500 x 10 ms, about 5 s.
            Thread.sleep(10);
        }
        // logo_path holds a Uri string, and its path must name a non-empty file. If the path were
        // still unset, the "" default would give a length of 0 and fail.
        assertTrue(new File(Uri.parse(prefs.getString("logo_path", "")).getPath()).length() > 0);
    }

    private static Bitmap logo(Activity settings) {
        // Assumes the image view holds a BitmapDrawable; any other drawable would throw
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.image_logo)).getDrawable()).getBitmap();
    }

    private static Activity start() {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("user_mode_admin", true)).setup().get();
    }
}
