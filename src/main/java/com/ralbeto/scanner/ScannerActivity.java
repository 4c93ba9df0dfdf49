/*
 * Collects scanned codes into one local document, or into the collection it was started from, and
 * keeps that list in step with a local database and a remote server. Codes arrive from four
 * sources: hardware-scanner broadcasts, a clipboard helper, keyboard-style key events gathered in
 * a buffer, and a camera activity. Each code goes through processScannedCode, which checks its
 * shape and then adds it or removes it depending on the current ADD or DELETE mode. The in-memory
 * set and counter change only on the UI thread, while database writes and blocking server calls
 * run on new worker threads that post results back. The document's closed state controls scanning,
 * deleting and most of the menu, and the same class also handles close, reopen, rename, clear,
 * delete and CSV export.
 */
package com.ralbeto.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.LocalDocument;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.ApiService;
import com.ralbeto.network.SyncManager;
import com.ralbeto.network.models.CheckCodesRequest;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.network.models.DeleteDocumentRequest;
import com.ralbeto.network.models.DeleteDocumentResponse;
import com.ralbeto.network.models.RenameDocumentRequest;
import com.ralbeto.network.models.RenameDocumentResponse;
import com.ralbeto.utils.KizValidator;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Single activity that owns every piece of state for the open document. onCreate must bind the
 * views and the helpers before any load or scan callback can touch them, because those callbacks
 * write to the views with no null checks.
 */
public class ScannerActivity extends AppCompatActivity {

    private static final String TAG = "ScannerActivity";
    /**
     * Request codes for the camera permission prompt, single and batch camera scans, and the CSV
     * save picker. onActivityResult and onRequestPermissionsResult branch on these values, so each
     * one must stay distinct.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1001;
    private static final int REQUEST_CAMERA_SCAN       = 1002;
    private static final int REQUEST_CAMERA_BATCH_SCAN = 1003;
    private static final int REQUEST_SAVE_CSV           = 1004;

    /**
     * ADD inserts a code that is not in the document yet, and DELETE removes a code that is. The
     * mode lives only in memory. It is switched by hotkey 7 or the menu item, and
     * processScannedCode, the batch import and launchCameraScanner all read it.
     */
    private enum ScanMode { ADD, DELETE }
    private ScanMode currentMode = ScanMode.ADD;

    private TextView documentNameText, scanCountText, closedBanner, duplicateWarningText;
    private Button closeDocumentButton;
    private Button refreshStatusButton;
    private LinearLayout cameraControlsLayout;
    private Button cameraScanButton;
    private ImageButton cameraModeToggleButton;
    private Button toggleModeButton;
    private TextView modeIndicatorText;
    private LinearLayout headerLayout;
    private Button backButton;
    private RecyclerView codesRecyclerView;
    private TextView emptyCodesText;
    private CodesAdapter codesAdapter;

    /**
     * hwScanner is always created. clipboardScanner is created only on devices detected as TSD, so
     * every use of it checks for null first.
     */
    private HardwareScannerHelper hwScanner;
    private ClipboardScanHelper clipboardScanner;
    private PreferencesHelper prefsHelper;
    private AppDatabase database;

    private LinearLayout selectionActionsLayout;
    private Button deleteSelectedButton, cancelSelectionButton;

    /**
     * localDocumentId falls back to -1 when the intent carries no extra, and all DAO lookups then
     * find nothing. serverDocumentId stays null until loadServerDocumentId or syncThenClose fills
     * it in.
     */
    private long localDocumentId;
    private long collectionId;
    private String documentName;
    private String serverDocumentId;
    /**
     * isTsdDevice and hasCamera are worked out once in onCreate and drive which menu items are
     * visible and whether the layout is compacted.
     */
    private boolean isTsdDevice;
    private boolean hasCamera;
    /**
     * Loaded from preferences in onCreate and written back on every toggle, so the single or batch
     * camera choice carries over between sessions.
     */
    private boolean cameraBatchMode;

    /**
     * Set by the scanner callbacks just before they post the code to the UI thread, and read by
     * isScannerKeyEvent. Any key that arrives within SCAN_KEY_IGNORE_MS (300 ms) of a broadcast is
     * treated as a side effect of that scan and swallowed.
     */
    private volatile long lastScanBroadcastTime = 0;
    private static final long SCAN_KEY_IGNORE_MS = 300;
    /**
     * State for the fast-typing heuristic. When three keys in a row each arrive less than 80 ms
     * after the previous one, the input is taken to come from a scanner and not a person.
     */
    private long lastKeyDownTime = 0;
    private int rapidKeyCount = 0;
    private static final long RAPID_KEY_THRESHOLD_MS = 80;
    private static final int RAPID_KEY_COUNT_THRESHOLD = 3;
    // Буфер символов от hardware-сканера, работающего в режиме клавиатуры.
    private final StringBuilder keyboardScanBuffer = new StringBuilder();
    /**
     * Time of the last character the buffer accepted. If more than 500 ms pass before the next
     * key, the buffer is cleared, so a half-finished scan does not stick to the next one. Keys
     * with no character are swallowed only within 120 ms of that time.
     */
    private long lastKeyboardScanKeyTime = 0;
    private static final long KEYBOARD_SCAN_INTERKEY_MS = 120;
    private static final long KEYBOARD_SCAN_BUFFER_RESET_MS = 500;
    // Используется только при массовом пакетном импорте из камеры,
    // чтобы скрыть скан-эффекты (звук/виброотклик) и не шуметь во время import loop.
    private boolean suppressAddFeedback = false;
    /**
     * This holds the document's codes in memory for duplicate and delete checks. totalCodesCount
     * normally equals its size; the one exception is the server-count fallback in
     * loadExistingCodes. Both are changed on the UI thread only; worker threads post their changes.
     */
    private final Set<String> existingCodes = new HashSet<>();
    private int totalCodesCount = 0;
    /**
     * Mirrors whether the stored document is closed. While it is true, processScannedCode rejects
     * every code, deletion is refused, and the close, mode and camera controls are hidden.
     */
    private boolean documentClosed = false;

    // Скрытие предупреждения о дублировании кода
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the duplicate warning and the not-found warning, so a new warning of either kind
     * restarts the same 2-second hide timer.
     */
    private final Runnable hideDuplicateWarningRunnable = () -> {
        if (duplicateWarningText != null) duplicateWarningText.setVisibility(View.GONE);
    };

    // ─── Диалог подтверждения закрытия ────────────────────────
    private AlertDialog closeConfirmDialog;

    /**
     * Created lazily in playDuplicateErrorFeedback and used only when the ToneGenerator error beep
     * could not be played. It is kept for the life of the activity.
     */
    private Ringtone duplicateErrorRingtone;

    // Однократный KIZ-warning для сканирования через камеру, если включена проверка КИЗ
    private boolean cameraKizWarnShown = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen locale, so every getString call in this
        // activity resolves in that language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        // Keeps the soft keyboard hidden whenever the window takes focus, so key input goes to the
        // activity's key handlers and not to an input method.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        prefsHelper = new PreferencesHelper(this);
        cameraBatchMode = prefsHelper.isCameraBatchMode();
        database = AppDatabase.getInstance(this);
        // Initialises the shared ApiClient first, then applies the server URL and device token
        // stored in preferences on top of it.
        ApiClient.init(this);
        initApiClient();

        // collectionId is 0 when no collection was passed. Every store, count and delete call
        // checks collectionId > 0 to choose between collection-scoped and document-scoped DAO
        // methods.
        localDocumentId = getIntent().getLongExtra("localDocumentId", -1);
        documentName = getIntent().getStringExtra("documentName");
        // Started from CollectionActivity: scans belong to that collection (0 = none).
        collectionId = getIntent().getLongExtra("collectionId", 0);

        documentNameText = findViewById(R.id.documentNameText);
        scanCountText = findViewById(R.id.scanCountText);
        closedBanner = findViewById(R.id.closedBanner);
        duplicateWarningText = findViewById(R.id.duplicateWarningText);
        closeDocumentButton = findViewById(R.id.closeDocumentButton);
        refreshStatusButton = findViewById(R.id.refreshStatusButton);
        cameraControlsLayout = findViewById(R.id.cameraControlsLayout);
        cameraScanButton = findViewById(R.id.cameraScanButton);
        cameraModeToggleButton = findViewById(R.id.cameraModeToggleButton);
        toggleModeButton = findViewById(R.id.toggleModeButton);
        modeIndicatorText = findViewById(R.id.modeIndicatorText);
        headerLayout = findViewById(R.id.headerLayout);
        backButton = findViewById(R.id.backButton);
        codesRecyclerView = findViewById(R.id.codesRecyclerView);
        emptyCodesText = findViewById(R.id.emptyCodesText);

        if (documentName != null) documentNameText.setText(documentName);

        selectionActionsLayout = findViewById(R.id.selectionActionsLayout);
        deleteSelectedButton = findViewById(R.id.deleteSelectedButton);
        cancelSelectionButton = findViewById(R.id.cancelSelectionButton);
        // Selection-mode buttons. Delete asks for confirmation first, cancel leaves selection
        // mode, and select-all hands off to the adapter.
        deleteSelectedButton.setOnClickListener(v -> confirmDeleteSelected());
        cancelSelectionButton.setOnClickListener(v -> codesAdapter.setSelectionMode(false));
        findViewById(R.id.selectAllButton).setOnClickListener(v -> codesAdapter.selectAll());

        codesAdapter = new CodesAdapter();
        codesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        codesRecyclerView.setAdapter(codesAdapter);

        // Tapping a row opens the details dialog, which also offers a delete button while the
        // document is open.
        codesAdapter.setOnCodeClickListener(this::showCodeDetailsDialog);

