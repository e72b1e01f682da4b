/*
 * Hosts a preference screen inflated from root_preferences. onCreate places a SettingsFragment in
 * the settings container and shows the up arrow when an action bar exists. The fragment empties
 * its viewCache in onDestroyView, so no stored views outlive the fragment's view.
 */
package com.fenmemex.easypos;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SettingsPurchaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.settings, new SettingsFragment());
        fragmentTransaction.commit();
        ActionBar actionBar = getSupportActionBar();
        // The action bar can be absent, depending on the theme, so it is checked before use.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static final class SettingsFragment extends PreferenceFragmentCompat {
        public Map<Integer, View> viewCache = new LinkedHashMap<>();

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }

        public void clearViewCache() {
            this.viewCache.clear();
        }

        /**
         * Clearing after super keeps the cache from holding views of a destroyed hierarchy.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearViewCache();
        }
    }
}
