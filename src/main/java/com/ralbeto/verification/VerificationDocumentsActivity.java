/*
 * Lists verification documents from the local database with per-document counts, and syncs them
 * through VerificationSyncManager. It also imports a CSV of codes as a new local document and
 * opens a document in VerificationActivity. Each onResume shows the local data at once, then
 * starts a quiet sync. Every sync callback, and every import, reloads the list on a worker thread
 * and posts the rows to the adapter on the UI thread. Keys mirror the buttons: digits pick rows or
 * run sync, import and back, arrows move the selection, and Enter opens it. Entering and leaving
 * the screen record the last screen in the preferences.
 */
package com.ralbeto.verification;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralbeto.R;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.VerificationCode;
import com.ralbeto.database.VerificationDocument;
import com.ralbeto.network.VerificationSyncManager;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.PreferencesHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Список документов сверки: синхронизация с сервером, импорт CSV с кодами,
 * открытие документа для сверки.
 */
public class VerificationDocumentsActivity extends AppCompatActivity {

    private static final String TAG = "VerificationDocsActivity";
    /**
     * Only identifies the file-chooser result in onActivityResult.
     */
    private static final int REQUEST_IMPORT_CSV = 4101;

    private RecyclerView documentsRecyclerView;
    private TextView emptyDocumentsText;
    private TextView syncStatusText;
    private Button syncButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private VerificationDocumentAdapter documentAdapter;

