package com.ralbeto.aggregation;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The list of aggregation documents: create, open, sync with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AggregationDocumentsActivityTest {

    private StubEnv env;
    private Context context;
    private AppDatabase db;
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

        activity.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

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

        Button sync = activity.findViewById(R.id.syncButton);
        sync.performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Синхронизация OK"));
        assertTrue(sync.isEnabled());
    }
}
