/*
 * Lists aggregation documents from the local database and lets the user open, create, search and
 * sync them by touch or keypad. onResume loads the list from the database at once and starts a
 * background sync whose callbacks load it again. Manual sync, search and creation also end in
 * loadDocuments or openDocument. loadDocuments reads and filters on a worker thread and applies
 * its result on the UI thread only if no newer load has started since, as tracked by
 * loadGeneration. Key presses go through onKeyDown to the adapter's selection methods, with digit
 * keys mapped to rows the same way the adapter prints its hints.
 */
package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralbeto.MainActivity;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.network.AggregationSyncManager;
import com.ralbeto.network.ApiClient;
import com.ralbeto.scanner.HardwareScannerHelper;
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

/**
 * Список документов агрегации.
 *
 * D-pad: стрелки вверх/вниз перемещают выделение по списку,
 * ENTER открывает выделенный документ.
 * Цифры: 0 = синхронизация, 1 = создать новый, 8 = назад,
 * 2-6 и 9 = открыть документ из списка.
 */
public class AggregationDocumentsActivity extends AppCompatActivity {

    private AppDatabase               database;
    private PreferencesHelper         prefsHelper;
    private AggregationSyncManager    syncManager;
    private AggregationDocumentAdapter documentAdapter;

    private RecyclerView   documentsRecyclerView;
    private TextView       emptyDocumentsText;
    private Button         createDocumentButton;
    private Button         syncButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Starts empty, so every document with kitus is listed; only the search dialog replaces it.
     */
    private DocumentSearchCriteria searchCriteria = DocumentSearchCriteria.empty();
    /** Counts loadDocuments calls, so only the latest load fills the list. */
    private int loadGeneration;

    /**
     * These are the digit keys that open rows; keyCodeToIndex turns them into row indexes 0 to 5.
     */
    private static final int KEY_2 = KeyEvent.KEYCODE_2;
    private static final int KEY_3 = KeyEvent.KEYCODE_3;
    private static final int KEY_4 = KeyEvent.KEYCODE_4;
    private static final int KEY_5 = KeyEvent.KEYCODE_5;
    private static final int KEY_6 = KeyEvent.KEYCODE_6;
    private static final int KEY_9 = KeyEvent.KEYCODE_9;
    private static final int KEY_UP_DPAD    = KeyEvent.KEYCODE_DPAD_UP;
    private static final int KEY_DOWN_DPAD  = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int KEY_LEFT_DPAD  = KeyEvent.KEYCODE_DPAD_LEFT;
    private static final int KEY_RIGHT_DPAD = KeyEvent.KEYCODE_DPAD_RIGHT;
    private static final int KEY_ENTER_DPAD = KeyEvent.KEYCODE_DPAD_CENTER;

