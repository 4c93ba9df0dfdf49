/*
 * Lists the local documents that have scanned codes, filtered by the current search criteria, and
 * opens the scanner screen for the chosen one. Each onResume reloads the list on a background
 * thread and hands it to DocumentAdapter. A document can be chosen by tap, by number key, or by
 * D-pad plus Enter, and every choice goes through openScanner. Sync starts from the button,
 * pull-to-refresh or key 0 through SyncManager, whose listener restores the button and reloads the
 * list. Creating a document inserts it in the background and opens the scanner at once. Leaving by
 * back, up or key 8 records "main" as the last screen before finishing.
 */
package com.ralbeto.documents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralbeto.R;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.LocalDocument;
import com.ralbeto.network.SyncManager;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.scanner.ScannerActivity;
import com.ralbeto.search.DocumentSearchCriteria;
import com.ralbeto.search.DocumentSearchDialog;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DocumentsActivity extends AppCompatActivity {

    private static final String TAG = "DocumentsActivity";

    private RecyclerView documentsRecyclerView;
    private TextView emptyDocumentsText;
    private TextView syncStatusText;
    private Button createDocumentButton;
    private Button syncButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DocumentAdapter documentAdapter;

    private PreferencesHelper prefsHelper;
    private AppDatabase database;
    private SyncManager syncManager;
    /**
     * The current filter starts empty, so the first load shows every document that has codes. The
     * search dialog replaces it, and the next loadDocuments uses the new value.
     */
    private DocumentSearchCriteria searchCriteria = DocumentSearchCriteria.empty();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen locale before any resource is read, so
        // getString calls in this screen follow that locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);

        setTitle(getString(R.string.documents_title));

        database = AppDatabase.getInstance(this);
        prefsHelper = new PreferencesHelper(this);

        // Find views
        documentsRecyclerView = findViewById(R.id.documentsRecyclerView);
        emptyDocumentsText = findViewById(R.id.emptyDocumentsText);
        syncStatusText = findViewById(R.id.syncStatusText);
        createDocumentButton = findViewById(R.id.createDocumentButton);

        // Setup RecyclerView
        documentAdapter = new DocumentAdapter();
        documentsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        documentsRecyclerView.setAdapter(documentAdapter);
        documentAdapter.setOnDocumentClickListener((documentId, documentName) -> {
            openScanner(documentId, documentName);
        });

        // Find sync button and swipe refresh
        syncButton = findViewById(R.id.syncButton);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Disable pull-to-refresh on hardware TSD devices
        boolean isTsd = HardwareScannerHelper.isLikelyTsdDevice(this);
        // Pull-to-refresh is turned off on devices detected as hardware scanners; sync is still
        // reachable from the button and key 0.
        swipeRefreshLayout.setEnabled(!isTsd);

        createDocumentButton.setOnClickListener(v -> showCreateDocumentDialog());
        findViewById(R.id.backButton).setOnClickListener(v -> navigateBackToMain());

        // Initialize sync manager
        syncManager = new SyncManager(this);
        // Runs when a sync finishes. It stops the refresh spinner, shows the new sync time,
        // reloads the list so that synced counts appear, and undoes the disabled "..." state set
        // by doSync.
        syncManager.setSyncListener((success, message) -> {
            swipeRefreshLayout.setRefreshing(false);
            updateSyncStatus();
            loadDocuments();
            syncButton.setEnabled(true);
            syncButton.setText(getString(R.string.sync_default_text));
            Toast.makeText(DocumentsActivity.this, message, Toast.LENGTH_LONG).show();
        });

        syncButton.setOnClickListener(v -> doSync());
        swipeRefreshLayout.setOnRefreshListener(this::doSync);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // navigateBackToMain overwrites this with "main" when the user leaves through this
        // screen's own exits.
        prefsHelper.setLastScreen("documents");
        // Only whether the token is empty is logged, not its value.
        Log.w(TAG, "=== onResume === isAuthorized=" + prefsHelper.isAuthorized() +
                " token=" + (prefsHelper.getDeviceToken().isEmpty() ? "EMPTY" : "SET"));
        loadDocuments();
        updateSyncStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "=== onPause === isAuthorized=" + prefsHelper.isAuthorized());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "=== onDestroy === isAuthorized=" + prefsHelper.isAuthorized());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Number keys 2-6 and 9 select document by position
        int index = keyCodeToIndex(keyCode);
        // Row keys are tried first. If no row exists at that index, for example key 6 with three
        // documents, selectByIndex returns false. No later branch matches those keys, so they end
        // at super.onKeyDown.
        if (index >= 0 && documentAdapter.selectByIndex(index)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_0) {
            // 0 — sync
            doSync();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_8) {
            // 8 — back to main
            navigateBackToMain();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_1) {
            // 1 — create document
            showCreateDocumentDialog();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Enter / center — open selected document
            if (documentAdapter.confirmSelection()) return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // DPAD Down — move selection down
            documentAdapter.moveSelection(1);
            // Scrolling after each move keeps the highlighted row on screen when it passes the
            // visible area.
            scrollToSelected();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // DPAD Up — move selection up
            documentAdapter.moveSelection(-1);
            scrollToSelected();
            return true;
        }
        // DPAD Left / Right — consumed
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing while the list is empty and no row is highlighted.
     */
    private void scrollToSelected() {
        int pos = documentAdapter.getSelectedPosition();
        if (pos >= 0) {
            documentsRecyclerView.scrollToPosition(pos);
        }
    }

    private void doSync() {
        // The button stays disabled and shows "..." until the sync listener restores it. When not
        // authorized, syncFull returns without calling the listener and without a sync running,
        // so the button is restored here.
        syncButton.setEnabled(false);
        syncButton.setText("...");
        syncManager.syncFull();
        if (!syncManager.isSyncing()) {
            swipeRefreshLayout.setRefreshing(false);
            syncButton.setEnabled(true);
            syncButton.setText(getString(R.string.sync_default_text));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_documents_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // The dialog starts from the current criteria, and its callback stores the new ones
            // before reloading.
            DocumentSearchDialog.show(this, searchCriteria, criteria -> {
                searchCriteria = criteria;
                loadDocuments();
            });
            return true;
        }
        // The toolbar home item leaves the same way as back, so the last screen is recorded.
        if (item.getItemId() == android.R.id.home) {
            navigateBackToMain();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        navigateBackToMain();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called; finishing goes through navigateBackToMain so that "main" is
        // recorded first.
        navigateBackToMain();
    }

    private void navigateBackToMain() {
        prefsHelper.setLastScreen("main");
        finish();
    }

    private void openScanner(long documentId, String documentName) {
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("localDocumentId", documentId);
        intent.putExtra("documentName", documentName);
        startActivity(intent);
    }

    private void loadDocuments() {
        // The criteria are read once before the thread starts, so a search changed during a load
        // cannot mix two filters in one pass.
        DocumentSearchCriteria criteria = searchCriteria;
        new Thread(() -> {
            List<LocalDocument> allDocuments = database.localDocumentDao().getAllDocuments();

            for (LocalDocument document : allDocuments) {
                int actualCount = database.scannedItemDao().getCountByDocument(document.id);
                // The stored count is raised to the real number of scanned items but never
                // lowered. A stored 2 with 7 items becomes 7 and is written back, while a stored 5
                // with 3 items stays 5.
                int displayedCount = Math.max(actualCount, document.codesCount);
                if (displayedCount != document.codesCount) {
                    document.codesCount = displayedCount;
                    database.localDocumentDao().update(document);
                }
            }

            Set<Long> barcodeMatches = null;
            // The barcode search runs once per load and its ids go into a set for lookup per
            // document. It runs only when there is search text; otherwise the set stays null.
            if (criteria.hasText()) {
                barcodeMatches = new HashSet<>(database.scannedItemDao()
                        .findDocumentIdsByCodeLike(criteria.codeLikePattern()));
            }

            List<LocalDocument> filtered = new ArrayList<>();
            for (LocalDocument document : allDocuments) {
                // Documents with no codes are always hidden, even without a filter. A newly
                // created document therefore appears only after it has codes.
                if (document.codesCount <= 0) {
                    continue;
                }
                if (!criteria.isEmpty()) {
                    // Text matches either the name or any barcode in the document. The date check
                    // then applies to every document that passes the text check.
                    boolean textOk = !criteria.hasText()
                            || criteria.textMatchesName(document.name)
                            || (barcodeMatches != null && barcodeMatches.contains(document.id));
                    // A missing creation date is checked as 0 milliseconds.
                    long createdAt = document.createdAt != null ? document.createdAt.getTime() : 0L;
                    if (!textOk || !criteria.dateMatches(createdAt)) {
                        continue;
                    }
                }
                filtered.add(document);
            }

            // The adapter and view visibility are updated on the UI thread, because setDocuments
            // notifies the RecyclerView.
            runOnUiThread(() -> {
                documentAdapter.setDocuments(filtered);

                if (filtered.isEmpty()) {
                    documentsRecyclerView.setVisibility(View.GONE);
                    emptyDocumentsText.setVisibility(View.VISIBLE);
                } else {
                    documentsRecyclerView.setVisibility(View.VISIBLE);
                    emptyDocumentsText.setVisibility(View.GONE);
                }
            });
        }).start();
    }

    private void showCreateDocumentDialog() {
        // Create EditText with default name
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        // The field is pre-filled with a timestamped default name, and the cursor is placed at its
        // end.
        String defaultName = buildDefaultDocumentName();
        editText.setText(defaultName);
        editText.setSelection(editText.getText().length());

        // Create dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.create_document_dialog_title)
                .setView(editText)
                .setPositiveButton(getString(R.string.create_1), (dlg, which) -> {
                    String name = editText.getText().toString().trim();
                    if (name.isEmpty()) {
                        // Blank input falls back to a fresh default name stamped with the time of
                        // confirmation.
                        name = buildDefaultDocumentName();
                    }
                    createDocument(name);
                })
                .setNegativeButton(getString(R.string.cancel_2), null)
                .create();

        // Override key handling for TSD buttons
        dialog.setOnKeyListener((dlg, keyCode, event) -> {
            // Only key-down events are handled, so the key-up of the same press does not act a
            // second time.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

            // Key 1 repeats the Create button's logic. The dialog is dismissed by hand because
            // this listener bypasses the button's automatic dismissal.
            if (keyCode == KeyEvent.KEYCODE_1) {
                // 1 = Create
                String name = editText.getText().toString().trim();
                if (name.isEmpty()) {
                    name = buildDefaultDocumentName();
                }
                createDocument(name);
                dlg.dismiss();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_2) {
                // 2 = Cancel
                dlg.dismiss();
                return true;
            }
            return false;
        });

        dialog.show();
    }

    private String buildDefaultDocumentName() {
        // Builds a name from the current minute, in year-month-day hours:minutes form, inserted
        // into the tsd_prefix string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String timestamp = dateFormat.format(new Date());
        return getString(R.string.tsd_prefix, timestamp);
    }

    private void createDocument(String name) {
        // The insert runs on a background thread. The id returned by insert is passed to the
        // scanner on the UI thread, so the scanner opens directly on the new document.
        new Thread(() -> {
            LocalDocument localDocument = new LocalDocument();
            localDocument.name = name;

            long localDocumentId = database.localDocumentDao().insert(localDocument);

            runOnUiThread(() -> {
                openScanner(localDocumentId, localDocument.name);
            });
        }).start();
    }

    private void updateSyncStatus() {
        long lastSyncTime = prefsHelper.getLastSyncTime();
        // A stored time of 0 or less means no sync has finished yet.
        if (lastSyncTime > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy в HH:mm:ss", Locale.getDefault());
            String formattedTime = dateFormat.format(new Date(lastSyncTime));
            syncStatusText.setText(getString(R.string.synced_at, formattedTime));
        } else {
            syncStatusText.setText(getString(R.string.not_synced_yet));
        }
    }

    /**
     * Mirrors the adapter's row prefixes: keys 2 to 6 map to rows 0 to 4, key 9 to row 5, and any
     * other key to -1.
     */
    private int keyCodeToIndex(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_2: return 0;
            case KeyEvent.KEYCODE_3: return 1;
            case KeyEvent.KEYCODE_4: return 2;
            case KeyEvent.KEYCODE_5: return 3;
            case KeyEvent.KEYCODE_6: return 4;
            case KeyEvent.KEYCODE_9: return 5;
            default: return -1;
        }
    }
}
