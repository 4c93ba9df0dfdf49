/*
 * Covers CollectionActivity together with the ScannerActivity it launches. The scan button's
 * started intent is captured and replayed to build the scanner. A com.ralbeto.SCAN broadcast
 * carrying data_string then stores a ScannedItem under that collection, and the send button marks
 * the collection and its items synced. The second test seeds a separate collection holding the
 * same code, then scans, deletes and clears in the new one, checking after each step that the
 * other collection still has its single item.
 */
package com.ralbeto.collection;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ralbeto.R;
import com.ralbeto.StubEnv;
import com.ralbeto.database.Collection;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.scanner.ScannerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A new collection filled through the scan screen and sent with tsd/collections to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    private static final String SHOE = "0104601234567893" + "21" + "ABC123" + "\u001D" + "93" + "abcd";

    private StubEnv env;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
    }

    @After
    public void tearDown() throws Exception {
        env.close();
    }

    @Test
    public void scansReachTheCollectionAndAreSent() throws Exception {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class).setup();
        CollectionActivity collection = controller.get();
        // Setting up the activity creates its collection, and the first row returned is taken to
        // be that collection, which assumes no other collection comes first.
        long collectionId = env.db.collectionDao().getAllCollections().get(0).id;

        collection.findViewById(R.id.scanButton).performClick();
        // Replaying this exact intent gives the scanner the same extras the screen sent, including
        // the collection id.
        Intent scanIntent = shadowOf(collection).getNextStartedActivity();
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, scanIntent).setup();
        // No 350 ms pause is needed because nothing has been scanned yet.
        env.context.sendBroadcast(new Intent("com.ralbeto.SCAN").putExtra("data_string", SHOE));
        waitUntil(() -> env.db.scannedItemDao().getItemsByCollection(collectionId).size() == 1);
        // The scanner is torn down before the recreate so that only the collection screen is alive
        // when its count is read.
        scanner.pause().stop().destroy();

        // Recreated (e.g. on rotation), the screen keeps its collection and shows its scan.
        collection = controller.recreate().get();
        TextView count = collection.findViewById(R.id.itemsCountText);
        // The count is loaded asynchronously after recreation, so the label text is polled.
        waitUntil(() -> count.getText().toString().equals("Кодов: 1"));

        collection.findViewById(R.id.sendButton).performClick();
        // The collection's synced flag is awaited first; the item's flag is read only after that.
        waitUntil(() -> env.db.collectionDao().getCollectionById(collectionId).synced);
        List<ScannedItem> items = env.db.scannedItemDao().getItemsByCollection(collectionId);
        assertTrue(items.get(0).synced);
        waitUntil(() -> "Набор отправлен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(SHOE, items.get(0).code);
    }

    /** A scanner broadcast, or a key, clear of the screen's 300 ms guard after the last scan. */
    private void scan(String code) throws InterruptedException {
        Thread.sleep(350);
        env.context.sendBroadcast(new Intent("com.ralbeto.SCAN").putExtra("data_string", code));
        waitUntil(() -> true);
    }

    private static void press(ScannerActivity scanner, int keyCode) throws InterruptedException {
        Thread.sleep(350);
        scanner.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void deletingInACollectionLeavesOtherCollectionsAlone() throws Exception {
        Collection other = new Collection();
        other.name = "Набор 1";
        long otherId = env.db.collectionDao().insert(other);
        ScannedItem kept = new ScannedItem();
        kept.code = SHOE;
        kept.localDocumentId = -1;
        kept.collectionId = otherId;
        env.db.scannedItemDao().insert(kept);

        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        collection.findViewById(R.id.scanButton).performClick();
        Intent scanIntent = shadowOf(collection).getNextStartedActivity();
        // The open collection's id, read from the scanner intent's collectionId extra; 0 if the
        // extra is missing.
        long id = scanIntent.getLongExtra("collectionId", 0);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scanIntent).setup().get();
        scan(SHOE);
        waitUntil(() -> env.db.scannedItemDao().getItemsByCollection(id).size() == 1);

        // Delete mode (key 7) takes the code out of the open collection only.
        press(scanner, KeyEvent.KEYCODE_7);
        scan(SHOE);
        waitUntil(() -> env.db.scannedItemDao().getItemsByCollection(id).isEmpty());
        assertEquals(1, env.db.scannedItemDao().getItemsByCollection(otherId).size());

        // Clearing empties the open collection only.
        press(scanner, KeyEvent.KEYCODE_7);
        // After the second key 7 press this scan adds the code again, so the key toggles the mode
        // off. The collection needs an item so that the clear below has something to remove.
        scan(SHOE);
        waitUntil(() -> env.db.scannedItemDao().getItemsByCollection(id).size() == 1);
        scanner.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_document));
        // The clear action asks for confirmation through an AlertDialog; pressing its positive
        // button confirms.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> env.db.scannedItemDao().getItemsByCollection(id).isEmpty());
        // The seeded item survives, showing that the clear is limited to the open collection's id.
        assertEquals(1, env.db.scannedItemDao().getItemsByCollection(otherId).size());
    }
}
