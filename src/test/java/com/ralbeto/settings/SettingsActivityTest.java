package com.ralbeto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ralbeto.R;
import com.ralbeto.network.ApiClient;
import com.ralbeto.stubs.StubServer;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The settings screen: save to and restore from the stand-in server, and the language switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private StubServer server;
    private PreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start(0);
        prefs = new PreferencesHelper(RuntimeEnvironment.getApplication());
        prefs.setServerUrl(server.baseUrl());
        prefs.setDeviceToken(server.issueDeviceToken("ТСД-тест"));
        prefs.setAuthorized(true);
        ApiClient.setDeviceToken(prefs.getDeviceToken());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Preference pref(SettingsActivity activity, String key) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key);
    }

    private static void click(Preference p) {
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    @Test
    public void settingsSavedToTheServerAreRestored() throws Exception {
        prefs.setSoundEnabled(false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(pref(activity, "settings_sync_save"));
        // SettingsSyncManager words its toasts with the application context.
        String saved = RuntimeEnvironment.getApplication().getString(R.string.settings_sync_saved);
        waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

        prefs.setSoundEnabled(true);
        click(pref(activity, "settings_sync_restore"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.isSoundEnabled());
        assertTrue(prefs.isSettingsRestorePrompted());
    }

    @Test
    public void languageChangeRecreatesTheScreensInThatLanguage() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Настройки", activity.getTitle().toString());

        ListPreference language = (ListPreference) pref(activity, "app_language");
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "en"));
        language.setValue("en");

        assertEquals("en", prefs.getAppLanguage());
        // Main screen first, settings on top of it (the last started comes out first).
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, shadowOf(activity).getNextStartedActivity().getAction());
        SettingsActivity recreated = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals("Settings", recreated.getTitle().toString());
    }
}
