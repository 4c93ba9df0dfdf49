/*
 * Runs KiguSizeDictionaryActivity, which setUp creates fresh for each test. Entries are checked
 * both in the kiguSizeDao of env.db and in the items array of tsd/kigu-sizes on env.server. One
 * test adds an entry through the manual dialog and deletes it from the list. The other checks that
 * the camera button asks for the camera permission before it starts CameraScanActivity.
 */
package com.ralbeto.aggregation;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.ralbeto.R;
import com.ralbeto.scanner.CameraScanActivity;
import com.ralbeto.StubEnv;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The KIGU size dictionary: add, edit and delete by GTIN, kept in step with tsd/kigu-sizes. */
@RunWith(RobolectricTestRunner.class)
public class KiguSizeDictionaryActivityTest {

    /**
     * The 14-digit form. The test types 13 digits, so looking up by this value expects the leading
     * zero to be added: 4601234567909 becomes 04601234567909.
     */
    private static final String BOX_GTIN = "04601234567909";

    private StubEnv env;
    private Context context;
    private PreferencesHelper prefs;
    private ActivityController<KiguSizeDictionaryActivity> controller;
    private KiguSizeDictionaryActivity activity;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        context = env.context;
        prefs = env.prefs;
        controller = Robolectric.buildActivity(KiguSizeDictionaryActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // setUp always builds the controller, so no null check is needed here.
        controller.pause().stop().destroy();
        env.close();
    }

    private int serverCount() throws Exception {
        // Counts the entries the server lists. A non-success status makes getInputStream throw,
        // and the callers take that as not yet.
        HttpURLConnection c = (HttpURLConnection) new URL(env.server.baseUrl() + "/tsd/kigu-sizes").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + prefs.getDeviceToken());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("items").size();
        }
    }

    @Test
    public void sizeIsAddedAndDeleted() throws Exception {
        RecyclerView list = activity.findViewById(R.id.kiguSizesRecyclerView);
        activity.findViewById(R.id.manualAddButton).performClick();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.editGtin)).setText("4601234567909");
        ((EditText) edit.findViewById(R.id.editCount)).setText("6");
        // The entry appears in the list, reaches the server, and is stored locally with unit count
        // 6.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        waitUntil(() -> {
            // An exception from the server read counts as false, so the wait keeps polling instead
            // of failing.
            try { return serverCount() == 1; } catch (Exception e) { return false; }
        });
        assertEquals(6, env.db.kiguSizeDao().getByGtinAlive(BOX_GTIN).unitCount);

        // The list is measured and laid out so it creates its view holders; without this the
        // holder at position 0 is null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Tapping the entry opens its dialog. The neutral button starts the delete, and the
        // positive button of the next dialog confirms it.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        waitUntil(() -> {
            try { return serverCount() == 0; } catch (Exception e) { return false; }
        });
        // After the delete the lookup by GTIN returns null, while the list and the server both
        // show 0 entries.
        assertNull(env.db.kiguSizeDao().getByGtinAlive(BOX_GTIN));
    }

    @Test
    public void cameraOpensOnlyOnceAllowed() {
        // Without the permission, the button only requests CAMERA, which Robolectric records as a
        // started activity with the REQUEST_PERMISSIONS action.
        activity.findViewById(R.id.scanAddButton).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is made in the application shadow first. The result is then delivered with the
        // request code of the recorded request, and only after that does the camera screen start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CameraScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
