/*
 * Edits the point-of-sale settings kept in the default SharedPreferences. onCreate fills each
 * field from its preference key or a default, and the floating button writes every field back
 * under the same keys and closes the screen. Listeners for editing, saving and picking a logo are
 * attached only when the launching intent's "user_mode_admin" extra is true; otherwise the screen
 * just shows the stored values. A picked logo is scaled to fit 200 by 100 and shown at once. On
 * save it is written as a PNG on a background thread, and its file URI is stored under the logo
 * key.
 */
package com.fenmemex.easypos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.fenmemex.easypos.model.CommonMethods;

import kotlin._Assertions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SettingsActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate; the saveLogo thread uses it to reach the app files
     * directory.
     */
    private Context appContext;
    /**
     * Extras of the launching intent; onCreate calls getBoolean on them directly, so the intent
     * has to carry extras.
     */
    private Bundle intentExtras;
    /**
     * Scaled logo from the last successful pick; stays null until then, and onSaveClick writes it
     * only when non-null.
     */
    private Bitmap logoBitmap;
    /**
     * File URI string of the saved logo, loaded from PREF_LOGO in onCreate and replaced by
     * saveLogo after a write.
     */
    private String logoPath;
    private SharedPreferences preferences;
    /**
     * Overwritten in onCreate from the intent extra, where a missing key reads as false.
     */
    private boolean userModeAdmin = true;

    /**
     * Returns true only when both read and write storage are granted. Otherwise it requests write
     * permission on API 16 and up and returns false. The answer arrives in
     * onRequestPermissionsResult, which calls pickLogo again on a grant.
     */
    private boolean hasStoragePermission() {
        boolean hasAllPermissions = true;
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, WRITE_PERMISSION);
            }
            hasAllPermissions = false;
        }
        return hasAllPermissions;
    }

    /**
     * Copies every field into one editor and applies it, then writes the logo if one was picked
     * and closes the activity. Text values are stored as typed, with no parsing. The language
     * spinner is stored as its position, so the order of print_list_values fixes what each number
     * means. Any exception skips the rest, shows number_error and leaves the screen open.
     */
    private void onSaveClick(View view) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_FOOTER, ((EditText) findViewCached(R.id.settingsFooter)).getText().toString());
            editor.putString(PREF_HEADER, ((EditText) findViewCached(R.id.settingsHeader)).getText().toString());
            editor.putString(PREF_SERVERNAME, ((EditText) findViewCached(R.id.nameServer)).getText().toString());
            editor.putString(PREF_CURRENCY, ((EditText) findViewCached(R.id.settingsCurrency)).getText().toString());
            editor.putString(PREF_CENT, ((EditText) findViewCached(R.id.settingsCent)).getText().toString());
            editor.putString(PREF_TAXRATE, ((EditText) findViewCached(R.id.settingsTaxRate)).getText().toString());
            editor.putString(PREF_TAXDESCRIPTION, ((EditText) findViewCached(R.id.settingsTaxDescription)).getText().toString());
            editor.putString(CommonMethods.INSTANCE.getADMIN_NAME(), ((EditText) findViewCached(R.id.nameAdmin)).getText().toString());
            editor.putString(CommonMethods.INSTANCE.getADMIN_PW(), ((EditText) findViewCached(R.id.passwordAdmin)).getText().toString());
            editor.putString(CommonMethods.INSTANCE.getUSER_NAME(), ((EditText) findViewCached(R.id.nameUser)).getText().toString());
            editor.putString(CommonMethods.INSTANCE.getUSER_PW(), ((EditText) findViewCached(R.id.passwordUser)).getText().toString());
            editor.putBoolean(PREF_TAX, ((Switch) findViewCached(R.id.switchTax)).isChecked());
            editor.putBoolean(PREF_ADMIN, ((Switch) findViewCached(R.id.switchAdmin)).isChecked());
            editor.putBoolean(PREF_USER, ((Switch) findViewCached(R.id.switchUser)).isChecked());
            editor.putInt(PREF_PRINT_LANG, ((Spinner) findViewCached(R.id.languageSpinner)).getSelectedItemPosition());
            editor.putBoolean(PREF_PRINT_LOGO_BOTH, ((CheckBox) findViewCached(R.id.checkLogo)).isChecked());
            editor.apply();
            if (logoBitmap != null) {
                // saveLogo runs on its own thread, so finish does not wait for the file write.
                saveLogo(logoBitmap);
            }
            finish();
        } catch (Exception e) {
            Snackbar.make(view, R.string.number_error, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            return;
        }
        Snackbar.make(view, R.string.settings_saved, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
    }

    /**
     * The tax description can be edited only while the tax switch is on. onCreate sets the
     * switches before attaching these listeners, so they react only to the user's toggles.
     */
    private void onTaxSwitchChanged(CompoundButton compoundButton, boolean onOff) {
        ((EditText) findViewCached(R.id.settingsTaxDescription)).setEnabled(((Switch) findViewCached(R.id.switchTax)).isChecked());
    }

    /**
     * Only the admin password follows the admin switch; the admin name stays editable.
     */
    private void onAdminSwitchChanged(CompoundButton compoundButton, boolean onOff) {
        ((EditText) findViewCached(R.id.passwordAdmin)).setEnabled(((Switch) findViewCached(R.id.switchAdmin)).isChecked());
    }

    private void onUserSwitchChanged(CompoundButton compoundButton, boolean onOff) {
        ((EditText) findViewCached(R.id.nameUser)).setEnabled(((Switch) findViewCached(R.id.switchUser)).isChecked());
        ((EditText) findViewCached(R.id.passwordUser)).setEnabled(((Switch) findViewCached(R.id.switchUser)).isChecked());
    }

    private void onLogoButtonClick(View view) {
        pickLogo();
    }

    /**
     * Decodes the image twice. The first pass reads only its size. The second pass downsamples it
     * and then scales it to fit 200 by 100 with its aspect ratio kept. Example: a 150x50 image
     * gets sample size max(0, 0) = 0, which the decoder treats as 1. The fit scale is min(200/150,
     * 100/50) = 1.333, so the logo becomes 200x66.
     */
    private void handleImageResult(Intent data) {
        if (data != null) {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                try {
                    BitmapFactory.Options logoOptions = new BitmapFactory.Options();
                    logoOptions.inJustDecodeBounds = true;
                    InputStream boundsInput = getContentResolver().openInputStream(selectedImageUri);
                    BitmapFactory.decodeStream(boundsInput, null, logoOptions);
                    boundsInput.close();
                    int imageWidth = logoOptions.outWidth;
                    int imageHeight = logoOptions.outHeight;
                    InputStream input = getContentResolver().openInputStream(selectedImageUri);
                    BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
                    // Keeps the decoded bitmap near the target box before exact scaling. The
                    // decoder rounds this down to a power of two, so for 1600x600 the value max(8,
                    // 6) = 8 gives about 200x75.
                    scaleOptions.inSampleSize = Math.max(imageWidth / 200, imageHeight / 100);
                    Bitmap logoSrc = BitmapFactory.decodeStream(input, null, scaleOptions);
                    if (_Assertions.ENABLED && input == null) {
                        throw new AssertionError("Assertion failed");
                    }
                    input.close();
                    if (logoSrc != null) {
                        Matrix imgToScreenRectScale = new Matrix();
                        // CENTER applies one uniform scale, so values[0] and values[4], the x and
                        // y scale entries, are equal.
                        imgToScreenRectScale.setRectToRect(new RectF(0.0f, 0.0f, logoSrc.getWidth(), logoSrc.getHeight()),
                                new RectF(0.0f, 0.0f, 200, 100), Matrix.ScaleToFit.CENTER);
                        float[] values = new float[9];
                        imgToScreenRectScale.getValues(values);
                        logoBitmap = Bitmap.createScaledBitmap(logoSrc, (int) (logoSrc.getWidth() * values[0]),
                                (int) (logoSrc.getHeight() * values[4]), true);
                    }
                    ((ImageView) findViewCached(R.id.image_logo)).setImageBitmap(logoBitmap);
                } catch (IOException e) {
                    // Read failures are only logged, and any earlier logo is kept.
                    Log.e("Image", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Opens the chooser only when permission is already held. Otherwise hasStoragePermission has
     * sent the request, and the grant callback comes back here.
     */
    private void pickLogo() {
        if (hasStoragePermission()) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_logo)), LOGO_PICK);
        }
    }

    /**
     * Writes the PNG off the main thread. Below KitKat nothing is written. On Oreo and up the file
     * goes in the app files directory. Older versions use the public Documents folder, falling
     * back to a Documents folder under external storage, plus the bill_directory subfolder. The
     * resulting file URI goes to PREF_LOGO, which onCreate reads on the next visit.
     */
    private void saveLogo(final Bitmap bitmap) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        return;
                    }
                    File billFile;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        File appDir = appContext.getFilesDir();
                        billFile = new File(appDir, "logo.png");
                    } else {
                        File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                        boolean dirCreated = true;
                        if (documentsDir == null || !documentsDir.exists()) {
                            documentsDir = new File(Environment.getExternalStorageDirectory().toString() + "/Documents");
                            dirCreated = documentsDir.mkdir();
                        }
                        if (dirCreated && documentsDir.canWrite()) {
                            // bill_directory is appended to the path as plain text, so the
                            // resource has to begin with a path separator.
                            File directory = new File(documentsDir.getAbsolutePath() + getString(R.string.bill_directory));
                            if (!directory.exists() && !directory.mkdirs()) {
                                return;
                            }
                            billFile = new File(directory, "logo.png");
                        } else {
                            billFile = null;
                        }
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    // An older logo is removed first so createNewFile can succeed; if it still
                    // returns false, nothing is written.
                    if (billFile.exists()) {
                        billFile.delete();
                    }
                    if (!billFile.createNewFile()) {
                        return;
                    }
                    try (FileOutputStream fo = new FileOutputStream(billFile)) {
                        fo.write(stream.toByteArray());
                    }
                    // Assigned from the background thread after the bytes are written.
                    logoPath = billFile.toURI().toString();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(PREF_LOGO, logoPath);
                    editor.apply();
                } catch (Exception e) {
                    // saving the logo is best effort; errors are ignored
                }
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored.
        if (resultCode == RESULT_OK && requestCode == LOGO_PICK) {
            handleImageResult(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewCached call, since lookups search it.
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext = this;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        intentExtras = getIntent().getExtras();
        userModeAdmin = intentExtras.getBoolean("user_mode_admin");
        ArrayAdapter<CharSequence> adapterPrint = ArrayAdapter.createFromResource(this, R.array.print_list_values,
                android.R.layout.simple_spinner_item);
        adapterPrint.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewCached(R.id.languageSpinner)).setAdapter(adapterPrint);
        // Each field below falls back to a string resource or literal default when its key is
        // unset, for example "0.10" for the tax rate and an empty cent symbol.
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        ((EditText) findViewCached(R.id.settingsHeader)).setText(String.format(Locale.getDefault(), "%s", preferences.getString(PREF_HEADER, getString(R.string.default_header))));
        ((EditText) findViewCached(R.id.settingsFooter)).setText(String.format(Locale.getDefault(), "%s", preferences.getString(PREF_FOOTER, getString(R.string.default_footer))));
        ((EditText) findViewCached(R.id.nameServer)).setText(String.format(Locale.getDefault(), "%s", preferences.getString(PREF_SERVERNAME, getString(R.string.default_server))));
        ((EditText) findViewCached(R.id.settingsCurrency)).setText(String.format(Locale.getDefault(), "%s", preferences.getString(PREF_CURRENCY, CommonMethods.INSTANCE.getDefaultCurrency())));
        ((EditText) findViewCached(R.id.settingsCent)).setText(String.format(Locale.getDefault(), "%s", preferences.getString(PREF_CENT, "")));
        ((EditText) findViewCached(R.id.settingsTaxRate)).setText(String.format(Locale.getDefault(), "%s", preferences.getString(PREF_TAXRATE, "0.10")));
        ((EditText) findViewCached(R.id.settingsTaxDescription)).setText(String.format(Locale.getDefault(), "%s", preferences.getString(PREF_TAXDESCRIPTION, getString(R.string.tax))));
        ((EditText) findViewCached(R.id.nameAdmin)).setText(preferences.getString(CommonMethods.INSTANCE.getADMIN_NAME(), getString(R.string.default_admin)));
        ((EditText) findViewCached(R.id.passwordAdmin)).setText(preferences.getString(CommonMethods.INSTANCE.getADMIN_PW(), getString(R.string.default_admin_pw)));
        ((EditText) findViewCached(R.id.nameUser)).setText(preferences.getString(CommonMethods.INSTANCE.getUSER_NAME(), getString(R.string.default_user)));
        ((EditText) findViewCached(R.id.passwordUser)).setText(preferences.getString(CommonMethods.INSTANCE.getUSER_PW(), getString(R.string.default_user_pw)));
        ((Switch) findViewCached(R.id.switchTax)).setChecked(preferences.getBoolean(PREF_TAX, false));
        ((Switch) findViewCached(R.id.switchAdmin)).setChecked(preferences.getBoolean(PREF_ADMIN, false));
        ((Switch) findViewCached(R.id.switchUser)).setChecked(preferences.getBoolean(PREF_USER, false));
        ((Spinner) findViewCached(R.id.languageSpinner)).setSelection(preferences.getInt(PREF_PRINT_LANG, 0));
        ((CheckBox) findViewCached(R.id.checkLogo)).setChecked(preferences.getBoolean(PREF_PRINT_LOGO_BOTH, false));
        // The stored logo is shown only when storage permission is held; the check itself may
        // prompt for it when the screen opens.
        logoPath = preferences.getString(PREF_LOGO, null);
        if (logoPath != null && hasStoragePermission()) {
            ((ImageView) findViewCached(R.id.image_logo)).setImageURI(Uri.parse(logoPath));
        }
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Without admin mode no listeners are attached, so the fields can still be typed into but
        // nothing can be saved.
        if (userModeAdmin) {
            fab.setOnClickListener(view -> onSaveClick(view));
            ((Switch) findViewCached(R.id.switchTax)).setOnCheckedChangeListener(
                    (compoundButton, onOff) -> onTaxSwitchChanged(compoundButton, onOff));
            ((Switch) findViewCached(R.id.switchAdmin)).setOnCheckedChangeListener(
                    (compoundButton, onOff) -> onAdminSwitchChanged(compoundButton, onOff));
            ((Switch) findViewCached(R.id.switchUser)).setOnCheckedChangeListener(
                    (compoundButton, onOff) -> onUserSwitchChanged(compoundButton, onOff));
            ((Button) findViewCached(R.id.buttonLogo)).setOnClickListener(view -> onLogoButtonClick(view));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts as back, leaving without saving.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because the request asks for a single permission.
        if (requestCode == WRITE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickLogo();
        }
    }

    /**
     * Returns the cached view for the id or looks it up and caches it. Ids not found are not
     * cached, so each call repeats the lookup and returns null.
     */
    public View findViewCached(int viewId) {
        View aView = viewCache.get(viewId);
        if (aView == null) {
            aView = findViewById(viewId);
            if (aView == null) {
                aView = null;
            } else {
                viewCache.put(viewId, aView);
            }
        }
        return aView;
    }

    /**
     * Preference keys shared by the loading in onCreate and the saving in onSaveClick; renaming
     * one leaves earlier saved values unread.
     */
    private static final String PREF_ADMIN = "admin";
    private static final String PREF_CENT = "cent";
    private static final String PREF_CURRENCY = "currency";
    private static final String PREF_FOOTER = "footer";
    private static final String PREF_HEADER = "header";
    private static final String PREF_LOGO = "logo_path";
    private static final String PREF_PRINT_LANG = "print_language";
    private static final String PREF_PRINT_LOGO_BOTH = "print_logo";
    private static final String PREF_SERVERNAME = "server";
    private static final String PREF_TAX = "tax";
    private static final String PREF_TAXDESCRIPTION = "tax_desc";
    private static final String PREF_TAXRATE = "tax_rate";
    private static final String PREF_USER = "user";
    /**
     * Request codes that route the picker result and the permission answer back to their handlers.
     */
    private static final int LOGO_PICK = 300;
    private static final int WRITE_PERMISSION = 145;

    /**
     * Keyed by view id and never cleared here, so entries live as long as the activity.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
}
