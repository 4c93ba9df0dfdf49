package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.KiguGtin;
import com.ralbeto.database.SetGtinCache;
import com.ralbeto.database.UnitGtin;
import com.ralbeto.network.AggregationSyncManager;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.KiguSizeSyncManager;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.ClipboardScanHelper;
import com.ralbeto.scanner.CodesAdapter;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.utils.KizValidator;
import com.ralbeto.utils.PreferencesHelper;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Агрегация — привязка кодов единиц к единицам верхнего уровня.
 */
public class AggregationActivity extends AppCompatActivity {

    /**
     * SCAN_KITU lists containers at the current level. SCAN_UNITS binds unit codes to activeKitu.
     */
    private enum Mode {
        SCAN_KITU,    // Scanning containers
        SCAN_UNITS    // Inside a container — scanning unit codes
    }

    private TextView modeText;
    private TextView kituListLabel;
    private TextView currentKituText;
    private TextView unitCountText, kiguFullProgressText, paletteProgressText, emptyText, emptyUnitsText, closedBanner, duplicateWarningText;
    private TextView directUnitsRow;
    private Button backButton, syncButton, closeDocumentButton;
    private Button closeKituButton;
    private LinearLayout kituListContainer;
    private LinearLayout bottomActionsRow;
    private LinearLayout unitsListContainer, selectionActionsLayout, unitsSelectionActionsLayout;
    private RecyclerView kituRecyclerView, unitsRecyclerView;
    private Button deleteSelectedButton, cancelSelectionButton, deleteSelectedUnitsButton, cancelUnitsSelectionButton;
    private Button refreshUnitsStatusButton;
    private LinearLayout cameraControlsLayout;
    private Button cameraScanButton;
    private ImageButton cameraModeToggleButton;

    private KituAdapter kituAdapter;
    private CodesAdapter unitsAdapter;

    private AppDatabase database;
    private AggregationSyncManager syncManager;
    private PreferencesHelper prefsHelper;
    private AggregationDocument currentDocument;
    private boolean documentClosed = false;
    private AggregationKitu activeKitu;  // Currently open KITU
    private List<CheckCodesResponse.SetGtinInfo> activeSetGtins;
    private String activeSetUnitStatus = null;

    private HardwareScannerHelper hwScanner;
    private ClipboardScanHelper clipboardScanner;
    private boolean cameraBatchMode;  // loaded from prefs
    private Mode currentMode = Mode.SCAN_KITU;

    private volatile long lastScanBroadcastTime = 0;
    private long lastKeyDownTime = 0;
    private int rapidKeyCount = 0;
    private boolean isTsdDevice;
    private boolean hasCamera;

    // Ids of the containers entered so far, innermost on top.
    private final ArrayDeque<String> kituStack = new ArrayDeque<>();

    // While true, containers are created without the nesting prompt and are not entered.
    private boolean batchScanInProgress = false;

    private void cacheGtinByType(String gtin, String type, String productName, String setGtinsJson) {
        if (gtin == null || type == null) return;
        try {
            // Never overwrite a GTIN that is already cached under a different type.
            String existing = lookupGtinTypeCached(gtin);
            // The first type cached for a GTIN wins. A later, different classification is only
            // logged.
            if (existing != null && !existing.equals(type)) {
                Log.w("AggregationActivity", "cacheGtinByType: skip — gtin=" + gtin
                        + " already cached as " + existing + ", new=" + type);
                return;
            }
            if ("unit".equals(type)) {
                UnitGtin ug = new UnitGtin();
                ug.gtin = gtin;
                ug.productName = productName;
                ug.cachedAt = System.currentTimeMillis();
                database.unitGtinDao().upsert(ug);
            } else if ("kigu".equals(type)) {
                KiguGtin kg = new KiguGtin();
                kg.gtin = gtin;
                kg.cachedAt = System.currentTimeMillis();
                database.kiguGtinDao().insert(kg);
            } else if ("set".equals(type) && setGtinsJson != null) {
                SetGtinCache sg = new SetGtinCache();
                sg.gtin = gtin;
                sg.setGtinsJson = setGtinsJson;
                sg.cachedAt = System.currentTimeMillis();
                database.setGtinCacheDao().insert(sg);
            }
        } catch (Exception e) {
            Log.w("AggregationActivity", "cacheGtinByType failed", e);
        }
    }