    /**
     * Registered in onResume and removed in onPause, so only a resumed screen reacts. It posts to
     * the UI thread, returns to MainActivity with the screens above it cleared, and closes this
     * one.
     */
    private final ApiClient.AuthLostListener authLostListener = () -> runOnUiThread(() -> {
        Toast.makeText(this, R.string.auth_lost_reauth_needed, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    });

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale from LocaleHelper before any resources are read,
        // so this screen's strings follow that locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aggregation_documents);
        setTitle(getString(R.string.agg_documents_title));

        database         = AppDatabase.getInstance(this);
        prefsHelper      = new PreferencesHelper(this);
        syncManager      = new AggregationSyncManager(this);
        documentsRecyclerView = findViewById(R.id.documentsRecyclerView);
        emptyDocumentsText    = findViewById(R.id.emptyDocumentsText);
        createDocumentButton  = findViewById(R.id.createDocumentButton);
        syncButton            = findViewById(R.id.syncButton);
        swipeRefreshLayout    = findViewById(R.id.swipeRefreshLayout);

        // On TSD devices pull-to-refresh is disabled; sync stays available via the SYNC button.
        boolean isTsdDevice = HardwareScannerHelper.isLikelyTsdDevice(this);
        swipeRefreshLayout.setEnabled(!isTsdDevice);

        documentAdapter = new AggregationDocumentAdapter();
        documentsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        documentsRecyclerView.setAdapter(documentAdapter);

        // Taps, Enter and row digits in the adapter all end here.
        documentAdapter.setOnDocumentClickListener((docId, docName) -> openDocument(docId, docName));

        createDocumentButton.setOnClickListener(v -> showCreateDocumentDialog());
        syncButton.setOnClickListener(v -> doSync());
        // The button, the 0 key and pull-to-refresh all run the same doSync.
        swipeRefreshLayout.setOnRefreshListener(this::doSync);

        findViewById(R.id.backButton).setOnClickListener(v -> navigateBackToMain());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the last one; navigateBackToMain records "main" when leaving.
        prefsHelper.setLastScreen("aggregation_documents");
        ApiClient.addAuthLostListener(authLostListener);
        // Local data is shown at once, without waiting for the sync below.
        loadDocuments();
        // В фоне подгружаем актуальный список документов агрегации с сервера;
        // обновление UI по готовности — через loadDocuments().
        syncManager.syncAllAuto(new AggregationSyncManager.SyncListener() {
            @Override public void onListReady() { loadDocuments(); }
            @Override public void onComplete(boolean success, String message) { loadDocuments(); }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApiClient.removeAuthLostListener(authLostListener);
    }

    // ------------------------------------------------------------------
    // D-pad / клавиатура
    // ------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Специальные действия
        if (keyCode == KeyEvent.KEYCODE_0) {
            // The action digits are checked before the row digits, so 0, 1 and 8 never open a row.
            doSync();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_1) {
            showCreateDocumentDialog();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_8) {
            navigateBackToMain();
            return true;
        }

        // D-pad влево/вправо — поглощаем
        if (keyCode == KEY_LEFT_DPAD || keyCode == KEY_RIGHT_DPAD) {
            // Left and right are consumed, so they have no effect on this screen.
            return true;
        }

        // D-pad вверх/вниз - перемещаем выделение в списке (без выхода за границы)
        if (keyCode == KEY_UP_DPAD) {
            documentAdapter.moveSelection(-1);
            // The adapter only changes its highlight; scrolling is done here so that a row moved
            // past the screen edge comes into view.
            scrollToSelected();
            return true;
        }
        if (keyCode == KEY_DOWN_DPAD) {
            documentAdapter.moveSelection(+1);
            scrollToSelected();
            return true;
        }

        // D-pad ENTER / Enter - открываем выделенный документ
        if (keyCode == KEY_ENTER_DPAD || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (documentAdapter.confirmSelection()) return true;
            // Если ничего не выбрано - стандартная обработка
            return super.onKeyDown(keyCode, event);
        }

        // Цифры - быстрый выбор документа:
        // 2..6 → документы 1..5, 9 → шестой документ
        int index = keyCodeToIndex(keyCode);
        // Keys that map to no row, and mapped keys whose row does not exist, go to default
        // handling.
        if (index >= 0 && documentAdapter.selectByIndex(index)) return true;

        return super.onKeyDown(keyCode, event);
    }

    /** Прокручивает RecyclerView так, чтобы выбранная строка была видна. */
    private void scrollToSelected() {
        int pos = documentAdapter.getSelectedPosition();
        if (pos >= 0) {
            documentsRecyclerView.scrollToPosition(pos);
        }
    }

    private void openDocument(String docId, String docName) {
        // AggregationActivity receives the id and name as the "documentId" and "documentName"
        // extras.
        Intent intent = new Intent(this, AggregationActivity.class);
        intent.putExtra("documentId", docId);
        intent.putExtra("documentName", docName);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_documents_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // The dialog starts from the current criteria; a new choice replaces them and reloads
            // the list.
            DocumentSearchDialog.show(this, searchCriteria, criteria -> {
                searchCriteria = criteria;
                loadDocuments();
            });
            return true;
        }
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
        // Back, Up, the menu home item and the back button all share this path, so the saved last
        // screen is reset whichever way the user leaves.
        navigateBackToMain();
    }

    private void navigateBackToMain() {
        prefsHelper.setLastScreen("main");
        finish();
    }

    // ------------------------------------------------------------------
    // Синхронизация
    // ------------------------------------------------------------------

    private void doSync() {
        // The button is disabled during the sync so repeated presses do not start more calls.
        syncButton.setEnabled(false);
        syncButton.setText("...");

        // This is read before syncAll is called. If a sync was already running, this call starts
        // none, so the block below restores the button at once. If none was running and syncAll
        // could not start one, isSyncing stays false and the same restore runs.
        boolean running = syncManager.isSyncing();
        // The callback stops the refresh spinner, restores the button, shows the result message
        // and reloads the list.
        syncManager.syncAll((success, message) -> {
            swipeRefreshLayout.setRefreshing(false);
            syncButton.setEnabled(true);
            updateSyncButtonText();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            loadDocuments();
        });
        // When syncAll starts no sync (one runs, not authorized, no network) it has already called
        // back; the button is restored here too.
        if (running || !syncManager.isSyncing()) {
            swipeRefreshLayout.setRefreshing(false);
            syncButton.setEnabled(true);
            updateSyncButtonText();
        }
    }

