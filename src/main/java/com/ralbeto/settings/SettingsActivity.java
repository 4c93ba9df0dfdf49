/*
 * Hosts a preference fragment that shows R.xml.preferences stored under "tsd_preferences" and
 * wires its items to actions: a language change, the SSCC levels screen, saving and restoring
 * settings through SettingsSyncManager, logout and clearing the database. The activity applies the
 * stored language in attachBaseContext. It offers restartScreens so that a new language or
 * restored settings reach every screen. The fragment reads and writes its values through
 * PreferencesHelper over the same preferences.
 */
package com.ralbeto.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralbeto.BuildConfig;
import com.ralbeto.R;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.SettingsSyncManager;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.PreferencesHelper;

/**
 * Экран настроек (кнопка «Настройки» на главном экране): R.xml.preferences поверх
 * "tsd_preferences" с ключами PreferencesHelper, синхронизация настроек с сервером,
 * выход, очистка данных, версия.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context before super, so every resource of this activity is resolved in the
        // stored language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // itself, and a second replace would put a fresh one over it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Язык применяется в attachBaseContext, поэтому после смены пересоздаются все экраны:
     * задача запускается заново с главным экраном и настройками поверх него.
     */
    void restartScreens() {
        // The first intent clears the task because of NEW_TASK and CLEAR_TASK. The two intents
        // then form a new stack with settings on top, and both screens are created anew with the
        // new language.
        Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivities(new Intent[]{main, new Intent(this, SettingsActivity.class)});
    }

    public static class SettingsFragment extends PreferenceFragment {

        private PreferencesHelper prefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before addPreferencesFromResource, so the items load from and save to the
            // file PreferencesHelper uses.
            getPreferenceManager().setSharedPreferencesName("tsd_preferences");
            addPreferencesFromResource(R.xml.preferences);
            SettingsActivity activity = (SettingsActivity) getActivity();
            prefs = new PreferencesHelper(activity);

            // Until the user sets it, the camera default depends on the device: show it without
            // storing it.
            SwitchPreference camera = (SwitchPreference) findPreference("camera_scanning_enabled");
            // Turning persistence off lets setChecked show the computed default without writing
            // it. It is then turned back on, so a toggle by the user is stored.
            camera.setPersistent(false);
            camera.setChecked(prefs.isCameraScanningEnabled());
            camera.setPersistent(true);

            findPreference("app_language").setOnPreferenceChangeListener((p, value) -> {
                // Returning true lets the preference save the new language. startActivities only
                // queues the new screens, which read the saved value in attachBaseContext.
                activity.restartScreens();
                return true;
            });
            onClick("sscc_levels_config", () ->
                    startActivity(new Intent(activity, SsccLevelsActivity.class)));
            onClick("settings_sync_save", () ->
                    new SettingsSyncManager(activity).saveToServer((ok, msg) ->
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()));
            onClick("settings_sync_restore", () ->
                    new SettingsSyncManager(activity).fetchAndPreview(activity, applied -> {
                        // The screens restart only when the user applied the fetched settings; a
                        // cancelled preview leaves them alone.
                        if (applied) activity.restartScreens();
                    }));

            String url = prefs.getServerUrl();
            // With no server URL stored, the summary from the XML stays.
            if (!url.isEmpty()) findPreference("server_url_info").setSummary(url);
            findPreference("version").setSummary(BuildConfig.VERSION_NAME);

            onClick("logout", () -> new AlertDialog.Builder(activity)
                    .setMessage(R.string.logout_confirm)
                    .setPositiveButton(R.string.logout, (d, w) -> {
                        // Logout clears the stored authorization and token, clears the token
                        // ApiClient holds for requests, then closes settings.
                        prefs.setAuthorized(false);
                        prefs.setDeviceToken("");
                        ApiClient.setDeviceToken("");
                        activity.finish();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show());
            onClick("clear_data", () -> new AlertDialog.Builder(activity)
                    .setTitle(R.string.clear_data)
                    .setMessage(R.string.clear_data_warning)
                    .setPositiveButton(R.string.clear_data, (d, w) -> new Thread(() -> {
                        // Room does not allow clearAllTables on the main thread, so it runs on a
                        // worker thread and only the toast is posted back.
                        AppDatabase.getInstance(activity).clearAllTables();
                        activity.runOnUiThread(() -> Toast.makeText(activity,
                                R.string.data_cleared, Toast.LENGTH_SHORT).show());
                    }).start())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show());
        }

        @Override
        public void onResume() {
            super.onResume();
            // SsccLevelsActivity also edits this flag.
            ((SwitchPreference) findPreference("sscc_level_control_enabled"))
                    .setChecked(prefs.isSsccLevelControlEnabled());
        }

        /**
         * Returning true marks the click as handled for every item wired through this helper.
         */
        private void onClick(String key, Runnable action) {
            findPreference(key).setOnPreferenceClickListener(p -> {
                action.run();
                return true;
            });
        }
    }
}