    private PreferencesHelper prefsHelper;
    private AppDatabase database;
    private VerificationSyncManager syncManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_documents);
        setTitle(getString(R.string.verification_documents_activity_title));

        database = AppDatabase.getInstance(this);
        prefsHelper = new PreferencesHelper(this);
        syncManager = new VerificationSyncManager(this);

        documentsRecyclerView = findViewById(R.id.documentsRecyclerView);
        emptyDocumentsText = findViewById(R.id.emptyDocumentsText);
        syncStatusText = findViewById(R.id.syncStatusText);
        syncButton = findViewById(R.id.syncButton);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        documentAdapter = new VerificationDocumentAdapter();
        documentsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        documentsRecyclerView.setAdapter(documentAdapter);
        // A row click passes the document id and name on, and they become the intent extras of
        // VerificationActivity.
        documentAdapter.setOnDocumentClickListener(this::openDocument);

        // Pull-to-refresh is off on TSD devices; the button and key 0 still sync.
        swipeRefreshLayout.setEnabled(!HardwareScannerHelper.isLikelyTsdDevice(this));
        // Swipe and button both start a sync with a toast, unlike the quiet sync of onResume.
        swipeRefreshLayout.setOnRefreshListener(() -> doSync(true));
        syncButton.setOnClickListener(v -> doSync(true));
        findViewById(R.id.importDocumentButton).setOnClickListener(v -> pickCsvFile());
        findViewById(R.id.backButton).setOnClickListener(v -> navigateBackToMain());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the last one shown; navigateBackToMain resets it to "main".
        prefsHelper.setLastScreen("verification_documents");
        // Local data at once, then a quiet sync that reloads the list when done.
        loadDocuments();
        doSync(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Row keys are tried first. If selectByIndex refuses, for example on a list with fewer
        // rows, the key falls through the switch, matches no case, and goes to super. Keys 0, 1
        // and 8 never map to a row, so their cases are always reached.
        int index = keyCodeToIndex(keyCode);
        if (index >= 0 && documentAdapter.selectByIndex(index)) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                doSync(true);
                return true;
            case KeyEvent.KEYCODE_1:
                pickCsvFile();
                return true;
            case KeyEvent.KEYCODE_8:
                navigateBackToMain();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                // Down moves by +1 and up by -1. Scrolling to the new position keeps the selected
                // row on screen.
                documentAdapter.moveSelection(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                int pos = documentAdapter.getSelectedPosition();
                if (pos >= 0) documentsRecyclerView.scrollToPosition(pos);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left and right are consumed so they do nothing on this screen.
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // With nothing selected, Enter is passed on to the default handling.
                if (documentAdapter.confirmSelection()) return true;
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the back button, so the last screen is also reset to
        // "main".
        navigateBackToMain();
    }

    private void navigateBackToMain() {
        prefsHelper.setLastScreen("main");
        finish();
    }

    private void openDocument(long documentId, String documentName) {
        Intent intent = new Intent(this, VerificationActivity.class);
        intent.putExtra("documentId", documentId);
        intent.putExtra("documentName", documentName);
        startActivity(intent);
    }

    /**
     * A sync started while another runs is dropped by the manager without a callback; the
     * running one restores the button.
     */
    private void doSync(boolean showToast) {
        // The button stays disabled and shows "..." until the callback restores it.
        syncButton.setEnabled(false);
        syncButton.setText("...");
        syncStatusText.setText(getString(R.string.loading_documents));
        syncManager.sync((success, message) -> {
            // The callback stops the swipe spinner whichever way the sync was started. It reloads
            // the list after every sync, including a failed one.
            swipeRefreshLayout.setRefreshing(false);
            syncButton.setEnabled(true);
            syncButton.setText(getString(R.string.sync_button));
            syncStatusText.setText(message);
            if (showToast) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            loadDocuments();
        });
    }

    private void loadDocuments() {
        new Thread(() -> {
            List<VerificationDocumentAdapter.DocItem> items = new ArrayList<>();
            // Three counts per document. Total is its code rows, matched is the scanned codes, and
            // not-found is the number of not-found scan results. A document the server listed with
            // totalCodes 120 and no codes downloaded shows 120; once 118 code rows exist, it shows
            // 118.
            for (VerificationDocument doc : database.verificationDocumentDao().getAll()) {
                int total = database.verificationCodeDao().getCountByDocument(doc.id);
                // Codes not downloaded yet: the count the server listed.
                if (total == 0) total = doc.totalCodes;
                int matched = database.verificationCodeDao().getScannedCountByDocument(doc.id);
                int notFound = database.verificationScanResultDao().getNotFoundByDocument(doc.id).size();
                items.add(new VerificationDocumentAdapter.DocItem(doc, total, matched, notFound));
            }
            // The adapter and the visibility change on the UI thread. An empty result hides the
            // list and shows the empty text.
            runOnUiThread(() -> {
                documentAdapter.setDocuments(items);
                documentsRecyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                emptyDocumentsText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    // ===== Импорт CSV =====

    private void pickCsvFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is accepted; the chosen file is read as UTF-8 text whatever its type.
        intent.setType("*/*");
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_csv_file)),
                    REQUEST_IMPORT_CSV);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.no_file_manager), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, or a result without a URI, is ignored.
        if (requestCode == REQUEST_IMPORT_CSV && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            readCsv(data.getData());
        }
    }

    /**
     * One code per line, as VerificationActivity exports them: BOM and blank lines skipped,
     * no splitting into columns (a marking code may itself hold ',' or ';').
     */
    private void readCsv(Uri uri) {
        new Thread(() -> {
            List<String> codes = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The BOM is removed wherever it occurs in the line, and the rest is trimmed,
                    // so "  ABC  " becomes "ABC". Blank lines are dropped and duplicates are kept.
                    String code = line.replace("\uFEFF", "").trim();
                    if (!code.isEmpty()) codes.add(code);
                }
            } catch (Exception e) {
                Log.e(TAG, "CSV read failed", e);
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.import_error, e.getMessage()), Toast.LENGTH_LONG).show());
                return;
            }
            runOnUiThread(() -> {
                if (codes.isEmpty()) {
                    Toast.makeText(this, getString(R.string.file_empty_no_codes), Toast.LENGTH_SHORT).show();
                } else {
                    showImportNameDialog(codes);
                }
            });
        }).start();
    }

    private void showImportNameDialog(List<String> codes) {
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        // The default name puts the current time in "yyyy-MM-dd HH:mm" form into the resource
        // text.
        String defaultName = getString(R.string.verification_doc_name,
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        editText.setText(defaultName);
        // Puts the cursor after the default name so the user can append to it.
        editText.setSelection(editText.getText().length());

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.import_label))
                .setView(editText)
                .setPositiveButton(getString(R.string.ok), (d, w) -> {
                    String name = editText.getText().toString().trim();
                    // A name left blank after trimming falls back to the default.
                    importDocument(name.isEmpty() ? defaultName : name, codes);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Stored locally without serverId; the next sync creates it on the server.
     */
    private void importDocument(String name, List<String> codes) {
        new Thread(() -> {
            try {
                // The document and all its codes are written in one transaction. A failed insert
                // rolls everything back and the error is shown as a toast.
                database.runInTransaction(() -> {
                    VerificationDocument doc = new VerificationDocument();
                    doc.name = name;
                    // Counts every imported line, duplicates included, so it can differ from the
                    // number of distinct codes.
                    doc.totalCodes = codes.size();
                    doc.synced = false;
                    long docId = database.verificationDocumentDao().insert(doc);
                    for (String code : codes) {
                        VerificationCode vc = new VerificationCode();
                        vc.documentId = docId;
                        vc.code = code;
                        database.verificationCodeDao().insert(vc);
                    }
                });
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.codes_imported, codes.size()),
                            Toast.LENGTH_SHORT).show();
                    // The list is reloaded at once, then a quiet sync uploads the new document.
                    loadDocuments();
                    doSync(false);
                });
            } catch (Exception e) {
                Log.e(TAG, "CSV import failed", e);
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.import_error, e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Keys 2–6 open rows 0–4 and key 9 row 5, as on the other document lists.
     */
    private int keyCodeToIndex(int keyCode) {
        // Keys 7 and 8 map to no row; 8 is back.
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
