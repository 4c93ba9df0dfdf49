/*
 * Tests DocumentsActivity over documents inserted straight into the database by the document
 * helper. The helper stores a LocalDocument and one ScannedItem per code. The sync tests click
 * syncButton and treat the button becoming enabled again as the end of a sync, then read the
 * server copy through ApiClient or count the items left unsynced. The search test drives the
 * dialog opened by the search menu action. The last test checks the numbered row labels and that
 * key 9 opens the matching document.
 */
package com.ralbeto.documents;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.StubEnv;
import com.ralbeto.database.LocalDocument;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.DocumentDetailResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;

/** The list of scan documents: sync with the stand-in server, search, and the row shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsActivityTest {

    private static final String SHOE = "0104601234567893" + "21" + "ABC123" + "\u001D" + "93" + "abcd";
    private static final String SOCKS = "0104601234567916" + "21" + "XYZ789" + "\u001D" + "93" + "efgh";

    private StubEnv env;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
    }

    @After
    public void tearDown() throws Exception {
        env.close();
    }

    /**
     * codesCount is set from the number of codes given, and createdAt controls the list order that
     * the label test relies on.
     */
    private long document(String name, long createdAt, String... codes) {
        LocalDocument doc = new LocalDocument();
        doc.name = name;
        doc.createdAt = new Date(createdAt);
        doc.codesCount = codes.length;
        long id = env.db.localDocumentDao().insert(doc);
        for (String code : codes) {
            ScannedItem item = new ScannedItem();
            item.code = code;
            item.localDocumentId = id;
            env.db.scannedItemDao().insert(item);
        }
        return id;
    }

    private DocumentsActivity open() {
        return Robolectric.buildActivity(DocumentsActivity.class).setup().get();
    }

    private static RecyclerView list(DocumentsActivity activity) {
        return activity.findViewById(R.id.documentsRecyclerView);
    }

    @Test
    public void syncSendsTheDocumentAndItsCodesToTheServer() throws Exception {
        long id = document("Приход 1", System.currentTimeMillis(), SHOE, SOCKS);
        DocumentsActivity activity = open();
        Button sync = activity.findViewById(R.id.syncButton);

        sync.performClick();
        // The button is disabled while a sync runs, so its coming back enabled marks the sync as
        // finished.
        waitUntil(sync::isEnabled);
        // serverId is filled in by the sync, and the document is read back from the server under
        // that id.
        String serverId = env.db.localDocumentDao().getDocumentById(id).serverId;
        DocumentDetailResponse detail = ApiClient.getApiService().getDocumentDetail(serverId).execute().body();
        assertEquals("Приход 1", detail.document.name);
        assertTrue(detail.document.codes.containsAll(List.of(SHOE, SOCKS)));
        // The label is compared literally, so any change to the idle text breaks this assert.
        assertEquals("0. Синхронизация", sync.getText().toString());
    }

    @Test
    public void codeScannedWhileTheCodesAreSentStaysUnsent() throws Exception {
        long id = document("Приход 2", System.currentTimeMillis(), SHOE);
        DocumentsActivity activity = open();
        Button sync = activity.findViewById(R.id.syncButton);
        sync.performClick();
        waitUntil(sync::isEnabled);

        // While the test holds the server's monitor, waitUntilARequestIsHeld returns once the
        // sync's request is held there, so the item inserted next arrives while the earlier code
        // is still being sent. Leaving the block lets that request finish.
        synchronized (env.server) {
            sync.performClick();
            StubEnv.waitUntilARequestIsHeld();
            ScannedItem item = new ScannedItem();
            item.code = SOCKS;
            item.localDocumentId = id;
            env.db.scannedItemDao().insert(item);
        }
        waitUntil(sync::isEnabled);
        // Exactly one item may be unsynced: the one inserted while the send was in flight.
        assertEquals(1, env.db.scannedItemDao().getUnsyncedItemsByDocument(id).size());
    }

    @Test
    public void syncButtonComesBackWhenTheDeviceIsNotAuthorized() {
        // With authorization off, the click must leave the button enabled with its idle label at
        // once, with no waiting.
        env.prefs.setAuthorized(false);
        DocumentsActivity activity = open();
        Button sync = activity.findViewById(R.id.syncButton);

        sync.performClick();

        assertTrue(sync.isEnabled());
        assertEquals("0. Синхронизация", sync.getText().toString());
    }

    /**
     * The dialog's view is a LinearLayout whose first child is the query EditText; the text is set
     * and the positive button pressed.
     */
    private void search(DocumentsActivity activity, String text) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void searchMatchesTheNameOrACodeOfTheDocument() throws Exception {
        document("Приход", 1000, SHOE);
        document("Возврат", 2000, SOCKS);
        DocumentsActivity activity = open();
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 2);

        // The lowercase query matches one document's capitalised name, so the match ignores case.
        search(activity, "возв");
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 1);

        // This query appears in no name, only inside one document's scanned code.
        search(activity, "ABC123");
        DocumentAdapter adapter = (DocumentAdapter) list(activity).getAdapter();
        // The count is already 1 from the first search: wait for the second one's row.
        waitUntil(() -> adapter.getItemCount() == 1 && adapter.getSelectedDocument() != null
                && "Приход".equals(adapter.getSelectedDocument().name));
    }

    @Test
    public void rowLabelsNameTheKeysThatOpenThem() throws Exception {
        long sixth = 0;
        for (int i = 0; i < 7; i++) {
            // Newest first: the document created at 6000 is row 0, the one at 1000 row 5.
            long id = document("Документ " + i, 1000L * i, SHOE);
            // The document created at 1000 is the sixth row, and its id is what key 9 must open.
            if (i == 1) sixth = id;
        }
        DocumentsActivity activity = open();
        RecyclerView list = list(activity);
        waitUntil(() -> list.getAdapter().getItemCount() == 7);

        DocumentAdapter adapter = (DocumentAdapter) list.getAdapter();
        // Rows are bound by hand through the adapter rather than read from the laid-out list. Row
        // 5 gets the prefix "9. ", and row 6, the seventh, gets none.
        DocumentAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 5);
        TextView name = row.itemView.findViewById(R.id.documentName);
        assertEquals("9. Документ 1", name.getText().toString());
        adapter.onBindViewHolder(row, 6);
        assertEquals("Документ 0", name.getText().toString());

        // Key 9 must start the document screen with row 5's id in the localDocumentId extra.
        activity.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        assertEquals(sixth, shadowOf(activity).getNextStartedActivity().getLongExtra("localDocumentId", -1));
    }
}