    private void updateSyncButtonText() {
        syncButton.setText(getString(R.string.sync_default_text));
    }

    // ------------------------------------------------------------------
    // Создание документа
    // ------------------------------------------------------------------

    private void showCreateDocumentDialog() {
        // The list position decides the type: 0 is kitu, 1 is kigu, 2 is set and 3 is multi. Keys
        // 1 to 4 below choose the same types.
        final String[] types =
                {"КИТУ (1)", "КИГУ (2)", "Наборы (3)", "Многоуровневая (4)"};
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Тип агрегации")
                .setItems(types, (d, which) -> showDocumentNameDialog(
                        which == 0 ? "kitu" : (which == 1 ? "kigu" : (which == 2 ? "set" : "multi"))))
                .setNegativeButton(getString(R.string.cancel_key), null)
                .create();
        // Цифры 1-4 выбирают тип агрегации
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Only key-down is handled, so one press chooses a type once rather than again on
            // key-up.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_1) {
                d.dismiss(); showDocumentNameDialog("kitu"); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_2) {
                d.dismiss(); showDocumentNameDialog("kigu"); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_3) {
                d.dismiss(); showDocumentNameDialog("set"); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_4) {
                d.dismiss(); showDocumentNameDialog("multi"); return true;
            }
            return false;
        });
        dialog.show();
    }

    private void showDocumentNameDialog(final String aggregationType) {

        // Дефолтное название документа: префикс по типу агрегации + текущие дата и время
        final String defaultName = (
                "kigu".equals(aggregationType) ? "КИГУ " :
                (("set".equals(aggregationType)) ? "Набор " :
                        (("multi".equals(aggregationType)) ? "Многоур. " :
                                getString(R.string.aggregation_prefix)))) +
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());

        // Layout: поле названия + поле вместимости палеты.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels: at density 2.0 the sides get 32 px and the top gets 16 px.
        int padding = (int) (getResources().getDisplayMetrics().density * 16.0F);
        layout.setPadding(padding, padding / 2, padding, 0);

        final EditText nameField = new EditText(this);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        nameField.setSingleLine(true);
        nameField.setText(defaultName);
        // The cursor is placed at the end of the default name, so typing extends it.
        nameField.setSelection(nameField.getText().length());
        layout.addView(nameField);

        final EditText paletteSizeField = new EditText(this);
        paletteSizeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The hint is chosen by type: kigu and set have their own hints, and every other type,
        // multi included, gets the kitu hint.
        paletteSizeField.setHint(getString(
                "kigu".equals(aggregationType) ? R.string.palette_size_field :
                (("set".equals(aggregationType))
                        ? R.string.palette_size_field_set
                        : R.string.palette_size_field_kitu)));
        layout.addView(paletteSizeField);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.create_document_dialog_title))
                .setView(layout)
                .setPositiveButton(getString(R.string.create), (d, w) -> {
                    // A blank name falls back to the default built from the type prefix and the
                    // time the dialog opened; a missing or invalid capacity becomes 0.
                    String name = nameField.getText().toString().trim();
                    if (name.isEmpty()) name = defaultName;
                    int expected = parsePositiveIntOrZero(
                            paletteSizeField.getText().toString());
                    createDocument(name, aggregationType, expected);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        // Когда фокус не в поле ввода: 1 = создать, 2 = отмена.
        dlg.setOnKeyListener((d, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // While focus is in a field, digits fall through to typing; 1 and 2 act as create and
            // cancel only outside the fields.
            View focus = ((AlertDialog) d).getCurrentFocus();
            if (focus instanceof EditText) {
                return false;
            }
            // Repeats the positive button's steps, then dismisses by hand because no button click
            // closes the dialog here.
            if (keyCode == KeyEvent.KEYCODE_1) {
                String name = nameField.getText().toString().trim();
                if (name.isEmpty()) name = defaultName;
                int expected = parsePositiveIntOrZero(
                        paletteSizeField.getText().toString());
                createDocument(name, aggregationType, expected);
                d.dismiss();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_2) {
                d.dismiss();
                return true;
            }
            return false;
        });
        dlg.show();
    }

    /**
     * Парсит положительное целое из строки. null, пустая строка, некорректное число или
     * значение <= 0 → 0.
     */
    private static int parsePositiveIntOrZero(String s) {
        // For example, " 12 " gives 12, while "0", "-3" and "abc" give 0, and a value beyond int
        // range throws and also gives 0.
        if (s == null) return 0;
        try {
            int v = Integer.parseInt(s.trim());
            return (v > 0) ? v : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private void createDocument(String name, String type, int expectedKigu) {
        // The insert runs off the UI thread, and the document opens back on it with doc.id and
        // doc.name as they stand after the insert.
        new Thread(() -> {
            AggregationDocument doc = new AggregationDocument();
            doc.name         = name;
            doc.aggregationType = type;
            doc.expectedKiguCount = expectedKigu;
            database.aggregationDocumentDao().insert(doc);

            runOnUiThread(() -> openDocument(doc.id, doc.name));
        }).start();
    }

    // ------------------------------------------------------------------
    // Загрузка и отображение
    // ------------------------------------------------------------------

    private void loadDocuments() {
        // The criteria and generation are captured before the thread starts, so a later search
        // change or load cannot alter this run.
        final DocumentSearchCriteria criteria = searchCriteria;
        final int generation = ++loadGeneration;
        new Thread(() -> {
            List<AggregationDocument> docs = database.aggregationDocumentDao().getAll();
            Set<String> byCodeDocIds = null;
            // One LIKE pattern is matched against both kitu and unit codes. The union of ids lets
            // a document match by its content even when its name does not.
            if (criteria.hasText()) {
                byCodeDocIds = new HashSet<>();
                String like = criteria.codeLikePattern();
                byCodeDocIds.addAll(database.aggregationKituDao().findDocumentIdsByCodeLike(like));
                byCodeDocIds.addAll(database.aggregationUnitDao().findDocumentIdsByCodeLike(like));
            }

            List<AggregationDocumentAdapter.DocItem> items = new ArrayList<>();
            for (AggregationDocument doc : docs) {
                if (!criteria.isEmpty()) {
                    boolean matches = true;
                    if (criteria.hasText()) {
                        matches = criteria.textMatchesName(doc.name)
                                || (byCodeDocIds != null && byCodeDocIds.contains(doc.id));
                    }
                    if (!matches) continue;
                    // The date check applies to every non-empty criteria, including criteria with
                    // no text.
                    if (!criteria.dateMatches(doc.createdAt)) continue;
                }
                // Two count queries run for each document that passes the filter.
                int kitusCount = database.aggregationDocumentDao().getKitusCount(doc.id);
                int uCount = database.aggregationDocumentDao().getUnitsCount(doc.id);
                // Если содержимое документа не загружено, учитываем серверные счётчики
                if (!doc.contentLoaded) kitusCount = Math.max(kitusCount, doc.serverKitusCount);
                if (!doc.contentLoaded) uCount = Math.max(uCount, doc.serverUnitsCount);
                // Документы без КИТУ на экран не выводим
                if (kitusCount == 0) continue;
                items.add(new AggregationDocumentAdapter.DocItem(doc, kitusCount, uCount));
            }

            // Each call runs its own thread; a load that a later call has overtaken shows nothing.
            runOnUiThread(() -> {
                // For example, if the onResume load is generation 5 and a sync callback starts
                // generation 6, load 5 is dropped when it finishes, because loadGeneration is then
                // 6.
                if (generation != loadGeneration) return;
                documentAdapter.setDocuments(items);
                // Empty results hide the list and show the empty text, so the screen is never left
                // blank.
                if (items.isEmpty()) {
                    documentsRecyclerView.setVisibility(View.GONE);
                    emptyDocumentsText.setVisibility(View.VISIBLE);
                } else {
                    documentsRecyclerView.setVisibility(View.VISIBLE);
                    emptyDocumentsText.setVisibility(View.GONE);
                }
            });
        }).start();

        // Runs on each load, so it also replaces the "..." text that doSync sets.
        updateSyncButtonText();
    }

    /**
     * Преобразует keyCode цифры в порядковый номер строки.
     * 2->0, 3->1, 4->2, 5->3, 6->4, 9->5, остальные -> -1
     */
    private int keyCodeToIndex(int keyCode) {
        // Mirrors the adapter's hints: rows 0 to 4 are shown as 2 to 6, and row 5 as 9.
        if (keyCode == KEY_2) return 0;
        if (keyCode == KEY_3) return 1;
        if (keyCode == KEY_4) return 2;
        if (keyCode == KEY_5) return 3;
        if (keyCode == KEY_6) return 4;
        if (keyCode == KEY_9) return 5;
        return -1;
    }
}