    /**
     * Multi-warehouse mode — ask whether to enter the created container.
     * Layout shows the code plus a "Don't ask again" checkbox; the choice is persisted
     * on the AggregationDocument so subsequent scans skip the dialog.
     */
    private void promptCreateChildContainer(String code, String childType,
                                             AggregationKitu parent) {
        // A null product name leaves it unknown on the created container.
        promptCreateChildContainer(code, childType, parent, null);
    }

    private void promptCreateChildContainer(String code, String childType,
                                             AggregationKitu parent, String productName) {
        // Batch scan → create silently without entering.
        if (batchScanInProgress) {
            createMultiContainer(code, childType, parent, false, productName);
            return;
        }
        // The document remembers the user's choice once "don't ask again" was ticked.
        if (currentDocument != null && currentDocument.skipNestingPrompt) {
            createMultiContainer(code, childType, parent,
                    currentDocument.skipNestingPromptEnter, productName);
            return;
        }
        // Any type other than kitu or kigu is shown as "Набор".
        String kindRu = "kitu".equals(childType) ? "КИТУ"
                : "kigu".equals(childType) ? "КИГУ" : "Набор";
        String shortCode = KizValidator.forDisplay(code);
        // Long codes are cut to 30 characters plus an ellipsis so the dialog message stays short.
        if (shortCode.length() > 30) shortCode = shortCode.substring(0, 30) + "…";

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels. At density 2.0 that is 32 px at the sides and 16 px at the
        // top.
        int pad = (int)(16 * getResources().getDisplayMetrics().density);
        inner.setPadding(pad, pad / 2, pad, 0);

        TextView msg = new TextView(this);
        msg.setText(getString(R.string.multi_enter_container_message, kindRu, shortCode));
        inner.addView(msg);

        CheckBox cb = new CheckBox(this);
        cb.setText(R.string.multi_enter_skip_prompt);
        inner.addView(cb);

        // Both buttons create the container. Closing the dialog without pressing a button creates
        // nothing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.multi_enter_container_title)
                .setView(inner)
                .setPositiveButton(R.string.multi_enter_yes, (d, w) -> {
                    // The choice is persisted before the container is created, so the next scan
                    // already skips the prompt.
                    persistNestingChoice(cb.isChecked(), /* alsoEnter= */ true);
                    createMultiContainer(code, childType, parent, /* alsoEnter= */ true, productName);
                })
                .setNegativeButton(R.string.multi_enter_no, (d, w) -> {
                    persistNestingChoice(cb.isChecked(), /* alsoEnter= */ false);
                    createMultiContainer(code, childType, parent, /* alsoEnter= */ false, productName);
                })
                .show();
    }

    private void persistNestingChoice(boolean checkboxChecked, boolean enterValue) {
        // An unticked checkbox stores nothing, so the dialog will appear again on the next scan.
        if (!checkboxChecked || currentDocument == null) return;
        // The flags are set in memory at once, so the skip takes effect even before the background
        // write finishes. If that write fails, the choice lasts only while this document object is
        // held.
        currentDocument.skipNestingPrompt = true;
        currentDocument.skipNestingPromptEnter = enterValue;
        final AggregationDocument toUpdate = currentDocument;
        new Thread(() -> {
            try { database.aggregationDocumentDao().update(toUpdate); }
            catch (Exception ignored) {}
        }).start();
    }

    /**
     * Create a child KITU under `parent` (or a root SSCC KITU when parent is null),
     * then enter it or stay on the current level based on `alsoEnter`.
     */
    private void createMultiContainer(String code, String childType,
                                       AggregationKitu parent, boolean alsoEnter) {
        createMultiContainer(code, childType, parent, alsoEnter, null);
    }

