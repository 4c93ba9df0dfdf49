/*
 * Drives AggregationActivity through Robolectric. Codes go in as "com.ralbeto.SCAN" broadcasts and
 * keys go straight to onKeyDown; the tests then check the DAOs of env.db, the visible views and
 * the document JSON served by env.server. setUp builds fresh state for each test. Where a test
 * needs earlier history, it inserts documents, containers and units into the database itself, then
 * starts the screen with the document's id and name as extras. Helpers turn GS1 element strings,
 * SSCCs, dialogs and HTTP reads into one-liners. Most checks poll with waitUntil, because scans,
 * saves and syncs finish off the test thread.
 */
package com.ralbeto.aggregation;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.StubEnv;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** The aggregation screen against the stand-in server: codes arrive as hardware-scanner broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AggregationActivityTest {

    /**
     * ASCII group separator (0x1D). In a GS1 element string it ends the variable-length serial
     * after AI 21, so a reader can tell where AI 93 begins.
     */
    private static final String GS = "\u001D";

    private StubEnv env;
    private Context context;
    private PreferencesHelper prefs;
    private AppDatabase db;
    private String token;
    /**
     * Only start assigns it. tearDown checks for null so that a test failing before the screen
     * starts still closes env.
     */
    private ActivityController<AggregationActivity> controller;
    private AggregationActivity activity;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        context = env.context;
        prefs = env.prefs;
        // Read once here; get and serverStatus send it as a Bearer header to env.server.
        token = prefs.getDeviceToken();
        // Every preference that changes scanning is turned off, so each test enables only what it
        // checks: no code validation, no automatic closing, and an empty SSCC level ladder with
        // level control off.
        prefs.setKizValidationEnabled(false);
        prefs.setAutoCloseAggregatesEnabled(false);
        prefs.setSsccLevels(Arrays.asList());
        prefs.setSsccLevelControlEnabled(false);
        db = env.db;
    }

    @After
    public void tearDown() throws Exception {
        // The activity is run down to destroy before env is closed, so nothing on the screen still
        // uses the database or server after they are gone.
        if (controller != null) controller.pause().stop().destroy();
        env.close();
    }

    /** A unit code of the catalogue's shoes (GTIN 04601234567893) with its own serial. */
    private static String unit(String serial) {
        // AI 01 with the 14-digit GTIN, AI 21 with the serial, GS, then AI 93 with a fixed
        // four-character value. Only the serial changes between calls, so unit("SHOE0000001") and
        // unit("SHOE0000002") are two units of one GTIN.
        return "0104601234567893" + "21" + serial + GS + "93" + "abcd";
    }

    /** An 18-digit SSCC whose first digit is the level's extension digit. */
    private static String sscc(char level) {
        // The absolute value of a random UUID half gives up to 19 decimal digits. The level digit
        // goes in front and zeros pad the end before the cut to 18, so a short number still yields
        // 18 characters. For example, level '4' with digits 123456789 gives 412345678900000000.
        String digits = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
        return (level + digits + "00000000000000000").substring(0, 18);
    }

    /**
     * The document is inserted before start, so the screen finds it by id on its first load. No
     * expected container count is set here.
     */
    private AggregationDocument open(String type) {
        AggregationDocument doc = new AggregationDocument();
        doc.name = "Агрегация " + type;
        doc.aggregationType = type;
        db.aggregationDocumentDao().insert(doc);
        start(doc);
        return doc;
    }

    private void start(AggregationDocument doc) {
        Intent intent = new Intent(context, AggregationActivity.class)
                .putExtra("documentId", doc.id).putExtra("documentName", doc.name);
        // setup() runs the activity through create, start, resume and visible, so the scan
        // receiver and the views are live when this returns.
        controller = Robolectric.buildActivity(AggregationActivity.class, intent).setup();
        activity = controller.get();
    }

    private void scan(String code) throws InterruptedException {
        // waitUntil is given a condition that already holds, so only its own handling between
        // checks matters. The pair brackets the broadcast so work queued before and after it gets
        // its turn.
        waitUntil(() -> true);
        context.sendBroadcast(new Intent("com.ralbeto.SCAN").putExtra("barcode", code));
        waitUntil(() -> true);
    }

    /** Keys closer than 300 ms to a scan are taken for scanner keys and swallowed. */
    private void press(int keyCode) throws InterruptedException {
        // 350 ms clears the 300 ms window after the last scan, so the key is handled as a user
        // key. The event is passed straight to onKeyDown rather than through a window.
        Thread.sleep(350);
        waitUntil(() -> true);
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        waitUntil(() -> true);
    }

    private AggregationKitu kitu(AggregationDocument doc, String code) {
        // Returns null for a code the document does not hold, which several tests assert.
        return db.aggregationKituDao().getByCode(doc.id, code);
    }

    private boolean scanningUnits() {
        // The units list is visible only in units mode, after a container has been added or
        // entered.
        return activity.findViewById(R.id.unitsListContainer).getVisibility() == View.VISIBLE;
    }

    /** Inside a multi-level container the list is empty and says what to scan there. */
    private boolean insideContainer() {
        TextView empty = activity.findViewById(R.id.emptyText);
        // contentEquals compares the String resource with the TextView's CharSequence without
        // converting it.
        return activity.getString(R.string.multi_empty_inside_kitu).contentEquals(empty.getText());
    }

    /** The breadcrumb names the level the screen is on. */
    private boolean level(int depth) {
        TextView crumbs = activity.findViewById(R.id.currentKituText);
        // The prefix is formatted with the depth. startsWith is used because the breadcrumb text
        // continues after it.
        return crumbs.getText().toString().startsWith(activity.getString(R.string.multi_level_prefix, depth));
    }

    private String warning() {
        TextView w = activity.findViewById(R.id.duplicateWarningText);
        // A hidden warning reads as an empty string, so contains and startsWith checks simply keep
        // failing until the warning shows.
        return w.getVisibility() == View.VISIBLE ? w.getText().toString() : "";
    }

    private AlertDialog dialogTitled(int titleRes) throws InterruptedException {
        return dialogTitled(activity.getString(titleRes));
    }

    private AlertDialog dialogTitled(String title) throws InterruptedException {
        // Only the latest dialog counts: it must be showing and carry exactly this title, so an
        // earlier or dismissed dialog does not end the wait. The dialog is fetched again
        // afterwards because the lambda cannot hand it out.
        waitUntil(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing()
                    && title.contentEquals(org.robolectric.Shadows.shadowOf(d).getTitle());
        });
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the expected-count prompt of a new multi-level container. */
    private void giveCount(String count) throws InterruptedException {
        AlertDialog prompt = dialogTitled(R.string.prompt_container_count_title);
        // The prompt's custom view is a LinearLayout whose first child is the count field.
        LinearLayout form = (LinearLayout) org.robolectric.Shadows.shadowOf(prompt).getView();
        ((EditText) form.getChildAt(0)).setText(count);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The document's status on the stand-in server, null while it doesn't know the document. */
    private String serverStatus(AggregationDocument doc) {
        // Any failure reads as null, so waitUntil keeps polling until the server reports a status.
        // This covers a non-success answer, which makes getInputStream throw, and a body without
        // document.status.
        try {
            return get("tsd/aggregation/" + doc.id).getAsJsonObject("document").get("status").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /** A document holding one completed box with one pair of shoes. */
    private AggregationDocument documentWithABox(String name, String serial) {
        // Built in the database alone, with no screen: an SSCC with extension digit 0 marked
        // completed, and one unit tied to it through kituId.
        AggregationDocument doc = new AggregationDocument();
        doc.name = name;
        db.aggregationDocumentDao().insert(doc);
        AggregationKitu box = new AggregationKitu();
        box.documentId = doc.id;
        box.code = sscc('0');
        box.status = "completed";
        db.aggregationKituDao().insert(box);
        AggregationUnit shoe = new AggregationUnit();
        shoe.documentId = doc.id;
        shoe.kituId = box.id;
        shoe.code = unit(serial);
        db.aggregationUnitDao().insert(shoe);
        return doc;
    }

    /** A set document holding the catalogue's set of three pairs of socks, scanned before. */
    private AggregationKitu setInANewDocument(String name) {
        AggregationDocument doc = new AggregationDocument();
        doc.name = name;
        doc.aggregationType = "set";
        db.aggregationDocumentDao().insert(doc);
        AggregationKitu set = new AggregationKitu();
        set.documentId = doc.id;
        // The set's own code has the same AI layout as unit. setGtinsJson gives the composition as
        // one GTIN with quantity 3, and the set tests measure scanned units against it.
        set.code = "0104601234567923" + "21" + "SET0001" + GS + "93" + "wxyz";
        set.setGtinsJson = "[{\"gtin\":\"04601234567916\",\"quantity\":3}]";
        db.aggregationKituDao().insert(set);
        return set;
    }

    private JsonObject get(String path) throws Exception {
        // Reads one JSON object from env.server. A non-success status makes getInputStream throw,
        // and get passes that to the caller.
        HttpURLConnection c = (HttpURLConnection) new URL(env.server.baseUrl() + "/" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void kituTakesItsExpectedCountOfUnitsAndCloses() throws Exception {
        // A "multi" document has no SSCC levels set here. Scanning an SSCC asks for the expected
        // count, and answering 2 must store expectedUnitCount 2.
        AggregationDocument doc = open("multi");
        String box = sscc('1');
        scan(box);

        giveCount("2");
        waitUntil(() -> kitu(doc, box).expectedUnitCount == 2);

        // Coming back to the screen keeps the count the user gave.
        controller.pause().resume();
        waitUntil(() -> true);
        assertEquals(2, kitu(doc, box).expectedUnitCount);

        // Each unit scan is awaited through the container's unit count, so the key press that
        // follows sees the stored unit.
        scan(unit("SHOE0000001"));
        waitUntil(() -> db.aggregationUnitDao().getCountByKitu(kitu(doc, box).id) == 1);
        // With 1 of 2 units in, key 9 does not close the container: the warning shows "1 из 2" and
        // the status stays in-progress.
        press(KeyEvent.KEYCODE_9);
        waitUntil(() -> warning().contains("1 из 2"));
        assertEquals("in-progress", kitu(doc, box).status);

        scan(unit("SHOE0000002"));
        waitUntil(() -> db.aggregationUnitDao().getCountByKitu(kitu(doc, box).id) == 2);
        // The second unit reaches the count of 2, so the same key now completes the container.
        press(KeyEvent.KEYCODE_9);
        waitUntil(() -> kitu(doc, box).isCompleted());
    }

    @Test
    public void nestedSsccLevelFollowsTheLadder() throws Exception {
        // Two levels: extension digit 4 for pallets and 3 for boxes. The asserts below expect 1
        // for the pallet and 2 for the box, the same numbers their SsccLevel entries carry.
        prefs.setSsccLevels(Arrays.asList(new SsccLevel("4", "Паллета", 1), new SsccLevel("3", "Короб", 2)));
        prefs.setSsccLevelControlEnabled(true);
        AggregationDocument doc = open("multi");
        String pallet = sscc('4');
        String box = sscc('3');
        String otherPallet = sscc('4');

        // With level control on, scanning the pallet enters it with no count prompt, unlike the
        // test above.
        scan(pallet);
        waitUntil(this::insideContainer);
        assertEquals(1, kitu(doc, pallet).expectedUnitCount);

        // Another pallet cannot go inside a pallet. It is refused with a warning and never stored.
        scan(otherPallet);
        waitUntil(() -> warning().contains("нельзя вложить"));
        assertNull(kitu(doc, otherPallet));

        // A box-level SSCC is offered for entry. Confirming creates it under the pallet and moves
        // the screen to level 2.
        scan(box);
        dialogTitled(R.string.multi_enter_container_title)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> kitu(doc, box) != null && level(2));
        assertEquals(kitu(doc, pallet).id, kitu(doc, box).parentKituId);
        assertEquals(2, kitu(doc, box).expectedUnitCount);

        // Back to the pallet's level: key 9 closes the pallet, not the box just left.
        press(KeyEvent.KEYCODE_8);
        press(KeyEvent.KEYCODE_9);
        waitUntil(() -> kitu(doc, pallet).isCompleted());
        assertEquals("in-progress", kitu(doc, box).status);
    }

    @Test
    public void duplicateUnitIsRefused() throws Exception {
        // In a "kitu" document a new SSCC is offered for adding, and confirming switches to units
        // mode.
        AggregationDocument doc = open("kitu");
        String box = sscc('0');
        scan(box);
        dialogTitled(R.string.add_kitu_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(this::scanningUnits);

        String shoe = unit("SHOE0000003");
        scan(shoe);
        waitUntil(() -> db.aggregationUnitDao().getCountByKitu(kitu(doc, box).id) == 1);
        Thread.sleep(200);
        scan(shoe);
        // The repeated code raises the duplicate warning, and the unit count stays at 1.
        waitUntil(() -> warning().startsWith("Код уже отсканирован в КИТУ"));
        assertEquals(1, db.aggregationUnitDao().getCountByKitu(kitu(doc, box).id));

        // Back in the list the sync button, hidden in the units mode, is there again.
        press(KeyEvent.KEYCODE_8);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.syncButton).getVisibility());
    }

    @Test
    public void fullDocumentClosesItselfAndStopsScanning() throws Exception {
        // With automatic closing on and one container expected, closing that one box fills the
        // document.
        prefs.setAutoCloseAggregatesEnabled(true);
        AggregationDocument doc = new AggregationDocument();
        doc.name = "Одна палета";
        doc.expectedKiguCount = 1;
        db.aggregationDocumentDao().insert(doc);
        start(doc);
        String box = sscc('0');
        scan(box);
        dialogTitled(R.string.add_kitu_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(this::scanningUnits);
        scan(unit("SHOE0000005"));
        waitUntil(() -> db.aggregationUnitDao().getCountByKitu(kitu(doc, box).id) == 1);

        // Key 9 completes the box. The full document then closes itself on the device and on the
        // server.
        press(KeyEvent.KEYCODE_9);
        waitUntil(() -> activity.findViewById(R.id.closedBanner).getVisibility() == View.VISIBLE);
        waitUntil(() -> "closed".equals(db.aggregationDocumentDao().getById(doc.id).status));
        // The server is told too, so the next list sync keeps it closed.
        waitUntil(() -> "closed".equals(serverStatus(doc)));
        // Once closed, the sync button is gone and a further SSCC adds nothing: the document still
        // holds one container.
        assertEquals(View.GONE, activity.findViewById(R.id.syncButton).getVisibility());
        scan(sscc('0'));
        assertEquals(1, db.aggregationKituDao().getByDocument(doc.id).size());
    }

    @Test
    public void containerCanBeClosedAgainOnceTheDocumentIsReopened() throws Exception {
        AggregationDocument doc = open("kitu");
        scan(sscc('0'));
        dialogTitled(R.string.add_kitu_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(this::scanningUnits);

        // Closed and reopened elsewhere: coming back to the screen reads the status.
        for (String status : new String[]{"closed", "open"}) {
            AggregationDocument stored = db.aggregationDocumentDao().getById(doc.id);
            stored.status = status;
            db.aggregationDocumentDao().update(stored);
            controller.pause().resume();
            // The wait compares banner visibility with closed. The first pass waits for the banner
            // to show, the second for it to hide.
            boolean closed = "closed".equals(status);
            waitUntil(() -> (activity.findViewById(R.id.closedBanner).getVisibility() == View.VISIBLE) == closed);
        }
        // After the reopen the screen is still in the box's units mode, and the close button for
        // the container is offered again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closeKituButton).getVisibility());
    }

    @Test
    public void multiLevelScansSurviveAnUnknownGtinAndADeletedContainer() throws Exception {
        // Extension digit 1 with no ladder set: the new container asks for its count as in the
        // first test.
        AggregationDocument doc = open("multi");
        String pallet = sscc('1');
        scan(pallet);
        giveCount("2");
        waitUntil(this::insideContainer);

        // A GTIN the server doesn't know goes in as a unit, but is not remembered as one.
        scan("0104601234567954" + "21" + "ODD0000001" + GS + "93" + "abcd");
        waitUntil(() -> db.aggregationUnitDao().getCountByKitu(kitu(doc, pallet).id) == 1);
        // The pause gives any background GTIN handling time to finish, so the null below means the
        // GTIN was not stored, not merely not stored yet.
        Thread.sleep(300);
        assertNull(db.unitGtinDao().getByGtin("04601234567954"));

        // The open container is gone: the next scan is taken at the root.
        db.aggregationKituDao().delete(kitu(doc, pallet));
        // The count prompt appearing for this SSCC shows that it became a new container and not
        // one nested in the deleted pallet.
        scan(sscc('1'));
        dialogTitled(R.string.prompt_container_count_title);
    }

    @Test
    public void declinedSetLeavesItsCompositionBehind() throws Exception {
        AggregationKitu set = setInANewDocument("Наборы");
        // The screen is started from the stored copy of the set's document.
        start(db.aggregationDocumentDao().getById(set.documentId));

        scan(set.code);
        // The negative button declines going back into the set that was already scanned.
        dialogTitled(R.string.set_already_scanned).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A new set whose composition neither the caches nor the server know.
        scan("0104601234567954" + "21" + "SET0002" + GS + "93" + "wxyz");
        // The new set is opened for units, and its count label must read units_label with 0.
        // Neither the declined set's units nor its composition carry over.
        waitUntil(this::scanningUnits);
        TextView count = activity.findViewById(R.id.unitCountText);
        waitUntil(() -> count.getText().length() > 0);
        assertEquals(activity.getString(R.string.units_label, 0), count.getText().toString());
    }

    @Test
    public void documentSyncsAndClosesOnTheServer() throws Exception {
        // The seeded document has never been pushed; the sync button sends it, and the test then
        // waits for its synced flag.
        AggregationDocument doc = documentWithABox("Агрегация на сервер", "SHOE0000004");
        start(doc);

        activity.findViewById(R.id.syncButton).performClick();
        waitUntil(() -> db.aggregationDocumentDao().getById(doc.id).synced);
        JsonObject onServer = get("tsd/aggregation/" + doc.id).getAsJsonObject("document");
        // The server copy must hold the one box with its one unit.
        assertEquals(1, onServer.getAsJsonArray("kitus").size());
        assertEquals(1, onServer.getAsJsonArray("kitus").get(0).getAsJsonObject().getAsJsonArray("units").size());

        waitUntil(() -> activity.findViewById(R.id.closeDocumentButton).getVisibility() == View.VISIBLE);
        // Closing needs the button and then the confirmation. The status is checked on the device
        // first, then on the server, then the banner on screen.
        activity.findViewById(R.id.closeDocumentButton).performClick();
        dialogTitled(R.string.close_document_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "closed".equals(db.aggregationDocumentDao().getById(doc.id).status));
        assertEquals("closed", get("tsd/aggregation/" + doc.id).getAsJsonObject("document").get("status").getAsString());
        waitUntil(() -> activity.findViewById(R.id.closedBanner).getVisibility() == View.VISIBLE);

        // The menu item is fed to onOptionsItemSelected as a RoboMenuItem. After confirming, the
        // document is open on both sides and the sync button returns.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reopen_document));
        dialogTitled(R.string.reopen_document_confirm_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "open".equals(db.aggregationDocumentDao().getById(doc.id).status));
        assertEquals("open", get("tsd/aggregation/" + doc.id).getAsJsonObject("document").get("status").getAsString());
        waitUntil(() -> activity.findViewById(R.id.syncButton).getVisibility() == View.VISIBLE);
        // The scanner listens again: a new box is offered for adding.
        scan(sscc('0'));
        dialogTitled(R.string.add_kitu_title);
    }

    @Test
    public void clearedDocumentStaysEmptyAfterAListSync() throws Exception {
        AggregationDocument doc = documentWithABox("Очистка", "SHOE0000006");
        start(doc);
        // The box is synced first, so the server holds it before the clear.
        activity.findViewById(R.id.syncButton).performClick();
        waitUntil(() -> db.aggregationDocumentDao().getById(doc.id).synced);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_document));
        // Confirming the clear removes every container of the document on the device.
        dialogTitled(R.string.clear_document_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> db.aggregationKituDao().getByDocument(doc.id).isEmpty());

        // Opening the list syncs every document both ways.
        long before = prefs.getLastSyncTime();
        // Waiting for the last sync time to rise shows that the list's sync ran after the clear.
        // The server then has 0 containers and the device is still empty, so the sync pushed the
        // empty document and did not pull the box back.
        Robolectric.buildActivity(AggregationDocumentsActivity.class).setup();
        waitUntil(() -> prefs.getLastSyncTime() > before);
        assertEquals(0, get("tsd/aggregation/" + doc.id).getAsJsonObject("document").getAsJsonArray("kitus").size());
        assertTrue(db.aggregationKituDao().getByDocument(doc.id).isEmpty());
        assertEquals(0, db.aggregationUnitDao().getCountByDocument(doc.id));
    }

    @Test
    public void removingExtrasDeletesTheUnitsScannedAfterTheSetWasFull() throws Exception {
        AggregationKitu set = setInANewDocument("Наборы носков");
        AggregationDocument doc = db.aggregationDocumentDao().getById(set.documentId);
        // Four socks, the fourth scanned after the composition's three.
        String[] socks = new String[4];
        for (int i = 0; i < 4; i++) {
            AggregationUnit sock = new AggregationUnit();
            sock.documentId = doc.id;
            sock.kituId = set.id;
            // Four codes of one GTIN, SOCK000 to SOCK003.
            sock.code = socks[i] = "0104601234567916" + "21" + "SOCK00" + i + GS + "93" + "efgh";
            // createdAt is 1000, 2000, 3000 and 4000, which makes socks[3] the last one scanned.
            sock.createdAt = 1000L * (i + 1);
            db.aggregationUnitDao().insert(sock);
        }
        start(doc);
        scan(set.code);
        // The positive button goes back into the set, in units mode.
        dialogTitled(R.string.set_already_scanned).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(this::scanningUnits);

        // With 4 units against a composition of 3, key 9 shows the "Проблемы в наборе" dialog, and
        // its positive button removes the extra units.
        press(KeyEvent.KEYCODE_9);
        dialogTitled("Проблемы в наборе").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three units must remain. The one with the latest createdAt, socks[3], is gone, and the
        // first three stay.
        waitUntil(() -> db.aggregationUnitDao().getCountByKitu(set.id) == 3);
        java.util.List<String> left = new java.util.ArrayList<>();
        for (AggregationUnit u : db.aggregationUnitDao().getByKitu(set.id)) left.add(u.code);
        assertFalse(left.contains(socks[3]));
        assertTrue(left.containsAll(Arrays.asList(socks[0], socks[1], socks[2])));
    }
}
