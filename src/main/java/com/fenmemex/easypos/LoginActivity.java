/*
 * Decides how MainActivity opens. When neither the "admin" nor the "user" preference flag is set,
 * onCreate forwards straight to MainActivity in admin mode. Otherwise the sign-in button compares
 * the typed email and password with values stored in the default shared preferences and starts
 * MainActivity with "user_mode_admin" true or false. Each successful path calls finish, so back
 * does not return to this screen.
 */
package com.fenmemex.easypos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.fenmemex.easypos.model.CommonMethods;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LoginActivity extends AppCompatActivity {
    /**
     * Set in onCreate; attemptLogin reads the default preferences again instead of using this
     * field.
     */
    private SharedPreferences preferences;
    public Map<Integer, View> viewCache;
    public LoginActivity() {
        viewCache = new LinkedHashMap<>();
    }

    /**
     * Admin credentials are checked first and regardless of the "admin" flag; user credentials
     * count only while the "user" flag is true. Unset names or passwords fall back to the default
     * string resources. If admin and user credentials are identical, the admin match wins; when
     * neither matches, nothing happens and no message is shown.
     */
    private final void attemptLogin() {
        String email = ((AutoCompleteTextView)findCachedView(R.id.email)).getText().toString();
        String password = ((EditText)findCachedView(R.id.password)).getText().toString();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (Intrinsics.areEqual(email, preferences.getString(CommonMethods.INSTANCE.getADMIN_NAME(), getString(R.string.default_admin))) && Intrinsics.areEqual(password, preferences.getString(CommonMethods.INSTANCE.getADMIN_PW(), getString(R.string.default_admin_pw)))) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("user_mode_admin", true);
            startActivity(intent);
            finish();
            return;
        }
        if (preferences.getBoolean("user", false) && Intrinsics.areEqual(email, preferences.getString(CommonMethods.INSTANCE.getUSER_NAME(), getString(R.string.default_user))) && Intrinsics.areEqual(password, preferences.getString(CommonMethods.INSTANCE.getUSER_PW(), getString(R.string.default_user_pw)))) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("user_mode_admin", false);
            startActivity(intent);
            finish();
        }
    }

    private static final void onSignInClicked(LoginActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.attemptLogin();
    }

    /**
     * Caches only views that were found; a missing id returns null and is looked up again next
     * time.
     */
    public View findCachedView(int id) {
        Map<Integer, View> viewMap = viewCache;
        View view = viewMap.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view == null) {
                view = null;
            } else {
                viewMap.put(id, view);
            }
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getDefaultSharedPreferences(this)");
        preferences = sharedPreferences;
        if (preferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("defaultSharedPreferences");
            throw null;
        }
        // Without any configured login, the app opens directly in admin mode
        if (!preferences.getBoolean("admin", false)) {
            if (preferences == null) {
                Intrinsics.throwUninitializedPropertyAccessException("defaultSharedPreferences");
                throw null;
            }
            if (!preferences.getBoolean("user", false)) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("user_mode_admin", true);
                startActivity(intent);
                // finish does not stop onCreate, so the sign-in button below is still wired before
                // the activity closes.
                finish();
            }
        }
        ((Button)findCachedView(R.id.email_sign_in_button)).setOnClickListener((v) -> onSignInClicked(this, v));
    }
}
