/*
 * Runs the verification screens under Robolectric with the server, API client and database that
 * StubEnv sets up. Documents are created through the API and pulled into the database by
 * VerificationSyncManager, opened in VerificationActivity, and scanned by sending key events. Each
 * asynchronous step is followed by waitUntil on a condition in the database or the views, not by a
 * fixed delay. The tests cover CSV import with two-way sync, matching and counting of scans,
 * closing a document and a refused close, product data filled on refresh, and deletion of a
 * matched scan.
 */
package com.ralbeto.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralbeto.StubEnv.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.StubEnv;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.VerificationCode;
import com.ralbeto.database.VerificationDocument;
import com.ralbeto.database.VerificationScanResult;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.VerificationSyncManager;
import com.ralbeto.network.models.CloseDocumentRequest;
import com.ralbeto.network.models.VerificationCreateDocumentRequest;
import com.ralbeto.network.models.VerificationDocumentListResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Verification list and scan screens against the stand-in server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    // GTIN 04601234567893 is in stubs/catalogue.json.
    private static final String CODE_1 = "010460123456789321AbCdEfGhIjKlM\u001D91EE06\u001D92tail1";
    /**
     * Same GTIN as CODE_1 but another serial, so the two are distinct codes of one document.
     */
    private static final String CODE_2 = "010460123456789321NoPqRsTuVwXyZ\u001D91EE06\u001D92tail2";
    /**
     * A code that no test puts into its document, so scanning it counts as not in the document.
     */
    private static final String FOREIGN = "010460123456791621ZzZzZzZzZzZzZ\u001D91EE06\u001D92tail3";

    /**
     * Built again for each test in setUp; context and db are env's own objects, kept here for
     * short access.
     */
    private StubEnv env;
    private Context context;
    private AppDatabase db;

    /** Hands out files through a file descriptor, as the system picker's content:// provider does. */
    public static class PickerProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Query, insert, delete and update do nothing, and getType always reports CSV.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "text/csv"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        context = env.context;
        db = env.db;
        // Starting from empty tables lets the tests take getAll().get(0) as the document they just
        // created.
        db.clearAllTables();
    }

    @After
    public void tearDown() throws Exception {
        // As an @After method it runs after every test, failed ones included, so the environment
        // is always released.
        env.close();
    }

    /**
     * The check on isShowing matters because a dismissed dialog stays the latest one until a new
     * dialog is built, and an old dialog would otherwise end the wait at once.
     */
    private static AlertDialog awaitDialog() throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A document created on the server and synced down, as the list screen does it. */
    private VerificationDocument syncedDocument(String... codes) throws Exception {
        // The document is created directly through the API and then pulled down by a sync. The
        // callback's ok flag ends the wait, so a sync that fails keeps done false.
        assertTrue(ApiClient.getApiService().createVerificationDocument(
                new VerificationCreateDocumentRequest("Поставка 7", Arrays.asList(codes))).execute().body().success);
        // A one-element array, because the lambda can't assign a captured local variable.
        boolean[] done = {false};
        new VerificationSyncManager(context).sync((ok, msg) -> done[0] = ok);
        waitUntil(() -> done[0]);
        return db.verificationDocumentDao().getAll().get(0);
    }

    private VerificationActivity openDocument(VerificationDocument doc) {
        // The screen gets the local row id, not the server id, together with the name to show.
        Intent intent = new Intent(context, VerificationActivity.class)
                .putExtra("documentId", doc.id).putExtra("documentName", doc.name);
        return Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
    }

    /** Keyboard-wedge scan: the scanner types the code and Enter in one ACTION_MULTIPLE event. */
    private void scan(VerificationActivity a, String code, int resultsAfter) throws InterruptedException {
        // The trailing newline ends the scan. resultsAfter is the row count expected once the scan
        // is handled, so the method returns only after the list has grown to that count.
        a.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), code + "\n",
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        RecyclerView list = a.findViewById(R.id.codesRecyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == resultsAfter);
    }

    /** The number each row shows, top to bottom, after a layout pass. */
    private static List<String> rowNumbers(VerificationActivity a) {
        RecyclerView list = a.findViewById(R.id.codesRecyclerView);
        // An explicit measure and layout at a fixed size binds the visible rows, so the child
        // views and their codeIndex texts match the adapter's current state.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.codeIndex)).getText().toString());
        }
        return numbers;
    }

    @Test
    public void importedCsvGoesToTheServerAndItsListComesBack() throws Exception {
        VerificationDocumentsActivity a = Robolectric.buildActivity(VerificationDocumentsActivity.class).setup().get();
        // Later steps start only once the sync button is enabled, which the test takes as the
        // screen being idle.
        waitUntil(() -> a.findViewById(R.id.syncButton).isEnabled());

        a.findViewById(R.id.importDocumentButton).performClick();
        // The picker was started for a result; its intent is needed to send the answer back to
        // that same request.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File csv = File.createTempFile("codes", ".csv");
        // The file holds a BOM, CRLF line endings and an empty line. The later checks that exactly
        // two codes are stored and that the first equals CODE_1 show that these are dropped, not
        // stored as codes.
        Files.write(csv.toPath(), ("\uFEFF" + CODE_1 + "\r\n\n" + CODE_2 + "\n").getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(PickerProvider.class, "com.ralbeto.picker");
        // The authority followed by the file's absolute path, which PickerProvider.openFile maps
        // back to the file.
        Uri picked = Uri.parse("content://com.ralbeto.picker" + csv.getAbsolutePath());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The import waits for confirmation; the positive button starts it.
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The import is stored, then the sync that follows creates it on the server.
        waitUntil(() -> {
            List<VerificationDocument> docs = db.verificationDocumentDao().getAll();
            return docs.size() == 1 && docs.get(0).serverId != null && a.findViewById(R.id.syncButton).isEnabled();
        });
        VerificationDocument imported = db.verificationDocumentDao().getAll().get(0);
        List<VerificationCode> codes = db.verificationCodeDao().getByDocument(imported.id);
        assertEquals(2, codes.size());
        assertEquals(CODE_1, codes.get(0).code);

        // Another device's document comes down with its codes on the next sync (key 0).
        String other = env.server.issueDeviceToken("ТСД-2");
        ApiClient.setDeviceToken(other);
        assertTrue(ApiClient.getApiService().createVerificationDocument(
                new VerificationCreateDocumentRequest("Чужая сверка", Arrays.asList(FOREIGN))).execute().body().success);
        a.onKeyDown(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
        waitUntil(() -> db.verificationDocumentDao().getAll().size() == 2 && a.findViewById(R.id.syncButton).isEnabled());
        // The pulled document is the one whose local id differs from the imported one, found
        // without relying on the order of getAll.
        VerificationDocument pulled = db.verificationDocumentDao().getByServerId(
                db.verificationDocumentDao().getAll().stream().filter(d -> d.id != imported.id)
                        .findFirst().get().serverId);
        assertEquals("ТСД-2", pulled.sourceDeviceName);
        assertEquals(FOREIGN, db.verificationCodeDao().getByDocument(pulled.id).get(0).code);

        // The list view updates after the database does, so its row count is awaited on its own.
        waitUntil(() -> ((RecyclerView) a.findViewById(R.id.documentsRecyclerView)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void scansAreMatchedCountedAndTheDocumentIsClosedOnTheServer() throws Exception {
        VerificationDocument doc = syncedDocument(CODE_1, CODE_2);
        VerificationActivity a = openDocument(doc);
        // The progress text shows 0 of 2 once the document's codes are loaded.
        waitUntil(() -> text(a, R.id.progressText).equals("Проверено: 0 из 2"));

        scan(a, CODE_1, 1);
        assertEquals("✓ Код есть в документе", text(a, R.id.statusBanner));
        // A layout pass after each scan binds the rows as they are at that moment. The last check
        // then shows whether rows that were already bound got new numbers when a row came in above
        // them.
        rowNumbers(a);
        scan(a, FOREIGN, 2);
        assertEquals("✗ Кода нет в документе", text(a, R.id.statusBanner));
        rowNumbers(a);
        scan(a, CODE_1, 3);
        // The repeat is still added as a row, which is why the count reaches 3, but it counts as a
        // repeat and not as a second match.
        assertEquals("Код уже отсканирован", text(a, R.id.statusBanner));
        // Each row shows its position: the rows pushed down are numbered again.
        assertEquals(Arrays.asList("1", "2", "3"), rowNumbers(a));
        // CODE_1 is matched, CODE_2 is still open, FOREIGN is the one code not in the document,
        // and the second CODE_1 scan is the repeat.
        assertEquals("Проверено: 1 из 2, не в документе: 1, повторов: 1", text(a, R.id.progressText));

        // Remaining codes: only the unscanned one.
        a.findViewById(R.id.showRemainingButton).performClick();
        String remaining = shadowOf(awaitDialog()).getMessage().toString();
        assertTrue(remaining.contains(CODE_2));
        assertFalse(remaining.contains(CODE_1));
        // Dismissed so that the next awaitDialog waits for the close confirmation and does not
        // return this dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Close: results are pushed, the server closes the document, the screen locks.
        waitUntil(() -> a.findViewById(R.id.closeDocumentButton).isShown());
        a.findViewById(R.id.closeDocumentButton).performClick();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The local closed flag is the sign that the close finished; after it the banner and the
        // server's list are checked.
        waitUntil(() -> db.verificationDocumentDao().getById(doc.id).isClosed());
        assertEquals("Документ закрыт. Сканирование недоступно", text(a, R.id.statusBanner));
        VerificationDocumentListResponse list = ApiClient.getApiService().getVerificationDocuments().execute().body();
        assertEquals("closed", list.documents.get(0).status);
    }

    @Test
    public void closingStopsWhenTheResultsAreNotSynced() throws Exception {
        VerificationDocument doc = syncedDocument(CODE_1, CODE_2);
        VerificationActivity a = openDocument(doc);
        scan(a, CODE_1, 1);
        // Closed on the server meanwhile (another device): the server now refuses the results.
        assertTrue(ApiClient.getApiService().closeDocument(new CloseDocumentRequest(doc.serverId))
                .execute().body().success);

        waitUntil(() -> a.findViewById(R.id.closeDocumentButton).isShown());
        // Earlier toasts are cleared so that the wait below ends on the toast that this close
        // produces.
        ShadowToast.reset();
        a.findViewById(R.id.closeDocumentButton).performClick();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The results could not be sent, so the close stops with the sync error and the local
        // document stays open.
        assertEquals(a.getString(R.string.sync_error), ShadowToast.getTextOfLatestToast());
        assertFalse(db.verificationDocumentDao().getById(doc.id).isClosed());
    }

    @Test
    public void refreshFillsStoredRowsHoldingGroupSeparators() throws Exception {
        VerificationDocument doc = syncedDocument(CODE_1, CODE_2);
        // The result row is written straight to the database, with CODE_1 keeping its GS
        // separators, without going through a scan.
        VerificationScanResult stored = new VerificationScanResult();
        stored.documentId = doc.id;
        stored.code = CODE_1;
        stored.resultType = "matched";
        db.verificationScanResultDao().insert(stored);
        VerificationActivity a = openDocument(doc);
        RecyclerView list = a.findViewById(R.id.codesRecyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);

        a.findViewById(R.id.refreshStatusButton).performClick();
        // The item is taken before the refresh finishes. The wait on its gtin passes only if the
        // refresh fills this same object in place.
        VerificationCodesAdapter.CodeItem row = ((VerificationCodesAdapter) list.getAdapter()).getItems().get(0);
        waitUntil(() -> row.gtin != null);
        // The GTIN that follows AI 01 in CODE_1.
        assertEquals("04601234567893", row.gtin);
        assertNotNull(row.productName);
    }

    @Test
    public void deletingAMatchedScanReturnsItsCodeToTheRemaining() throws Exception {
        VerificationDocument doc = syncedDocument(CODE_1, CODE_2);
        VerificationActivity a = openDocument(doc);
        // Scanned with a leading 0xE8: matched through the normalized form of the document's code.
        scan(a, "\u00E8" + CODE_1, 1);
        // The document's code counts as scanned, even though the scan carried the extra leading
        // character.
        assertEquals(1, db.verificationCodeDao().getScannedCountByDocument(doc.id));

        RecyclerView list = a.findViewById(R.id.codesRecyclerView);
        // Laid out so that row 0 exists as a child view that can take the long click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The long click selects the row, which deleteSelectedButton then acts on.
        list.getChildAt(0).performLongClick();
        a.findViewById(R.id.deleteSelectedButton).performClick();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> db.verificationScanResultDao().getByDocument(doc.id).isEmpty());
        waitUntil(() -> db.verificationCodeDao().getScannedCountByDocument(doc.id) == 0);
        // Both codes are unscanned again, so CODE_1's scanned mark was cleared even though the
        // scan matched it only through the normalized form.
        assertEquals(2, db.verificationCodeDao().getUnscannedByDocument(doc.id).size());
    }
}
