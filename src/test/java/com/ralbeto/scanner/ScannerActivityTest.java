/*
 * Exercises ScannerActivity under Robolectric with a StubEnv that provides context, database and
 * preferences. Its ApiClient reaches a server holding a product catalogue and document list. setUp
 * inserts a LocalDocument, open launches the screen on it, and tests feed codes as
 * com.ralbeto.SCAN broadcasts, key presses or camera results. They then check the stored
 * ScannedItem rows and the screen texts. Work that lands in the database from worker threads is
 * awaited with StubEnv.waitUntil, and tearDown closes the env after every test.
 */
package com.ralbeto.scanner;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.StubEnv;
import com.ralbeto.database.LocalDocument;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.ApiService;
import com.ralbeto.network.models.CloseDocumentRequest;
import com.ralbeto.network.models.DocumentListResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The document scan screen, driven as a hardware scanner and the camera screen drive it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * SHOE and SOCKS share one layout: a 16-digit prefix starting with 01, then 21 and a serial,
     * then this GS character, then 93 and a four-character tail. BROKEN reuses SHOE's prefix but
     * ends after a longer serial, with no GS.
     */
    static final String GS = "\u001D";
    /** A shoe from the stand-in's catalogue (GTIN 04601234567893). */
    static final String SHOE = "0104601234567893" + "21" + "ABC123" + GS + "93" + "abcd";
    static final String SOCKS = "0104601234567916" + "21" + "XYZ789" + GS + "93" + "efgh";
    /** Looks like a KIZ but has no crypto tail. */
    static final String BROKEN = "0104601234567893" + "21" + "ABCDEFGHIJKLMN";

    private StubEnv env;
    /**
     * Row id returned by the insert in setUp; the launch intent, the seeded items and every item
     * query use it.
     */
    private long docId;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        LocalDocument doc = new LocalDocument();
        doc.name = "Приход";
        docId = env.db.localDocumentDao().insert(doc);
    }

    @After
    public void tearDown() throws Exception {
        env.close();
    }

    /**
     * Launches the screen on the test document and waits until scanCountText shows its count
     * prefix, so no test acts before the initial count is displayed.
     */
    private ScannerActivity open() throws InterruptedException {
        Intent intent = new Intent(env.context, ScannerActivity.class)
                .putExtra("localDocumentId", docId).putExtra("documentName", "Приход");
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        waitUntil(() -> text(activity, R.id.scanCountText).startsWith("Кодов в документе"));
        return activity;
    }

    /** What a built-in scanner (or DataWedge set up by the app) sends. */
    private void scan(String code) {
        // Delivery of the broadcast goes through the main looper, so idling it makes the screen
        // handle the scan before this returns; database writes it starts may still be pending.
        env.context.sendBroadcast(new Intent("com.ralbeto.SCAN").putExtra("data_string", code));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Seeds codes straight into the database before open, bypassing the scan path entirely, so no
     * product lookup or KIZ check runs for them.
     */
    private void addStoredCodes(String... codes) {
        for (String code : codes) {
            ScannedItem item = new ScannedItem();
            item.code = code;
            item.localDocumentId = docId;
            env.db.scannedItemDao().insert(item);
        }
    }

    private List<ScannedItem> items() {
        return env.db.scannedItemDao().getItemsByDocument(docId);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pressKey(Activity activity, int keyCode) {
        // Calls onKeyDown directly instead of dispatching an event; this is enough for shortcuts
        // such as KEYCODE_7, which switches to delete mode.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void hardwareScanLandsInTheDocumentWithTheServersProductInfo() throws Exception {
        ScannerActivity activity = open();
        scan(SHOE);

        // Waits for the product name as well as the row. The expected gtin is the 14 digits that
        // follow the leading 01 in SHOE.
        waitUntil(() -> items().size() == 1 && items().get(0).productName != null);
        ScannedItem item = items().get(0);
        assertEquals(SHOE, item.code);
        assertEquals("Кроссовки беговые, р. 42", item.productName);
        assertEquals("04601234567893", item.gtin);
        assertEquals("Кодов в документе: 1", text(activity, R.id.scanCountText));

        RecyclerView list = activity.findViewById(R.id.codesRecyclerView);
        // Exact 480x800 measure specs and a layout make the RecyclerView bind row 0, whose
        // productName view must show the stored name.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Кроссовки беговые, р. 42", ((TextView) row.findViewById(R.id.productName)).getText().toString());
    }

    @Test
    public void duplicateScanIsRefusedWithAWarning() throws Exception {
        ScannerActivity activity = open();
        scan(SHOE);
        waitUntil(() -> items().size() == 1);
        // Past the scanner helper's 120 ms repeat filter, so the screen itself sees the repeat.
        Thread.sleep(200);
        // Advances both wall time and the paused looper clock by 200 ms, so the 120 ms filter is
        // passed whichever clock it reads.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        scan(SHOE);

        View warning = activity.findViewById(R.id.duplicateWarningText);
        // The repeat shows the warning and leaves the count at 1. The sleep gives any stray
        // background insert time to land before the rows are counted.
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("Код уже отсканирован!", text(activity, R.id.duplicateWarningText));
        assertEquals("Кодов в документе: 1", text(activity, R.id.scanCountText));
        Thread.sleep(100);
        assertEquals(1, items().size());
    }

    @Test
    public void invalidKizIsKeptFlaggedWithAnAlertAndNonCodesAreDropped() throws Exception {
        // KIZ validation is switched on so BROKEN fails the structure check.
        env.prefs.setKizValidationEnabled(true);
        ScannerActivity activity = open();
        // A valid KIZ whose FNC1 arrives as a leading GS passes the check.
        scan(GS + SHOE);
        waitUntil(() -> items().size() == 1);
        assertFalse(items().get(0).kizInvalid);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        scan(BROKEN);

        // BROKEN raises the invalid-structure alert at once but is still stored, with kizInvalid
        // set, which makes two rows.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Неверная структура КИЗ", shadowOf(alert).getTitle().toString());
        waitUntil(() -> items().size() == 2);
        assertTrue(items().stream().anyMatch(i -> i.code.equals(BROKEN) && i.kizInvalid));

        // An EAN-13 is no code for this screen: dropped without a row.
        scan("4600000000001");
        // Read right after the scan, whose helper has already idled the main looper, so a stored
        // EAN-13 would have shown as 3.
        assertEquals("Кодов в документе: 2", text(activity, R.id.scanCountText));
    }

    @Test
    public void longPressSelectsThePressedRow() throws Exception {
        addStoredCodes(SHOE, SOCKS);
        ScannerActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.codesRecyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // Child 1 is long-pressed, and afterwards exactly one item must be selected.
        list.getChildAt(1).performLongClick();
        assertEquals(1, ((CodesAdapter) list.getAdapter()).getSelectedItems().size());
    }

    @Test
    public void deleteModeRemovesTheScannedCode() throws Exception {
        addStoredCodes(SHOE, SOCKS);
        ScannerActivity activity = open();
        assertEquals("Кодов в документе: 2", text(activity, R.id.scanCountText));

        // KEYCODE_7 switches to delete mode, shown in modeIndicatorText. A SHOE scan in this mode
        // lowers the count at once and removes its row, and the document's stored codesCount
        // follows to 1.
        pressKey(activity, KeyEvent.KEYCODE_7);
        assertEquals("РЕЖИМ: УДАЛЕНИЕ КИЗ (7)", text(activity, R.id.modeIndicatorText));
        scan(SHOE);

        assertEquals("Кодов в документе: 1", text(activity, R.id.scanCountText));
        waitUntil(() -> items().size() == 1 && env.db.localDocumentDao().getDocumentById(docId).codesCount == 1);
        assertEquals(SOCKS, items().get(0).code);

        // A code that is not in the document is reported, nothing else changes.
        scan(BROKEN);
        assertEquals("Код не найден в документе", text(activity, R.id.duplicateWarningText));
        assertEquals(1, items().size());
    }

    @Test
    public void closingFailsWhenTheServerRefusesTheDocumentsCodes() throws Exception {
        addStoredCodes(SHOE);
        ScannerActivity activity = open();
        // Holds the app's worker at its first write, after it has created the server document.
        env.db.beginTransaction();
        activity.findViewById(R.id.closeDocumentButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ApiService api = ApiClient.getApiService();
        List<DocumentListResponse.Document> onServer = new java.util.ArrayList<>();
        // Polls the server's document list until the document created by the close flow appears,
        // ignoring failures from calls made before then.
        waitUntil(() -> {
            try { onServer.addAll(api.getDocuments().execute().body().documents); } catch (Exception ignored) {}
            return !onServer.isEmpty();
        });
        // Another device closes it before the codes arrive, so the server refuses them.
        api.closeDocument(new CloseDocumentRequest(onServer.get(0).documentId)).execute();
        // Committing and ending the transaction releases the worker. Its upload of codes then
        // fails, which shows the sync-error toast and leaves the local document with status open.
        env.db.setTransactionSuccessful();
        env.db.endTransaction();

        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка синхронизации", ShadowToast.getTextOfLatestToast());
        assertEquals("open", env.db.localDocumentDao().getDocumentById(docId).status);
    }

    /**
     * Clicks the camera button and returns the intent started for a result after asserting it
     * targets CameraScanActivity; callers hand it back to receiveResult.
     */
    private Intent startCamera(ScannerActivity activity) {
        activity.findViewById(R.id.cameraScanButton).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraScanActivity.class.getName(), camera.getComponent().getClassName());
        return camera;
    }

    /**
     * Turns on camera scanning, chooses single or batch mode, reports the camera system feature
     * and grants CAMERA before open starts the screen.
     */
    private void allowCamera(boolean batch) {
        env.prefs.setCameraScanningEnabled(true);
        env.prefs.setCameraBatchMode(batch);
        shadowOf(env.context.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void singleCameraResultIsAddedWithoutKizValidation() throws Exception {
        allowCamera(false);
        env.prefs.setKizValidationEnabled(true);
        ScannerActivity activity = open();
        Intent camera = startCamera(activity);

        // The returned code is padded with spaces, yet the stored code equals BROKEN, so camera
        // results are trimmed. Even with KIZ validation on, it is stored without the invalid flag
        // or an alert.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("scanResult", " " + BROKEN + " "));

        waitUntil(() -> items().size() == 1);
        assertEquals(BROKEN, items().get(0).code);
        assertFalse(items().get(0).kizInvalid);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void batchCameraScanInDeleteModeDeletesThePresentCodes() throws Exception {
        allowCamera(true);
        addStoredCodes(SHOE, SOCKS);
        ScannerActivity activity = open();
        pressKey(activity, KeyEvent.KEYCODE_7);
        Intent camera = startCamera(activity);
        // In delete mode the document's codes are what is scanned, so the camera must not refuse them.
        assertNull(camera.getStringArrayExtra("existingCodes"));

        // Of the two returned codes, only SHOE is in the document, so the toast reports one
        // deletion and SOCKS remains.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("batchResults", new String[] {SHOE, BROKEN}));

        assertEquals("Удалено кодов: 1", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> items().size() == 1);
        assertEquals(SOCKS, items().get(0).code);
    }

    @Test
    public void cameraScreenStartsWithTheFlashSetting() {
        // With the flash setting on, the camera screen's flash button must show the lit symbol
        // after 300 ms of looper time.
        env.prefs.setFlashEnabled(true);
        CameraScanActivity camera = Robolectric.buildActivity(CameraScanActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("💡", text(camera, R.id.flashButton));
    }
}