        // The adapter reports selection changes here. Entering or leaving selection mode shows or
        // hides the action bar, and every count change updates the delete button's label.
        codesAdapter.setSelectionModeListener(new CodesAdapter.SelectionModeListener() {
            @Override
            public void onSelectionModeChanged(boolean active) {
                selectionActionsLayout.setVisibility(active ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onSelectionCountChanged(int count) {
                deleteSelectedButton.setText(getString(R.string.delete_selected_count, count));
            }
        });

        refreshStatusButton.setOnClickListener(v -> refreshAllStatuses());

        // Both flags are read once here. hasCamera checks the system feature for any camera, front
        // or back.
        isTsdDevice = HardwareScannerHelper.isLikelyTsdDevice(this);
        hasCamera = getPackageManager().hasSystemFeature("android.hardware.camera.any");

        // Camera controls are shown only when a camera exists, camera scanning is enabled in
        // settings, and the document is open.
        updateCameraControlsVisibility();
        cameraScanButton.setOnClickListener(v -> startCameraScan());
        cameraModeToggleButton.setOnClickListener(v -> toggleCameraMode());
        updateCameraModeToggleUi();
        // TSD: отдельная кнопка toggleModeButton не нужна, режим переключается клавишей 7
        toggleModeButton.setVisibility(View.GONE);
        backButton.setOnClickListener(v -> finish());
        closeDocumentButton.setOnClickListener(v -> confirmCloseDocument());

        // На TSD кнопки не получают фокус
        if (HardwareScannerHelper.isLikelyTsdDevice(this)) {
            backButton.setFocusable(false);
            closeDocumentButton.setFocusable(false);
            cameraScanButton.setFocusable(false);
            cameraModeToggleButton.setFocusable(false);
            toggleModeButton.setFocusable(false);
            refreshStatusButton.setFocusable(false);
            deleteSelectedButton.setFocusable(false);
            cancelSelectionButton.setFocusable(false);
        }

        // Must run after isTsdDevice is set, because TSD devices always get the most compact
        // sizes.
        applyAdaptiveMenuSizing();

        // Stamps the broadcast time first, so isScannerKeyEvent swallows the key events that come
        // with the same scan. processScannedCode runs on the UI thread because it touches views
        // and existingCodes.
        hwScanner = new HardwareScannerHelper(this, code -> {
            Log.w(TAG, "HW scanner broadcast received: " + code);
            lastScanBroadcastTime = System.currentTimeMillis();
            runOnUiThread(() -> processScannedCode(code));
        });

        // Fallback через буфер обмена — только на TSD.
        if (isTsdDevice) {
            // Same path as the hardware broadcast: stamp the time, then process the code on the UI
            // thread.
            clipboardScanner = new ClipboardScanHelper(this, code -> {
                Log.w(TAG, "Clipboard scan received: " + code);
                lastScanBroadcastTime = System.currentTimeMillis();
                runOnUiThread(() -> processScannedCode(code));
            });
        }

        // Three independent background loads with no set order of completion. Until
        // loadServerDocumentId finishes, serverDocumentId may be null, and a scan made in that
        // window sends a null document id to check-codes.
        loadDocumentState();
        loadExistingCodes();
        loadServerDocumentId();
    }

    /**
     * Returns true when a key should count as scanner input. It does so if a broadcast arrived in
     * the last 300 ms, or if this key completes a run of three keys each under 80 ms apart.
     * Example: keys at 0, 50 and 100 ms give counts 1, 2 and 3, so the third returns true. A gap
     * of 80 ms or more resets the count to 1. The early return for a recent broadcast leaves the
     * counter unchanged.
     */
    private boolean isScannerKeyEvent() {
        long now = System.currentTimeMillis();
        if (now - lastScanBroadcastTime < SCAN_KEY_IGNORE_MS) return true;
        if (now - lastKeyDownTime < RAPID_KEY_THRESHOLD_MS) rapidKeyCount++;
        else rapidKeyCount = 1;
        lastKeyDownTime = now;
        return rapidKeyCount >= RAPID_KEY_COUNT_THRESHOLD;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_document_actions, menu);
        android.view.MenuItem cameraScanItem = menu.findItem(R.id.action_camera_scan);
        if (cameraScanItem != null) {
            cameraScanItem.setVisible(isTsdDevice && hasCamera && !documentClosed);
        }
        android.view.MenuItem cameraModeItem = menu.findItem(R.id.action_toggle_camera_mode);
        if (cameraModeItem != null) {
            cameraModeItem.setVisible(isCameraScanningVisible());
            cameraModeItem.setTitle(getString(cameraBatchMode ? R.string.camera_mode_desc_batch : R.string.camera_mode_desc_single));
        }
        android.view.MenuItem toggleMode = menu.findItem(R.id.action_toggle_mode);
        if (toggleMode != null) {
            toggleMode.setVisible(!documentClosed);
            toggleMode.setTitle(getModeMenuTitle());
        }
        // Скрываем неприменимые действия для локального документа
        android.view.MenuItem deleteKitu = menu.findItem(R.id.action_delete_kitu_units);
        if (deleteKitu != null) deleteKitu.setVisible(false); // только для KITU, скрываем
        android.view.MenuItem syncDoc = menu.findItem(R.id.action_sync_document);
        if (syncDoc != null) syncDoc.setVisible(false);
        menu.findItem(R.id.action_refresh_from_server).setVisible(false);
        menu.findItem(R.id.action_kigu_sizes).setVisible(false);
        // Кнопка "Открыть заново" видна только когда документ закрыт
        android.view.MenuItem reopenItem = menu.findItem(R.id.action_reopen_document);
        if (reopenItem != null) reopenItem.setVisible(documentClosed);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        android.view.MenuItem reopenItem = menu.findItem(R.id.action_reopen_document);
        if (reopenItem != null) reopenItem.setVisible(documentClosed);
        android.view.MenuItem toggleMode = menu.findItem(R.id.action_toggle_mode);
        if (toggleMode != null) {
            toggleMode.setVisible(!documentClosed);
            toggleMode.setTitle(getModeMenuTitle());
        }
        android.view.MenuItem deleteKitu = menu.findItem(R.id.action_delete_kitu_units);
        if (deleteKitu != null) deleteKitu.setVisible(false);
        android.view.MenuItem cameraModeItem = menu.findItem(R.id.action_toggle_camera_mode);
        if (cameraModeItem != null) {
            cameraModeItem.setVisible(isCameraScanningVisible());
            cameraModeItem.setTitle(getString(cameraBatchMode ? R.string.camera_mode_desc_batch : R.string.camera_mode_desc_single));
        }
        android.view.MenuItem cameraScanItem = menu.findItem(R.id.action_camera_scan);
        if (cameraScanItem != null) {
            cameraScanItem.setVisible(isTsdDevice && hasCamera && !documentClosed);
        }
        android.view.MenuItem syncDoc = menu.findItem(R.id.action_sync_document);
        if (syncDoc != null) syncDoc.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_toggle_mode) { toggleScanMode(); return true; }
        if (item.getItemId() == R.id.action_camera_scan) { startCameraScan(); return true; }
        if (item.getItemId() == R.id.action_toggle_camera_mode) {
            toggleCameraMode();
            invalidateOptionsMenu();
            return true;
        }
        if (item.getItemId() == R.id.action_save_csv) { saveCsvToFile(); return true; }
        if (item.getItemId() == R.id.action_clear_document) { confirmClearDocument(); return true; }
        if (item.getItemId() == R.id.action_rename_document_local) { showRenameDocumentDialog(); return true; }
        if (item.getItemId() == R.id.action_delete_document_local) { confirmDeleteCurrentDocument(); return true; }
        if (item.getItemId() == R.id.action_reopen_document) { confirmReopenDocument(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Запрашивает подтверждение повторного открытия закрытого документа.
     */
    private void confirmReopenDocument() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.reopen_document_confirm_title)
            .setMessage(R.string.reopen_document_confirm_message)
            .setPositiveButton(R.string.yes_key, (d, w) -> reopenDocumentOnServer())
            .setNegativeButton(R.string.no_key, null)
            .show();
    }

