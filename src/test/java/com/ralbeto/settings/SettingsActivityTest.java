/*
 * Drives SettingsActivity, whose preferences live in a PreferenceFragment, under Robolectric with
 * StubEnv's preferences. One test saves a setting to the server, changes it locally and restores
 * it through a confirmation dialog. The other switches app_language to en and checks that the
 * restarted screens come up in English. Preferences are found by key and triggered by calling
 * their listeners directly.
 */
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
import com.ralbeto.StubEnv;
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

/** The settings screen: save to and restore from the stand-in server, and the language switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private StubEnv env;
    private PreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        prefs = env.prefs;
    }

    @After
    public void tearDown() throws Exception {
        env.close();
    }

    /**
     * Takes the fragment mounted in android.R.id.content and looks up a preference by key;
     * findPreference returns null for an unknown key.
     */
    private static Preference pref(SettingsActivity activity, String key) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key);
    }

    private static void click(Preference p) {
        // Calls the preference's click listener directly instead of clicking a view; a preference
        // with no listener set makes this throw.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    @Test
    public void settingsSavedToTheServerAreRestored() throws Exception {
        // Sound is off when saved and turned on afterwards, so reading false after the restore
        // shows that the server copy was applied.
        prefs.setSoundEnabled(false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(pref(activity, "settings_sync_save"));
        // SettingsSyncManager words its toasts with the application context.
        String saved = RuntimeEnvironment.getApplication().getString(R.string.settings_sync_saved);
        StubEnv.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

        prefs.setSoundEnabled(true);
        click(pref(activity, "settings_sync_restore"));
        // Restore asks for confirmation first. The positive button applies the saved values, which
        // also sets the restore-prompted flag, and idling the looper lets that finish before the
        // checks.
        StubEnv.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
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
        // The change listener is called directly and must accept en; setValue then stores the
        // value as a user's choice would.
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "en"));
        language.setValue("en");

        assertEquals("en", prefs.getAppLanguage());
        // Main screen first, settings on top of it (the last started comes out first).
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, shadowOf(activity).getNextStartedActivity().getAction());
        // Building the restarted settings intent again must give the English title, so the stored
        // language takes effect when the screen is created.
        SettingsActivity recreated = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals("Settings", recreated.getTitle().toString());
    }
}