    private void createMultiContainer(String code, String childType,
                                       AggregationKitu parent, boolean alsoEnter,
                                       String knownProductName) {
        // Parent fields are read here on the UI thread, before the worker starts. Root containers
        // get depth 0 and each nested level adds one.
        String parentIdSnapshot = parent != null ? parent.id : null;
        int depth = parent != null ? parent.depth + 1 : 0;
        new Thread(() -> {
            AggregationKitu child = new AggregationKitu();
            child.documentId = currentDocument.id;
            child.code = code;
            child.status = "in-progress";
            child.parentKituId = parentIdSnapshot;
            child.aggregationType = childType;
            child.depth = depth;
            child.productName = knownProductName;
            boolean needsCountPrompt = false;
            if ("kitu".equals(childType)) {
                // For SSCC codes the extension digit is the per-document key of a
                // remembered count; without one, fall back to the SSCC level setting
                // and ask the user when that is not set either.
                String extDigit = ssccExtensionDigit(code);
                // A remembered 0, stored by "Пропустить" with the checkbox ticked, is used as is.
                // It suppresses both the level fallback and the count prompt for every later
                // container of this document with the same extension digit.
                Integer remembered = (extDigit != null && currentDocument != null)
                        ? prefsHelper.getRememberedCountForDoc(currentDocument.id, extDigit) : null;
                if (remembered != null) {
                    child.expectedUnitCount = remembered;
                } else {
                    child.expectedUnitCount = ssccLevelExpectedCount(code);
                    // Zero or a negative level count means no count is known, which is the only
                    // case that asks the user.
                    if (child.expectedUnitCount <= 0) {
                        needsCountPrompt = true;
                    }
                }
            } else {
                // Non-KITU containers take their expected count from the KIGU lookup and never
                // trigger the count prompt.
                child.expectedUnitCount = lookupExpectedUnitCountForKigu(code);
            }
            try {
                // If the insert fails, the error is shown and nothing else happens: no success
                // sound, no entering, no list refresh.
                database.aggregationKituDao().insert(child);
            } catch (Exception e) {
                android.util.Log.e("AggregationActivity", "createMultiContainer insert failed", e);
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.error_with_message, e.getMessage()),
                        Toast.LENGTH_SHORT).show());
                return;
            }

