/*
 * Runs a receiving session for one document: codes from a hardware scanner, a clipboard watcher or
 * a camera screen are stored as items in a tree of boxes and units, and the list shows one level
 * of that tree at a time. Scans are written under currentParentId, so entering, exiting or
 * creating a box changes where later scans land, and a pending expectingBoxScan flag turns the
 * next scan into a new box instead of a unit. Database work runs on plain background threads, and
 * views are updated through runOnUiThread. Each write ends with reloadList, which rebuilds the
 * level, box summaries, totals and breadcrumb, while a generation counter keeps stale reloads from
 * being shown. Menu actions add code search, CSV export through a system file picker, and clearing
 * all items.
 */
package com.ralbeto.receiving;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.ReceivingDocument;
import com.ralbeto.database.ReceivingItem;
import com.ralbeto.scanner.CameraScanActivity;
import com.ralbeto.scanner.ClipboardScanHelper;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.PreferencesHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Активность работы с документом приёмки.
 *
 * Дерево:
 * - Корневые элементы = ReceivingItem с documentId = id документа, parentId = NULL.
 * - Элемент может быть потомком коробки.
 *
 * Сканы обрабатываются в контексте {@link #currentParentId}:
 * - null → корень документа;
 * - иначе id коробки, в которую вошли;
 * - повторный скан того же кода на том же уровне увеличивает количество,
 *   а не создаёт дубль.
 *
 * Поддержка сканеров: камера, аппаратный сканер и буфер обмена.
 */
public class ReceivingActivity extends AppCompatActivity {

    /**
     * Tag for every log line written by this screen, including each received scan.
     */
    private static final String TAG = "ReceivingActivity";

    /**
     * Intent extra key that carries the id of the document to open; without a non-empty value
     * onCreate closes the screen.
     */
    public static final String EXTRA_DOCUMENT_ID = "documentId";

    /**
     * Request code for the camera scanning screen; its result is read in onActivityResult.
     */
    private static final int REQUEST_CAMERA_SCAN = 3001;
    /**
     * Request code for the runtime camera permission; a grant re-runs startCameraScan.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 3002;

    /**
     * Database handle; every DAO call made through it in this class runs on a background thread.
     */
    private AppDatabase database;
    private PreferencesHelper prefsHelper;

    // ── Сканеры ──
    private HardwareScannerHelper hwScanner;
    /**
     * Created only on a TSD device, so it stays null elsewhere and onResume and onPause skip it.
     */
    private ClipboardScanHelper clipboardScanner;
    /**
     * Set once in onCreate; when true, the camera button is hidden, scan keys are swallowed and
     * the number-key shortcuts are off.
     */
    private boolean isTsdDevice;
    private boolean hasCamera;

    // ── Текущее состояние ──
    private String documentId;
    /**
     * Read while building the breadcrumb and the export file name; it is filled in by the loading
     * thread in onCreate, so a reload started before that shows the default root label.
     */
    private String documentName;
    /** null → сканируем в корень документа. */
    private String currentParentId = null;
    /** Следующий уникальный скан должен быть создан как коробка. */
    private boolean expectingBoxScan = false;

    // Защита от дублирования одного и того же скана с камеры
    private String lastScannedCode = null;
    /**
     * Time of the last accepted camera scan, in milliseconds; the background write moves it
     * forward again once the item is stored.
     */
    private long lastScannedAt = 0;
    /**
     * Example: the same code accepted at 1000 ms and returned again at 2200 ms is dropped, since
     * 1200 is below 1500; at 2600 ms it is counted again.
     */
    private static final long SAME_CODE_DEBOUNCE_MS = 1500;

    // ── UI ──
    private TextView breadcrumbText;
    private TextView statsText;
    private TextView hintText;
    private TextView emptyText;
    private RecyclerView itemsRecyclerView;
    private Button exitBoxButton;
    private Button newBoxButton;
    private Button cameraScanButton;
    private Button backButton;
    private LinearLayout selectionActionsLayout;
    private LinearLayout topActionsLayout;
    private Button selectAllButton;
    private Button deleteSelectedButton;
    private Button cancelSelectionButton;

    /**
     * Shows the current level; its click listener opens boxes and its selection listener swaps the
     * toolbars.
     */
    private ReceivingItemAdapter adapter;

    /** Counts reloads, so a reload that finishes after a newer one started does not overwrite it. */
    private final AtomicInteger reloadGeneration = new AtomicInteger();

    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        // Wraps the base context with the locale chosen by LocaleHelper before any resources are
        // loaded, so getString calls on this screen use that language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The document id is required; every query below is made with it.
        documentId = getIntent().getStringExtra(EXTRA_DOCUMENT_ID);
        if (documentId == null || documentId.isEmpty()) {
            Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The layout is inflated only after the id check, so a missing id closes the screen
        // without building views.
        setContentView(R.layout.activity_receiving);

        database = AppDatabase.getInstance(this);
        prefsHelper = new PreferencesHelper(this);

        // FEATURE_CAMERA_ANY accepts a front or external camera as well as a back one.
        hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        isTsdDevice = HardwareScannerHelper.isLikelyTsdDevice(this);

        breadcrumbText = findViewById(R.id.breadcrumbText);
        statsText = findViewById(R.id.statsText);
        hintText = findViewById(R.id.hintText);
        emptyText = findViewById(R.id.emptyText);
        itemsRecyclerView = findViewById(R.id.itemsRecyclerView);
        exitBoxButton = findViewById(R.id.exitBoxButton);
        newBoxButton = findViewById(R.id.newBoxButton);
        cameraScanButton = findViewById(R.id.cameraScanButton);
        backButton = findViewById(R.id.backButton);
        selectionActionsLayout = findViewById(R.id.selectionActionsLayout);
        topActionsLayout = findViewById(R.id.topActionsLayout);
        selectAllButton = findViewById(R.id.selectAllButton);
        deleteSelectedButton = findViewById(R.id.deleteSelectedButton);
        cancelSelectionButton = findViewById(R.id.cancelSelectionButton);

        // The camera button appears only on a device that has a camera and is not a TSD;
        // startCameraScan checks the same two conditions again for the key shortcut.
        cameraScanButton.setVisibility(hasCamera && !isTsdDevice
                ? android.view.View.VISIBLE : android.view.View.GONE);

        adapter = new ReceivingItemAdapter();
        itemsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        itemsRecyclerView.setAdapter(adapter);

        // Tapping a box enters it; tapping a unit does nothing here.
        adapter.setListener(item -> {
            if (item.isBox()) {
                enterBox(item);
            }
        });
        adapter.setSelectionModeListener(new ReceivingItemAdapter.SelectionModeListener() {
            @Override
            public void onSelectionModeChanged(boolean active) {
                // While items are selected, the selection toolbar replaces the top toolbar, and
                // the options menu is rebuilt.
                selectionActionsLayout.setVisibility(active ? android.view.View.VISIBLE : android.view.View.GONE);
                topActionsLayout.setVisibility(active ? android.view.View.GONE : android.view.View.VISIBLE);
                invalidateOptionsMenu();
            }

            @Override
            public void onSelectionCountChanged(int count) {
                // The delete button label carries the number of selected items.
                deleteSelectedButton.setText(getString(R.string.delete_selected_count, count));
            }
        });

        // Back first leaves selection mode and closes the screen only when no selection is active.
        backButton.setOnClickListener(v -> {
            if (adapter.isSelectionMode()) {
                adapter.setSelectionMode(false);
            } else {
                finish();
            }
        });
        exitBoxButton.setOnClickListener(v -> exitBox());
        newBoxButton.setOnClickListener(v -> startExpectingBoxScan());
        cameraScanButton.setOnClickListener(v -> startCameraScan());

        selectAllButton.setOnClickListener(v -> adapter.selectAll());
        cancelSelectionButton.setOnClickListener(v -> adapter.setSelectionMode(false));
        deleteSelectedButton.setOnClickListener(v -> confirmDeleteSelected());

        // Аппаратный сканер
        hwScanner = new HardwareScannerHelper(this, code -> {
            // Scanner callbacks are handed to the UI thread because processScannedCode reads and
            // changes view and state fields.
            Log.w(TAG, "HW scan: " + code);
            runOnUiThread(() -> processScannedCode(code));
        });
        // Clipboard scanning is set up only on TSD devices.
        if (isTsdDevice) {
            // Сканы, приходящие через буфер обмена
            clipboardScanner = new ClipboardScanHelper(this, code -> {
                Log.w(TAG, "Clipboard scan: " + code);
                runOnUiThread(() -> processScannedCode(code));
            });
        }

        // Загружаем документ
        new Thread(() -> {
            // Loads the document off the UI thread; if it no longer exists, the screen shows a
            // message and closes.
            ReceivingDocument doc = database.receivingDocumentDao().getById(documentId);
            if (doc == null) {
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show();
                    finish();
                });
                return;
            }
            // A null name is stored as an empty string, which buildBreadcrumb then replaces with
            // the default root label.
            documentName = doc.name != null ? doc.name : "";
            runOnUiThread(() -> setTitle(documentName));
            // reloadList may be called from this worker, since it only reads fields and starts its
            // own worker thread.
            reloadList();
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the last one opened in the preferences.
        prefsHelper.setLastScreen("receiving");
        // Scanners are registered on resume and released on pause, so scans arrive only while the
        // screen is in front.
        if (hwScanner != null) hwScanner.register();
        if (clipboardScanner != null) clipboardScanner.start();
        // Reloads on every return, which also picks up changes made while the screen was hidden;
        // results of any earlier reload that finishes later are dropped by the generation check.
        if (documentId != null) reloadList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hwScanner != null) hwScanner.unregister();
        if (clipboardScanner != null) clipboardScanner.stop();
    }

    // ──────────────────────────────────────────────────────────
    // Клавиши сканера на ТСД поглощаем в dispatchKeyEvent
    // ──────────────────────────────────────────────────────────

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On a TSD the scanner can also type its code as key presses; swallowing these keys keeps
        // the characters out of focused views, while the scan itself still arrives through the
        // scanner or clipboard helper.
        if (isTsdDevice && event != null) {
            int keyCode = event.getKeyCode();
            // Covers Enter variants, D-pad center, space, tab, digits and letters; keys such as
            // Back are not in the list and pass through.
            boolean isScannerKey = keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_SPACE
                    || keyCode == KeyEvent.KEYCODE_TAB
                    || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                    || (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z);
            if (isScannerKey) {
                // Символы скана не передаём дальше в UI
                return true;
            }
            // ACTION_MULTIPLE events carry repeated keys or a whole character string and are
            // dropped on a TSD as well.
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                return true;
            }
        }
        // Other keys, and every key on a device that is not a TSD, follow normal dispatch, which
        // can reach onKeyDown.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Не на ТСД: 1 — новая коробка, 2 — выйти из коробки, 9 — скан камерой.
        if (!isTsdDevice && keyCode == KeyEvent.KEYCODE_1) {
            // Key 1 arms the next scan to become a new box.
            startExpectingBoxScan();
            return true;
        }
        if (!isTsdDevice && keyCode == KeyEvent.KEYCODE_2) {
            exitBox();
            return true;
        }
        // Key 9 opens the camera only when one exists.
        if (!isTsdDevice && keyCode == KeyEvent.KEYCODE_9 && hasCamera) {
            startCameraScan();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ──────────────────────────────────────────────────────────
    // Навигация по дереву (коробки)
    // ──────────────────────────────────────────────────────────

    private void enterBox(ReceivingItem box) {
        // Entering a box cancels a pending box request, so the next scan inside the box becomes a
        // unit.
        currentParentId = box.id;
        expectingBoxScan = false;
        hintText.setVisibility(android.view.View.GONE);
        reloadList();
    }

    private void exitBox() {
        // At the root there is no level above, so nothing happens.
        if (currentParentId == null) return;
        // Нужно узнать parent текущей коробки, чтобы выйти на уровень выше.
        new Thread(() -> {
            // The parent of the current box is read from the database because only the current box
            // id is kept in memory; if the row is gone, parent is null and the screen returns to
            // the root.
            ReceivingItem current = database.receivingItemDao().getById(currentParentId);
            String parent = current != null ? current.parentId : null;
            runOnUiThread(() -> {
                // The level change, cleared box request and reload are applied together on the UI
                // thread.
                currentParentId = parent;
                expectingBoxScan = false;
                hintText.setVisibility(android.view.View.GONE);
                reloadList();
            });
        }).start();
    }

    private void startExpectingBoxScan() {
        // The flag is one-shot: the next scan or camera batch clears it, as does entering or
        // leaving a box.
        expectingBoxScan = true;
        hintText.setText(getString(R.string.receiving_box_hint));
        hintText.setVisibility(android.view.View.VISIBLE);
        Toast.makeText(this, getString(R.string.receiving_box_hint), Toast.LENGTH_SHORT).show();
    }

    // ──────────────────────────────────────────────────────────
    // Обработка сканов
    // ──────────────────────────────────────────────────────────

    private void processScannedCode(String code) {
        // Scans from the hardware scanner and the clipboard skip the camera debounce.
        processScannedCode(code, false);
    }

    /**
     * @param fromCamera если true — применяется debounce по lastScannedCode,
     *                   чтобы не добавлять код дважды при повторной выдаче камерой.
     */
    private void processScannedCode(String code, boolean fromCamera) {
        // Null codes and codes that are blank after trimming are ignored.
        if (code == null) return;
        code = code.trim();
        if (code.isEmpty()) return;

        // Если поиск открыт — перенаправляем скан в поиск
        if (searchDialog != null && searchDialog.isShowing() && searchInput != null) {
            // While the search dialog is open, a scan fills its field and runs the search instead
            // of adding an item.
            searchInput.setText(code);
            runSearch(code);
            return;
        }

        // Debounce для одиночных сканов с камеры (batch-путь идёт напрямую в processBatchCodes)
        if (fromCamera) {
            // Only the camera path checks for a repeat, because the camera can report the same
            // code twice in a row.
            long now = System.currentTimeMillis();
            if (code.equals(lastScannedCode) && now - lastScannedAt < SAME_CODE_DEBOUNCE_MS) {
                Log.w(TAG, "Debounce: ignore duplicate camera scan within "
                        + (now - lastScannedAt) + "ms: " + code);
                return;
            }
            // An accepted code starts a new debounce window.
            lastScannedCode = code;
            lastScannedAt = now;
        }

        // Если ждали коробку — создаём новую коробку под currentParentId.
        // Иначе — обрабатываем как уникальный код: инкрементируем количество существующей,
        // либо создаём новую запись.
        boolean asBox = expectingBoxScan;
        // The box request is consumed before the worker starts, so a second scan that arrives
        // right after becomes a unit.
        expectingBoxScan = false;
        hintText.setVisibility(android.view.View.GONE);

        // Code and parent are copied into finals, so the worker writes to the level that was
        // current at scan time even if the user moves before it runs.
        final String codeFinal = code;
        final String parentFinal = currentParentId;

        Log.w(TAG, "processScannedCode: code='" + code + "' len=" + code.length()
                + " asBox=" + asBox + " parentId=" + parentFinal + " fromCamera=" + fromCamera);

        // Writes happen off the UI thread, and the list is reloaded on the UI thread once the
        // write has finished.
        new Thread(() -> {
            if (asBox) {
                addBox(codeFinal, parentFinal);
                Log.w(TAG, "addBox done: code='" + codeFinal + "' parentId=" + parentFinal);
            } else {
                addOrIncrementUnit(codeFinal, parentFinal);
                Log.w(TAG, "addOrIncrementUnit done: code='" + codeFinal + "'");
            }
            if (fromCamera) {
                // Moves the debounce window to the end of the write, so a repeat that arrives
                // during a slow insert is still caught.
                lastScannedAt = System.currentTimeMillis();
            }
            runOnUiThread(this::reloadList);
        }).start();
    }

    /**
     * Inserts a new box with count 1 at the given level; runs on a worker thread.
     */
    private void addBox(final String code, final String parentId) {
        ReceivingItem box = new ReceivingItem();
        box.barcode = code;
        box.documentId = documentId;
        box.parentId = parentId;
        box.type = "box";
        box.count = 1;
        database.receivingItemDao().insert(box);

        // After the box is stored, scanning continues inside it, because currentParentId is
        // switched to the new box on the UI thread.
        runOnUiThread(() -> {
            currentParentId = box.id;
            Toast.makeText(this, getString(R.string.receiving_box_created), Toast.LENGTH_SHORT).show();
        });
    }

    private void addOrIncrementUnit(final String code, final String parentId) {
        // The returned total tells a first scan from a repeat: 1 means a new row, anything higher
        // means an existing row was counted up.
        int newQty = addOrIncrementUnitSilent(code, parentId);
        // Example: a code already stored with count 2 comes back as 3, so the incremented message
        // shows the code and 3.
        final boolean incremented = newQty > 1;
        runOnUiThread(() -> {
            if (incremented) {
                Toast.makeText(this,
                        getString(R.string.receiving_unit_incremented, code, newQty),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.receiving_unit_added, code), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Тихая версия — не дёргает UI и не показывает Toast.
     * Возвращает итоговое количество для этого кода в указанном контексте.
     * Synchronized, so two scan threads of the same code cannot both miss the row or both
     * count up from the same value.
     */
    private synchronized int addOrIncrementUnitSilent(final String code, final String parentId) {
        // Looks only at units on the given level, root units when parentId is null, otherwise
        // units directly inside that box, so the same code in two different boxes stays as two
        // rows.
        ReceivingItem existing;
        if (parentId == null) {
            existing = database.receivingItemDao().findRootUnit(documentId, code);
        } else {
            existing = database.receivingItemDao().findUnitInParent(documentId, parentId, code);
        }

        // A repeat adds one to the stored count and records the scan time instead of inserting a
        // duplicate row.
        if (existing != null) {
            existing.count += 1;
            existing.lastScanAt = System.currentTimeMillis();
            database.receivingItemDao().update(existing);
            return existing.count;
        }

        // No row on this level yet, so a new unit with count 1 is created.
        ReceivingItem item = new ReceivingItem();
        item.barcode = code;
        item.documentId = documentId;
        item.parentId = parentId;
        item.type = "unit";
        item.count = 1;
        database.receivingItemDao().insert(item);
        return 1;
    }

    /**
     * Батч-обработка нескольких кодов.
     * Все коды попадают в текущий parent (или корень). Если указан expectingBoxScan,
     * первый код становится коробкой, а остальные — его содержимым.
     */
    private void processBatchCodes(final String[] codes) {
        // A null or empty array adds nothing and leaves the box request pending.
        if (codes == null || codes.length == 0) return;

        // As with single scans, the box request is read once and cleared at the start.
        boolean asBox = expectingBoxScan;
        expectingBoxScan = false;
        hintText.setVisibility(android.view.View.GONE);

        final String parentId = currentParentId;

        new Thread(() -> {
            // Tracks where codes go; after a box is made from the first code, the rest of the
            // batch goes inside it.
            String activeParent = parentId;
            int addedUnits = 0;
            boolean createdBox = false;
            for (int i = 0; i < codes.length; i++) {
                // Blank entries are skipped; if the first entry is blank, no box is made and every
                // remaining code becomes a unit on the starting level.
                String c = codes[i] == null ? null : codes[i].trim();
                if (c == null || c.isEmpty()) continue;

                // Example: with a box requested, codes B1, U1, U1 give box B1 holding U1 with
                // count 2, addedUnits is 2, and the screen then shows the inside of B1.
                if (i == 0 && asBox) {
                    ReceivingItem box = new ReceivingItem();
                    box.barcode = c;
                    box.documentId = documentId;
                    box.parentId = activeParent;
                    box.type = "box";
                    box.count = 1;
                    database.receivingItemDao().insert(box);
                    activeParent = box.id;
                    createdBox = true;
                } else {
                    // Repeats inside one batch are merged by the same lookup as single scans, so
                    // addedUnits counts scans, not distinct rows.
                    addOrIncrementUnitSilent(c, activeParent);
                    addedUnits++;
                }
            }
            // Records the last batch code and the time for the single-scan debounce.
            lastScannedCode = codes[codes.length - 1];
            lastScannedAt = System.currentTimeMillis();
            final String newParent = activeParent;
            final boolean createdBoxFinal = createdBox;
            final int addedUnitsFinal = addedUnits;
            runOnUiThread(() -> {
                // The level is switched to the new box, if one was made, before reloading, so the
                // list shows where the codes went.
                currentParentId = newParent;
                reloadList();
                String msg;
                // Message choice: box plus units, box alone, or a unit count; a batch of only
                // blanks with no box reports zero added.
                if (createdBoxFinal && addedUnitsFinal > 0) {
                    msg = getString(R.string.receiving_batch_box_and_units, addedUnitsFinal);
                } else if (createdBoxFinal) {
                    msg = getString(R.string.receiving_box_created);
                } else {
                    msg = getString(R.string.receiving_batch_added, addedUnitsFinal);
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    // ──────────────────────────────────────────────────────────
    // Список и обновление статистики
    // ──────────────────────────────────────────────────────────

    private void reloadList() {
        // Without a document id there is nothing to query.
        if (documentId == null) return;
        // The level is captured now, so the worker loads the level that was current when the
        // reload was asked for.
        final String parent = currentParentId;
        // Each reload takes a new number, and only a worker whose number is still the latest
        // applies its result; for reloads 5 and 6, if 5 finishes last its data is dropped.
        final int generation = reloadGeneration.incrementAndGet();

        new Thread(() -> {
            List<ReceivingItem> list;
            if (parent == null) {
                list = database.receivingItemDao().getRoot(documentId);
            } else {
                list = database.receivingItemDao().getByParent(documentId, parent);
            }

            // Для коробок считаем сводку «элементов · единиц · коробок»
            Map<String, String> subtitles = new HashMap<>();
            // Each box on this level gets a summary line built by walking its whole subtree.
            for (ReceivingItem item : list) {
                if (item.isBox()) {
                    BoxAggregate agg = aggregateBox(item.id);
                    subtitles.put(item.id, getString(R.string.receiving_box_summary,
                            agg.directChildren, agg.totalUnits, agg.totalBoxes));
                }
            }

            // Общая статистика для текущего уровня
            int distinctHere = list.size();
            // The distinct count is the number of rows on this level, while the scan count comes
            // from the DAO's sum for the level.
            int scansHere;
            if (parent == null) {
                scansHere = database.receivingItemDao().sumScansRoot(documentId);
            } else {
                scansHere = database.receivingItemDao().sumScansInParent(parent);
            }

            // Расшифровка пути для хлебных крошек
            String breadcrumb = buildBreadcrumb(parent != null ? database.receivingItemDao().getById(parent) : null);

            // Results go to the UI thread in one step; the breadcrumb was built on this worker
            // because walking up the parents needs database reads.
            runOnUiThread(() -> {
                if (generation == reloadGeneration.get()) applyUi(list, subtitles, distinctHere, scansHere, breadcrumb);
            });
        }).start();
    }

    /**
     * Builds the path text for the given item from parent lookups in the database, so it is only
     * called from worker threads.
     */
    private String buildBreadcrumb(ReceivingItem current) {
        // The root label is the document name, or a default text when the name is missing or
        // empty.
        String root = (documentName != null && !documentName.isEmpty())
                ? documentName : getString(R.string.receiving_breadcrumb_root);
        if (current == null) return root;
        // Поднимаем вверх до 16 уровней — защитная граница от цикла
        java.util.List<String> parts = new java.util.ArrayList<>();
        ReceivingItem node = current;
        int guard = 16;
        // Walks up at most 16 nodes, adding each barcode at the front; example: document Doc with
        // box A holding box B, called with B, gives "Doc / A / B".
        while (node != null && guard-- > 0) {
            parts.add(0, node.barcode);
            // A top-level node ends the walk without another lookup.
            if (node.parentId == null) break;
            node = database.receivingItemDao().getById(node.parentId);
        }
        StringBuilder sb = new StringBuilder(root);
        for (String p : parts) {
            sb.append(" / ").append(p);
        }
        return sb.toString();
    }

    /**
     * Summary for one box: its direct rows, all unit counts in the subtree, and all nested boxes
     * below it.
     */
    private static class BoxAggregate {
        int directChildren;
        int totalUnits;   // суммарное количество всех единиц во всём поддереве
        int totalBoxes;   // число вложенных коробок (без самой коробки)
    }

    /**
     * Recursively sums a box's subtree with one query per box.
     */
    private BoxAggregate aggregateBox(String boxId) {
        BoxAggregate out = new BoxAggregate();
        List<ReceivingItem> direct = database.receivingItemDao().getByParent(documentId, boxId);
        out.directChildren = direct.size();
        // Example: a box holding units with counts 3 and 1 plus a box holding one unit with count
        // 5 gives directChildren 3, totalUnits 9, totalBoxes 1.
        for (ReceivingItem child : direct) {
            if (child.isBox()) {
                out.totalBoxes++;
                BoxAggregate sub = aggregateBox(child.id);
                out.totalUnits += sub.totalUnits;
                out.totalBoxes += sub.totalBoxes;
            } else {
                // Units add their count, not 1, so totalUnits is the number of pieces.
                out.totalUnits += child.count;
            }
        }
        return out;
    }

    private void applyUi(List<ReceivingItem> list, Map<String, String> subtitles,
                         int distinct, int scans, String breadcrumb) {
        // Runs on the UI thread with data from the latest reload.
        breadcrumbText.setText(breadcrumb);
        statsText.setText(getString(R.string.receiving_stats, distinct, scans));

        // The exit button is shown only inside a box.
        exitBoxButton.setVisibility(currentParentId == null ? android.view.View.GONE : android.view.View.VISIBLE);

        adapter.setItems(list, subtitles);
        // An empty level shows the empty text in place of the list.
        emptyText.setVisibility(list.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
        itemsRecyclerView.setVisibility(list.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Сначала отменяем режим выделения если он активен
        if (adapter != null && adapter.isSelectionMode()) {
            adapter.setSelectionMode(false);
            return;
        }
        super.onBackPressed();
    }

    private void confirmDeleteSelected() {
        // An empty selection just leaves selection mode without asking.
        java.util.List<ReceivingItem> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) {
            adapter.setSelectionMode(false);
            return;
        }
        // Deletion runs only after the user confirms; the dialog shows how many items are
        // selected.
        new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_button))
                .setMessage(getString(R.string.receiving_confirm_delete_selected, selected.size()))
                .setPositiveButton(getString(R.string.delete_button), (d, w) -> deleteSelectedItems(selected))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void deleteSelectedItems(final java.util.List<ReceivingItem> selected) {
        // Each selected item is removed together with everything under it, on a worker thread.
        new Thread(() -> {
            for (ReceivingItem it : selected) {
                // Удаляем рекурсивно (на случай, если выделена коробка)
                deleteSubtree(it.id);
            }
            runOnUiThread(() -> {
                // Selection mode ends and the level is reloaded after the deletes finish.
                adapter.setSelectionMode(false);
                reloadList();
            });
        }).start();
    }

    /** Удаляет узел и всё его поддерево. Вызывается из background thread. */
    private void deleteSubtree(String itemId) {
        // The item's own document id is used for the child query when the row exists, otherwise
        // the screen's document id.
        ReceivingItem item = database.receivingItemDao().getById(itemId);
        String docId = item != null && item.documentId != null ? item.documentId : documentId;
        java.util.List<ReceivingItem> children = database.receivingItemDao().getByParent(docId, itemId);
        // Children are removed first, depth-first, so no child row is left pointing at a deleted
        // parent.
        for (ReceivingItem child : children) {
            deleteSubtree(child.id);
        }
        // The node itself is deleted last.
        database.receivingItemDao().deleteById(itemId);
    }

    private void confirmClearAll() {
        // Clears every item of this document after confirmation.
        new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.receiving_clear_all_title))
                .setMessage(getString(R.string.receiving_clear_all_message))
                .setPositiveButton(getString(R.string.delete_button), (d, w) -> {
                    new Thread(() -> {
                        database.receivingItemDao().deleteAllInDocument(documentId);
                        runOnUiThread(() -> {
                            // The screen returns to the root, since the box it was in no longer
                            // exists.
                            currentParentId = null;
                            reloadList();
                        });
                    }).start();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    // ──────────────────────────────────────────────────────────
    // Камера
    // ──────────────────────────────────────────────────────────

    private void startCameraScan() {
        // Same gate as the camera button, so the key shortcut path is held to it too.
        if (!hasCamera || isTsdDevice) {
            Toast.makeText(this, getString(R.string.camera_scan_disabled), Toast.LENGTH_SHORT).show();
            return;
        }
        // Without camera permission, the request is made and the scan resumes from
        // onRequestPermissionsResult if it is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        Intent intent = new Intent(this, CameraScanActivity.class);
        // Если ждём коробку — одиночный режим. Иначе — батч.
        if (expectingBoxScan) {
            intent.putExtra("batchMode", false);
            intent.putExtra("prompt", getString(R.string.receiving_box_hint));
        } else {
            intent.putExtra("batchMode", true);
            intent.putExtra("allowDuplicates", true);
            intent.putExtra("prompt", getString(R.string.scan_code_prompt));
        }
        startActivityForResult(intent, REQUEST_CAMERA_SCAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this request restarts the scan; a denial does nothing further.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles both results: camera scans and the file chosen for CSV export.
        if (requestCode == REQUEST_CAMERA_SCAN && resultCode == RESULT_OK && data != null) {
            // A batch result takes precedence; a single scanResult is used only when no batch was
            // returned.
            String[] batchResults = data.getStringArrayExtra("batchResults");
            if (batchResults != null && batchResults.length > 0) {
                processBatchCodes(batchResults);
            } else {
                String code = data.getStringExtra("scanResult");
                if (code != null && !code.trim().isEmpty()) {
                    // Single camera codes go through the debounced path.
                    processScannedCode(code.trim(), true);
                }
            }
        } else if (requestCode == REQUEST_EXPORT_CSV && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // The picked file receives the CSV; a missing URI is ignored.
            if (uri != null) writeCsvToUri(uri);
        }
    }

    /**
     * Request code for the system create-document picker used by the CSV export.
     */
    private static final int REQUEST_EXPORT_CSV = 3003;

    // ──────────────────────────────────────────────────────────
    // Options menu: Search + CSV Export
    // ──────────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The menu offers search, CSV export and clearing all items.
        getMenuInflater().inflate(R.menu.menu_receiving, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            showSearchDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_export_csv) {
            startExportCsv();
            return true;
        }
        if (item.getItemId() == R.id.action_clear_all) {
            confirmClearAll();
            return true;
        }
        // The home (up) button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ──────────────────────────────────────────────────────────
    // Поиск по коду
    // ──────────────────────────────────────────────────────────

    private android.widget.EditText searchInput;
    /**
     * Set while the search dialog is open; processScannedCode checks it to route scans into
     * search, and the dismiss listener clears both fields.
     */
    private androidx.appcompat.app.AlertDialog searchDialog;

    private void showSearchDialog() {
        final android.widget.LinearLayout container = new android.widget.LinearLayout(this);
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Padding of 16 dp converted to pixels for the screen density.
        int pad = (int)(16 * getResources().getDisplayMetrics().density);
        container.setPadding(pad, pad, pad, 0);

        searchInput = new android.widget.EditText(this);
        searchInput.setHint(getString(R.string.receiving_search_hint));
        searchInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // The keyboard search action runs the same search as the dialog's positive button.
        searchInput.setOnEditorActionListener((v, actionId, ev) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                runSearch(searchInput.getText().toString().trim());
                return true;
            }
            return false;
        });
        container.addView(searchInput);

        searchDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.receiving_search)
                .setView(container)
                .setPositiveButton(R.string.receiving_search,
                        (d, w) -> runSearch(searchInput.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(d -> {
                    // Clearing the fields on dismiss ends the routing of scans into search.
                    searchDialog = null;
                    searchInput = null;
                })
                .create();
        searchDialog.show();
        // Focus goes to the field so typing or a scan can start at once.
        searchInput.requestFocus();
    }

    private void runSearch(String query) {
        // Null and blank queries do nothing.
        if (query == null) query = "";
        query = query.trim();
        if (query.isEmpty()) return;
        final String q = query;
        new Thread(() -> {
            List<ReceivingItem> all = database.receivingItemDao().getAllInDocument(documentId);
            java.util.List<ReceivingItem> matches = new java.util.ArrayList<>();
            // Case is folded with Locale.ROOT on both sides, so matching does not depend on the
            // device language; any barcode containing the query matches.
            String qLower = q.toLowerCase(java.util.Locale.ROOT);
            for (ReceivingItem it : all) {
                if (it.barcode != null && it.barcode.toLowerCase(java.util.Locale.ROOT).contains(qLower)) {
                    matches.add(it);
                }
            }
            // Компоновка подписей с путём
            String[] labels = new String[matches.size()];
            for (int i = 0; i < matches.size(); i++) {
                ReceivingItem it = matches.get(i);
                // Each label shows the full path to the match, with a box marker for boxes or the
                // count for units.
                String path = buildBreadcrumb(it);
                labels[i] = path + (it.isBox() ? " (коробка)" : " — " + it.count + " шт");
            }
            // Results are shown on the UI thread.
            runOnUiThread(() -> showSearchResults(matches, labels));
        }).start();
    }

    private void showSearchResults(java.util.List<ReceivingItem> matches, String[] labels) {
        // The search dialog is closed before results appear; errors from dismiss are ignored.
        if (searchDialog != null) {
            try { searchDialog.dismiss(); } catch (Exception ignored) {}
            searchDialog = null;
        }
        // No match gives a short message instead of an empty list.
        if (matches.isEmpty()) {
            Toast.makeText(this, getString(R.string.receiving_search_nothing_found),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.receiving_search_found_count, matches.size()))
                .setItems(labels, (d, which) -> navigateToSearchResult(matches.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Переходит к конкретному найденному объекту: перемещается на родительский
     * уровень так, чтобы этот объект оказался в списке. Для коробки показывается
     * содержимое коробки.
     */
    private void navigateToSearchResult(ReceivingItem item) {
        // A box opens its contents; a unit opens the level holding it, which is the root when its
        // parentId is null.
        if (item.isBox()) {
            // переходим внутрь коробки
            currentParentId = item.id;
        } else {
            // переходим в родительский уровень коробки, где лежит код
            currentParentId = item.parentId;
        }
        // The reload shows the new level and breadcrumb.
        reloadList();
    }

    // ──────────────────────────────────────────────────────────
    // CSV-экспорт через Storage Access Framework
    // ──────────────────────────────────────────────────────────

    private void startExportCsv() {
        // The timestamp uses underscores instead of colons so it can be part of a file name.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH_mm_ss", java.util.Locale.getDefault());
        // Without a document name a fixed base name is used.
        String safeName = documentName != null
                ? documentName
                : "priemka";
        // Все символы, кроме букв, цифр, '_' и '-', заменяем на '_'
        safeName = safeName.replaceAll("[^a-zA-Zа-яА-ЯёЁ0-9_\\-]", "_");
        // By now every character other than Latin or Cyrillic letters, digits, '_' and '-' has
        // been replaced; example: "Склад #1" becomes "Склад__1", then the timestamp and ".csv" are
        // appended.
        String fileName = safeName + "_" + sdf.format(new java.util.Date()) + ".csv";

        try {
            // Opens the system picker to create a text/csv file with the suggested name; the
            // chosen file comes back through onActivityResult.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("text/csv");
            i.putExtra(Intent.EXTRA_TITLE, fileName);
            startActivityForResult(i, REQUEST_EXPORT_CSV);
        } catch (Exception e) {
            // If no app can handle the picker intent, the error is logged and reported.
            Log.e(TAG, "No SAF picker available", e);
            Toast.makeText(this, getString(R.string.receiving_export_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void writeCsvToUri(Uri uri) {
        // The export runs on a worker thread and reports either the row count or an error.
        new Thread(() -> {
            java.io.OutputStream os = null;
            try {
                java.util.List<ReceivingItem> all = database.receivingItemDao().getAllInDocument(documentId);
                // Собираем строки CSV
                StringBuilder sb = new StringBuilder();

                // rows counts written lines, which equals the total number of pieces, not of
                // items.
                int rows = 0;
                for (ReceivingItem it : all) {
                    // Boxes are not written as rows; they appear only as path fields of their
                    // units.
                    if (it.isBox()) continue;
                    java.util.List<String> path = new java.util.ArrayList<>();
                    // Путь: родительские коробки от ближайшей к корню (не более 32 уровней)
                    String pid = it.parentId;
                    // Climbs at most 32 parent boxes and stops early if a parent row is missing.
                    int guard = 32;
                    while (pid != null && guard-- > 0) {
                        ReceivingItem parent = database.receivingItemDao().getById(pid);
                        if (parent == null) break;
                        path.add(parent.barcode);
                        pid = parent.parentId;
                    }
                    StringBuilder line = new StringBuilder();
                    // Code of the unit first, then path from innermost to outermost
                    line.append(sanitizeCsvField(it.barcode));
                    // Example: unit X with count 2 in box B inside box A gives two lines "X;B;A".
                    for (String p : path) {
                        line.append(';').append(sanitizeCsvField(p));
                    }
                    line.append('\n');
                    // Записи могут иметь количество > 1 — повторяем строку по количеству
                    int reps = Math.max(1, it.count);
                    // Math.max(1, ...) writes one line even when the stored count is zero or
                    // negative.
                    for (int i = 0; i < reps; i++) {
                        sb.append(line);
                        rows++;
                    }
                }

                // The whole file is built in memory before the stream opens, then written once as
                // UTF-8.
                os = getContentResolver().openOutputStream(uri);
                // A null stream is turned into an exception so the shared error path reports it.
                if (os == null) throw new Exception("Cannot open output stream");
                os.write(sb.toString().getBytes("UTF-8"));
                os.flush();
                final int finalRows = rows;
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.receiving_export_ok, finalRows),
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                Log.e(TAG, "CSV export failed", e);
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.receiving_export_error),
                        Toast.LENGTH_SHORT).show());
            } finally {
                // The stream is closed whether the export worked or not; close errors are ignored.
                if (os != null) {
                    try { os.close(); } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    /**
     * Очищает поле CSV: удаляет переводы строк и заменяет точки с запятой
     * (наш разделитель) на запятые, чтобы не ломать формат.
     */
    private static String sanitizeCsvField(String v) {
        // Null fields are written as empty.
        if (v == null) return "";
        // Example: "a;b\r\n" becomes "a,b", keeping each field on one line and the ';' separator
        // unambiguous.
        return v.replace("\r", "").replace("\n", "").replace(";", ",");
    }
}
