/*
 * Exercises AggregationDocumentsActivity and AggregationSyncManager against env.server. The tests
 * cover creating a document through the key-1 menu, the sync that runs when the list opens and
 * from its button, and a document whose containers are only partly stored on the device. They
 * insert data into env.db directly. They wait for background work through waitUntil on the synced
 * flag, the last sync time or a sync callback.
 */
package com.ralbeto.aggregation;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.StubEnv;
import com.ralbeto.network.AggregationSyncManager;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.AggregationSyncRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The list of aggregation documents: create, open, sync with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AggregationDocumentsActivityTest {

    private StubEnv env;
    private Context context;
    private AppDatabase db;
    /**
     * Assigned only by the tests that build the list screen; the third test uses a sync manager
     * alone, so tearDown checks for null.
     */
    private ActivityController<AggregationDocumentsActivity> controller;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        context = env.context;
        db = env.db;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        env.close();
    }

    @Test
    public void newDocumentIsCreatedAndOpened() throws Exception {
        controller = Robolectric.buildActivity(AggregationDocumentsActivity.class).setup();
        AggregationDocumentsActivity activity = controller.get();

        // Key 1 opens a choice dialog. Item 3 picks the kind the asserts expect: type "multi",
        // with a name starting "Многоур. ". The name dialog is accepted with whatever it already
        // holds.
        activity.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The activity starts after a delay. peek waits without taking the intent, and
        // getNextStartedActivity then takes it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AggregationActivity.class.getName(), opened.getComponent().getClassName());
        AggregationDocument doc = db.aggregationDocumentDao().getById(opened.getStringExtra("documentId"));
        assertEquals("multi", doc.aggregationType);
        assertTrue(doc.name.startsWith("Многоур. "));
    }

    @Test
    public void documentsWithContainersAreListedAndSynced() throws Exception {
        AggregationDocument doc = new AggregationDocument();
        doc.name = "Отгрузка 1";
        db.aggregationDocumentDao().insert(doc);
        AggregationKitu box = new AggregationKitu();
        box.documentId = doc.id;
        box.code = "146012345000000017";
        box.status = "completed";
        db.aggregationKituDao().insert(box);

        controller = Robolectric.buildActivity(AggregationDocumentsActivity.class).setup();
        AggregationDocumentsActivity activity = controller.get();
        // Opening the list syncs in the background and pushes the new document.
        waitUntil(() -> db.aggregationDocumentDao().getById(doc.id).synced && env.prefs.getLastSyncTime() > 0);
        RecyclerView list = activity.findViewById(R.id.documentsRecyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // The opening sync stores its time just before it ends; the button must not meet it running.
        AggregationSyncManager opening = ReflectionHelpers.getField(activity, "syncManager");
        waitUntil(() -> !opening.isSyncing());

        Button sync = activity.findViewById(R.id.syncButton);
        sync.performClick();
        // The toast prefix marks a finished sync, and the button must be enabled again afterwards.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Синхронизация OK"));
        assertTrue(sync.isEnabled());
    }

    @Test
    public void documentLoadedInPartIsNotPushedAndLoadsOnceTheServerAnswers() throws Exception {
        // Another device's closed document with two boxes; only the first is here so far.
        AggregationSyncRequest other = new AggregationSyncRequest();
        other.documentId = "agg-other";
        other.status = "closed";
        other.kitus = Arrays.asList(
                new AggregationSyncRequest.KituData("box-1", "146012345000000017", "completed", new ArrayList<>()),
                new AggregationSyncRequest.KituData("box-2", "146012345000000024", "completed", new ArrayList<>()));
        // The server gets the full document with two boxes before the device copy is built.
        assertTrue(ApiClient.getApiService().syncAggregation(other).execute().body().success);
        AggregationDocument doc = new AggregationDocument();
        doc.id = other.documentId;
        doc.status = "closed";
        doc.synced = true;
        // serverKitusCount 2 against one local box, with contentLoaded false, marks the document
        // as only partly loaded.
        doc.serverKitusCount = 2;
        doc.contentLoaded = false;
        db.aggregationDocumentDao().insert(doc);
        AggregationKitu box = new AggregationKitu();
        box.id = "box-1";
        box.documentId = doc.id;
        box.code = "146012345000000017";
        db.aggregationKituDao().insert(box);
        AggregationSyncManager sync = new AggregationSyncManager(context);

        env.prefs.setAuthorized(false);
        // With authorization off, syncAll reports failure.
        assertFalse(syncAll(sync));
        env.prefs.setAuthorized(true);
        // Nothing listens on port 1: neither the list nor the content can be had.
        env.prefs.setServerUrl("http://127.0.0.1:1/api");
        // Both calls must report false rather than throw when nothing answers at the address.
        assertFalse(sync.ensureDocumentContent(doc.id));
        assertFalse(syncAll(sync));

        env.prefs.setServerUrl(env.server.baseUrl());
        // syncAll runs before ensureDocumentContent, so the final count of 2 shows that the sync
        // left box-2 on the server for the content load to fetch.
        assertTrue(syncAll(sync));
        assertTrue(sync.ensureDocumentContent(doc.id));
        assertEquals(2, db.aggregationKituDao().getCountByDocument(doc.id));
    }

    private static boolean syncAll(AggregationSyncManager sync) throws InterruptedException {
        // The callback may run off the test thread. The AtomicReference stays null until it fires,
        // which is what the wait checks; the result is then unboxed.
        AtomicReference<Boolean> ok = new AtomicReference<>();
        sync.syncAll((success, message) -> ok.set(success));
        waitUntil(() -> ok.get() != null);
        return ok.get();
    }
}
