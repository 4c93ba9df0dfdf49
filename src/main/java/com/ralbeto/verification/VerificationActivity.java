/*
 * Checks scanned marking codes against one document's code list stored in the local database, and
 * keeps the running tally, the list of results and the document's closed state on screen. Codes
 * arrive from four sources: the hardware-scanner helper, the clipboard helper on TSD devices,
 * keyboard-wedge key events collected in a buffer, and camera results returned to
 * onActivityResult. All four end in processScannedCode, which checks the format and then, on the
 * single SCAN_EXECUTOR thread, classifies the code as matched, not_found or duplicate, stores a
 * result row and posts the screen update. loadDocumentData rebuilds the in-memory sets and
 * counters from the database on that same executor, so it never interleaves with a scan or a
 * delete. Results can be exported as CSV, and the document can be closed on the server after its
 * results are pushed. Once it is closed, every further scan is refused.
 */
package com.ralbeto.verification;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.VerificationCode;
import com.ralbeto.database.VerificationDocument;
import com.ralbeto.database.VerificationScanResult;
import com.ralbeto.scanner.CameraScanActivity;
import com.ralbeto.scanner.ClipboardScanHelper;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.PreferencesHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Экран сверки маркировочных кодов.
 * Показывает прогресс сверки, отсканированные коды и кнопки действий.
 */
public class VerificationActivity extends AppCompatActivity {

    private static final String TAG = "VerificationActivity";
    /**
     * Request codes that tell the permission callback and the three activity results apart in
     * onRequestPermissionsResult and onActivityResult, so each value must stay distinct.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 4001;
    private static final int REQUEST_CAMERA_SCAN = 4002;
    private static final int REQUEST_CAMERA_BATCH_SCAN = 4003;
    private static final int REQUEST_SAVE_FILE = 4004;
    /**
     * Key events that arrive within 300 ms of a scanner-helper or clipboard scan are classed as
     * scanner output by isScannerKeyEvent, so they never fire a digit hotkey.
     */
    private static final long SCAN_KEY_IGNORE_MS = 300;
    /**
     * Two key-downs closer together than 80 ms count as part of a burst; three consecutive burst
     * presses (RAPID_KEY_COUNT_THRESHOLD) mark the typing as a scanner rather than a person.
     */
    private static final long RAPID_KEY_THRESHOLD_MS = 80;
    private static final int RAPID_KEY_COUNT_THRESHOLD = 3;
    /**
     * If more than 500 ms pass after the last buffered character, the partial keyboard scan is
     * discarded, so a stray key does not join the next code.
     */
    private static final long KEYBOARD_SCAN_BUFFER_RESET_MS = 500;
    /**
     * While the buffer is not empty and the last buffered key came no more than 120 ms ago, keys
     * without a character are still swallowed by the tail of handleKeyboardScanEvent.
     */
    private static final long KEYBOARD_SCAN_INTERKEY_MS = 120;

    private AppDatabase database;
    private PreferencesHelper prefsHelper;
    private HardwareScannerHelper hwScanner;
    /**
     * Created only on TSD devices in onCreate and null on other devices, which is why onResume and
     * onPause check it for null.
     */
    @Nullable private ClipboardScanHelper clipboardScanner;
    /**
     * Read from preferences at start and written back by toggleCameraMode. It decides whether
     * launchCameraScanner asks for a batch result or a single result.
     */
    private boolean cameraBatchMode;

    /**
     * Local database id taken from the intent extra. It is -1 when the extra is missing, and every
     * DAO call in this screen is keyed by it.
     */
    private long documentId;
    private String documentName;
    /**
     * Set by loadDocumentState from the stored document. While it is null or empty, the close
     * button stays hidden and pushScanResults returns without sending anything. It is also sent
     * with every checkCodes request.
     */
    private String serverId;

    /**
     * Raw texts of the document's codes, refilled by loadDocumentData. Matching scans uses the
     * normalized map declared next, not this set.
     */
    private final java.util.Set<String> documentCodes = new java.util.HashSet<>();
    // Нормализованный ключ → оригинальный код из списка документа.
    private final java.util.Map<String, String> documentCodesNormalizedToOriginal =
            new java.util.HashMap<>();
    /**
     * Normalized keys of every stored scan result for this document, of any result type. A new
     * scan whose key is already here is recorded as a duplicate. Rebuilt by loadDocumentData and
     * added to by processScannedCode.
     */
    private final java.util.Set<String> alreadyScannedCodes = new java.util.HashSet<>();
    /**
     * Counters read by updateProgress, updateVisibility and the close-button rule. totalDocCodes
     * is the size of the document list; the other three count stored results by type. They change
     * on SCAN_EXECUTOR and are read on the UI thread.
     */
    private int totalDocCodes = 0;
    private int matchedCount = 0;
    private int notFoundCount = 0;
    private int duplicateCount = 0;
    /**
     * When true, showScanFeedback still changes the banner but plays no beep and no vibration.
     * onActivityResult sets it only around a camera batch loop.
     */
    private boolean suppressScanFeedback = false;
    /**
     * Loads, scans and deletes run one at a time and in order on this thread, so the scanned set,
     * the code map and the counters are never changed from two threads at once.
     */
    private static final java.util.concurrent.ExecutorService SCAN_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    private TextView documentNameText;
    private TextView progressText;
    private TextView statusBanner;
    private Button showRemainingButton;
    private Button downloadButton;
    private LinearLayout cameraControlsLayout;
    private Button cameraScanButton;
    private android.widget.ImageButton cameraModeToggleButton;
    private Button backButton;
    private RecyclerView codesRecyclerView;
    private TextView emptyCodesText;
    private Button closeDocumentButton;
    private Button refreshStatusButton;
    private VerificationCodesAdapter codesAdapter;

    // Контекстное кнопочное действие (множественное удаление)
    private LinearLayout selectionActionsLayout;
    private Button deleteSelectedButton;
    private Button cancelSelectionButton;

    /**
     * Set only by setDocumentClosed. Once it is true, processScannedCode rejects each scan with a
     * toast, the camera controls stay hidden, and updateCloseButtonVisibility keeps the close
     * button gone.
     */
    private boolean documentClosed = false;

    // Статус-бар: последнее сканирование
    private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    // Состояние для распознавания ввода сканера через клавиатуру
    private volatile long lastScanBroadcastTime = 0;
    /**
     * Timing state for the burst rule in isScannerKeyEvent: the time of the previous key-down and
     * the length of the current burst.
     */
    private long lastKeyDownTime = 0;
    private int rapidKeyCount = 0;
    /**
     * Characters of a keyboard-wedge scan, collected until Enter or a newline submits them.
     * lastKeyboardScanKeyTime marks the last accepted character and drives both the 500 ms reset
     * and the 120 ms swallow window.
     */
    private final StringBuilder keyboardScanBuffer = new StringBuilder();
    private long lastKeyboardScanKeyTime = 0;

    /**
     * Decided once in onCreate. On such devices the action buttons are made unfocusable, the
     * layout is compacted, the clipboard helper is created and the camera menu item can appear.
     */
    private boolean isTsdDevice;
    private boolean hasCamera;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleHelper.applyLocale becomes the base context, so every
        // resource and string this activity loads comes through it.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        // Запрет системной клавиатуры
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        prefsHelper = new PreferencesHelper(this);
        cameraBatchMode = prefsHelper.isCameraBatchMode();
        database = AppDatabase.getInstance(this);
        // With no extra the default is -1, and the loads below then query with that id.
        documentId = getIntent().getLongExtra("documentId", -1);
        documentName = getIntent().getStringExtra("documentName");

        documentNameText = findViewById(R.id.documentNameText);
        progressText = findViewById(R.id.progressText);
        statusBanner = findViewById(R.id.statusBanner);
        showRemainingButton = findViewById(R.id.showRemainingButton);
        downloadButton = findViewById(R.id.downloadButton);
        cameraControlsLayout = findViewById(R.id.cameraControlsLayout);
        cameraScanButton = findViewById(R.id.cameraScanButton);
        cameraModeToggleButton = findViewById(R.id.cameraModeToggleButton);
        backButton = findViewById(R.id.backButton);
        codesRecyclerView = findViewById(R.id.codesRecyclerView);
        emptyCodesText = findViewById(R.id.emptyCodesText);
        selectionActionsLayout = findViewById(R.id.selectionActionsLayout);
        deleteSelectedButton = findViewById(R.id.deleteSelectedButton);
        cancelSelectionButton = findViewById(R.id.cancelSelectionButton);

        if (documentName != null) {
            documentNameText.setText(documentName);
        }

        // RecyclerView
        codesAdapter = new VerificationCodesAdapter();
        codesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        codesRecyclerView.setAdapter(codesAdapter);