            final boolean showCountPrompt = needsCountPrompt && "kitu".equals(childType);
            runOnUiThread(() -> {
                playSuccess();
                if (alsoEnter) {
                    enterContainer(child);
                } else {
                    refreshKituList();
                }
                // The count prompt opens after the container is entered, so it may target the
                // container that is now activeKitu. The prompt's update keeps that in-memory copy
                // in step.
                if (showCountPrompt && isMultiDoc()) {
                    promptContainerExpectedCount(child);
                }
            });
        }).start();
    }

    /**
     * Per-container expected-unit-count prompt. "Пропустить" leaves the count
     * unchanged.
     */
    private void promptContainerExpectedCount(final AggregationKitu child) {
        if (child == null) return;
        // Falls back to the short code when the SSCC level has no name, whether null or empty.
        String containerName = ssccLevelName(child.code);
        if (containerName == null || containerName.isEmpty()) {
            containerName = child.getShortCode();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        int halfPad = pad / 2;
        layout.setPadding(pad, halfPad, pad, 0);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(R.string.sscc_levels_count_hint);
        layout.addView(input);

        // Per-doc remember checkbox — stores the count for every later container of
        // this document with the same SSCC extension digit.
        final CheckBox rememberCb = new CheckBox(this);
        rememberCb.setText(R.string.prompt_container_count_remember_for_doc);
        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cbLp.topMargin = halfPad;
        rememberCb.setLayoutParams(cbLp);
        layout.addView(rememberCb);

        // The document id is captured when the dialog is built, so the remembered count goes to
        // that document even if currentDocument changes before the user answers.
        final String docIdSnapshot = currentDocument != null ? currentDocument.id : null;
        final String extDigit = ssccExtensionDigit(child.code);
        new AlertDialog.Builder(this)
                .setTitle(R.string.prompt_container_count_title)
                .setMessage(getString(R.string.prompt_container_count_message, containerName))
                .setView(layout)
                .setPositiveButton(R.string.prompt_container_count_ok, (d, w) -> {
                    // Empty input, non-numeric input, or a number too large for an int all parse
                    // to 0. A negative value is clamped to 0, so "-5" is stored as 0.
                    String txt = input.getText().toString().trim();
                    int count = 0;
                    if (!txt.isEmpty()) {
                        try { count = Integer.parseInt(txt); }
                        catch (NumberFormatException ignored) {}
                    }
                    count = Math.max(0, count);
                    // The remembered count is written before the container row is updated, and it
                    // is kept even if that update later fails.
                    if (rememberCb.isChecked() && docIdSnapshot != null && extDigit != null) {
                        prefsHelper.setRememberedCountForDoc(docIdSnapshot, extDigit, count);
                    }
                    final int finalCount = count;
                    new Thread(() -> {
                        try {
                            // The row is re-read by id so that only expectedUnitCount changes and
                            // other fields saved since creation are not overwritten.
                            AggregationKitu fresh = database.aggregationKituDao().getById(child.id);
                            if (fresh != null) {
                                fresh.expectedUnitCount = finalCount;
                                database.aggregationKituDao().update(fresh);
                                // Keep the in-memory open container in step with the database.
                                if (activeKitu != null && activeKitu.id.equals(fresh.id)) {
                                    activeKitu.expectedUnitCount = finalCount;
                                }
                            }
                        } catch (Exception ignored) {}
                        // The list refreshes whether or not the update succeeded.
                        runOnUiThread(this::refreshKituList);
                    }).start();
                })
                .setNegativeButton(R.string.prompt_container_count_skip, (d, w) -> {
                    // "Пропустить" still honours the remember checkbox, remembering "no count".
                    if (rememberCb.isChecked() && docIdSnapshot != null && extDigit != null) {
                        prefsHelper.setRememberedCountForDoc(docIdSnapshot, extDigit, 0);
                    }
                })
                .show();
    }

    /**
     * Enter a container — push to nav stack, refresh UI.
     */
    private void enterContainer(AggregationKitu child) {
        // Only containers with an id are pushed, so kituStack never holds null.
        if (child == null || child.id == null) return;
        kituStack.push(child.id);
        // Entering a KITU keeps container scanning one level down. Any other type moves to unit
        // scanning.
        if ("kitu".equals(child.aggregationType)) {
            activeKitu = child;
            switchToKituMode();
        } else {
            activeKitu = child;
            // The GTIN list of a set is parsed on entry so that unit scans can be checked against
            // it.
            if ("set".equals(child.aggregationType)) {
                activeSetGtins = parseSetGtinsJson(child.setGtinsJson);
            }
            switchToUnitsMode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aggregation);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setTitle(getString(R.string.agg_title));
        prefsHelper = new PreferencesHelper(this);
        cameraBatchMode = prefsHelper.isCameraBatchMode();
        database = AppDatabase.getInstance(this);
        syncManager = new AggregationSyncManager(this);
        ApiClient.init(this);
        initApiClient();
        new KiguSizeSyncManager(this).sync(null);

        modeText = findViewById(R.id.modeText);
        currentKituText = findViewById(R.id.currentKituText);
        unitCountText = findViewById(R.id.unitCountText);
        kituListContainer = findViewById(R.id.kituListContainer);
        kituListLabel = findViewById(R.id.kituListLabel);
        directUnitsRow = findViewById(R.id.directUnitsRow);
        bottomActionsRow = findViewById(R.id.bottomActionsRow);
        kituRecyclerView = findViewById(R.id.kituRecyclerView);
        emptyText = findViewById(R.id.emptyText);
        unitsListContainer = findViewById(R.id.unitsListContainer);
        unitsRecyclerView = findViewById(R.id.unitsRecyclerView);
        emptyUnitsText = findViewById(R.id.emptyUnitsText);
        refreshUnitsStatusButton = findViewById(R.id.refreshUnitsStatusButton);
        backButton = findViewById(R.id.backButton);
        syncButton = findViewById(R.id.syncButton);
        closeDocumentButton = findViewById(R.id.closeDocumentButton);
        closeKituButton = findViewById(R.id.closeKituButton);
        kiguFullProgressText = findViewById(R.id.kiguFullProgressText);
        paletteProgressText = findViewById(R.id.paletteProgressText);
        cameraControlsLayout = findViewById(R.id.cameraControlsLayout);
        cameraScanButton = findViewById(R.id.cameraScanButton);
        cameraModeToggleButton = findViewById(R.id.cameraModeToggleButton);
        closedBanner = findViewById(R.id.closedBanner);
        duplicateWarningText = findViewById(R.id.duplicateWarningText);

        selectionActionsLayout = findViewById(R.id.selectionActionsLayout);
        deleteSelectedButton = findViewById(R.id.deleteSelectedButton);
        cancelSelectionButton = findViewById(R.id.cancelSelectionButton);
        deleteSelectedButton.setOnClickListener(v -> confirmDeleteSelectedKitus());
        cancelSelectionButton.setOnClickListener(v -> kituAdapter.setSelectionMode(false));
        findViewById(R.id.selectAllButton).setOnClickListener(v -> kituAdapter.selectAll());

        kituAdapter = new KituAdapter();
        kituRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        kituRecyclerView.setAdapter(kituAdapter);
        kituAdapter.setSelectionModeListener(new KituAdapter.SelectionModeListener() {
            @Override
            public void onSelectionModeChanged(boolean active) {
                selectionActionsLayout.setVisibility(active ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onSelectionCountChanged(int count) {
                deleteSelectedButton.setText(getString(R.string.delete_selected_count, count));
            }
        });

        unitsSelectionActionsLayout = findViewById(R.id.unitsSelectionActionsLayout);
        deleteSelectedUnitsButton = findViewById(R.id.deleteSelectedUnitsButton);
        cancelUnitsSelectionButton = findViewById(R.id.cancelUnitsSelectionButton);
        deleteSelectedUnitsButton.setOnClickListener(v -> confirmDeleteSelectedUnits());
        cancelUnitsSelectionButton.setOnClickListener(v -> unitsAdapter.setSelectionMode(false));
        findViewById(R.id.selectAllUnitsButton).setOnClickListener(v -> unitsAdapter.selectAll());

        unitsAdapter = new CodesAdapter();
        unitsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        unitsRecyclerView.setAdapter(unitsAdapter);
        unitsAdapter.setOnCodeClickListener(this::showUnitDetailsDialog);
        unitsAdapter.setSelectionModeListener(new CodesAdapter.SelectionModeListener() {
            @Override
            public void onSelectionModeChanged(boolean active) {
                unitsSelectionActionsLayout.setVisibility(active ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onSelectionCountChanged(int count) {
                deleteSelectedUnitsButton.setText(getString(R.string.delete_selected_count, count));
            }
        });

        kituAdapter.setOnKituClickListener(kitu -> {
            // In multi-level documents a tap navigates into the container. Otherwise it opens the
            // container's units directly.
            if (isMultiDoc()) {
                enterContainer(kitu);
                return;
            }
            activeKitu = kitu;
            if (isSetMode()) {
                activeSetGtins = parseSetGtinsJson(kitu.setGtinsJson);
                // Opening another set clears the unit status left over from the previous set.
                activeSetUnitStatus = null;
            }
            switchToUnitsMode();
        });

        backButton.setOnClickListener(v -> handleBack());
        refreshUnitsStatusButton.setOnClickListener(v -> refreshAllUnitStatuses());
        syncButton.setOnClickListener(v -> syncDocument());
        closeDocumentButton.setOnClickListener(v -> confirmCloseDocument());
        closeKituButton.setOnClickListener(v -> handleEndBarcode());

        isTsdDevice = HardwareScannerHelper.isLikelyTsdDevice(this);
        hasCamera = getPackageManager().hasSystemFeature("android.hardware.camera.any");
        updateCameraControlsVisibility();
        cameraScanButton.setOnClickListener(v -> startCameraScan());
        cameraModeToggleButton.setOnClickListener(v -> toggleCameraMode());
        updateCameraModeToggleUi();

        // On TSD devices the hardware keys must not move focus onto buttons.
        if (isTsdDevice) {
            backButton.setFocusable(false);
            closeDocumentButton.setFocusable(false);
            closeKituButton.setFocusable(false);
            syncButton.setFocusable(false);
            cameraScanButton.setFocusable(false);
            cameraModeToggleButton.setFocusable(false);
            refreshUnitsStatusButton.setFocusable(false);
        }
        applyAdaptiveMenuSizing();

        hwScanner = new HardwareScannerHelper(this, code -> {
            Log.w("AggregationActivity", "HW scan: " + code);
            // The timestamp is set before posting to the UI thread. Key events that arrive in the
            // meantime are then classed as scanner input by isScannerKeyEvent.
            lastScanBroadcastTime = System.currentTimeMillis();
            runOnUiThread(() -> processScannedCode(code));
        });
        // The clipboard source is used only on TSD devices and feeds the same scan path as the
        // hardware scanner.
        if (isTsdDevice) {
            clipboardScanner = new ClipboardScanHelper(this, code -> {
                Log.w("AggregationActivity", "Clipboard scan: " + code);
                lastScanBroadcastTime = System.currentTimeMillis();
                runOnUiThread(() -> processScannedCode(code));
            });
        }

        String documentId = getIntent().getStringExtra("documentId");
        String documentName = getIntent().getStringExtra("documentName");
        if (documentName != null && !documentName.isEmpty()) {
            setTitle(documentName);
        }
        // The document loads last, after every view, adapter and scanner it may touch has been set
        // up.
        initDocument(documentId);
    }

    /**
     * A key event counts as scanner input right after a scan broadcast, or when it is
     * the third or later key of a rapid burst.
     */
    private boolean isScannerKeyEvent() {
        // Scanner detection has two paths: any key within 300 ms of a scan broadcast, or a burst
        // of keys each under 80 ms apart. With keys at 0, 50 and 100 ms the count goes 1, 2, 3, so
        // only the third key returns true. Each call changes the burst state, so call it once per
        // key event.
        long now = System.currentTimeMillis();
        // An early return here skips the update of lastKeyDownTime, so keys inside the broadcast
        // window do not count toward a later burst.
        if (now - lastScanBroadcastTime < 300L) {
            return true;
        }
        if (now - lastKeyDownTime < 80L) {
            rapidKeyCount++;
        } else {
            rapidKeyCount = 1;
        }
        lastKeyDownTime = now;
        return rapidKeyCount >= 3;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_document_actions, menu);
        MenuItem cameraScanItem = menu.findItem(R.id.action_camera_scan);
        if (cameraScanItem != null) {
            // Camera scanning through the menu is offered only on TSD devices that have a camera,
            // and only while the document is open.
            cameraScanItem.setVisible(isTsdDevice && hasCamera && !documentClosed);
        }
        MenuItem cameraModeItem = menu.findItem(R.id.action_toggle_camera_mode);
        if (cameraModeItem != null) {
            cameraModeItem.setVisible(isCameraScanningVisible());
            cameraModeItem.setTitle(getString(cameraBatchMode ? R.string.camera_mode_desc_batch
                    : R.string.camera_mode_desc_single));
        }
        MenuItem toggleModeItem = menu.findItem(R.id.action_toggle_mode);
        if (toggleModeItem != null) {
            // The mode toggle is always hidden, because mode changes come from navigation.
            toggleModeItem.setVisible(false);
        }
        MenuItem deleteUnitsItem = menu.findItem(R.id.action_delete_kitu_units);
        if (deleteUnitsItem != null) {
            // Bulk deletion of a container's units is available only inside a container of an open
            // document.
            deleteUnitsItem.setVisible(currentMode == Mode.SCAN_UNITS && !documentClosed);
        }
        MenuItem ssccLevelsItem = menu.findItem(R.id.action_sscc_levels);
        if (ssccLevelsItem != null) {
            ssccLevelsItem.setVisible(isMultiDoc());
        }
        MenuItem reopenItem = menu.findItem(R.id.action_reopen_document);
        if (reopenItem != null) {
            // Reopen is shown only for a closed document.
            reopenItem.setVisible(documentClosed);
        }
        return true;
    }

}
