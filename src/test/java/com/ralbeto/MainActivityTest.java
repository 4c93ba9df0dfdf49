/*
 * Robolectric tests that start MainActivity with a launcher intent against the server StubEnv runs
 * in-process. They check which activity each button, key and menu item starts, both before and
 * after QR pairing. Each test gets its own StubEnv. Tests that need a paired device run pair()
 * against that server before launch. Started activities are read one at a time from the shadow's
 * queue, so each assertion checks exactly the next start.
 */
package com.ralbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.ralbeto.aggregation.AggregationDocumentsActivity;
import com.ralbeto.auth.AuthManager;
import com.ralbeto.auth.QRAuthActivity;
import com.ralbeto.documents.DocumentsActivity;
import com.ralbeto.history.HistoryActivity;
import com.ralbeto.print.PrintPermissionChecker;
import com.ralbeto.receiving.ReceivingDocumentsActivity;
import com.ralbeto.settings.SettingsActivity;
import com.ralbeto.verification.VerificationDocumentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launcher start: main screen, its buttons and keys after pairing, and the last-screen restore. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubEnv env;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        // Runs after the StubEnv constructor has written the server settings and token. Tests that
        // need a paired device call pair() themselves.
        env.prefs.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server and clears the shared database, so the next test starts with no rows.
        env.close();
    }

    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(env.context, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        // setup() runs create, start and resume, so the screen is fully shown before the test
        // touches it.
        return controller.setup().get();
    }

    private void pair() throws Exception {
        boolean[] done = new boolean[1];
        // The callback only sets a flag, and an error fails the test. waitUntil keeps the main
        // looper running until pairing reports success.
        AuthManager.parseAndSaveQR(env.context, env.server.pairingPayload(), new AuthManager.AuthCallback() {
            @Override public void onSuccess() { done[0] = true; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        StubEnv.waitUntil(() -> done[0]);
    }

    private String next(MainActivity activity) {
        // Each call removes the intent from the queue, so consecutive calls see consecutive
        // starts. Null means nothing more was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void launcherStartBeforePairingOffersTheQrScreen() {
        MainActivity activity = launch();

        assertEquals(activity.getString(R.string.not_authorized),
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        activity.findViewById(R.id.scanQrButton).performClick();
        assertEquals(QRAuthActivity.class.getName(), next(activity));
        // Before pairing, key 2 must start nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertNull(next(activity));
    }

    @Test
    public void afterPairingEachButtonOpensItsScreen() throws Exception {
        pair();
        MainActivity activity = launch();
        TextView status = activity.findViewById(R.id.statusText);
        // Waits until the status shows the device name, which starts with "ТСД-" as issued in
        // StubEnv. Only then does the screen act as paired.
        StubEnv.waitUntil(() -> status.getText().toString().startsWith("ТСД-"));

        activity.findViewById(R.id.startScanningButton).performClick();
        assertEquals(DocumentsActivity.class.getName(), next(activity));
        activity.findViewById(R.id.aggregationButton).performClick();
        assertEquals(AggregationDocumentsActivity.class.getName(), next(activity));
        activity.findViewById(R.id.verificationButton).performClick();
        assertEquals(VerificationDocumentsActivity.class.getName(), next(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        assertEquals(ReceivingDocumentsActivity.class.getName(), next(activity));
        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), next(activity));
        // A menu is built by hand and filled by the activity; item 1 is expected to open the
        // history.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performItemAction(menu.getItem(1), 0);
        assertEquals(HistoryActivity.class.getName(), next(activity));

        // The stand-in server refuses the print permission: the gate shows its refusal.
        activity.findViewById(R.id.printButton).performClick();
        assertNull(next(activity));
        // The latest dialog is the one the print button just opened, since no other dialog was
        // shown in this test.
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertEquals(new PrintPermissionChecker(activity).getResultMessage(PrintPermissionChecker.Result.NO_PERMISSION),
                shadowOf(gate).getMessage().toString());
    }

    @Test
    public void launcherStartRestoresTheLastScreen() throws Exception {
        pair();
        // Set after pairing, so the launcher start is expected to forward straight to that screen
        // and keep the stored value unchanged.
        env.prefs.setLastScreen("documents");

        assertEquals(DocumentsActivity.class.getName(), next(launch()));
        assertEquals("documents", env.prefs.getLastScreen());
    }
}
