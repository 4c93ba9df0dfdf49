/*
 * Drives the receiving screens under Robolectric against AppDatabase: ReceivingDocumentsActivity
 * for creating, listing, searching and deleting documents, and ReceivingActivity for scanning
 * units and boxes and deleting a selected box. Rows are seeded straight through the DAOs with
 * newDoc and newItem. Scans arrive as DECODE_DATA broadcasts. Because the activities do their work
 * on worker threads, most checks go through waitFor, which keeps draining the main looper until a
 * condition holds.
 */
package com.ralbeto.receiving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.ReceivingDocument;
import com.ralbeto.database.ReceivingItem;
import com.ralbeto.scanner.CameraScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {

    private AppDatabase db;

    @Before
    public void setUp() {
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Empties the documents table before each test, so list sizes start from the rows the test
        // inserts itself.
        db.receivingDocumentDao().deleteAll();
    }

    /** Lets the activities' worker threads finish and runs what they post to the UI thread. */
    private static void waitFor(Callable<Boolean> cond) {
        // Polls for up to 5000 ms: each round drains the main looper, checks cond, then sleeps 20
        // ms so worker threads can progress. fail throws an AssertionError, which is an Error and
        // escapes the catch unwrapped; only exceptions from cond or the sleep are wrapped in
        // RuntimeException.
        long end = System.currentTimeMillis() + 5000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (cond.call()) return;
                if (System.currentTimeMillis() > end) fail("timed out");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts a document row directly; the list tests vary createdAt to control which document
     * comes first.
     */
    private ReceivingDocument newDoc(String id, String name, long createdAt) {
        ReceivingDocument doc = new ReceivingDocument();
        doc.id = id;
        doc.name = name;
        doc.createdAt = createdAt;
        db.receivingDocumentDao().insert(doc);
        return doc;
    }

    /**
     * A null parentId puts the item at the document's top level; passing a box's id nests it
     * inside that box, which the search and delete tests use to build two-level trees.
     */
    private ReceivingItem newItem(String docId, String parentId, String type, String barcode, int count) {
        ReceivingItem it = new ReceivingItem();
        it.documentId = docId;
        it.parentId = parentId;
        it.type = type;
        it.barcode = barcode;
        it.count = count;
        db.receivingItemDao().insert(it);
        return it;
    }

    private List<ReceivingItem> items(String docId) {
        return db.receivingItemDao().getAllInDocument(docId);
    }

    /**
     * Forces a measure and a 1000x2000 layout so the RecyclerView binds view holders; without a
     * layout, findViewHolderForAdapterPosition returns null and reading itemView throws.
     */
    private static View row(RecyclerView rv, int pos) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Depth-first search for the first EditText in a view tree, used to reach a dialog's text
     * field without knowing its id; returns null when the tree has none.
     */
    private static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = input(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Simulates a hardware scanner by broadcasting DECODE_DATA with the code under the
     * barcode_string extra.
     */
    private static void scan(ReceivingActivity a, String code) {
        a.sendBroadcast(new Intent("android.intent.action.DECODE_DATA").putExtra("barcode_string", code));
    }

    @Test
    public void createDocumentStoresItAndOpensIt() {
        ReceivingDocumentsActivity a = Robolectric.buildActivity(ReceivingDocumentsActivity.class).setup().get();

        a.findViewById(R.id.createDocumentButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = input(dialog.getWindow().getDecorView());
        // The suggested name starts with the Приёмка prefix. Replacing it with two spaces must be
        // refused with the name-required toast, so a whitespace-only name counts as empty.
        assertTrue(name.getText().toString().startsWith("Приёмка "));
        name.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.receiving_name_required), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.createDocumentButton).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        (input(dialog.getWindow().getDecorView())).setText("Поставка 7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AtomicReference<Intent> started = new AtomicReference<>();
        // Creation finishes off the UI thread, so the test waits until the next screen has been
        // started. It then checks that exactly one row was stored and that its id was passed as
        // EXTRA_DOCUMENT_ID.
        waitFor(() -> { started.set(shadowOf(a).getNextStartedActivity()); return started.get() != null; });
        List<ReceivingDocument> docs = db.receivingDocumentDao().getAll();
        assertEquals(1, docs.size());
        assertEquals("Поставка 7", docs.get(0).name);
        assertEquals(ReceivingActivity.class.getName(), started.get().getComponent().getClassName());
        assertEquals(docs.get(0).id, started.get().getStringExtra(ReceivingActivity.EXTRA_DOCUMENT_ID));
    }

    @Test
    public void scansUnitsAndABoxWithUnitsInside() throws Exception {
        newDoc("d1", "Приёмка 1", 1);
        ReceivingActivity a = Robolectric.buildActivity(ReceivingActivity.class,
                new Intent().putExtra(ReceivingActivity.EXTRA_DOCUMENT_ID, "d1")).setup().get();

        // The first UNIT-A scan creates a row; the repeat after the pause raises that row's count
        // to 2 instead of adding a second row.
        scan(a, "UNIT-A");
        waitFor(() -> items("d1").size() == 1);
        Thread.sleep(150); // the scanner helper drops the same code repeated within 120 ms
        scan(a, "UNIT-A");
        waitFor(() -> items("d1").get(0).count == 2);

        // newBoxButton makes the next scan a box, so BOX-1 becomes a top-level box and the
        // breadcrumb shows it as the current level. UNIT-B is then stored inside it with count 1,
        // giving three rows in total.
        a.findViewById(R.id.newBoxButton).performClick();
        scan(a, "BOX-1");
        waitFor(() -> a.<TextView>findViewById(R.id.breadcrumbText).getText().toString()
                .equals("Приёмка 1 / BOX-1"));
        scan(a, "UNIT-B");
        waitFor(() -> items("d1").size() == 3);

        // Indexed by barcode so the assertions don't depend on the order getAllInDocument returns.
        java.util.Map<String, ReceivingItem> byCode = new java.util.HashMap<>();
        for (ReceivingItem it : items("d1")) byCode.put(it.barcode, it);
        ReceivingItem box = byCode.get("BOX-1");
        assertNull(byCode.get("UNIT-A").parentId);
        assertTrue(box.isBox());
        assertNull(box.parentId);
        assertEquals(box.id, byCode.get("UNIT-B").parentId);
        assertEquals(1, byCode.get("UNIT-B").count);
    }

    @Test
    public void listShowsNewestFirstWithCounts() {
        newDoc("old", "Старая", 1000);
        newDoc("new", "Новая", 2000);
        // The newer document gets U1 with count 3 at top level, plus box B1 holding U2 with count
        // 2. The subtitle arguments 2, 3 and 5 expected below are derived from these rows, while
        // the older, empty document expects 0, 0, 0.
        newItem("new", null, ReceivingItem.TYPE_UNIT, "U1", 3);
        ReceivingItem box = newItem("new", null, ReceivingItem.TYPE_BOX, "B1", 1);
        newItem("new", box.id, ReceivingItem.TYPE_UNIT, "U2", 2);

        ReceivingDocumentsActivity a = Robolectric.buildActivity(ReceivingDocumentsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.documentsRecyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // Row 0 is the document created at 2000 and row 1 the one at 1000, so the list is ordered
        // newest first.
        assertEquals(a.getString(R.string.receiving_document_subtitle, 2, 3, 5), text(row(rv, 0), R.id.subText));
        assertEquals(a.getString(R.string.receiving_document_subtitle, 0, 0, 0), text(row(rv, 1), R.id.subText));
    }

    @Test
    public void searchFindsDocumentsHoldingTheCodeAndClears() {
        newDoc("d1", "Первая", 1000);
        newDoc("d2", "Вторая", 2000);
        // The query 17abc matches the end of a unit nested in d1's box, but in lower case, so the
        // search has to look inside boxes, ignore case and match part of a code. d2's code, ending
        // 99XYZ, is used later by the camera search.
        ReceivingItem box = newItem("d1", null, ReceivingItem.TYPE_BOX, "BOX", 1);
        newItem("d1", box.id, ReceivingItem.TYPE_UNIT, "0104600000000017ABC", 1);
        newItem("d2", null, ReceivingItem.TYPE_UNIT, "0104600000000099XYZ", 1);

        ReceivingDocumentsActivity a = Robolectric.buildActivity(ReceivingDocumentsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.documentsRecyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        (input(dialog.getWindow().getDecorView())).setText("17abc");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // While a filter is active, statusBanner is visible; clearButton drops the filter,
        // restoring both rows and hiding the banner.
        assertEquals(View.VISIBLE, a.findViewById(R.id.statusBanner).getVisibility());
        assertEquals("Первая", text(row(rv, 0), R.id.nameText));

        a.findViewById(R.id.clearButton).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, a.findViewById(R.id.statusBanner).getVisibility());

        // Via the camera: the permission is asked first, then the scanned code filters the list.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The search dialog's neutral button takes the camera path. The activity requests CAMERA
        // with code 3102, and it starts CameraScanActivity only once the permission result reports
        // it granted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3102, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(3102, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraScanActivity.class.getName(), camera.getComponent().getClassName());
        // The camera returns its code in the scanResult extra; 99XYZ narrows the list to Вторая.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("scanResult", "99XYZ"));
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Вторая", text(row(rv, 0), R.id.nameText));
    }

    @Test
    public void deletingASelectedBoxRemovesItsContents() {
        newDoc("d1", "Приёмка", 1);
        // BOX holds U1 and the nested box INNER, which holds U2; only KEEP lies outside, so the
        // delete must reach both levels below BOX.
        ReceivingItem keep = newItem("d1", null, ReceivingItem.TYPE_UNIT, "KEEP", 1);
        ReceivingItem box = newItem("d1", null, ReceivingItem.TYPE_BOX, "BOX", 1);
        ReceivingItem inner = newItem("d1", box.id, ReceivingItem.TYPE_BOX, "INNER", 1);
        newItem("d1", box.id, ReceivingItem.TYPE_UNIT, "U1", 1);
        newItem("d1", inner.id, ReceivingItem.TYPE_UNIT, "U2", 4);

        ReceivingActivity a = Robolectric.buildActivity(ReceivingActivity.class,
                new Intent().putExtra(ReceivingActivity.EXTRA_DOCUMENT_ID, "d1")).setup().get();
        RecyclerView rv = a.findViewById(R.id.itemsRecyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // Only the two top-level rows are shown, and their order isn't assumed, so the box row is
        // picked by its barcode text.
        View boxRow = text(row(rv, 0), R.id.barcodeText).equals("BOX") ? row(rv, 0) : row(rv, 1);
        // A long click selects the row, and deleteSelectedButton asks for confirmation. Afterwards
        // only KEEP remains, so U1, INNER and U2 were removed along with BOX.
        boxRow.performLongClick();
        a.findViewById(R.id.deleteSelectedButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> items("d1").size() == 1);
        assertEquals(keep.id, items("d1").get(0).id);
    }

    @Test
    public void deletingADocumentRemovesItsItems() {
        newDoc("d1", "Удаляемая", 1);
        newItem("d1", null, ReceivingItem.TYPE_UNIT, "U1", 1);
        ReceivingDocumentsActivity a = Robolectric.buildActivity(ReceivingDocumentsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.documentsRecyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // The row's own delete button opens a confirmation. Confirming empties the list, shows
        // receiving_doc_deleted and leaves no items for d1.
        row(rv, 0).findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(a.getString(R.string.receiving_doc_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, items("d1").size());
    }
}