    /**
     * Открывает документ заново на сервере; после успешного ответа
     * локальный статус обновляется и UI разблокируется.
     */
    private void reopenDocumentOnServer() {
        // Without a server id there is nothing to reopen remotely, so only the local status is set
        // to "open". The UI is unlocked even if the row is missing or the update throws, because
        // both cases are only logged.
        if (serverDocumentId == null || serverDocumentId.isEmpty()) {
            // Документ не синхронизирован — просто локально открываем
            new Thread(() -> {
                try {
                    LocalDocument doc = database.localDocumentDao().getDocumentById(localDocumentId);
                    if (doc != null) {
                        doc.status = "open";
                        database.localDocumentDao().update(doc);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "local reopen failed: " + e.getMessage());
                }
                runOnUiThread(() -> {
                    setDocumentOpen();
                    Toast.makeText(this, R.string.reopen_document_success, Toast.LENGTH_SHORT).show();
                });
            }).start();
            return;
        }
        // Uses the same CloseDocumentRequest body, holding only the server id, for the reopen
        // endpoint.
        Toast.makeText(this, R.string.reopen_document_progress, Toast.LENGTH_SHORT).show();
        initApiClient();
        ApiService apiService = ApiClient.getApiService();
        apiService.reopenDocument(new com.ralbeto.network.models.CloseDocumentRequest(serverDocumentId))
            .enqueue(new Callback<com.ralbeto.network.models.CloseDocumentResponse>() {
                @Override
                public void onResponse(Call<com.ralbeto.network.models.CloseDocumentResponse> call,
                                       Response<com.ralbeto.network.models.CloseDocumentResponse> response) {
                    // The local status changes only when the response is 2xx, has a body, and its
                    // success flag is set. Retrofit delivers this callback on the main thread, so
                    // the Toast in the else branch is safe. The database write itself moves to a
                    // worker thread.
                    boolean localOk = response.isSuccessful() && response.body() != null && response.body().success;
                    if (localOk) {
                        new Thread(() -> {
                            try {
                                LocalDocument doc = database.localDocumentDao().getDocumentById(localDocumentId);
                                if (doc != null) {
                                    doc.status = "open";
                                    database.localDocumentDao().update(doc);
                                }
                            } catch (Exception e) { Log.w(TAG, "local doc update after reopen failed: " + e.getMessage()); }
                            runOnUiThread(() -> {
                                setDocumentOpen();
                                Toast.makeText(ScannerActivity.this, R.string.reopen_document_success, Toast.LENGTH_SHORT).show();
                            });
                        }).start();
                    } else {
                        // When the server refuses, the document stays closed here and the reopen
                        // item stays visible, so the user can try again.
                        Toast.makeText(ScannerActivity.this, R.string.reopen_document_failed, Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onFailure(Call<com.ralbeto.network.models.CloseDocumentResponse> call, Throwable t) {
                    Toast.makeText(ScannerActivity.this, R.string.reopen_document_failed, Toast.LENGTH_LONG).show();
                }
            });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats from a held key go straight to the system, so holding a key neither fills the
        // buffer nor fires a hotkey again.
        if (event.getRepeatCount() > 0) return super.onKeyDown(keyCode, event);

        // Цифровые клавиши 0, 1, 7, 8, 9 — горячие клавиши ТСД. Пока буфер скана пуст
        // и ручной сканер выключен, они не передаются в распознавание клавиатурного скана.
        boolean handheldEnabled = prefsHelper.isHandheldScannerEnabled();
        boolean isTsdHotkey =
            keyCode == KeyEvent.KEYCODE_0 /* 7 */ ||
            keyCode == KeyEvent.KEYCODE_1 /* 8 */ ||
            keyCode == KeyEvent.KEYCODE_7 /* 14 */ ||
            keyCode == KeyEvent.KEYCODE_8 /* 15 */ ||
            keyCode == KeyEvent.KEYCODE_9 /* 16 */;
        Log.w(TAG, "onKeyDown ENTER: keyCode=" + keyCode + " (" + KeyEvent.keyCodeToString(keyCode)
                + ") handheld=" + handheldEnabled
                + " isHotkey=" + isTsdHotkey
                + " bufLen=" + keyboardScanBuffer.length()
                + " unicodeChar=" + event.getUnicodeChar());

        // The buffer sees a key when the handheld scanner is on, or when a scan is already in
        // progress, or when the key is not one of the five hotkeys. A key it rejects, such as a
        // navigation key, falls through to the checks below.
        if (handheldEnabled || keyboardScanBuffer.length() != 0 || !isTsdHotkey) {
            boolean handled = handleKeyboardScanEvent(keyCode, event);
            Log.w(TAG, "  → handleKeyboardScanEvent=" + handled + " bufNow=" + keyboardScanBuffer.length());
            if (handled) return true;
        }

        // С включённым ручным сканером горячие клавиши не обрабатываются — отдаём событие системе.
        if (handheldEnabled) {
            Log.w(TAG, "  → handheld fallthrough → super.onKeyDown");
            return super.onKeyDown(keyCode, event);
        }

        // This call also advances the fast-typing counter, so every key that reaches this point
        // feeds the heuristic even when it ends up as a hotkey.
        if (isScannerKeyEvent()) {
            // Клавиши, пришедшие во время скана, поглощаем
            return true;
        }

        Log.w(TAG, "onKeyDown: keyCode=" + keyCode + " (" + KeyEvent.keyCodeToString(keyCode) + ")");

        // Диалог подтверждения закрытия: 1 — закрыть, 8 — отмена
        if (closeConfirmDialog != null && closeConfirmDialog.isShowing()) {
            if (keyCode == KeyEvent.KEYCODE_1) {
                closeConfirmDialog.dismiss();
                closeConfirmDialog = null;
                closeDocumentOnServer();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_8) {
                closeConfirmDialog.dismiss();
                closeConfirmDialog = null;
            }
            return true;  // не даём остальным ключам ломать UI
        }

        // TSD hotkeys: 7 switches ADD and DELETE while the document is open, 8 leaves the screen,
        // and 0 refreshes all statuses. Key 9 asks to close an open document that has codes and
        // leaves the screen if the document is already closed. With an open but empty document, 9
        // does nothing.
        if (keyCode == KeyEvent.KEYCODE_7) {
            if (!documentClosed) toggleScanMode();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_8) {
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            refreshAllStatuses();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_9) {
            if (!documentClosed && totalCodesCount > 0) confirmCloseDocument();
            else if (documentClosed) finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Enter/DPAD_CENTER — просто поглощаем
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.w(TAG, "BACK key pressed, finishing");
        }
        return super.onKeyDown(keyCode, event);
    }

    // Перехват KEYCODE_ENTER / DPAD_CENTER до onKeyDown.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            int kc = event.getKeyCode();
            boolean isEnterLike = kc == KeyEvent.KEYCODE_ENTER
                || kc == KeyEvent.KEYCODE_NUMPAD_ENTER
                || kc == KeyEvent.KEYCODE_DPAD_CENTER;
            if (isEnterLike) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Если в буфере накоплен посимвольный скан — Enter завершает его.
                    // При пустом буфере событие просто поглощается.
                    if (keyboardScanBuffer.length() > 0) {
                        return handleKeyboardScanEvent(kc, event);
                    }
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) return true;
            }
        }
        // Строка символов целиком (ACTION_MULTIPLE)
        if (event != null && event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if (handleKeyboardScanCharacters(event.getCharacters())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Обработка строки символов из ACTION_MULTIPLE.
     * \n или \r завершают код, печатные символы и GS добавляются в буфер.
     */
    private boolean handleKeyboardScanCharacters(String chars) {
        if (chars == null || chars.isEmpty()) return false;
        long now = System.currentTimeMillis();
        if (now - lastKeyboardScanKeyTime > KEYBOARD_SCAN_BUFFER_RESET_MS) {
            keyboardScanBuffer.setLength(0);
        }
        boolean handled = false;
        for (int i = 0; i < chars.length(); i++) {
            char ch = chars.charAt(i);
            if (ch == '\n' || ch == '\r') {
                if (keyboardScanBuffer.length() > 0) {
                    // The code goes untrimmed, so processScannedCode still sees a leading GS
                    // (U+001D) for the KIZ check; GS separators inside the code are kept.
                    String code = keyboardScanBuffer.toString();
                    keyboardScanBuffer.setLength(0);
                    if (!code.trim().isEmpty()) processScannedCode(code);
                }
                handled = true;
            } else if (ch == '\u001D' || !Character.isISOControl(ch)) {
                keyboardScanBuffer.append(ch);
                handled = true;
            }
        }
        // The timestamp moves only when a character was consumed, so ignored control characters do
        // not keep a stale buffer alive.
        if (handled) lastKeyboardScanKeyTime = now;
        return handled;
    }

    /**
     * Обработка посимвольного ввода сканера через события клавиш.
     * ENTER(66)/NUMPAD_ENTER(160) завершают код, печатные символы и GS копятся в буфере,
     * DEL удаляет последний символ, прочие клавиши сразу после символов скана поглощаются.
     */
    private boolean handleKeyboardScanEvent(int keyCode, KeyEvent event) {
        long now = System.currentTimeMillis();
        if (now - lastKeyboardScanKeyTime > KEYBOARD_SCAN_BUFFER_RESET_MS) {
            keyboardScanBuffer.setLength(0);
        }

        boolean isTerminatingKey =
            keyCode == KeyEvent.KEYCODE_ENTER
            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;

        if (isTerminatingKey) {
            if (keyboardScanBuffer.length() > 0) {
                // As with the string path, the code goes untrimmed, so a leading GS reaches the
                // KIZ check.
                String code = keyboardScanBuffer.toString();
                keyboardScanBuffer.setLength(0);
                // Sending a code counts as activity, so a stray key right after it is still
                // matched against the 120 ms window. With the buffer now empty, though, the final
                // check returns false for such a key.
                lastKeyboardScanKeyTime = now;
                if (!code.trim().isEmpty()) processScannedCode(code);
                return true;
            }
            // Enter без буфера — не наш, пусть навигация работает.
            return false;
        }

        int unicode = event.getUnicodeChar();
        if (unicode > 0) {
            char ch = (char) unicode;
            if (ch == '\u001D' || !Character.isISOControl(ch)) {
                keyboardScanBuffer.append(ch);
                lastKeyboardScanKeyTime = now;
                return true;
            }
        }

        // DEL removes the last buffered character, but only during a scan. With an empty buffer it
        // falls through and can act as a normal key.
        if (keyCode == KeyEvent.KEYCODE_DEL && keyboardScanBuffer.length() > 0) {
            keyboardScanBuffer.deleteCharAt(keyboardScanBuffer.length() - 1);
            lastKeyboardScanKeyTime = now;
            return true;
        }

        // Проглатываем клавиши, пришедшие сразу за символами скана.
        return keyboardScanBuffer.length() > 0 && now - lastKeyboardScanKeyTime <= KEYBOARD_SCAN_INTERKEY_MS;
    }

    @Override
    public void onBackPressed() {
        if (codesAdapter != null && codesAdapter.isSelectionMode()) { codesAdapter.setSelectionMode(false); return; }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Saves this screen and document as the last ones shown, then re-reads the closed status.
        // The scanners are registered here according to the in-memory documentClosed. If the
        // document is reopened later, setDocumentOpen registers them as well.
        super.onResume();
        prefsHelper.setLastScreen("scanner");
        prefsHelper.setLastLocalDocument(localDocumentId, documentName);
        Log.w(TAG, "=== onResume ===");
        loadDocumentState();
        updateCameraControlsVisibility();
        if (!documentClosed) {
            hwScanner.register();
            if (clipboardScanner != null) clipboardScanner.start();
        }
    }

    @Override
    protected void onPause() {
        // Both scan sources stop while the activity is in the background, so no code can arrive
        // while the screen is hidden.
        super.onPause();
        Log.w(TAG, "=== onPause ===");
        hwScanner.unregister();
        if (clipboardScanner != null) clipboardScanner.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A single camera result is trimmed and processed with fromCameraResult set, so it skips
        // the KIZ structure check. A cancelled scan or a blank result changes nothing.
        if (requestCode == REQUEST_CAMERA_SCAN) {
            if (resultCode == RESULT_OK && data != null) {
                String code = data.getStringExtra("scanResult");
                if (code != null && !code.trim().isEmpty()) {
                    processScannedCode(code.trim(), true);
                }
            }
            return;
        }
        // Batch codes go through processScannedCode with fromCameraResult set, so none of them get
        // a KIZ flag. In ADD mode codes already present are counted as skipped before the call;
        // repeats inside one batch are also skipped, because the first copy was already added to
        // existingCodes. Example: ["A", "A", "B"] with none present and all valid gives added = 2
        // and skipped = 1. In DELETE mode it is the other way round: present codes are deleted,
        // absent ones skipped.
        if (requestCode == REQUEST_CAMERA_BATCH_SCAN) {
            if (resultCode == RESULT_OK && data != null) {
                String[] batchResults = data.getStringArrayExtra("batchResults");
                if (batchResults != null) {
                    int added = 0, skipped = 0;
                    boolean deleteMode = currentMode == ScanMode.DELETE;
                    // Batch import turns the per-code beep and vibration off and restores the
                    // previous value in finally, even if a code throws. The feedback still plays
                    // for duplicate, not-found and invalid-KIZ cases.
                    boolean prevSuppress = suppressAddFeedback;
                    suppressAddFeedback = true; // тихий режим на время импорта
                    try {
                        for (String res : batchResults) {
                            if (res == null || res.trim().isEmpty()) continue;
                            String trimmed = res.trim();
                            if (existingCodes.contains(trimmed) != deleteMode) { skipped++; continue; }
                            // processScannedCode сам добавляет код в existingCodes и insert'ит — нельзя вставлять вручную.
                            processScannedCode(trimmed, true);
                            // Counted only if it was really added (or deleted): invalid codes are dropped.
                            if (existingCodes.contains(trimmed) != deleteMode) added++;
                        }
                    } finally {
                        suppressAddFeedback = prevSuppress;
                    }
                    // The message reports added codes in ADD mode and deleted codes in DELETE
                    // mode. The skipped count is appended only in ADD mode, where it means
                    // duplicates. Example: added = 2 and skipped = 1 gives the added text followed
                    // by the skipped text.
                    String msg = getString(deleteMode ? R.string.codes_deleted_count : R.string.batch_added_count, added);
                    if (skipped > 0 && !deleteMode) msg += getString(R.string.batch_skipped_duplicates, skipped);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        // The CSV file is written only when the user picked a destination. A cancelled picker
        // leaves nothing behind.
        if (requestCode == REQUEST_SAVE_CSV) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                writeCsvToUri(data.getData());
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraScanner(cameraBatchMode);
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_required), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks in order: the camera setting, the closed state, then a one-time KIZ warning, then the
     * permission. The warning flag lives only in this activity instance, so a new instance shows
     * the warning again.
     */
    private void startCameraScan() {
        if (!prefsHelper.isCameraScanningEnabled()) {
            Toast.makeText(this, getString(R.string.camera_scan_disabled), Toast.LENGTH_SHORT).show();
            return;
        }
        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_scan_impossible), Toast.LENGTH_SHORT).show();
            return;
        }
        // Коды с камеры не получают KIZ-валидацию — показываем warning один раз,
        // когда пользователь впервые начинает сканирование в режиме, где ожидает контроль структуры.
        if (prefsHelper.isKizValidationEnabled() && !cameraKizWarnShown) {
            cameraKizWarnShown = true;
            Toast.makeText(this, getString(R.string.camera_kiz_no_validation), Toast.LENGTH_LONG).show();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        launchCameraScanner(cameraBatchMode);
    }

    /**
     * Always opens the camera screen with qrOnly false and validateAggregation true. In batch mode
     * a copy of the current codes is passed only in ADD mode. In DELETE mode no list is sent.
     */
    private void launchCameraScanner(boolean batchMode) {
        Intent intent = new Intent(this, CameraScanActivity.class);
        intent.putExtra("qrOnly", false);
        intent.putExtra("prompt", getString(R.string.scan_code_prompt));
        intent.putExtra("validateAggregation", true);
        if (batchMode) {
            intent.putExtra("batchMode", true);
            // Передаём коды, уже добавленные в документ (в режиме удаления их и сканируют).
            String[] codes = existingCodes.toArray(new String[0]);
            if (currentMode == ScanMode.ADD) intent.putExtra("existingCodes", codes);
            startActivityForResult(intent, REQUEST_CAMERA_BATCH_SCAN);
        } else {
            startActivityForResult(intent, REQUEST_CAMERA_SCAN);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w(TAG, "=== onStop ===");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "=== onDestroy ===");
    }

    @Override
    public void finish() {
        Log.w(TAG, "finish() called", new Throwable("finish stacktrace"));
        super.finish();
    }

    /**
     * Reads the stored document on a worker thread. A missing row counts as open. The result is
     * applied on the UI thread.
     */
    private void loadDocumentState() {
        new Thread(() -> {
            LocalDocument doc = database.localDocumentDao().getDocumentById(localDocumentId);
            boolean isClosed = doc != null && doc.isClosed();
            runOnUiThread(() -> applyDocumentClosedState(isClosed));
        }).start();
    }

    /**
     * Acts only when the state actually changes, so the reopen toast and the scanner registration
     * inside setDocumentOpen do not run again on every resume.
     */
    private void applyDocumentClosedState(boolean closed) {
        if (closed && !documentClosed) {
            setDocumentClosed();
        } else if (!closed && documentClosed) {
            setDocumentOpen();
        }
    }

    /**
     * Hides the controls that change the document and refreshes the menu. The scanners stay
     * registered, but processScannedCode rejects each code with a toast while documentClosed is
     * true.
     */
    private void setDocumentClosed() {
        documentClosed = true;
        closedBanner.setVisibility(View.VISIBLE);
        closeDocumentButton.setVisibility(View.GONE);
        toggleModeButton.setVisibility(View.GONE);
        modeIndicatorText.setVisibility(View.GONE);
        if (cameraControlsLayout != null) cameraControlsLayout.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Undoes setDocumentClosed and restarts both scan sources. The camera controls follow
     * isCameraScanningVisible, which now sees the document as open.
     */
    private void setDocumentOpen() {
        documentClosed = false;
        closedBanner.setVisibility(View.GONE);
        closeDocumentButton.setVisibility(View.VISIBLE);
        modeIndicatorText.setVisibility(View.VISIBLE);
        // TSD: toggleModeButton не нужна — режим переключается клавишей 7
        updateCameraControlsVisibility();
        invalidateOptionsMenu();
        hwScanner.register();
        if (clipboardScanner != null) clipboardScanner.start();
        Toast.makeText(this, getString(R.string.document_reopened_msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Flips and saves the mode, then updates the button's icon and description. Callers that rely
     * on the menu must invalidate it themselves.
     */
    private void toggleCameraMode() {
        cameraBatchMode = !cameraBatchMode;
        prefsHelper.setCameraBatchMode(cameraBatchMode);
        updateCameraModeToggleUi();
        Toast.makeText(this, getString(cameraBatchMode ? R.string.camera_mode_batch : R.string.camera_mode_single), Toast.LENGTH_SHORT).show();
    }

    private void updateCameraModeToggleUi() {
        if (cameraModeToggleButton == null) return;
        cameraModeToggleButton.setImageResource(cameraBatchMode
            ? android.R.drawable.ic_menu_sort_by_size
            : android.R.drawable.ic_menu_crop);
        cameraModeToggleButton.setContentDescription(getString(cameraBatchMode
            ? R.string.camera_mode_desc_batch
            : R.string.camera_mode_desc_single));
    }

    /**
     * True only with a camera, camera scanning enabled in settings, and an open document. Both the
     * camera controls and the camera-mode menu item use this check.
     */
    private boolean isCameraScanningVisible() {
        return hasCamera && prefsHelper.isCameraScanningEnabled() && !documentClosed;
    }

    private void updateCameraControlsVisibility() {
        if (cameraControlsLayout == null) return;
        cameraControlsLayout.setVisibility(isCameraScanningVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: a 411x780 dp screen on a non-TSD device returns early, because 780 > 700 and 411 >
     * 400. A 360x640 dp screen is short but not very tight, since 640 > 560 and 360 > 340, so it
     * gets 12 sp text and 36 dp toggle buttons. A reported size of 0 means unknown and is ignored.
     */
    private void applyAdaptiveMenuSizing() {
        int screenHeightDp = getResources().getConfiguration().screenHeightDp;
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        boolean shortScreen = isTsdDevice || (screenHeightDp > 0 && screenHeightDp <= 700) || (screenWidthDp > 0 && screenWidthDp <= 400);
        if (!shortScreen) return;

        boolean compactVeryTight = isTsdDevice || (screenHeightDp > 0 && screenHeightDp <= 560) || (screenWidthDp > 0 && screenWidthDp <= 340);
        setCompactButton(closeDocumentButton, compactVeryTight);
        setCompactButton(refreshStatusButton, compactVeryTight);
        setCompactButton(toggleModeButton, compactVeryTight);
        setCompactButton(cameraScanButton, compactVeryTight);
        setCompactButton(backButton, compactVeryTight);

        modeIndicatorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, compactVeryTight ? 11f : 12f);
        TextView hintText = findViewById(R.id.cameraModeHintText);
        if (hintText != null) {
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, compactVeryTight ? 9f : 10f);
            hintText.setVisibility(compactVeryTight ? View.GONE : View.VISIBLE);
        }

        if (cameraModeToggleButton != null) {
            ViewGroup.LayoutParams params = cameraModeToggleButton.getLayoutParams();
            params.width = dp(compactVeryTight ? 32 : 36);
            params.height = dp(compactVeryTight ? 32 : 36);
            cameraModeToggleButton.setLayoutParams(params);
        }
    }

    /**
     * Shrinks text and vertical padding and removes the minimum height. The top margin is only
     * ever reduced, never increased. The height is capped only when it is a fixed positive value,
     * so WRAP_CONTENT and MATCH_PARENT, which are negative constants, are left alone.
     */
    private void setCompactButton(Button button, boolean compactVeryTight) {
        if (button == null) return;
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, compactVeryTight ? 11f : 12f);
        int vertical = dp(compactVeryTight ? 6 : 8);
        button.setPadding(button.getPaddingLeft(), vertical, button.getPaddingRight(), vertical);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.topMargin = Math.min(marginParams.topMargin, dp(compactVeryTight ? 2 : 4));
            button.setLayoutParams(marginParams);
        }

        if (params != null && params.height > 0) {
            params.height = Math.min(params.height, dp(compactVeryTight ? 38 : 42));
            button.setLayoutParams(params);
        }
    }

    /**
     * Turns dp into pixels by truncation. Example: density 2.75 gives dp(6) = 16.5, stored as 16,
     * and density 1.5 gives dp(6) = 9.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Flips the mode, recolours the header and indicator, and invalidates the menu so the mode
     * item's title changes.
     */
    private void toggleScanMode() {
        currentMode = (currentMode == ScanMode.ADD) ? ScanMode.DELETE : ScanMode.ADD;
        updateModeUI();
        invalidateOptionsMenu();
    }

    private String getModeMenuTitle() {
        return currentMode == ScanMode.ADD
            ? getString(R.string.mode_menu_add_kiz)
            : getString(R.string.mode_menu_delete_kiz);
    }

    /**
     * The indicator and header use one colour set for DELETE and another for ADD. toggleModeButton
     * is still updated even though onCreate hides it.
     */
    private void updateModeUI() {
        if (currentMode == ScanMode.DELETE) {
            modeIndicatorText.setText(getString(R.string.mode_delete_kiz));
            modeIndicatorText.setBackgroundColor(0xFFF44336);
            headerLayout.setBackgroundColor(0xFFFFEBEE);
            toggleModeButton.setText(getString(R.string.mode_delete_kiz));
            toggleModeButton.setBackgroundColor(0xFFF44336);
        } else {
            modeIndicatorText.setText(getString(R.string.mode_add_kiz));
            modeIndicatorText.setBackgroundColor(0xFF4CAF50);
            headerLayout.setBackgroundColor(0xFFF5F5F5);
            toggleModeButton.setText(getString(R.string.mode_add_kiz));
            toggleModeButton.setBackgroundColor(0xFFFF9800);
        }
    }

    // ─── Rename ────────────────────────────────────────────────────────

    private void showRenameDocumentDialog() {
        // The field starts with the current name and the cursor at the end. The dialog closes on
        // the save click either way, so an empty name only produces a toast and the dialog must be
        // opened again.
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setText(documentName != null ? documentName : "");
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.rename_document_title))
            .setView(input)
            .setPositiveButton(getString(R.string.save_button), (dialog, which) -> {
                String newName = input.getText().toString().trim();
                if (newName.isEmpty()) {
                    Toast.makeText(this, getString(R.string.enter_document_name), Toast.LENGTH_SHORT).show();
                    return;
                }
                renameCurrentDocumentLocally(newName);
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * Renames the row on a worker thread, then updates the title. The server call is made only
     * when a server id exists, and only after the local rename succeeds. If the server call fails,
     * it is logged and the local name stays.
     */
    private void renameCurrentDocumentLocally(String newName) {
        new Thread(() -> {
            try {
                LocalDocument currentDoc = database.localDocumentDao().getDocumentById(localDocumentId);
                if (currentDoc == null) {
                    runOnUiThread(() -> Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show());
                    return;
                }

                // Обновляем локальный документ
                currentDoc.name = newName;
                database.localDocumentDao().update(currentDoc);

                documentName = newName;
                prefsHelper.setLastLocalDocument(localDocumentId, newName);

                // Заранее захватываем serverId из currentDoc (до выхода из потока)
                final String docServerId = currentDoc.serverId != null ? currentDoc.serverId : serverDocumentId;

                // Обновляем UI
                runOnUiThread(() -> {
                    documentNameText.setText(newName);
                    Toast.makeText(this, getString(R.string.document_renamed), Toast.LENGTH_SHORT).show();
                    if (docServerId != null && !docServerId.isEmpty()) {
                        renameDocumentOnServer(docServerId, newName, "document");
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "renameCurrentDocumentLocally failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.rename_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Fire-and-forget request with type "document". The response and any thrown exception are only
     * logged, and the local name is never rolled back.
     */
    private void renameDocumentOnServer(String serverId, String newName, String documentType) {
        try {
            initApiClient();
            RenameDocumentRequest request = new RenameDocumentRequest(serverId, newName, documentType);

            ApiClient.getApiService().renameDocument(request).enqueue(new Callback<RenameDocumentResponse>() {
                @Override
                public void onResponse(Call<RenameDocumentResponse> call, Response<RenameDocumentResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        Log.w(TAG, "Document renamed on server OK");
                    } else {
                        Log.w(TAG, "Document rename on server failed: " + response.code());
                    }
                }
                @Override
                public void onFailure(Call<RenameDocumentResponse> call, Throwable t) {
                    Log.w(TAG, "Document rename request failed (offline?): " + t.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "renameDocumentOnServer exception", e);
        }
    }

    // ─── Clear Document ──────────────────────────────────────────────

    private void confirmClearDocument() {
        // Refuses when the document is closed or empty. The confirmation message shows the current
        // count.
        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_short), Toast.LENGTH_SHORT).show();
            return;
        }
        if (totalCodesCount == 0) {
            Toast.makeText(this, getString(R.string.document_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.clear_document_title))
            .setMessage(getString(R.string.clear_document_message, totalCodesCount))
            .setPositiveButton(getString(R.string.clear_button), (dialog, which) -> clearDocument())
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * Deletes the rows for the collection or the document, resets the stored codesCount to 0, and
     * then empties the in-memory set, counter and list on the UI thread.
     */
    private void clearDocument() {
        new Thread(() -> {
            try {
                if (collectionId > 0) database.scannedItemDao().deleteByCollection(collectionId);
                else database.scannedItemDao().deleteByDocument(localDocumentId);

                LocalDocument doc = database.localDocumentDao().getDocumentById(localDocumentId);
                if (doc != null) {
                    doc.codesCount = 0;
                    database.localDocumentDao().update(doc);
                }

                runOnUiThread(() -> {
                    existingCodes.clear();
                    totalCodesCount = 0;
                    codesAdapter.setItems(new ArrayList<>());
                    updateUI();
                    Toast.makeText(this, getString(R.string.document_cleared), Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                Log.e(TAG, "clearDocument failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.clear_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void confirmDeleteCurrentDocument() {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_document_from_tsd_title))
            .setMessage(getString(R.string.delete_document_from_tsd_message))
            .setPositiveButton(getString(R.string.delete_button), (dialog, which) -> deleteCurrentDocumentLocally())
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * Runs on a worker thread, so the server delete uses the blocking execute(). It is tried only
     * with a server id and an authorised user. A server error or offline failure is logged and
     * does not stop the local deletion.
     */
    private void deleteCurrentDocumentLocally() {
        new Thread(() -> {
            try {
                // Получаем serverId — из локальной модели или из поля активности
                LocalDocument localDoc = database.localDocumentDao().getDocumentById(localDocumentId);
                String docId = (localDoc != null && localDoc.serverId != null) ? localDoc.serverId : serverDocumentId;

                // Удаляем документ на сервере, если он есть там и пользователь авторизован
                if (docId != null && !docId.isEmpty() && prefsHelper.isAuthorized()) {
                    try {
                        DeleteDocumentRequest request = new DeleteDocumentRequest(docId);
                        Response<DeleteDocumentResponse> deleteResponse = ApiClient.getApiService()
                            .deleteDocument(request).execute();
                        if (deleteResponse.isSuccessful() && deleteResponse.body() != null) {
                            Log.w(TAG, "Server delete OK: " + deleteResponse.body().message);
                        } else {
                            Log.w(TAG, "Server delete failed: " + deleteResponse.code());
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Server delete request failed (offline?)", e);
                    }
                }

                if (collectionId > 0) database.scannedItemDao().deleteByCollection(collectionId);
                else database.scannedItemDao().deleteByDocument(localDocumentId);
                if (localDoc != null) database.localDocumentDao().delete(localDoc);

                // Clears the saved last document and points the last screen at the document list,
                // so resume logic elsewhere does not come back to a deleted document.
                prefsHelper.setLastLocalDocument(-1L, "");
                prefsHelper.setLastScreen("documents");

                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.document_deleted_tsd), Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception e) {
                Log.e(TAG, "deleteCurrentDocumentLocally failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.delete_document_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // ─── Save CSV to file ────────────────────────────────────────────

    private void saveCsvToFile() {
        // Checks the in-memory counter, so a document whose codes were never loaded locally counts
        // as empty here.
        if (totalCodesCount == 0) {
            Toast.makeText(this, getString(R.string.no_codes_to_save), Toast.LENGTH_SHORT).show();
            return;
        }

        // Any character other than Latin or Cyrillic letters, digits, underscore or hyphen becomes
        // "_". Example: "Склад A+B" becomes "Склад_A_B.csv", and a null name becomes "codes.csv".
        String safeFilename = ((documentName != null ? documentName : "codes").replaceAll("[^a-zA-Zа-яА-ЯёЁ0-9_\\-]", "_")) + ".csv";

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, safeFilename);
        startActivityForResult(intent, REQUEST_SAVE_CSV);
    }

    /**
     * Reads every stored row for the collection or document, builds an eight-column CSV in memory,
     * and writes it as UTF-8 to the picked URI. The status column comes from productStatus, and
     * scan times are formatted in the device's default locale.
     */
    private void writeCsvToUri(Uri uri) {
        new Thread(() -> {
            try {
                List<ScannedItem> items = collectionId > 0
                    ? database.scannedItemDao().getItemsByCollection(collectionId)
                    : database.scannedItemDao().getItemsByDocument(localDocumentId);
                java.io.OutputStream os = getContentResolver().openOutputStream(uri);
                if (os == null) throw new Exception("Cannot open output stream");

                StringBuilder sb = new StringBuilder();
                sb.append("code,type,status,product,gtin,owner,owner_inn,scanned_at\n");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                for (ScannedItem item : items) {
                    sb.append(escapeCsv(item.code)).append(',');
                    sb.append(escapeCsv(item.type)).append(',');
                    sb.append(escapeCsv(item.productStatus)).append(',');
                    sb.append(escapeCsv(item.productName)).append(',');
                    sb.append(escapeCsv(item.gtin)).append(',');
                    sb.append(escapeCsv(item.ownerName)).append(',');
                    sb.append(escapeCsv(item.ownerInn)).append(',');
                    sb.append(item.scanDate != null ? sdf.format(item.scanDate) : "").append('\n');
                }

                os.write(sb.toString().getBytes("UTF-8"));
                os.close();

                runOnUiThread(() -> Toast.makeText(this, getString(R.string.csv_saved, items.size()), Toast.LENGTH_SHORT).show());

            } catch (Exception e) {
                Log.e(TAG, "CSV save error", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.csv_save_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Quotes a field that holds a comma, a quote or a newline, and doubles any quotes inside it.
     * Example: Foo "Bar", Ltd becomes "Foo ""Bar"", Ltd". Null becomes an empty field.
     */
    private String escapeCsv(String val) {
        if (val == null) return "";
        if (val.contains(",") || val.contains("\"") || val.contains("\n")) {
            return "\"" + val.replace("\"", "\"\"") + "\"";
        }
        return val;
    }

    // ─── Close document ──────────────────────────────────────────────

    private void confirmCloseDocument() {
        // Диалог хранится в поле класса, чтобы onKeyDown мог с ним работать.
        // Клавиша 1 — закрыть документ, 8 — отмена.
        closeConfirmDialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.close_document_title))
            .setMessage(getString(R.string.close_document_scanner_message))
            .setPositiveButton(getString(R.string.yes_key), (dialog, which) -> closeDocumentOnServer())
            .setNegativeButton(getString(R.string.no_key), null)
            .setOnKeyListener((dialog, keyCode, event) -> {
                // Only key-down is handled, so the matching key-up cannot trigger the action a
                // second time.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_1) {
                    dialog.dismiss();
                    closeConfirmDialog = null;
                    closeDocumentOnServer();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_8) {
                    dialog.dismiss();
                    closeConfirmDialog = null;
                    return true;
                }
                return false;
            })
            .show();
    }

    /**
     * The button is disabled to prevent double submission. onCloseFailed enables it again, and a
     * successful close hides it through setDocumentClosed.
     */
    private void closeDocumentOnServer() {
        closeDocumentButton.setEnabled(false);
        closeDocumentButton.setText(getString(R.string.closing_document));

        // Убеждаемся что apiClient инициализирован
        initApiClient();

        // Если документ ещё не синхронизирован — сначала синхронизируем,
        // и только потом закрываем. Это предотвращает попытку закрыть не существующий документ.
        if (serverDocumentId == null || serverDocumentId.isEmpty()) {
            Log.w(TAG, "Document not synced yet, syncing first...");
            closeDocumentButton.setText(getString(R.string.syncing_document));
            syncThenClose();
            return;
        }

        sendCloseRequest();
    }

    /**
     * Синхронизирует документ на сервере, получает serverId, затем закрывает.
     */
    private void syncThenClose() {
        // Runs on a worker thread with blocking calls. It creates the document on the server,
        // records the new id locally, pushes the not-yet-synced codes in "append" mode, and only
        // then posts the close request. Any failed step stops the chain and restores the close
        // button.
        new Thread(() -> {
            try {
                LocalDocument localDoc = database.localDocumentDao().getDocumentById(localDocumentId);
                if (localDoc == null) {
                    runOnUiThread(() -> onCloseFailed(getString(R.string.document_not_found)));
                    return;
                }

                // Шаг 1: Создаём документ на сервере
                com.ralbeto.network.models.CreateDocumentRequest createReq =
                    new com.ralbeto.network.models.CreateDocumentRequest(localDoc.name);
                Response<com.ralbeto.network.models.CreateDocumentResponse> createResp =
                    ApiClient.getApiService().createDocument(createReq).execute();

                if (!createResp.isSuccessful() || createResp.body() == null || !createResp.body().success) {
                    runOnUiThread(() -> onCloseFailed(getString(R.string.server_create_doc_error)));
                    return;
                }

                String serverId = createResp.body().documentId;
                Log.w(TAG, "Created doc on server: " + serverId);

                database.localDocumentDao().markAsSynced(localDoc.id, serverId);
                serverDocumentId = serverId;

                // Шаг 2: Синхронизируем коды (режим append)
                List<ScannedItem> unsynced = database.scannedItemDao()
                    .getUnsyncedItemsByDocument(localDocumentId);
                // Only unsynced rows of this document are sent. With none to send, the flow goes
                // straight to closing.
                if (!unsynced.isEmpty()) {
                    List<String> codes = new ArrayList<>();
                    for (ScannedItem item : unsynced) codes.add(item.code);
                    Log.w(TAG, "Pushing " + codes.size() + " codes to new doc...");
                    Response<com.ralbeto.network.models.SaveDocumentResponse> syncResp =
                        ApiClient.getApiService()
                            .saveDocument(new com.ralbeto.network.models.SaveDocumentRequest(
                                serverId, "append", codes)).execute();
                    if (syncResp.isSuccessful() && syncResp.body() != null && syncResp.body().success) {
                        database.scannedItemDao().markAllSyncedByDocument(localDocumentId);
                        Log.w(TAG, "Codes synced OK");
                    } else {
                        runOnUiThread(() -> onCloseFailed(getString(R.string.sync_error)));
                        return;
                    }
                }

                // Шаг 3: Закрываем
                runOnUiThread(this::sendCloseRequest);

            } catch (Exception e) {
                Log.e(TAG, "syncThenClose error", e);
                runOnUiThread(() -> onCloseFailed(getString(R.string.server_connection_error)));
            }
        }).start();
    }

    /**
     * Отправляет close запрос на сервер для уже синхронизированного документа.
     */
    private void sendCloseRequest() {
        // Retrofit runs this callback on the main thread, so the button and toast updates are safe
        // here. On success the UI switches to closed at once, while the local status "closed" is
        // written on a separate worker thread without waiting for it.
        closeDocumentButton.setText(getString(R.string.closing_document));
        Log.w(TAG, "closeDocument request: documentId=" + serverDocumentId);
        ApiClient.getApiService()
            .closeDocument(new com.ralbeto.network.models.CloseDocumentRequest(serverDocumentId))
            .enqueue(new Callback<com.ralbeto.network.models.CloseDocumentResponse>() {
                @Override
                public void onResponse(Call<com.ralbeto.network.models.CloseDocumentResponse> call,
                                       Response<com.ralbeto.network.models.CloseDocumentResponse> response) {
                    Log.w(TAG, "closeDocument response: code=" + response.code());
                    if (!response.isSuccessful()) {
                        String errBody = "";
                        try { if (response.errorBody() != null) errBody = response.errorBody().string(); } catch (Exception ignored) {}
                        Log.w(TAG, "closeDocument error body: " + errBody);
                    }
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        Log.w(TAG, "closeDocument success");
                        new Thread(() -> {
                            LocalDocument doc = database.localDocumentDao().getDocumentById(localDocumentId);
                            if (doc != null) {
                                doc.status = "closed";
                                database.localDocumentDao().update(doc);
                            }
                        }).start();
                        setDocumentClosed();
                        Toast.makeText(ScannerActivity.this,
                            getString(R.string.document_closed_short), Toast.LENGTH_SHORT).show();
                    } else {
                        // A message from the server body is preferred over the generic server
                        // error text when one is present.
                        String msg = getString(R.string.server_error);
                        if (response.body() != null && response.body().message != null) {
                            msg = response.body().message;
                        }
                        Log.w(TAG, "closeDocument failed: " + msg);
                        onCloseFailed(msg);
                    }
                }

                @Override
                public void onFailure(Call<com.ralbeto.network.models.CloseDocumentResponse> call, Throwable t) {
                    Log.e(TAG, "closeDocument network error", t);
                    onCloseFailed(getString(R.string.server_connection_error));
                }
            });
    }

    /**
     * Returns the close button to its usable state and shows why the close failed.
     */
    private void onCloseFailed(String msg) {
        closeDocumentButton.setEnabled(true);
        closeDocumentButton.setText(getString(R.string.close_document_button_text));
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // ─── Scan processing ─────────────────────────────────────────────

    private void processScannedCode(String code) {
        processScannedCode(code, false);
    }

    /**
     * Example: "01" followed by 29 more characters is valid. In ADD mode, if it is not present
     * yet, detectType calls it "datamatrix". It is then added to the set, counted, shown, inserted
     * into the database and checked on the server. A code of 18 digits passes as SSCC and is typed
     * "unknown".
     */
    private void processScannedCode(String code, boolean fromCameraResult) {
        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_scan_impossible), Toast.LENGTH_SHORT).show();
            return;
        }
        if (code == null || code.isEmpty()) return;

        // trim() also strips a GS at either end. Because of this, the leading-GS branch in
        // isValidCode only matters for codes that reach it untrimmed. The KIZ check gets a
        // leading GS (FNC1) back.
        String kizCode = (code.startsWith("\u001D") ? "\u001D" : "") + code.trim();
        code = code.trim();
        if (!isValidCode(code)) return;

        if (currentMode == ScanMode.DELETE) {
            processDeleteCode(code);
            return;
        }

        // Защита от дублирования кода в одном документе
        if (existingCodes.contains(code)) {
            showDuplicateWarning();
            playDuplicateErrorFeedback();
            return;
        }

        String codeType = detectType(code);
        // The set and counter are updated before the database insert, so a second scan of the same
        // code is caught as a duplicate even while the insert is still running.
        existingCodes.add(code);
        totalCodesCount++;

        ScannedItem item = new ScannedItem();
        item.code = code;
        item.type = codeType;
        item.localDocumentId = localDocumentId;
        item.collectionId = collectionId;
        item.synced = false;
        item.userId = prefsHelper.getUserId();
        // Optional KIZ structural validation. Camera-scanned codes are not validated.
        boolean wouldRunValidation = prefsHelper.isKizValidationEnabled()
            && !fromCameraResult;
        // The invalid-KIZ flag is saved with the item and shown in the details dialog. When
        // validation is off, or the code came from the camera, the flag is always false.
        item.kizInvalid = wouldRunValidation && !KizValidator.isValidOrNotKiz(kizCode, true);

        codesAdapter.addItem(item);
        codesRecyclerView.scrollToPosition(0);
        updateUI();

        // Звук и вибрация, если не подавлены и включены в настройках
        if (!suppressAddFeedback) {
            if (prefsHelper.isSoundEnabled()) {
                // The 150 ms tone is released 200 ms later, after it has finished, so each scan's
                // ToneGenerator is freed.
                try { android.media.ToneGenerator tg = new android.media.ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 100);
                        tg.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 150);
                        uiHandler.postDelayed(tg::release, 200); } catch (Exception ignored) {}
            }
            if (prefsHelper.isVibrationEnabled()) {
                android.os.Vibrator vib = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vib != null) vib.vibrate(50);
            }
        }

        // The insert runs on a new thread with no callback. The server check starts at the same
        // time and writes its result into the adapter when it answers.
        new Thread(() -> database.scannedItemDao().insert(item)).start();
        checkCodeOnServer(code);

        // KIZ validation alert, independent of duplicate handling.
        // Показываем alert после вставки, чтобы пользователь видел код в списке и мог удалить его вручную.
        if (prefsHelper.isKizValidationEnabled() && !fromCameraResult && !KizValidator.isValidOrNotKiz(kizCode, true)) {
            playDuplicateErrorFeedback();
            showInvalidKizAlert(code);
        }
    }

    /** Показывает AlertDialog для кода, структура которого не прошла валидацию. */
    private void showInvalidKizAlert(String rawCode) {
        // Показываем код до первого символа GS.
        String display = KizValidator.forDisplay(rawCode);
        int gsIdx = display.indexOf('\u001D');
        if (gsIdx >= 0) display = display.substring(0, gsIdx);
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.kiz_invalid_alert_title))
            .setMessage(getString(R.string.kiz_invalid_alert_message, display))
            .setPositiveButton(getString(R.string.code_info_close), null)
            .show();
    }

    /**
     * The set, counter and list change at once on the UI thread. On a worker thread the row is
     * deleted, the stored codesCount is set to the database's fresh count, and the new snapshot is
     * sent to the server.
     */
    private void processDeleteCode(String code) {
        if (!existingCodes.contains(code)) {
            showDeleteNotFoundWarning();
            playDuplicateErrorFeedback();
            return;
        }

        existingCodes.remove(code);
        totalCodesCount--;
        codesAdapter.removeItemByCode(code);
        updateUI();

        if (prefsHelper.isSoundEnabled()) {
            try { android.media.ToneGenerator tg = new android.media.ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 100);
                        tg.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 150);
                        uiHandler.postDelayed(tg::release, 200); } catch (Exception ignored) {}
        }
        if (prefsHelper.isVibrationEnabled()) {
            android.os.Vibrator vib = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vib != null) vib.vibrate(50);
        }

        new Thread(() -> {
            deleteStoredCode(code);
            int count = storedCount();
            LocalDocument doc = database.localDocumentDao().getDocumentById(localDocumentId);
            if (doc != null) {
                doc.codesCount = count;
                database.localDocumentDao().update(doc);
            }
            syncDocumentSnapshotAfterDelete();
        }).start();

        Toast.makeText(this, getString(R.string.code_deleted), Toast.LENGTH_SHORT).show();
    }

    /** In collection mode a code is deleted from the open collection only, else from the document. */
    private void deleteStoredCode(String code) {
        if (collectionId > 0) database.scannedItemDao().deleteByCollectionAndCode(collectionId, code);
        else database.scannedItemDao().deleteByDocumentAndCode(localDocumentId, code);
    }

    /**
     * Counts stored rows with the same collection-or-document choice that deleteStoredCode uses,
     * so the codesCount written after a delete matches what was removed.
     */
    private int storedCount() {
        return collectionId > 0 ? database.scannedItemDao().getCountByCollection(collectionId)
            : database.scannedItemDao().getCountByDocument(localDocumentId);
    }

    /**
     * Reuses the duplicate-warning view and its hide runnable, showing a not-found message for 2
     * seconds.
     */
    private void showDeleteNotFoundWarning() {
        if (duplicateWarningText == null) return;
        duplicateWarningText.setText(getString(R.string.code_not_found_in_document));
        duplicateWarningText.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(hideDuplicateWarningRunnable);
        uiHandler.postDelayed(hideDuplicateWarningRunnable, 2000);
    }

    /**
     * Called before most requests so changes to the server URL or token in settings take effect.
     * An empty value leaves ApiClient's current setting as it is.
     */
    private void initApiClient() {
        String serverUrl = prefsHelper.getServerUrl();
        String token = prefsHelper.getDeviceToken();
        if (!serverUrl.isEmpty()) {
            ApiClient.setBaseUrl(serverUrl);
        }
        if (!token.isEmpty()) {
            ApiClient.setDeviceToken(token);
        }
    }

    /**
     * Copies the stored server id into serverDocumentId when one exists. If there is none, the
     * field stays unchanged.
     */
    private void loadServerDocumentId() {
        new Thread(() -> {
            LocalDocument doc = database.localDocumentDao().getDocumentById(localDocumentId);
            if (doc != null && doc.serverId != null) {
                serverDocumentId = doc.serverId;
            }
        }).start();
    }

    /**
     * Загружает существующие коды из ЛОКАЛЬНОЙ БД.
     * Если БД пуста, но codesCount > 0, скачивает коды с сервера.
     */
    private void loadExistingCodes() {
        // The server fallback needs all of these: no local rows, a stored codesCount above zero, a
        // non-empty server id, and an authorised user. Example: codesCount 120 with no rows starts
        // a download. If the download fails, the header shows 120 and the list stays hidden while
        // existingCodes is still empty.
        new Thread(() -> {
            List<ScannedItem> items = collectionId > 0
                ? database.scannedItemDao().getItemsByCollection(collectionId)
                : database.scannedItemDao().getItemsByDocument(localDocumentId);

            LocalDocument localDoc = database.localDocumentDao().getDocumentById(localDocumentId);
            int docCount = (localDoc != null) ? localDoc.codesCount : 0;

            // Если БД пуста, но на сервере есть коды — скачиваем с сервера (fallback)
            if (items.isEmpty() && docCount > 0 && localDoc != null && localDoc.serverId != null
                    && !localDoc.serverId.isEmpty() && prefsHelper.isAuthorized()) {

                final int serverCount = docCount;

                runOnUiThread(() -> {
                    scanCountText.setText(getString(R.string.loading_codes_from_server));
                    emptyCodesText.setText(getString(R.string.loading_n_codes_from_server, serverCount));
                    emptyCodesText.setVisibility(View.VISIBLE);
                    codesRecyclerView.setVisibility(View.GONE);
                });

                try {
                    initApiClient();
                    Response<com.ralbeto.network.models.DocumentDetailResponse> response =
                        ApiClient.getApiService()
                            .getDocumentDetail(localDoc.serverId)
                            .execute();

                    if (response.isSuccessful() && response.body() != null && response.body().success
                        && response.body().document != null && response.body().document.codes != null) {

                        // Downloaded codes are stored as "datamatrix" and marked synced, since the
                        // server already holds them.
                        for (String code : response.body().document.codes) {
                            ScannedItem item = new ScannedItem();
                            item.code = code;
                            item.type = "datamatrix";
                            item.localDocumentId = localDocumentId;
                            item.synced = true; // пришло с сервера
                            database.scannedItemDao().insert(item);
                        }

                        // Reads back the stored rows so the set, counter and list show what the
                        // database now holds.
                        List<ScannedItem> freshItems = database.scannedItemDao().getItemsByDocument(localDocumentId);

                        runOnUiThread(() -> {
                            for (ScannedItem item : freshItems) existingCodes.add(item.code);
                            totalCodesCount = freshItems.size();
                            codesAdapter.setItems(freshItems);
                            updateUI();
                            if (totalCodesCount > 0) {
                                Toast.makeText(ScannerActivity.this,
                                    getString(R.string.loaded_from_server, totalCodesCount), Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    } else if (response.code() == 404) {
                        Log.w(TAG, "Failed to download codes from server: endpoint not found (404)");
                    } else {
                        Log.w(TAG, "Failed to download codes from server: code=" + response.code());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error downloading codes from server", e);
                }

                // Сервер не отдал коды или произошла ошибка — показываем хотя бы количество
                runOnUiThread(() -> {
                    // The counter takes the stored server count even though no codes were loaded,
                    // so the close button and count-based checks treat the document as non-empty.
                    totalCodesCount = serverCount;
                    scanCountText.setText(getString(R.string.codes_on_server, serverCount));
                    emptyCodesText.setText(getString(R.string.codes_on_server_error));
                    emptyCodesText.setVisibility(View.VISIBLE);
                    codesRecyclerView.setVisibility(View.GONE);
                    // Кнопка закрытия остаётся видимой (если документ открыт)
                    if (!documentClosed) closeDocumentButton.setVisibility(View.VISIBLE);
                });
                return;
            }

            // Нормальный случай — коды есть в локальной БД
            runOnUiThread(() -> {
                // In the normal case the rows, set and counter are filled together, so
                // totalCodesCount equals the set's size.
                for (ScannedItem item : items) existingCodes.add(item.code);
                totalCodesCount = items.size();
                codesAdapter.setItems(items);
                updateUI();
            });
        }).start();
    }

    /**
     * Checks one code, sending the current serverDocumentId, which may still be null. A found code
     * writes its info to the list and, on a worker thread, to the matching stored row. An empty
     * success marks it not found. Any other response shows "?", and a network failure shows
     * "offline".
     */
    private void checkCodeOnServer(String code) {
        try {
            initApiClient();
            ApiService apiService = ApiClient.getApiService();

            // Only the first 20 characters of the code are logged, and for the token only whether
            // it is set.
            Log.w(TAG, "check-codes: code=" + code.substring(0, Math.min(20, code.length())) + "... docId=" + serverDocumentId + " token=" + (prefsHelper.getDeviceToken().isEmpty() ? "EMPTY" : "SET"));

            apiService.checkCodes(new CheckCodesRequest(java.util.Arrays.asList(code), serverDocumentId))
                .enqueue(new Callback<CheckCodesResponse>() {
                    @Override
                    public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> response) {
                        Log.w(TAG, "check-codes response: " + response.code());
                        if (!response.isSuccessful()) {
                            String errBody = "";
                            try { if (response.errorBody() != null) errBody = response.errorBody().string(); } catch (Exception ignored) {}
                            Log.e(TAG, "check-codes error: " + response.code() + " body=" + errBody);
                        }
                        if (response.isSuccessful() && response.body() != null
                            && response.body().success && response.body().codes != null
                            && !response.body().codes.isEmpty()) {

                            CheckCodesResponse.CodeInfo ci = response.body().codes.get(0);
                            String resolvedPackageType = resolvePackageType(ci);
                            codesAdapter.updateItemInfo(code, ci.productName, ci.status, ci.gtin, ci.shortCode, resolvedPackageType);

                            new Thread(() -> {
                                for (ScannedItem item : database.scannedItemDao().getItemsByDocument(localDocumentId)) {
                                    if (code.equals(item.code)) {
                                        item.productName = ci.productName;
                                        item.productStatus = ci.status;
                                        item.gtin = ci.gtin;
                                        item.shortCode = ci.shortCode;
                                        item.packageType = resolvedPackageType;
                                        item.ownerName = ci.ownerName;
                                        item.ownerInn = ci.ownerInn;
                                        database.scannedItemDao().update(item);
                                        break;
                                    }
                                }
                            }).start();

                        } else if (response.isSuccessful() && response.body() != null && response.body().success) {
                            codesAdapter.updateItemInfo(code, getString(R.string.not_found_on_server), "", "");
                        } else {
                            codesAdapter.updateItemInfo(code, null, "?", "");
                        }
                    }

                    @Override
                    public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                        Log.e(TAG, "check-codes error", t);
                        codesAdapter.updateItemInfo(code, null, "offline", "");
                    }
                });
        } catch (Exception e) {
            Log.e(TAG, "check-codes exception", e);
        }
    }


    /**
     * Example: a 13-digit code gives "ean". A code starting with "01" and 31 or more characters
     * long gives "datamatrix". An "01" code of 28 to 30 characters passes isValidCode but is typed
     * "unknown".
     */
    private String detectType(String code) {
        // DataMatrix: starts with 01 and longer than 30 characters
        if (code.startsWith("01") && code.length() > 30) return "datamatrix";
        if (code.matches("^\\d{8}$") || code.matches("^\\d{13}$")) return "ean";
        return "unknown";
    }

    /**
     * The close button shows only for an open document with at least one code. For a closed
     * document its visibility is left as setDocumentClosed set it.
     */
    private void updateUI() {
        scanCountText.setText(getString(R.string.codes_in_document, totalCodesCount));
        if (totalCodesCount == 0) {
            codesRecyclerView.setVisibility(View.GONE);
            emptyCodesText.setVisibility(View.VISIBLE);
        } else {
            codesRecyclerView.setVisibility(View.VISIBLE);
            emptyCodesText.setVisibility(View.GONE);
        }
        if (!documentClosed) {
            closeDocumentButton.setVisibility(totalCodesCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    // ─── Refresh all statuses ────────────────────────────────────────

    private void refreshAllStatuses() {
        // Sends every code in the set in one request. The toast counts returned entries that carry
        // a code against the number sent. Each update to a stored row gets its own worker thread.
        if (existingCodes.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_codes_to_check), Toast.LENGTH_SHORT).show();
            return;
        }

        refreshStatusButton.setEnabled(false);
        refreshStatusButton.setText(getString(R.string.refreshing_statuses));

        List<String> codes = new ArrayList<>(existingCodes);
        initApiClient();
        ApiService apiService = ApiClient.getApiService();

        Log.w(TAG, "refreshAllStatuses: codes=" + codes.size() + " docId=" + serverDocumentId);

        apiService.checkCodes(new CheckCodesRequest(codes, serverDocumentId))
            .enqueue(new Callback<CheckCodesResponse>() {
                @Override
                public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> response) {
                    refreshStatusButton.setEnabled(true);
                    refreshStatusButton.setText(getString(R.string.refresh_status_button));

                    if (response.isSuccessful() && response.body() != null && response.body().success && response.body().codes != null) {
                        int updated = 0;
                        for (CheckCodesResponse.CodeInfo ci : response.body().codes) {
                            if (ci.code != null) {
                                String resolvedPackageType = resolvePackageType(ci);
                                codesAdapter.updateItemInfo(ci.code, ci.productName, ci.status, ci.gtin, ci.shortCode, resolvedPackageType);
                                updated++;
                                new Thread(() -> {
                                    for (ScannedItem item : database.scannedItemDao().getItemsByDocument(localDocumentId)) {
                                        if (ci.code.equals(item.code)) {
                                            item.productName = ci.productName;
                                            item.productStatus = ci.status;
                                            item.gtin = ci.gtin;
                                            item.shortCode = ci.shortCode;
                                            item.packageType = resolvedPackageType;
                                            item.ownerName = ci.ownerName;
                                            item.ownerInn = ci.ownerInn;
                                            database.scannedItemDao().update(item);
                                            break;
                                        }
                                    }
                                }).start();
                            }
                        }
                        Toast.makeText(ScannerActivity.this,
                            getString(R.string.updated_codes_count, updated, codes.size()), Toast.LENGTH_SHORT).show();
                    } else {
                        // When the body is present its message is shown. Otherwise the HTTP status
                        // is appended to the generic server error text.
                        String errorMsg = response.body() != null ? response.body().message
                            : getString(R.string.server_error) + " (" + response.code() + ")";
                        Toast.makeText(ScannerActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                    refreshStatusButton.setEnabled(true);
                    refreshStatusButton.setText(getString(R.string.refresh_status_button));
                    Toast.makeText(ScannerActivity.this, getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
                }
            });
    }


    /**
     * Builds a multi-line summary. Owner lines are included only when filled in, the scan time
     * uses dd.MM.yyyy HH:mm:ss, and the delete button is offered only while the document is open.
     */
    private void showCodeDetailsDialog(ScannedItem item) {
        if (item == null) return;
        StringBuilder sb = new StringBuilder();
        if (item.kizInvalid) {
            sb.append("⚠ ").append(getString(R.string.kiz_invalid_structure)).append("\n\n");
        }
        sb.append(getString(R.string.code_label, KizValidator.forDisplay(nonNull(item.code)))).append("\n\n");
        sb.append(getString(R.string.type_label, nonNull(item.type))).append("\n");
        sb.append(getString(R.string.status_label_detail, formatStatus(item.productStatus))).append("\n");
        sb.append(getString(R.string.product_label, nonNull(item.productName))).append("\n");
        sb.append(getString(R.string.gtin_label, nonNull(item.gtin))).append("\n");
        sb.append(getString(R.string.short_code_label, nonNull(item.shortCode))).append("\n");
        sb.append(getString(R.string.package_type_label, nonNull(item.packageType))).append("\n");
        if (item.ownerName != null && !item.ownerName.isEmpty()) {
            sb.append(getString(R.string.owner_label, item.ownerName)).append("\n");
        }
        if (item.ownerInn != null && !item.ownerInn.isEmpty()) {
            sb.append(getString(R.string.owner_inn_label, item.ownerInn)).append("\n");
        }
        if (item.scanDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            sb.append(getString(R.string.scanned_at_label, sdf.format(item.scanDate))).append("\n");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.code_info_title))
            .setMessage(sb.toString())
            .setPositiveButton(getString(R.string.code_info_close), null);

        if (!documentClosed) {
            builder.setNegativeButton(getString(R.string.delete_button), (dialog, which) -> confirmDeleteCode(item));
        }
        builder.show();
    }

    /**
     * Maps known status codes to localised text. Any other value is shown as it is, and null or
     * blank becomes "-".
     */
    private String formatStatus(String status) {
        if (status == null || status.trim().isEmpty()) return "-";
        switch (status) {
            case "EMITTED": return getString(R.string.status_emitted);
            case "INTRODUCED": return getString(R.string.status_introduced);
            case "APPLIED": return getString(R.string.status_applied);
            case "WITHDRAWN": return getString(R.string.status_withdrawn);
            case "RETIRED": return getString(R.string.status_retired);
            case "APPLIED_NOT_PAID": return getString(R.string.status_applied_not_paid);
            case "OWN_USE_EXCISE": return getString(R.string.status_own_use_excise);
            case "DESTRUCTION": return getString(R.string.status_destruction);
            case "WRITTEN_OFF": return getString(R.string.status_written_off);
            case "DAMAGE_LOSS": return getString(R.string.status_damage_loss);
            case "DISAGGREGATED": return getString(R.string.status_disaggregated);
            case "OTHER": return getString(R.string.status_other);
            case "QA_SAMPLES": return getString(R.string.status_qa_samples);
            case "DEMO_SAMPLES": return getString(R.string.status_demo_samples);
            case "COMPLAINTS": return getString(R.string.status_complaints);
            case "PRODUCT_TESTING": return getString(R.string.status_product_testing);
            case "PRODUCT_RECALL": return getString(R.string.status_product_recall);
            case "LIQUIDATION": return getString(R.string.status_liquidation);
            case "INTRODUCED_RETURNED": return getString(R.string.status_introduced_returned);
            case "EXPIRY": return getString(R.string.status_expiry);
            case "DEFECT": return getString(R.string.status_defect);
            case "CONFISCATION": return getString(R.string.status_confiscation);
            case "DISAGGREGATION": return getString(R.string.status_disaggregation);
            default: return status;
        }
    }

    /**
     * Turns null or blank values into "-" for the details dialog.
     */
    private String nonNull(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }

    /**
     * Prefers packageType and falls back to generalPackageType. Example: packageType " " with
     * generalPackageType "X" returns "X". When both are blank, null is returned.
     */
    private String resolvePackageType(CheckCodesResponse.CodeInfo ci) {
        if (ci == null) return null;
        if (ci.packageType != null && !ci.packageType.trim().isEmpty()) return ci.packageType;
        if (ci.generalPackageType != null && !ci.generalPackageType.trim().isEmpty()) return ci.generalPackageType;
        return null;
    }

    /**
     * Blocked for a closed document and for items with no code. The dialog shows the code in
     * forDisplay form.
     */
    private void confirmDeleteCode(ScannedItem item) {
        // Удаление недоступно в закрытом документе
        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_delete_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        if (item == null || item.code == null || item.code.trim().isEmpty()) return;
        // пользователь видит маску GS вместо невидимого control-символа
        String codeDisplay = KizValidator.forDisplay(item.code);
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_code_title))
            .setMessage(getString(R.string.delete_code_from_doc_message, codeDisplay))
            .setPositiveButton(getString(R.string.delete_button), (dialog, which) -> deleteCodeFromDocument(item.code))
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * Unlike processDeleteCode, the database is updated first and the counter is then set from the
     * stored count, not decremented. The set and list change only after the row is gone.
     */
    private void deleteCodeFromDocument(String code) {
        if (documentClosed) {
            runOnUiThread(() -> Toast.makeText(this, getString(R.string.document_closed_delete_unavailable), Toast.LENGTH_SHORT).show());
            return;
        }
        new Thread(() -> {
            try {
                deleteStoredCode(code);
                int count = storedCount();
                LocalDocument doc = database.localDocumentDao().getDocumentById(localDocumentId);
                if (doc != null) {
                    doc.codesCount = count;
                    database.localDocumentDao().update(doc);
                }

                runOnUiThread(() -> {
                    existingCodes.remove(code);
                    totalCodesCount = count;
                    codesAdapter.removeItemByCode(code);
                    updateUI();
                    Toast.makeText(ScannerActivity.this, getString(R.string.code_deleted), Toast.LENGTH_SHORT).show();
                });

                syncDocumentSnapshotAfterDelete();
            } catch (Exception e) {
                Log.e(TAG, "deleteCodeFromDocument failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.delete_code_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * The selection is captured when the dialog is built, and that same list is deleted on
     * confirm.
     */
    private void confirmDeleteSelected() {
        List<ScannedItem> selected = codesAdapter.getSelectedItems();
        if (selected.isEmpty()) return;

        // Удаление недоступно в закрытом документе
        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_delete_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_selected_codes_title))
            .setMessage(getString(R.string.codes_to_delete_count, selected.size()))
            .setPositiveButton(getString(R.string.delete_button), (dialog, which) -> deleteSelectedCodes(selected))
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * Deletes each selected code by value, then writes the fresh stored count to the document. The
     * set, counter and selection mode are updated together on the UI thread.
     */
    private void deleteSelectedCodes(List<ScannedItem> selected) {
        new Thread(() -> {
            try {
                for (ScannedItem item : selected) {
                    deleteStoredCode(item.code);
                }
                int count = storedCount();
                LocalDocument doc = database.localDocumentDao().getDocumentById(localDocumentId);
                if (doc != null) {
                    doc.codesCount = count;
                    database.localDocumentDao().update(doc);
                }
                runOnUiThread(() -> {
                    for (ScannedItem item : selected) existingCodes.remove(item.code);
                    totalCodesCount = count;
                    codesAdapter.removeItems(selected);
                    codesAdapter.setSelectionMode(false);
                    updateUI();
                    Toast.makeText(this, getString(R.string.codes_deleted_count, selected.size()), Toast.LENGTH_SHORT).show();
                });

                syncDocumentSnapshotAfterDelete();
            } catch (Exception e) {
                Log.e(TAG, "deleteSelectedCodes failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.delete_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Does nothing without a server id or authorisation. Otherwise it sends the full list of local
     * codes in "replace" mode. On success the rows are marked synced and a general SyncManager
     * sync runs. Failures are only logged.
     */
    private void syncDocumentSnapshotAfterDelete() {
        if (serverDocumentId == null || serverDocumentId.isEmpty() || !prefsHelper.isAuthorized()) return;
        new Thread(() -> {
            try {
                List<ScannedItem> items = database.scannedItemDao().getItemsByDocument(localDocumentId);
                List<String> codes = new ArrayList<>();
                for (ScannedItem item : items) {
                    if (item.code != null && !item.code.trim().isEmpty()) codes.add(item.code);
                }
                // Пустой снимок на сервер не отправляем.
                if (codes.isEmpty()) {
                    Log.w(TAG, "syncDocumentSnapshotAfterDelete: no local codes left, skip saveDocument (codes empty)");
                    return;
                }
                initApiClient();
                Response<com.ralbeto.network.models.SaveDocumentResponse> response = ApiClient.getApiService()
                    .saveDocument(new com.ralbeto.network.models.SaveDocumentRequest(serverDocumentId, "replace", codes))
                    .execute();
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    database.scannedItemDao().markAllSyncedByDocument(localDocumentId);
                    Log.w(TAG, "syncDocumentSnapshotAfterDelete: snapshot sent, codes=" + codes.size());
                    // Запускаем общую синхронизацию после отправки снимка.
                    new SyncManager(this).sync();
                } else {
                    String errBody = "";
                    try { if (response.errorBody() != null) errBody = response.errorBody().string(); } catch (Exception ignored) {}
                    Log.w(TAG, "syncDocumentSnapshotAfterDelete failed: code=" + response.code() + " body=" + errBody);
                }
            } catch (Exception e) {
                Log.w(TAG, "syncDocumentSnapshotAfterDelete exception: " + e.getMessage());
            }
        }).start();
    }

    // ─── Duplicate warning ───────────────────────────────────────────

    private void showDuplicateWarning() {
        if (duplicateWarningText == null) return;
        duplicateWarningText.setText(getString(R.string.code_already_scanned));
        duplicateWarningText.setVisibility(View.VISIBLE);

        // Сбрасываем предыдущий таймер, чтобы при быстрых дублях
        // предупреждение не скрылось раньше времени
        uiHandler.removeCallbacks(hideDuplicateWarningRunnable);
        uiHandler.postDelayed(hideDuplicateWarningRunnable, 2000);
    }

    /**
     * The error beep plays on the alarm stream for 280 ms and is released at 330 ms. If the tone
     * fails, the cached alarm or notification ringtone plays and is stopped after 500 ms. The
     * error vibration lasts 220 ms, compared with 50 ms for a success.
     */
    private void playDuplicateErrorFeedback() {
        if (prefsHelper.isSoundEnabled()) {
            boolean playedToneError = false;
            try {
                android.media.ToneGenerator toneGenerator =
                    new android.media.ToneGenerator(android.media.AudioManager.STREAM_ALARM, 100);
                toneGenerator.startTone(android.media.ToneGenerator.TONE_PROP_NACK, 280);
                uiHandler.postDelayed(toneGenerator::release, 330);
                playedToneError = true;
            } catch (Exception e) {
                Log.w(TAG, "ToneGenerator error for duplicate warning", e);
            }

            if (!playedToneError) {
                try {
                    if (duplicateErrorRingtone == null) {
                        Uri uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM);
                        if (uri == null) {
                            uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
                        }
                        if (uri != null) {
                            duplicateErrorRingtone = android.media.RingtoneManager.getRingtone(this, uri);
                        }
                    }
                    if (duplicateErrorRingtone != null) {
                        duplicateErrorRingtone.play();
                        uiHandler.postDelayed(() -> {
                            try {
                                if (duplicateErrorRingtone != null && duplicateErrorRingtone.isPlaying()) {
                                    duplicateErrorRingtone.stop();
                                }
                            } catch (Exception ignored) {}
                        }, 500);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Ringtone fallback error for duplicate warning", e);
                }
            }
        }
        if (prefsHelper.isVibrationEnabled()) {
            try {
                android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(220);
                }
            } catch (Exception ignored) {}
        }
    }

    // ─── Validation ──────────────────────────────────────────────────

    private boolean isValidCode(String code) {
        if (code == null) return false;
        // Код может начинаться с символа GS (0x1D) или è (0xE8) — отбрасываем его при проверке
        if (!code.isEmpty() && (code.charAt(0) == '\u001D' || code.charAt(0) == '\u00E8')) {
            code = code.substring(1);
        }
        if (isValidSSCC(code)) return true;
        if (code.startsWith("AAAA") && code.length() >= 25) return true;
        if (code.startsWith("01") && code.length() >= 28) return true;
        return false;
    }

    /**
     * Cheap length check first, then the digits-only pattern. Example: 19 digits pass, while 18
     * characters containing a letter fail.
     */
    private boolean isValidSSCC(String code) {
        if (code == null || code.length() < 18 || code.length() > 20) return false;
        return code.matches("^\\d{18,20}$");
    }
}