        // The adapter reports changes to selection mode and to the selection count. The bottom
        // action bar is visible only while selection mode is on, and the delete button shows the
        // current count.
        codesAdapter.setSelectionModeListener(new VerificationCodesAdapter.SelectionModeListener() {
            @Override
            public void onSelectionModeChanged(boolean active) {
                selectionActionsLayout.setVisibility(active ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onSelectionCountChanged(int count) {
                deleteSelectedButton.setText(getString(R.string.delete_selected_count, count));
            }
        });

        deleteSelectedButton.setOnClickListener(v -> confirmDeleteSelected());
        // Cancelling only leaves selection mode; no rows are touched.
        cancelSelectionButton.setOnClickListener(v -> codesAdapter.setSelectionMode(false));
        findViewById(R.id.selectAllButton).setOnClickListener(v -> codesAdapter.selectAll());

        // Камера: только при наличии физической камеры.
        isTsdDevice = HardwareScannerHelper.isLikelyTsdDevice(this);
        hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        // onResume repeats this call, so a camera preference changed on another screen takes
        // effect when the user comes back.
        updateCameraControlsVisibility();
        cameraScanButton.setOnClickListener(v -> startCameraScan());
        cameraModeToggleButton.setOnClickListener(v -> toggleCameraMode());
        updateCameraModeToggleUi();

        // Кнопка "Закрыть документ"
        closeDocumentButton = findViewById(R.id.closeDocumentButton);
        closeDocumentButton.setOnClickListener(v -> confirmCloseDocument());

        // Кнопка обновления статусов (запрашивает актуальное состояние каждого кода на сервере)
        refreshStatusButton = findViewById(R.id.refreshStatusButton);
        refreshStatusButton.setOnClickListener(v -> refreshAllStatuses());

        showRemainingButton.setOnClickListener(v -> showRemainingCodes());
        downloadButton.setOnClickListener(v -> showDownloadDialog());
        backButton.setOnClickListener(v -> finish());

        // With focus removed, a DPAD or Enter key from the scanner cannot click these buttons;
        // touch still works.
        if (isTsdDevice) {
            backButton.setFocusable(false);
            closeDocumentButton.setFocusable(false);
            downloadButton.setFocusable(false);
            showRemainingButton.setFocusable(false);
            cameraScanButton.setFocusable(false);
            cameraModeToggleButton.setFocusable(false);
            deleteSelectedButton.setFocusable(false);
            cancelSelectionButton.setFocusable(false);
        }

        // На маленьких экранах нижние кнопки плотнее, а большой сценарий остается прежним.
        applyAdaptiveMenuSizing();

        // Each decoded code first stamps lastScanBroadcastTime, so key events the scanner also
        // types shortly afterwards are classed as scanner input. Processing then moves to the UI
        // thread, because processScannedCode reads suppressScanFeedback and shows toasts.
        hwScanner = new HardwareScannerHelper(this, code -> {
            lastScanBroadcastTime = System.currentTimeMillis();
            runOnUiThread(() -> processScannedCode(code));
        });
        // Passes a 20 ms same-code window to the helper.
        hwScanner.setSameCodeDebounceMs(20);

        if (isTsdDevice) {
            // Same path as the hardware scanner: stamp the time, then process the code on the UI
            // thread.
            clipboardScanner = new ClipboardScanHelper(this, code -> {
                lastScanBroadcastTime = System.currentTimeMillis();
                runOnUiThread(() -> processScannedCode(code));
            });
        }

        // Both loads run in the background and post their results to the UI. loadDocumentData runs
        // on SCAN_EXECUTOR and loadDocumentState on its own thread. The close button depends on
        // both serverId and the counters, and both paths end in updateCloseButtonVisibility.
        loadDocumentData();
        loadDocumentState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The camera item needs a TSD device, a camera and an open document. The toggle item
        // follows isCameraScanningVisible, and its title names the current camera mode. The null
        // checks allow a menu resource without these items.
        getMenuInflater().inflate(R.menu.menu_verification_actions, menu);
        MenuItem cameraItem = menu.findItem(R.id.action_camera_scan);
        if (cameraItem != null) {
            cameraItem.setVisible(isTsdDevice && hasCamera && !documentClosed);
        }
        MenuItem toggleItem = menu.findItem(R.id.action_toggle_camera_mode);
        if (toggleItem != null) {
            toggleItem.setVisible(isCameraScanningVisible());
            toggleItem.setTitle(getString(cameraBatchMode
                    ? R.string.camera_mode_desc_batch
                    : R.string.camera_mode_desc_single));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_camera_scan) {
            startCameraScan();
            return true;
        }
        if (item.getItemId() == R.id.action_toggle_camera_mode) {
            toggleCameraMode();
            // Rebuilds the menu so the toggle item's title shows the new mode.
            invalidateOptionsMenu();
            return true;
        }
        if (item.getItemId() == R.id.action_clear_scans) {
            confirmClearScans();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Спросить подтверждение и полностью очистить результаты сканирования для
     * текущего документа. Сами коды документа не удаляются: сбрасывается только
     * отметка «отсканирован» и удаляются verification_scan_results.
     */
    private void confirmClearScans() {
        // Clearing is offered only when some scan is counted; results of unknown types do not
        // enter this total.
        int total = matchedCount + notFoundCount + duplicateCount;
        if (total == 0) {
            Toast.makeText(this, getString(R.string.no_scans), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.clear_scans_title))
                .setMessage(getString(R.string.clear_scans_message, total))
                .setPositiveButton(getString(R.string.clear_button), (d, w) -> clearAllScans())
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Deletes the result rows and resets the scanned flags on a plain thread, then reloads through
     * loadDocumentData. That reload recounts from the emptied table and empties
     * alreadyScannedCodes, so earlier codes can match again.
     */
    private void clearAllScans() {
        new Thread(() -> {
            try {
                database.verificationScanResultDao().deleteByDocument(documentId);
                database.verificationCodeDao().resetScannedByDocument(documentId);
                runOnUiThread(() -> {
                    loadDocumentData();
                    Toast.makeText(this, getString(R.string.scans_cleared), Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                Log.e(TAG, "clearAllScans failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.clear_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanner listeners are active only while the screen is in the foreground: registered here
        // and unregistered in onPause, so a paused screen does not take scans.
        prefsHelper.setLastScreen("verification");
        updateCameraControlsVisibility();
        hwScanner.register();
        if (clipboardScanner != null) clipboardScanner.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hwScanner.unregister();
        if (clipboardScanner != null) clipboardScanner.stop();
    }

    /**
     * Определяет, является ли текущее key event от сканнера штрих-кода.
     * Основной способ — временная связь с BroadcastReceiver сканнера.
     * Fallback — скорость нажатий для сканнеров без broadcast-интеграции.
     * Возвращает true если это скан (не пропускать), false если ручное нажатие.
     */
    private boolean isScannerKeyEvent() {
        // Example: keys at 0, 30 and 60 ms give burst counts 1, 2 and 3, so only the third returns
        // true. A key 200 ms later resets the count to 1. The first two keys of a burst are
        // therefore still treated as manual presses.
        long now = System.currentTimeMillis();

        // A recent helper scan wins outright, and in that case the burst counters are not updated.
        if (now - lastScanBroadcastTime < SCAN_KEY_IGNORE_MS) {
            return true;
        }

        if (now - lastKeyDownTime < RAPID_KEY_THRESHOLD_MS) {
            rapidKeyCount++;
        } else {
            rapidKeyCount = 1;
        }
        lastKeyDownTime = now;

        return rapidKeyCount >= RAPID_KEY_COUNT_THRESHOLD;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeat events go straight to default handling, so holding a key neither buffers
        // characters nor fires a hotkey again.
        if (event.getRepeatCount() > 0) return super.onKeyDown(keyCode, event);
        boolean scannerIntegrationEnabled = prefsHelper.isHandheldScannerEnabled();
        // Горячая клавиша при пустом буфере не идёт в сборщик скана
        boolean hotkeyBypass = !scannerIntegrationEnabled
                && keyboardScanBuffer.length() == 0
                && isHotkeyCode(keyCode);
        // handleKeyboardScanEvent returns true for any key that has a character, so the switch
        // below sees only keys without a character and bypassed hotkeys. 0 and 7 count as hotkeys
        // here but have no case, so they fall to default handling.
        if (!hotkeyBypass && handleKeyboardScanEvent(keyCode, event)) return true;
        // With scanner integration on, digit hotkeys are not handled at all; they are buffered
        // above, or get default handling.
        if (scannerIntegrationEnabled) {
            return super.onKeyDown(keyCode, event);
        }

        // Пропускаем навигационные нажатия сканнера
        if (isScannerKeyEvent()) {
            return super.onKeyDown(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_5:
                showRemainingCodes();
                return true;
            case KeyEvent.KEYCODE_6:
                showDownloadDialog();
                return true;
            case KeyEvent.KEYCODE_8:
                finish();
                return true;
            case KeyEvent.KEYCODE_9:
                // 9 acts only while the close button is shown, so it follows the same rule as
                // updateCloseButtonVisibility: a server id, at least one counted scan and an open
                // document.
                if (!documentClosed && closeDocumentButton.getVisibility() == View.VISIBLE) {
                    confirmCloseDocument();
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Суффикс сканера — поглощаем.
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Клавиши-суффиксы (Enter, Numpad Enter, DPAD_CENTER) перехватываются здесь:
     * при непустом буфере они завершают скан, иначе поглощаются.
     * События ACTION_MULTIPLE разбираются как набор символов скана.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Suffix keys never reach onKeyDown or a focused view. On ACTION_DOWN with buffered text,
        // Enter and Numpad Enter submit the scan through handleKeyboardScanEvent. DPAD_CENTER
        // there gets only the 120 ms rule and leaves the buffer as it is. With an empty buffer the
        // key is eaten, and the matching ACTION_UP is eaten too.
        if (event != null) {
            int keyCode = event.getKeyCode();
            boolean isScanSuffix = keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
            if (isScanSuffix) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyboardScanBuffer.length() > 0) {
                        return handleKeyboardScanEvent(keyCode, event);
                    }
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
            }
        }
        // Some input paths deliver a whole string in one ACTION_MULTIPLE event through
        // getCharacters(); it is fed into the same buffer as single keys. Events it does not
        // consume go on to default dispatch.
        if (event != null && event.getAction() == KeyEvent.ACTION_MULTIPLE
                && handleKeyboardScanCharacters(event.getCharacters())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Example: for "0104…\n" each printable character is appended, then the newline submits the
     * buffered text and clears the buffer; any text after the newline starts a new scan. Control
     * characters other than GS are dropped, and a string made only of them returns false.
     */
    private boolean handleKeyboardScanCharacters(String chars) {
        if (chars == null || chars.isEmpty()) return false;

        long now = System.currentTimeMillis();
        // A stale partial scan is dropped before this string is added to it.
        if (now - lastKeyboardScanKeyTime > KEYBOARD_SCAN_BUFFER_RESET_MS) {
            keyboardScanBuffer.setLength(0);
        }

        boolean consumed = false;
        for (int i = 0; i < chars.length(); i++) {
            char ch = chars.charAt(i);
            if (ch == '\n' || ch == '\r') {
                if (keyboardScanBuffer.length() > 0) {
                    String scanned = keyboardScanBuffer.toString();
                    keyboardScanBuffer.setLength(0);
                    // Text made only of whitespace is discarded without feedback.
                    if (!scanned.trim().isEmpty()) {
                        processScannedCode(scanned);
                    }
                }
                consumed = true;
                continue;
            }
            if (ch == '\u001D' || !Character.isISOControl(ch)) {
                keyboardScanBuffer.append(ch);
                consumed = true;
            }
        }

        // Only consumed input moves the timestamp, so ignored control characters do not keep an
        // old buffer alive.
        if (consumed) {
            lastKeyboardScanKeyTime = now;
        }
        return consumed;
    }

    /**
     * The stale-buffer reset runs first. Example: if the last character came 600 ms ago, the
     * buffer is emptied, and a following Enter returns false instead of submitting the old text.
     */
    private boolean handleKeyboardScanEvent(int keyCode, KeyEvent event) {
        long now = System.currentTimeMillis();
        if (now - lastKeyboardScanKeyTime > KEYBOARD_SCAN_BUFFER_RESET_MS) {
            keyboardScanBuffer.setLength(0);
        }

        // Enter with buffered text submits it and reports the key as handled. With an empty buffer
        // it returns false, so the caller can treat it as a normal key.
        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (keyboardScanBuffer.length() > 0) {
                String scanned = keyboardScanBuffer.toString();
                keyboardScanBuffer.setLength(0);
                lastKeyboardScanKeyTime = now;
                if (!scanned.trim().isEmpty()) {
                    processScannedCode(scanned);
                }
                return true;
            }
            return false;
        }

        // getUnicodeChar applies the event's meta state, so a shifted key yields its upper-case
        // character. A result of 0 means the key produces no character.
        int unicode = event.getUnicodeChar();
        if (unicode > 0) {
            char ch = (char) unicode;
            // GS может приходить как control-char, но внутри DataMatrix это штатный разделитель.
            if (ch == '\u001D' || !Character.isISOControl(ch)) {
                keyboardScanBuffer.append(ch);
                lastKeyboardScanKeyTime = now;
                return true;
            }
        }

        // DEL edits the buffer only while a scan is being collected; with an empty buffer it falls
        // through to the check below.
        if (keyCode == KeyEvent.KEYCODE_DEL && keyboardScanBuffer.length() > 0) {
            keyboardScanBuffer.deleteCharAt(keyboardScanBuffer.length() - 1);
            lastKeyboardScanKeyTime = now;
            return true;
        }

        // Example: after a character at t=1000 ms, a key without a character at t=1100 is
        // swallowed (100 ≤ 120), while one at t=1150 is not.
        return keyboardScanBuffer.length() > 0
                && now - lastKeyboardScanKeyTime <= KEYBOARD_SCAN_INTERKEY_MS;
    }

    /**
     * Runs on SCAN_EXECUTOR, so it cannot interleave with a scan's read-then-write of the sets and
     * counters. A scan queued behind it sees the freshly rebuilt state.
     */
    private void loadDocumentData() {
        SCAN_EXECUTOR.execute(() -> {
            // Загружаем коды документа
            List<VerificationCode> docCodes = database.verificationCodeDao()
                    .getByDocument(documentId);

            documentCodes.clear();
            documentCodesNormalizedToOriginal.clear();
            for (VerificationCode code : docCodes) {
                documentCodes.add(code.code);
                // Codes that normalize to an empty key are left out of the map and can never
                // match. If two document codes normalize to the same key, the later one is kept as
                // the original.
                String key = normalizeForMatch(code.code);
                if (!key.isEmpty()) {
                    documentCodesNormalizedToOriginal.put(key, code.code);
                }
            }
            // The total counts every document row, including any whose key was empty.
            totalDocCodes = docCodes.size();

            // Загружаем уже отсканированные коды (из БД для сохранения прогресса)
            List<VerificationScanResult> scannedResults = database.verificationScanResultDao()
                    .getByDocument(documentId);
            alreadyScannedCodes.clear();
            matchedCount = 0;
            notFoundCount = 0;
            duplicateCount = 0;

            List<VerificationCodesAdapter.CodeItem> items = new ArrayList<>();
            for (VerificationScanResult result : scannedResults) {
                // Every stored result marks its key as scanned, whatever its type, so a code
                // recorded as not_found is a duplicate when scanned again.
                alreadyScannedCodes.add(normalizeForMatch(result.code));
                items.add(new VerificationCodesAdapter.CodeItem(
                        result.id, result.code, result.resultType));

                // Results of any other type are still listed but are not counted.
                if ("matched".equals(result.resultType)) {
                    matchedCount++;
                } else if ("not_found".equals(result.resultType)) {
                    notFoundCount++;
                } else if ("duplicate".equals(result.resultType)) {
                    duplicateCount++;
                }
            }

            // The adapter, progress text and visibility are updated together on the UI thread,
            // after all counters are final.
            runOnUiThread(() -> {
                codesAdapter.setItems(items);
                updateProgress();
                updateVisibility();
            });
        });
    }

    /**
     * Обработка отсканированного кода.
     */
    private void processScannedCode(String code) {
        // Scanner, clipboard and keyboard scans come through here, so the KIZ check applies to
        // them but not to camera scans.
        processScannedCode(code, false);
    }

    /**
     * Обработка отсканированного кода.
     * При fromCamera=true проверка КИЗ пропускается.
     */
    private void processScannedCode(String code, boolean fromCamera) {
        // Защита: если документ закрыт — сканирование запрещено
        if (documentClosed) {
            // The toast appears for every scan while the document is closed; nothing is stored.
            Toast.makeText(this, getString(R.string.document_closed_scan_impossible), Toast.LENGTH_SHORT).show();
            return;
        }
        if (code == null || code.trim().isEmpty()) {
            return;
        }

        final String trimmed = code.trim();
        // trim() strips a leading GS (FNC1); the KIZ check gets it back.
        final String kizCode = (code.startsWith("\u001D") ? "\u001D" : "") + trimmed;

        // Валидация: принимаем SSCC и коды, начинающиеся с "AAAA" или "01"
        if (!isValidCode(trimmed)) {
            return;
        }

        // The batch's muting is taken now: onActivityResult restores the flag before the feedback
        // below runs.
        final boolean muted = suppressScanFeedback;
        // Each scan does its DB work on the scan thread, after the scans before it; the UI update
        // is posted back when it is done.
        SCAN_EXECUTOR.execute(() -> {
            // All matching uses the normalized key; the stored row keeps the trimmed scan text.
            String normalized = normalizeForMatch(trimmed);
            final String resultType;

            // The duplicate check comes first, so a second scan of a document code counts as a
            // duplicate and does not raise matchedCount again. Within one load, matchedCount
            // therefore counts distinct matched keys.
            if (alreadyScannedCodes.contains(normalized)) {
                duplicateCount++;
                resultType = "duplicate";
            } else {
                String matchedOriginal = documentCodesNormalizedToOriginal.get(normalized);
                if (matchedOriginal != null) {
                    matchedCount++;
                    resultType = "matched";
                    // Обновляем статус кода документа на "отсканирован" (по оригинальному коду документа)
                    VerificationCode vc = database.verificationCodeDao()
                            .findByDocumentAndCode(documentId, matchedOriginal);
                    if (vc != null) {
                        vc.scanned = true;
                        database.verificationCodeDao().update(vc);
                    }
                } else {
                    notFoundCount++;
                    resultType = "not_found";
                    // Диагностика: логируем байты обоих участников сравнения,
                    // чтобы видеть точное различие.
                    Log.w(TAG, "scan not found in doc: scanned=" + dumpForLog(trimmed) +
                          " norm=" + dumpForLog(normalized) +
                          " docHas=" + documentCodesNormalizedToOriginal.size() + " entries");
                    if (!documentCodesNormalizedToOriginal.isEmpty()) {
                        // Logs only the first map entry; the loop stops after one pass.
                        for (java.util.Map.Entry<String, String> en : documentCodesNormalizedToOriginal.entrySet()) {
                            Log.w(TAG, "  example doc entry: norm=" + dumpForLog(en.getKey()) +
                                    " original=" + dumpForLog(en.getValue()));
                            break;
                        }
                    }
                }
            }

            // Added for every result type before the row is inserted, so the next queued scan of
            // the same key becomes a duplicate.
            alreadyScannedCodes.add(normalized);

            // Сохраняем результат
            VerificationScanResult scanResult = new VerificationScanResult();
            scanResult.documentId = documentId;
            scanResult.code = trimmed;
            scanResult.resultType = resultType;
            // The row id becomes the list item's id, so deleteSelectedResults can later delete
            // this exact row.
            long rowId = database.verificationScanResultDao().insert(scanResult);

            runOnUiThread(() -> {
                VerificationCodesAdapter.CodeItem item = new VerificationCodesAdapter.CodeItem(
                        rowId, trimmed, resultType);
                codesAdapter.addItem(item);

                // Статус-бар
                boolean batchFlag = suppressScanFeedback;
                suppressScanFeedback = muted;
                showScanFeedback(resultType);
                suppressScanFeedback = batchFlag;
                codesRecyclerView.scrollToPosition(0);
                updateProgress();
                updateVisibility();

                // Подтягиваем актуальный статус/номенклатуру с сервера в фоне
                checkCodeOnServer(trimmed);

                // Проверка валидности только для КИЗ (со сканнера ТСД)
                if (prefsHelper.isKizValidationEnabled() && !fromCamera
                        && !com.ralbeto.utils.KizValidator.isValidOrNotKiz(kizCode, true)) {
                    showInvalidKizAlert(trimmed);
                }

                // Проверяем завершение сверки
                if (matchedCount >= totalDocCodes && totalDocCodes > 0) {
                    showCompletionBanner();
                }
            });
        });
    }

    /**
     * Показать визуальную обратную связь на статус-баре + звук/вибрация.
     */
    private void showScanFeedback(String resultType) {
        // Only the three known types change the banner; any other type leaves it as it is but
        // still reschedules the hide.
        if ("matched".equals(resultType)) {
            statusBanner.setText(getString(R.string.code_matched));
            statusBanner.setBackgroundColor(0xFF4CAF50); // зелёный
            statusBanner.setVisibility(View.VISIBLE);
            if (!suppressScanFeedback) {
                playSuccessBeep();
            }
        } else if ("not_found".equals(resultType)) {
            statusBanner.setText(getString(R.string.code_not_in_document));
            statusBanner.setBackgroundColor(0xFFF44336); // красный
            statusBanner.setVisibility(View.VISIBLE);
            if (!suppressScanFeedback) {
                playErrorBeep();
            }
        } else if ("duplicate".equals(resultType)) {
            statusBanner.setText(getString(R.string.code_already_scanned_verification));
            statusBanner.setBackgroundColor(0xFFFF9800); // оранжевый
            statusBanner.setVisibility(View.VISIBLE);
            if (!suppressScanFeedback) {
                playErrorBeep();
            }
        }

        // Скрыть статус-бар через 3 секунды
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(() -> statusBanner.setVisibility(View.GONE), 3000);
    }

    /**
     * Alert при обнаружении "кривого" КИЗ (некорректный формат).
     */
    private void showInvalidKizAlert(String rawCode) {
        // Извлечь короткое представление кода для отображения в диалоге
        String display = com.ralbeto.utils.KizValidator.forDisplay(rawCode);
        // Only the text before the first GS is shown; without a GS the whole display string is
        // shown.
        int sep = display.indexOf('\u001D');
        String shortCode = sep >= 0 ? display.substring(0, sep) : display;

        // Plays whatever suppressScanFeedback says; this alert comes only from non-camera scans,
        // which are never muted.
        playErrorBeep();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.kiz_invalid_alert_title))
                .setMessage(getString(R.string.kiz_invalid_alert_message, shortCode))
                .setPositiveButton(getString(R.string.code_info_close), null)
                .show();
    }

    /**
     * Баннер завершения сверки.
     */
    private void showCompletionBanner() {
        // The completion banner is not hidden automatically; the next scan's feedback replaces it.
        statusBanner.setText(getString(R.string.all_codes_verified));
        statusBanner.setBackgroundColor(0xFF4CAF50); // зелёный
        statusBanner.setVisibility(View.VISIBLE);
        Toast.makeText(this, getString(R.string.verification_complete, totalDocCodes),
                Toast.LENGTH_LONG).show();
        // Отменяем автоскрытие баннера
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Двойной звуковой сигнал (совпадение).
     */
    private void playSuccessBeep() {
        try {
            // A new generator is made for each beep, at volume 100 (the top of its 0–100 range) on
            // the notification stream, with a 150 ms tone.
            android.media.ToneGenerator tg = new android.media.ToneGenerator(
                    android.media.AudioManager.STREAM_NOTIFICATION, 100);
            tg.startTone(android.media.ToneGenerator.TONE_PROP_ACK, 150);
            // Released once the tone has played, on its own Handler: the banner clears uiHandler.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(tg::release, 200);
        } catch (Exception e) {
            // Игнорируем если звук недоступен
        }
        // Вибрация на TSD-устройствах может не поддерживаться — обрабатываем исключения
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            // One 100 ms pulse; the error beep uses a two-pulse pattern instead.
            if (vibrator != null) vibrator.vibrate(100);
        } catch (Exception e) {
            // Игнорируем если вибратор недоступен
        }
    }

    /**
     * Долгий сигнал ошибки (несовпадение / дубль).
     */
    private void playErrorBeep() {
        try {
            android.media.ToneGenerator tg = new android.media.ToneGenerator(
                    android.media.AudioManager.STREAM_NOTIFICATION, 100);
            // Longer 300 ms tone than the success beep; it is released 50 ms after the tone ends.
            tg.startTone(android.media.ToneGenerator.TONE_PROP_NACK, 300);
            // Released once the tone has played, on its own Handler: the banner clears uiHandler.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(tg::release, 350);
        } catch (Exception e) {
            // Игнорируем
        }
        // Вибрация на TSD-устройствах может не поддерживаться — обрабатываем исключения
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Pattern: no delay, 100 ms on, 100 ms off, 100 ms on; -1 plays it once without
                // repeating.
                vibrator.vibrate(new long[]{0, 100, 100, 100}, -1);
            }
        } catch (Exception e) {
            // Игнорируем если вибратор недоступен
        }
    }

    /**
     * Обновить текст прогресса.
     */
    private void updateProgress() {
        // Example: 7 of 10 matched with 2 not found and no duplicates gives the base text plus the
        // not-found suffix only; a suffix is added only when its count is above zero.
        String text = getString(R.string.verified_progress, matchedCount, totalDocCodes);

        if (notFoundCount > 0) {
            text += getString(R.string.verified_count_not_found, notFoundCount);
        }
        if (duplicateCount > 0) {
            text += getString(R.string.verified_count_duplicates, duplicateCount);
        }

        progressText.setText(text);
    }

    /**
     * Обновить видимость списка/заглушки.
     */
    private void updateVisibility() {
        // Decided from the counters, not the adapter size, so rows of an unknown result type alone
        // leave the empty text showing.
        int totalScanned = matchedCount + notFoundCount + duplicateCount;
        if (totalScanned == 0) {
            codesRecyclerView.setVisibility(View.GONE);
            emptyCodesText.setVisibility(View.VISIBLE);
        } else {
            codesRecyclerView.setVisibility(View.VISIBLE);
            emptyCodesText.setVisibility(View.GONE);
        }
        updateCloseButtonVisibility();
    }

    /**
     * Показать оставшиеся неотсканированные коды (клавиша 5).
     */
    private void showRemainingCodes() {
        // Reads the scanned flags straight from the database, so it reflects the flags scans have
        // written. The total shown is the in-memory totalDocCodes.
        new Thread(() -> {
            List<VerificationCode> unscanned = database.verificationCodeDao()
                    .getUnscannedByDocument(documentId);

            runOnUiThread(() -> {
                if (unscanned.isEmpty()) {
                    Toast.makeText(this, getString(R.string.all_codes_scanned), Toast.LENGTH_SHORT).show();
                    return;
                }

                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.remaining_of_total, unscanned.size(), totalDocCodes));

                // Показываем первые 50 кодов
                int showCount = Math.min(unscanned.size(), 50);
                for (int i = 0; i < showCount; i++) {
                    sb.append(i + 1).append(". ").append(unscanned.get(i).code).append("\n");
                }
                if (unscanned.size() > 50) {
                    sb.append(getString(R.string.and_more, unscanned.size() - 50));
                }

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.unscanned_codes_title))
                        .setMessage(sb.toString())
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();
            });
        }).start();
    }

    /**
     * Выбор результатов для выгрузки (клавиша 6).
     */
    private void showDownloadDialog() {
        String[] options = {
                getString(R.string.download_option_all),
                getString(R.string.download_option_matched),
                getString(R.string.download_option_not_found),
                getString(R.string.download_option_duplicate),
                getString(R.string.download_option_remaining)
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.download_results_title))
                .setItems(options, (d, which) -> {
                    // List positions 0–4 map to the same export types as digit keys 1–5 below.
                    switch (which) {
                        case 0: downloadCodes("all"); break;
                        case 1: downloadCodes("matched"); break;
                        case 2: downloadCodes("not_found"); break;
                        case 3: downloadCodes("duplicate"); break;
                        case 4: downloadCodes("remaining"); break;
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        // Digit keys let a keypad device pick an export without touch. Only ACTION_DOWN acts, so
        // the key-up cannot trigger a second export.
        dialog.setOnKeyListener((d, kc, ke) -> {
            if (ke.getAction() != KeyEvent.ACTION_DOWN) return false;
            switch (kc) {
                case KeyEvent.KEYCODE_1: d.dismiss(); downloadCodes("all"); return true;
                case KeyEvent.KEYCODE_2: d.dismiss(); downloadCodes("matched"); return true;
                case KeyEvent.KEYCODE_3: d.dismiss(); downloadCodes("not_found"); return true;
                case KeyEvent.KEYCODE_4: d.dismiss(); downloadCodes("duplicate"); return true;
                case KeyEvent.KEYCODE_5: d.dismiss(); downloadCodes("remaining"); return true;
            }
            return false;
        });
        dialog.show();
    }

    /**
     * Формирование CSV и показ выбора: "Сохранить как файл" / "Отправить".
     */
    private void downloadCodes(String type) {
        // Builds the list off the UI thread. "all" leaves out duplicate results but keeps
        // not_found. "remaining" comes from document codes whose scanned flag is not set. An
        // unknown type returns without any feedback.
        new Thread(() -> {
            List<String> codes = new ArrayList<>();
            String fileType;

            switch (type) {
                case "matched":
                    List<VerificationScanResult> matched = database.verificationScanResultDao()
                            .getMatchedByDocument(documentId);
                    for (VerificationScanResult r : matched) {
                        codes.add(r.code);
                    }
                    fileType = "matched";
                    break;
                case "not_found":
                    List<VerificationScanResult> notFound = database.verificationScanResultDao()
                            .getNotFoundByDocument(documentId);
                    for (VerificationScanResult r : notFound) {
                        codes.add(r.code);
                    }
                    fileType = "not_found";
                    break;
                case "duplicate":
                    List<VerificationScanResult> duplicates = database.verificationScanResultDao()
                            .getDuplicatesByDocument(documentId);
                    for (VerificationScanResult r : duplicates) {
                        codes.add(r.code);
                    }
                    fileType = "duplicate";
                    break;
                case "remaining":
                    List<VerificationCode> unscanned = database.verificationCodeDao()
                            .getUnscannedByDocument(documentId);
                    for (VerificationCode vc : unscanned) {
                        codes.add(vc.code);
                    }
                    fileType = "remaining";
                    break;
                case "all":
                    List<VerificationScanResult> all = database.verificationScanResultDao()
                            .getByDocument(documentId);
                    for (VerificationScanResult r : all) {
                        if (!"duplicate".equals(r.resultType)) {
                            codes.add(r.code);
                        }
                    }
                    fileType = "all";
                    break;
                default:
                    return;
            }

            // An empty selection ends with a toast instead of a save or share dialog.
            if (codes.isEmpty()) {
                runOnUiThread(() ->
                        Toast.makeText(this, getString(R.string.no_codes_to_download), Toast.LENGTH_SHORT).show());
                return;
            }

            // Example: type "matched" gives "sverka_matched_" plus the local date and time in the
            // yyyyMMdd_HHmmss pattern, then ".csv".
            String fileName = "sverka_" + fileType + "_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".csv";

            // The dialog is built on the UI thread; the list and the name are handed over
            // unchanged.
            runOnUiThread(() -> showSaveOrShareDialog(codes, fileName));
        }).start();
    }

    /**
     * Показать диалог выбора: "Сохранить как файл" или "Отправить".
     */
    private void showSaveOrShareDialog(List<String> codes, String fileName) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.results_count, codes.size()))
                .setItems(new String[]{getString(R.string.save_to_file_option), getString(R.string.send_option)}, (d, which) -> {
                    if (which == 0) {
                        saveToFile(codes, fileName);
                    } else {
                        shareCodes(codes, fileName);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        // Keys 1 and 2 match the two list entries: save and send.
        dialog.setOnKeyListener((d, kc, ke) -> {
            if (ke.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (kc == KeyEvent.KEYCODE_1) { d.dismiss(); saveToFile(codes, fileName); return true; }
            if (kc == KeyEvent.KEYCODE_2) { d.dismiss(); shareCodes(codes, fileName); return true; }
            return false;
        });
        dialog.show();
    }

    private String pendingSaveFileName;
    private List<String> pendingSaveCodes;

    /**
     * Сохранение через SAF (ACTION_CREATE_DOCUMENT).
     * Открывает системный диалог выбора места сохранения.
     */
    private void saveToFile(List<String> codes, String fileName) {
        // Kept until onActivityResult gets REQUEST_SAVE_FILE; the codes are written only once a
        // target URI comes back.
        pendingSaveCodes = codes;
        pendingSaveFileName = fileName;
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            // If no activity handles ACTION_CREATE_DOCUMENT, startActivityForResult throws, and
            // the catch writes to the app's exports folder instead.
            startActivityForResult(intent, REQUEST_SAVE_FILE);
        } catch (Exception e) {
            Log.w(TAG, "SAF not available, falling back to the exports folder", e);
            // Fallback — прямая запись в папку приложения
            saveToExportsFolder(codes, fileName);
        }
    }

    /**
     * Прямое сохранение в папку exports приложения (fallback без SAF).
     */
    private void saveToExportsFolder(List<String> codes, String fileName) {
        new Thread(() -> {
            try {
                // Пишем во внешнюю папку файлов приложения — fallback когда SAF недоступен
                File exportDir = new File(getExternalFilesDir(null), "exports");
                if (!exportDir.exists()) exportDir.mkdirs();

                File file = new File(exportDir, fileName);
                // One code per line, with no header and no quoting, written by FileWriter in the
                // platform default charset.
                java.io.FileWriter writer = new java.io.FileWriter(file);
                for (String code : codes) {
                    writer.write(code + "\n");
                }
                writer.close();

                runOnUiThread(() ->
                        Toast.makeText(this,
                                getString(R.string.saved_path, file.getAbsolutePath(), codes.size()),
                                Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                Log.e(TAG, "Error saving CSV", e);
                runOnUiThread(() ->
                        Toast.makeText(this, getString(R.string.save_error_msg, e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Запись CSV контента в файл по URI (из SAF).
     */
    private void writeCodesToCsv(android.net.Uri uri, List<String> codes) {
        new Thread(() -> {
            try {
                // openOutputStream may return null; that case shows a toast and writes nothing.
                java.io.OutputStream os = getContentResolver().openOutputStream(uri);
                if (os == null) {
                    runOnUiThread(() ->
                            Toast.makeText(this, getString(R.string.open_file_error), Toast.LENGTH_SHORT).show());
                    return;
                }

                for (String code : codes) {
                    // Same format as the folder export: one code per line, encoded with getBytes()
                    // in the default charset.
                    os.write((code + "\n").getBytes());
                }
                os.close();

                runOnUiThread(() ->
                        Toast.makeText(this, getString(R.string.saved_count, codes.size()), Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                Log.e(TAG, "Error writing CSV", e);
                runOnUiThread(() ->
                        Toast.makeText(this, getString(R.string.save_error_msg, e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Отправка CSV-файла через Share-intent.
     */
    private void shareCodes(List<String> codes, String fileName) {
        new Thread(() -> {
            try {
                // The file is written to cache/shared and exposed through a content URI rather
                // than a file path.
                File cacheDir = new File(getCacheDir(), "shared");
                if (!cacheDir.exists()) cacheDir.mkdirs();

                File file = new File(cacheDir, fileName);
                java.io.FileWriter writer = new java.io.FileWriter(file);
                for (String code : codes) {
                    writer.write(code + "\n");
                }
                writer.close();

                // The authority must equal the FileProvider authority declared in the manifest;
                // otherwise getUriForFile throws and the catch shows the error toast.
                android.net.Uri fileUri = androidx.core.content.FileProvider.getUriForFile(
                        this, getPackageName() + ".fileprovider", file);

                runOnUiThread(() -> {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/csv");
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.verification_subject, documentName));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.verification_results_text, codes.size()));
                    // Lets the receiving app read the content URI it is given.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, getString(R.string.share_results_chooser)));
                });

            } catch (Exception e) {
                Log.e(TAG, "Error sharing", e);
                runOnUiThread(() ->
                        Toast.makeText(this, getString(R.string.error_msg_prefix, e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Запуск сканирования камерой.
     */
    private void startCameraScan() {
        // Checks the preference first, then the permission. Without the permission, the launch
        // waits for onRequestPermissionsResult.
        if (!prefsHelper.isCameraScanningEnabled()) {
            Toast.makeText(this, getString(R.string.camera_scan_disabled), Toast.LENGTH_SHORT).show();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
            return;
        }
        launchCameraScanner(cameraBatchMode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or empty permission result does nothing.
        if (requestCode == REQUEST_CAMERA_PERMISSION
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCameraScanner(cameraBatchMode);
        }
    }

    private void toggleCameraMode() {
        // Saved at once, so the mode survives a restart and is used by the next launch.
        cameraBatchMode = !cameraBatchMode;
        prefsHelper.setCameraBatchMode(cameraBatchMode);
        updateCameraModeToggleUi();
        Toast.makeText(this,
                getString(cameraBatchMode ? R.string.camera_mode_batch
                        : R.string.camera_mode_single),
                Toast.LENGTH_SHORT).show();
    }

    private void updateCameraModeToggleUi() {
        if (cameraModeToggleButton == null) return;
        cameraModeToggleButton.setImageResource(cameraBatchMode
                ? android.R.drawable.ic_menu_sort_by_size
                : android.R.drawable.ic_menu_crop);
        cameraModeToggleButton.setContentDescription(getString(
                cameraBatchMode ? R.string.camera_mode_desc_batch : R.string.camera_mode_desc_single));
    }

    private boolean isCameraScanningVisible() {
        // All three must hold: a camera, the preference, and an open document.
        return hasCamera && prefsHelper.isCameraScanningEnabled() && !documentClosed;
    }

    private void updateCameraControlsVisibility() {
        if (cameraControlsLayout == null) return;
        cameraControlsLayout.setVisibility(isCameraScanningVisible() ? View.VISIBLE : View.GONE);
    }

    private void applyAdaptiveMenuSizing() {
        // A value of 0 means the dimension is undefined, so zero is ignored. Example: a 360×640 dp
        // phone is compact (height ≤ 700) but not very compact (height > 560, width > 340). A TSD
        // device is always very compact.
        int heightDp = getResources().getConfiguration().screenHeightDp;
        int widthDp = getResources().getConfiguration().screenWidthDp;
        boolean compact = isTsdDevice
                || (heightDp > 0 && heightDp <= 700)
                || (widthDp > 0 && widthDp <= 400);
        if (!compact) return;

        boolean veryCompact = isTsdDevice
                || (heightDp > 0 && heightDp <= 560)
                || (widthDp > 0 && widthDp <= 340);

        setCompactButton(showRemainingButton, veryCompact);
        setCompactButton(downloadButton, veryCompact);
        setCompactButton(cameraScanButton, veryCompact);
        setCompactButton(closeDocumentButton, veryCompact);
        setCompactButton(backButton, veryCompact);

        TextView cameraModeHintText = findViewById(R.id.cameraModeHintText);
        if (cameraModeHintText != null) {
            cameraModeHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, veryCompact ? 9f : 10f);
            // In very compact layouts the hint is hidden, so its text size matters only in the
            // compact case.
            cameraModeHintText.setVisibility(veryCompact ? View.GONE : View.VISIBLE);
        }

        if (cameraModeToggleButton != null) {
            ViewGroup.LayoutParams lp = cameraModeToggleButton.getLayoutParams();
            // The toggle becomes a square of 32 or 36 dp.
            int size = dp(veryCompact ? 32 : 36);
            lp.width = size;
            lp.height = size;
            cameraModeToggleButton.setLayoutParams(lp);
        }
    }

    private void setCompactButton(@Nullable Button button, boolean veryCompact) {
        if (button == null) return;
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, veryCompact ? 11f : 12f);
        int topPadding = dp(veryCompact ? 6 : 8);
        int bottomPadding = dp(veryCompact ? 6 : 8);
        button.setPadding(button.getPaddingLeft(), topPadding,
                button.getPaddingRight(), bottomPadding);
        // Both minimums are zeroed because TextView and View each keep their own minimum height;
        // otherwise the smaller padding would not shrink the button.
        button.setMinHeight(0);
        button.setMinimumHeight(0);

        ViewGroup.LayoutParams lp = button.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
            // The top margin is only ever lowered, never raised.
            margin.topMargin = Math.min(margin.topMargin, dp(veryCompact ? 2 : 4));
            button.setLayoutParams(margin);
        }
        // Only fixed heights (above 0) are capped; MATCH_PARENT and WRAP_CONTENT are negative
        // constants and are left alone.
        if (lp != null && lp.height > 0) {
            lp.height = Math.min(lp.height, dp(veryCompact ? 38 : 42));
            button.setLayoutParams(lp);
        }
    }

    private int dp(int value) {
        // The cast truncates toward zero. Example: 36 dp at density 2.75 gives 99 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void launchCameraScanner(boolean batchMode) {
        Intent intent = new Intent(this, CameraScanActivity.class);
        // В модуле сверки сканируют коды маркировки (DataMatrix),
        // поэтому QR-only выключен.
        intent.putExtra("qrOnly", false);
        // The prompt text and two flags go to CameraScanActivity; qrOnly is false here, so that
        // activity is not limited to QR codes.
        intent.putExtra("prompt", getString(R.string.point_camera_at_code));
        // Дополнительная проверка на стороне обработки (CameraScanActivity).
        intent.putExtra("validateAggregation", true);
        if (batchMode) {
            intent.putExtra("batchMode", true);
            startActivityForResult(intent, REQUEST_CAMERA_BATCH_SCAN);
        } else {
            startActivityForResult(intent, REQUEST_CAMERA_SCAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A single camera result is trimmed again and passed with fromCamera=true; an empty result
        // is ignored.
        if (requestCode == REQUEST_CAMERA_SCAN && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("scanResult");
            if (code != null && !code.trim().isEmpty()) {
                processScannedCode(code.trim(), true); // fromCamera=true — пропускаем проверку КИЗ
            }
        }
        if (requestCode == REQUEST_CAMERA_BATCH_SCAN && resultCode == RESULT_OK && data != null) {
            String[] batchResults = data.getStringArrayExtra("batchResults");
            if (batchResults != null) {
                // Each call in the loop captures muted=true before queuing its work, so every
                // batch scan is silent. finally restores the flag even if a call throws. The toast
                // counts all returned entries, including empty ones that were skipped.
                boolean prevSuppression = suppressScanFeedback;
                suppressScanFeedback = true;
                try {
                    for (String c : batchResults) {
                        if (c != null && !c.trim().isEmpty()) {
                            processScannedCode(c.trim(), true); // batch — тоже камера, пропускаем проверку КИЗ
                        }
                    }
                } finally {
                    suppressScanFeedback = prevSuppression;
                }
                Toast.makeText(this,
                        getString(R.string.batch_codes_processed, batchResults.length),
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Writes the codes stored by saveToFile to the chosen URI, then clears the pending state
        // so a later result cannot write them again.
        if (requestCode == REQUEST_SAVE_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            if (pendingSaveCodes != null) {
                writeCodesToCsv(data.getData(), pendingSaveCodes);
                pendingSaveCodes = null;
                pendingSaveFileName = null;
            }
        } else if (requestCode == REQUEST_SAVE_FILE && resultCode != RESULT_OK) {
            // Пользователь отменил — сбрасываем pending данные
            pendingSaveCodes = null;
            pendingSaveFileName = null;
        }
    }

    // ===== Множественное удаление =====

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only a second press leaves the screen.
        if (codesAdapter.isSelectionMode()) {
            codesAdapter.setSelectionMode(false);
            return;
        }
        super.onBackPressed();
    }

    private void confirmDeleteSelected() {
        // The selection is read when the dialog opens; that list is what gets deleted if the user
        // confirms.
        List<VerificationCodesAdapter.CodeItem> selected = codesAdapter.getSelectedItems();
        if (selected.isEmpty()) return;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_title))
                .setMessage(getString(R.string.delete_scan_results, selected.size()))
                .setPositiveButton(getString(R.string.delete_button),
                        (d, w) -> deleteSelectedResults(selected))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void deleteSelectedResults(List<VerificationCodesAdapter.CodeItem> selected) {
        // Runs on SCAN_EXECUTOR so the counter changes cannot interleave with a scan. The
        // decrements keep the counters right for any scan queued before the reload;
        // loadDocumentData, queued afterwards, then recounts everything from the database.
        SCAN_EXECUTOR.execute(() -> {
            try {
                for (VerificationCodesAdapter.CodeItem item : selected) {
                    Log.d(TAG, "Deleting scan result id=" + item.id + " code=" + item.code);
                    database.verificationScanResultDao().deleteById(item.id);

                    // Обновить счётчики + сбросить статус сканирования кода
                    if ("matched".equals(item.resultType)) {
                        matchedCount--;
                        // Сбрасываем scanned в verification_codes, чтобы код
                        // не считался отсканированным после удаления результата.
                        // The flag sits on the document's original text, as in processScannedCode.
                        String original = documentCodesNormalizedToOriginal.get(normalizeForMatch(item.code));
                        VerificationCode vc = original == null ? null : database.verificationCodeDao()
                                .findByDocumentAndCode(documentId, original);
                        if (vc != null) {
                            vc.scanned = false;
                            database.verificationCodeDao().update(vc);
                        }
                    } else if ("not_found".equals(item.resultType)) {
                        notFoundCount--;
                    } else if ("duplicate".equals(item.resultType)) {
                        duplicateCount--;
                    }
                    alreadyScannedCodes.remove(item.code);
                }

                runOnUiThread(() -> {
                    // Selection mode ends before the reload, so the rebuilt list is not in
                    // selection mode.
                    codesAdapter.setSelectionMode(false);
                    // Полная перезагрузка данных из БД — гарантирует что
                    // счётчики, progress и список всегда актуальны
                    loadDocumentData();
                    Toast.makeText(this, getString(R.string.deleted_count, selected.size()), Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                Log.e(TAG, "deleteSelectedResults failed", e);
                runOnUiThread(() ->
                        Toast.makeText(this, getString(R.string.delete_error) + ": " + e.getMessage(),
                                Toast.LENGTH_LONG).show());
            }
        });
    }

    // ===== Закрытие документа =====

    /**
     * Загрузить состояние документа (closed / open) из БД.
     */
    private void loadDocumentState() {
        // serverId is set on this thread before the UI update is posted, so
        // updateCloseButtonVisibility sees it. If the document row is missing, nothing changes.
        new Thread(() -> {
            VerificationDocument doc = database.verificationDocumentDao().getById(documentId);
            if (doc != null) {
                serverId = doc.serverId;
                boolean isClosed = doc.isClosed();
                runOnUiThread(() -> {
                    if (isClosed) {
                        setDocumentClosed();
                    } else {
                        updateCloseButtonVisibility();
                    }
                });
            }
        }).start();
    }

    /**
     * Показать/скрыть кнопку "Закрыть документ".
     * Доступна только при наличии serverId и отсканированных кодов.
     */
    private void updateCloseButtonVisibility() {
        if (documentClosed) {
            closeDocumentButton.setVisibility(View.GONE);
            return;
        }
        // Example: a server id and 3 counted scans show the button; with no server id, or with no
        // counted scans, it stays hidden.
        int total = matchedCount + notFoundCount + duplicateCount;
        boolean canClose = serverId != null && !serverId.isEmpty() && total > 0;
        closeDocumentButton.setVisibility(canClose ? View.VISIBLE : View.GONE);
    }

    /**
     * Подтверждение закрытия документа.
     */
    private void confirmCloseDocument() {
        // Besides the buttons, key 1 confirms and key 8 cancels; only ACTION_DOWN acts.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.close_document_title))
                .setMessage(getString(R.string.close_document_scanner_message))
                .setPositiveButton(getString(R.string.yes_key), (dialog, which) -> closeDocumentOnServer())
                .setNegativeButton(getString(R.string.no_key), null)
                .setOnKeyListener((dialog, keyCode, event) -> {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode == KeyEvent.KEYCODE_1) {
                        dialog.dismiss();
                        closeDocumentOnServer();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_8) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                })
                .show();
    }

    /**
     * Закрыть документ на сервере.
     * Перед закрытием все результаты сканирования отправляются на сервер.
     */
    private void closeDocumentOnServer() {
        // The button is disabled to block a second tap while the request runs. onCloseFailed
        // enables it again; on success setDocumentClosed hides it.
        closeDocumentButton.setEnabled(false);
        closeDocumentButton.setText(getString(R.string.syncing_document));

        // The stored server URL and device token are applied before the requests.
        initApiClient();

        new Thread(() -> {
            // A failed push throws, so the close request is not sent and the failure is shown.
            try {
                // Сначала отправляем результаты сканирования на сервер
                pushScanResults();

                // Затем отправляем запрос на закрытие
                runOnUiThread(this::sendCloseRequest);
            } catch (Exception e) {
                Log.e(TAG, "Sync before close failed", e);
                runOnUiThread(() -> onCloseFailed(getString(R.string.sync_error)));
            }
        }).start();
    }

    /**
     * Отправить все результаты сканирования на сервер через sync API.
     */
    private void pushScanResults() {
        // With no server id or no results, it returns normally and the close still goes ahead.
        if (serverId == null || serverId.isEmpty()) return;

        // Загружаем все результаты из БД
        List<VerificationScanResult> results =
                database.verificationScanResultDao().getByDocument(documentId);

        if (results.isEmpty()) return;

        // Формируем запрос
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        com.ralbeto.network.models.VerificationSyncRequest request =
                new com.ralbeto.network.models.VerificationSyncRequest();
        request.documentId = serverId;
        request.results = new ArrayList<>();

        for (VerificationScanResult r : results) {
            com.ralbeto.network.models.VerificationSyncRequest.ScanResult sr =
                    new com.ralbeto.network.models.VerificationSyncRequest.ScanResult(
                            r.code, r.resultType, r.scanDate != null ? sdf.format(r.scanDate) : null);
            request.results.add(sr);
        }

        // Синхронный вызов (мы уже в фоновом потоке)
        try {
            retrofit2.Response<com.ralbeto.network.models.VerificationSyncResponse> response =
                    com.ralbeto.network.ApiClient.getApiService()
                            .syncVerification(request).execute();

            // Success needs an HTTP success, a body and success=true in it; anything else becomes
            // an exception.
            if (response.isSuccessful() && response.body() != null && response.body().success) {
                Log.w(TAG, "Pushed " + results.size() + " results before close");
            } else {
                throw new java.io.IOException("sync rejected: HTTP " + response.code());
            }
        } catch (Exception e) {
            Log.e(TAG, "pushScanResults error", e);
            // The caller's catch reports the failure and skips the close request.
            throw new RuntimeException(e);
        }
    }

    /**
     * Отправить запрос на закрытие документа.
     */
    private void sendCloseRequest() {
        closeDocumentButton.setText(getString(R.string.closing_document));

        com.ralbeto.network.models.CloseDocumentRequest request =
                new com.ralbeto.network.models.CloseDocumentRequest(serverId);

        com.ralbeto.network.ApiClient.getApiService().closeDocument(request)
                .enqueue(new retrofit2.Callback<com.ralbeto.network.models.CloseDocumentResponse>() {
            @Override
            public void onResponse(
                    retrofit2.Call<com.ralbeto.network.models.CloseDocumentResponse> call,
                    retrofit2.Response<com.ralbeto.network.models.CloseDocumentResponse> response) {

                // Close success needs an HTTP success, a body and success=true, the same rule as
                // the push.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // Обновляем локальную БД
                    new Thread(() -> {
                        VerificationDocument doc = database.verificationDocumentDao()
                                .getById(documentId);
                        if (doc != null) {
                            doc.status = "closed";
                            database.verificationDocumentDao().update(doc);
                        }
                    }).start();

                    // UI
                    setDocumentClosed();
                    Toast.makeText(VerificationActivity.this,
                            getString(R.string.document_closed_msg), Toast.LENGTH_SHORT).show();
                } else {
                    // A server message in the body takes the place of the generic error text when
                    // there is one.
                    String error = getString(R.string.server_error);
                    if (response.body() != null && response.body().message != null) {
                        error = response.body().message;
                    }
                    onCloseFailed(error);
                }
            }

            @Override
            public void onFailure(
                    retrofit2.Call<com.ralbeto.network.models.CloseDocumentResponse> call,
                    Throwable t) {
                Log.e(TAG, "closeDocument network error", t);
                onCloseFailed(getString(R.string.server_connection_error));
            }
        });
    }

    /**
     * Перевести UI в режим закрытого документа.
     */
    private void setDocumentClosed() {
        // Ends scanning: processScannedCode checks this flag first, and the camera controls are
        // hidden.
        documentClosed = true;
        closeDocumentButton.setVisibility(View.GONE);
        cameraControlsLayout.setVisibility(View.GONE);
        // Показываем баннер "Документ закрыт"
        statusBanner.setText(getString(R.string.document_closed_banner));
        statusBanner.setBackgroundColor(0xFF9E9E9E); // серый
        statusBanner.setVisibility(View.VISIBLE);
        // Очищаем таймер, чтобы баннер не пропал
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Обработка ошибки закрытия.
     */
    private void onCloseFailed(String msg) {
        // Restores the button so the user can try the close again.
        closeDocumentButton.setEnabled(true);
        closeDocumentButton.setText(getString(R.string.close_document_button_text));
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Инициализация API клиента из настроек.
     */
    private void initApiClient() {
        String serverUrl = prefsHelper.getServerUrl();
        String deviceToken = prefsHelper.getDeviceToken();
        // Empty preference values leave the client's current base URL or token as they were.
        if (!serverUrl.isEmpty()) {
            com.ralbeto.network.ApiClient.setBaseUrl(serverUrl);
        }
        if (!deviceToken.isEmpty()) {
            com.ralbeto.network.ApiClient.setDeviceToken(deviceToken);
        }
    }

    /**
     * Запрос к серверу для подтягивания актуального статуса и номенклатуры одного кода
     * после сканирования. Обновляет строку в адаптере.
     */
    private void checkCodeOnServer(String code) {
        // Fire-and-forget: on success, the first returned entry updates the rows that match the
        // code, and failures leave the row without details. Only errors thrown while building or
        // sending the request reach the catch.
        try {
            initApiClient();
            com.ralbeto.network.models.CheckCodesRequest request =
                    new com.ralbeto.network.models.CheckCodesRequest(
                            java.util.Arrays.asList(code), serverId);

            com.ralbeto.network.ApiClient.getApiService().checkCodes(request)
                    .enqueue(new retrofit2.Callback<com.ralbeto.network.models.CheckCodesResponse>() {
                @Override
                public void onResponse(
                        retrofit2.Call<com.ralbeto.network.models.CheckCodesResponse> call,
                        retrofit2.Response<com.ralbeto.network.models.CheckCodesResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success
                            && response.body().codes != null && !response.body().codes.isEmpty()) {
                        com.ralbeto.network.models.CheckCodesResponse.CodeInfo info =
                                response.body().codes.get(0);
                        codesAdapter.updateItemInfo(code, info.productName, info.status, info.gtin);
                    }
                }

                @Override
                public void onFailure(
                        retrofit2.Call<com.ralbeto.network.models.CheckCodesResponse> call,
                        Throwable t) {
                    // Мягко фолбэчим: просто оставим код без описания
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "checkCodeOnServer error", e);
        }
    }

    /**
     * Запрашивает актуальный статус всех отсканированных кодов (уникальных)
     * и обновляет их в списке.
     */
    private void refreshAllStatuses() {
        // The check uses the scanned set, but the codes sent come from the adapter's rows.
        if (alreadyScannedCodes.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_codes_to_check), Toast.LENGTH_SHORT).show();
            return;
        }

        refreshStatusButton.setEnabled(false);
        refreshStatusButton.setText(getString(R.string.refreshing_statuses));

        // One raw code per distinct normalized key, so the returned codes match the rows again.
        java.util.Map<String, String> rawByKey = new java.util.LinkedHashMap<>();
        for (VerificationCodesAdapter.CodeItem it : codesAdapter.getItems()) {
            rawByKey.putIfAbsent(normalizeForMatch(it.code), it.code);
        }
        List<String> allCodes = new ArrayList<>(rawByKey.values());

        initApiClient();
        com.ralbeto.network.models.CheckCodesRequest request =
                new com.ralbeto.network.models.CheckCodesRequest(allCodes, serverId);

        com.ralbeto.network.ApiClient.getApiService().checkCodes(request)
                .enqueue(new retrofit2.Callback<com.ralbeto.network.models.CheckCodesResponse>() {
            @Override
            public void onResponse(
                    retrofit2.Call<com.ralbeto.network.models.CheckCodesResponse> call,
                    retrofit2.Response<com.ralbeto.network.models.CheckCodesResponse> response) {

                // The button is restored before the result is checked, so it comes back on success
                // and on error alike.
                refreshStatusButton.setEnabled(true);
                refreshStatusButton.setText(getString(R.string.refresh_status_button));

                if (response.isSuccessful() && response.body() != null && response.body().success
                        && response.body().codes != null) {
                    int updated = 0;
                    for (com.ralbeto.network.models.CheckCodesResponse.CodeInfo ci : response.body().codes) {
                        if (ci.code != null) {
                            // Each returned entry updates the rows that match its code text.
                            codesAdapter.updateItemInfo(ci.code, ci.productName, ci.status, ci.gtin);
                            updated++;
                        }
                    }
                    // "Updated" counts returned entries with a non-null code, against the number
                    // of codes sent.
                    Toast.makeText(VerificationActivity.this,
                            getString(R.string.updated_codes_count, updated, allCodes.size()),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(VerificationActivity.this,
                            getString(R.string.server_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(
                    retrofit2.Call<com.ralbeto.network.models.CheckCodesResponse> call,
                    Throwable t) {
                refreshStatusButton.setEnabled(true);
                refreshStatusButton.setText(getString(R.string.refresh_status_button));
                Toast.makeText(VerificationActivity.this,
                        getString(R.string.server_connection_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Каноническая форма кода для сравнения сканируемых и загруженных кодов:
     * - убираем символы GS (\u001D) и 'è' (\u00E8);
     * - убираем начальные и конечные пробелы и табуляции.
     */
    private static String normalizeForMatch(String code) {
        if (code == null) return "";
        if (code.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); i++) {
            char ch = code.charAt(i);
            if (ch == '\u001D' || ch == '\u00E8') continue;
            sb.append(ch);
        }
        int from = 0, to = sb.length();
        while (from < to && (sb.charAt(from) == ' ' || sb.charAt(from) == '\t')) from++;
        while (to > from && (sb.charAt(to - 1) == ' ' || sb.charAt(to - 1) == '\t')) to--;
        return sb.substring(from, to);
    }

    /**
     * Дамп для debug-логов: длина + HEX первых 40 символов + ASCII-аналог.
     * Нужен, чтобы увидеть что именно отличается между отсканированным и загруженным кодом.
     */
    private static String dumpForLog(String s) {
        if (s == null) return "<null>";
        StringBuilder sb = new StringBuilder();
        sb.append("len=").append(s.length()).append(" hex=");
        // The full length is reported, but only the first 40 characters are dumped. & 0xFF keeps
        // the low byte of each char for the hex part.
        int n = Math.min(s.length(), 40);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X ", s.charAt(i) & 0xFF));
        }
        sb.append("ascii=");
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // Control and non-ASCII characters print as '.' in the readable part.
            sb.append(c < 0x20 || c >= 0x7F ? '.' : c);
        }
        return sb.toString();
    }

    /**
     * Валидация кода сканирования.
     * Принимаем: SSCC (18-20 цифр), коды с префиксом "AAAA" (от 25 символов)
     * и "01" (от 28 символов).
     * Возвращает: true если код принят для обработки
     */
    private boolean isValidCode(String code) {
        if (code == null) return false;

        // Отбрасываем ведущий GS (0x1D) или 'è' перед проверкой
        if (!code.isEmpty()) {
            char firstChar = code.charAt(0);
            if (firstChar == '\u001D' || firstChar == 0xE8) {
                code = code.substring(1);
            }
        }

        // SSCC: 18-20 цифр
        if (isValidSSCC(code)) {
            return true;
        }

        // Коды, начинающиеся с "AAAA..." или "01..." (GS1 DataMatrix)
        if (code.startsWith("AAAA") && code.length() >= 25) {
            return true;
        }
        if (code.startsWith("01") && code.length() >= 28) {
            return true;
        }

        return false;
    }

    /**
     * Проверка формата SSCC (Serial Shipping Container Code): 18–20 цифр.
     */
    private boolean isValidSSCC(String code) {
        // The cheap length check runs before the regex; the regex then requires that every
        // character is a digit. Example: 18 digits pass, 21 digits fail.
        if (code == null || code.length() < 18 || code.length() > 20) {
            return false;
        }
        return code.matches("^\\d{18,20}$");
    }

    /**
     * Проверка, является ли код цифровой горячей клавишей (0, 5–9).
     * @return true если это горячая клавиша
     */
    private boolean isHotkeyCode(int keyCode) {
        // 0 and 7 count as hotkeys for the buffer bypass in onKeyDown, though its switch acts only
        // on 5, 6, 8 and 9.
        return keyCode == KeyEvent.KEYCODE_0 || keyCode == KeyEvent.KEYCODE_5 ||
                keyCode == KeyEvent.KEYCODE_6 || keyCode == KeyEvent.KEYCODE_7 ||
                keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_9;
    }
}
