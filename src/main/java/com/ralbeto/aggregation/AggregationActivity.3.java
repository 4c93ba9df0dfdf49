package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.ralbeto.MainActivity;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.AggregationCloseRequest;
import com.ralbeto.network.models.AggregationCloseResponse;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.ClipboardScanHelper;
import com.ralbeto.scanner.CodesAdapter;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.settings.SsccLevelsActivity;
import com.ralbeto.utils.PreferencesHelper;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AggregationActivity extends AppCompatActivity {

    private AggregationKitu activeKitu;
    private List<CheckCodesResponse.SetGtinInfo> activeSetGtins;
    private boolean cameraBatchMode;
    private ClipboardScanHelper clipboardScanner;
    private AlertDialog closeConfirmDialog;
    private TextView closedBanner;
    private AlertDialog confirmAddKituDialog;
    private AggregationDocument currentDocument;
    private AppDatabase database;
    private TextView duplicateWarningText;
    private boolean hasCamera;
    private HardwareScannerHelper hwScanner;
    private boolean isTsdDevice;
    private AlertDialog resumeKituDialog;

    private boolean documentClosed = false;

    private CodesAdapter unitsAdapter;
    private KituAdapter kituAdapter;
    private PreferencesHelper prefsHelper;

    /**
     * The screen starts in the kitu list.
     */
    private Mode currentMode = Mode.SCAN_KITU;

    // Буфер для ввода сканера, распознаваемого как обычный HID-клавиатурный поток
    private final StringBuilder keyboardScanBuffer = new StringBuilder();
    /**
     * Starting at 0 makes the first key always fall outside the 500 ms window.
     */
    private long lastKeyboardScanKeyTime = 0L;

    // Стек открытых киту
    private final ArrayDeque<String> kituStack = new ArrayDeque<>();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // Слушатель потери авторизации — возвращаем на главный экран
    private final ApiClient.AuthLostListener authLostListener = () -> runOnUiThread(() -> {
        Toast.makeText(this, R.string.auth_lost_reauth_needed,
                Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    });

    // ===== Batch camera scan queue (sequential processing) =====
    private List<String> batchQueue;
    private int batchIndex;

    // ===== Batch scan mode =====
    private boolean batchScanInProgress = false; // set by batch processing, cleared after validation

    private enum Mode {
        SCAN_KITU,
        SCAN_UNITS
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem ssccLevels = menu.findItem(R.id.action_sscc_levels);
        if (ssccLevels != null) {
            // Visibility is recomputed whenever invalidateOptionsMenu runs. Callers that change
            // documentClosed, currentMode or camera mode invalidate the menu.
            ssccLevels.setVisible(isMultiDoc());
        }
        // «Возобновить агрегацию» показываем только когда документ закрыт
        MenuItem reopen = menu.findItem(R.id.action_reopen_document);
        if (reopen != null) {
            reopen.setVisible(documentClosed);
        }
        MenuItem deleteKituUnits = menu.findItem(R.id.action_delete_kitu_units);
        if (deleteKituUnits != null) {
            // Deleting kitu units is offered only for an open document in SCAN_UNITS.
            boolean show = !documentClosed && currentMode == Mode.SCAN_UNITS;
            deleteKituUnits.setVisible(show);
        }
        // Пункт «Удалить лишние коды» — только в SCAN_UNITS, когда есть extras
        MenuItem removeExtras = menu.findItem(R.id.action_remove_extras);
        if (removeExtras != null) {
            // This item appears only in set mode, in SCAN_UNITS, and when the adapter reports
            // extra codes.
            boolean show = isSetMode() && currentMode == Mode.SCAN_UNITS
                    && unitsAdapter != null && unitsAdapter.hasExtras();
            removeExtras.setVisible(show);
        }
        // «Переключить режим» всегда скрыт
        MenuItem toggleMode = menu.findItem(R.id.action_toggle_mode);
        if (toggleMode != null) {
            toggleMode.setVisible(false);
        }
        MenuItem cameraMode = menu.findItem(R.id.action_toggle_camera_mode);
        if (cameraMode != null) {
            cameraMode.setVisible(isCameraScanningVisible());
            cameraMode.setTitle(getString(cameraBatchMode
                    ? R.string.camera_mode_desc_batch
                    : R.string.camera_mode_desc_single));
        }
        // «Сканировать камерой» только на ТСД с камерой и открытым документом
        MenuItem cameraScan = menu.findItem(R.id.action_camera_scan);
        if (cameraScan != null) {
            // Camera scanning requires a TSD device with a camera, and the document must be open.
            cameraScan.setVisible(isTsdDevice && hasCamera && !documentClosed);
        }
        // «Проверить наборы» только в режиме наборов + в SCAN_KITU
        MenuItem verifySets = menu.findItem(R.id.action_verify_sets);
        if (verifySets != null) {
            verifySets.setVisible(isSetMode() && currentMode == Mode.SCAN_KITU);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_camera_scan) {
            startCameraScan();
            return true;
        }
        if (item.getItemId() == R.id.action_toggle_camera_mode) {
            toggleCameraMode();
            // The menu is invalidated so the camera mode title reflects the new mode.
            invalidateOptionsMenu();
            return true;
        }


        if (item.getItemId() == R.id.action_delete_kitu_units) {
            confirmDeleteKituUnits();
            return true;
        }
        if (item.getItemId() == R.id.action_clear_document) {
            confirmClearDocument();
            return true;
        }
        if (item.getItemId() == R.id.action_rename_document_local) {
            showRenameDocumentDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_delete_document_local) {
            confirmDeleteCurrentDocument();
            return true;
        }
        if (item.getItemId() == R.id.action_remove_extras) {
            removeExtraUnits();
            return true;
        }
        if (item.getItemId() == R.id.action_verify_sets) {
            verifySetsWithServer();
            return true;
        }
        if (item.getItemId() == R.id.action_sync_document) {
            if (currentDocument == null) {
                Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show();
            } else {
                syncDocument();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_refresh_from_server) {
            if (currentDocument == null) {
                Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show();
            } else {
                confirmRefreshFromServer();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_save_csv) {
            saveCsvToFile();
            return true;
        }
        if (item.getItemId() == R.id.action_kigu_sizes) {
            startActivity(new Intent(this, KiguSizeDictionaryActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_sscc_levels) {
            startActivity(new Intent(this, SsccLevelsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_reopen_document) {
            confirmReopenDocument();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Подтверждение «Возобновить агрегацию»: статус откатывается на сервере и в локальной БД. */
    private void confirmReopenDocument() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.reopen_document_confirm_title)
                .setMessage(R.string.reopen_document_confirm_message)
                .setPositiveButton(R.string.yes_key, (d, w) -> reopenDocumentOnServer())
                .setNegativeButton(R.string.no_key, null)
                .show();
    }

    private void reopenDocumentOnServer() {
        if (currentDocument == null) return;
        // The id is captured before the asynchronous request.
        final String docId = currentDocument.id;
        Toast.makeText(this, R.string.reopen_document_progress, Toast.LENGTH_SHORT).show();
        initApiClient();
        ApiClient.getApiService()
                .reopenAggregation(new AggregationCloseRequest(docId))
                .enqueue(new Callback<AggregationCloseResponse>() {
                    @Override
                    public void onResponse(
                            Call<AggregationCloseResponse> call,
                            Response<AggregationCloseResponse> response) {
                        // Only a 2xx response with a body whose success flag is set counts as
                        // reopened. Anything else leaves the local status unchanged.
                        boolean success = response.isSuccessful() && response.body() != null
                                && response.body().success;
                        if (!success) {
                            Toast.makeText(AggregationActivity.this,
                                    R.string.reopen_document_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Сервер подтвердил — теперь откатываем локально
                        new Thread(() -> {
                            try {
                                currentDocument.status = "open";
                                database.aggregationDocumentDao().update(currentDocument);
                            } catch (Exception localEx) {
                                Log.w("AggregationActivity",
                                        "local agg doc update after reopen failed: " + localEx.getMessage());
                            }
                            runOnUiThread(() -> {
                                documentClosed = false;
                                closedBanner.setVisibility(View.GONE);
                                invalidateOptionsMenu();
                                updateCloseButtonVisibility();
                                refreshUnitProgressUi();
                                Toast.makeText(AggregationActivity.this,
                                        R.string.reopen_document_success, Toast.LENGTH_SHORT).show();
                            });
                        }).start();
                    }

                    @Override
                    public void onFailure(
                            Call<AggregationCloseResponse> call,
                            Throwable t) {
                        Toast.makeText(AggregationActivity.this,
                                R.string.reopen_document_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Обработка клавиш: сначала ввод клавиатурного сканера, затем диалоги,
     * затем горячие клавиши (8 — назад, 9 — завершить, 0 — обновить статусы).
     * Enter/DPAD_CENTER поглощаются.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeat events bypass scanner buffering and hotkeys.
        if (event.getRepeatCount() > 0) return super.onKeyDown(keyCode, event);

        boolean handheldScanner = prefsHelper != null && prefsHelper.isHandheldScannerEnabled();
        // Горячая клавиша при пустом буфере обрабатывается сразу, иначе сначала пробуем буфер сканера
        boolean hotkeyFirst = !handheldScanner && keyboardScanBuffer.length() == 0 && isHotkeyCode(keyCode);
        if (!hotkeyFirst && handleKeyboardScanEvent(keyCode, event)) {
            return true;
        }

        // With a handheld scanner enabled, dialogs and hotkeys are not handled here; anything the
        // buffer did not take goes to the default handling.
        if (handheldScanner) {
            return super.onKeyDown(keyCode, event);
        }

        if (isScannerKeyEvent()) {
            return true;
        }

        Log.w("AggregationActivity", "onKeyDown: keyCode=" + keyCode + " mode=" + currentMode);

        // Клавиши 1/2 передаём открытому диалогу добавления киту
        if (confirmAddKituDialog != null && confirmAddKituDialog.isShowing()
                && (keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_2)) {
            // Keys 1 and 2 are forwarded to the add-kitu dialog so it can handle them itself.
            return confirmAddKituDialog.dispatchKeyEvent(event);
        }
        // Клавиши 1/2 закрывают диалог возобновления киту
        if (resumeKituDialog != null && resumeKituDialog.isShowing()) {
            if (keyCode == KeyEvent.KEYCODE_1) {
                resumeKituDialog.dismiss();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_2) {
                resumeKituDialog.dismiss();
                return true;
            }
        }
        // Диалог закрытия документа: 1 — закрыть, 8 — отмена
        if (closeConfirmDialog != null && closeConfirmDialog.isShowing()) {
            // Key 1 closes the dialog and syncs before closing the document, and key 8 only
            // cancels. These are checked before the general key 8 handler, so back is not
            // triggered while the dialog is open.
            if (keyCode == KeyEvent.KEYCODE_1) {
                closeConfirmDialog.dismiss();
                syncThenCloseDocument();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_8) {
                closeConfirmDialog.dismiss();
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_8) {
            handleBack();
            return true;
        }
        // Key 9 does nothing here while the document is closed.
        if (keyCode == KeyEvent.KEYCODE_9 && !documentClosed) {
            if (currentMode == Mode.SCAN_UNITS) {
                handleEndBarcode();
                return true;
            }
            if (currentMode == Mode.SCAN_KITU) {
                // Key 9 in the list only ends the current kitu when the document is multi, a kitu
                // is active and the stack is non-empty. Otherwise it asks to close the whole
                // document.
                if (isMultiDoc() && activeKitu != null && !kituStack.isEmpty()) {
                    // Multi + киту открыт → завершаем текущий киту, но НЕ закрываем весь документ
                    handleEndBarcode();
                } else {
                    // Все остальные случаи → закрываем документ
                    confirmCloseDocument();
                }
                return true;
            }
        }
        // Key 0 refreshes statuses only in SCAN_UNITS. In other modes it falls through.
        if (keyCode == KeyEvent.KEYCODE_0 && currentMode == Mode.SCAN_UNITS) {
            refreshAllUnitStatuses();
            return true;
        }
        // Enter and DPAD_CENTER are swallowed so they cannot trigger the focused view.
        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter/DPAD_CENTER: завершают ввод сканера, если буфер не пуст, иначе поглощаются
        if (event != null) {
            int keyCode = event.getKeyCode();
            boolean enterKey = keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;

            if (enterKey) {
                // Enter never reaches onKeyDown from here. On key down it finishes a buffered
                // code; with an empty buffer it is swallowed, and key up is always swallowed.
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
        // ACTION_MULTIPLE delivers a whole string in one event. Its characters go through the same
        // buffer as single key presses.
        if (event != null && event.getAction() == KeyEvent.ACTION_MULTIPLE
                && handleKeyboardScanCharacters(event.getCharacters())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean handleKeyboardScanCharacters(String chars) {
        if (chars == null || chars.isEmpty()) {
            return false;
        }
        boolean consumed = false;
        long currentTime = System.currentTimeMillis();
        // A gap over 500 ms since the last consumed input starts a new code, so stray leftovers
        // are discarded.
        if (currentTime - lastKeyboardScanKeyTime > 500) {
            keyboardScanBuffer.setLength(0);
        }
        for (int i = 0; i < chars.length(); i++) {
            char currentChar = chars.charAt(i);
            // Either CR or LF ends a code. For "…\r\n", the CR flushes the buffer and the LF finds
            // it empty, but it is still consumed.
            if (currentChar == '\n' || currentChar == '\r') {
                consumed = true;
                if (keyboardScanBuffer.length() > 0) {
                    // The code is trimmed, and a code that is empty after trimming is dropped.
                    String scannedData = keyboardScanBuffer.toString().trim();
                    keyboardScanBuffer.setLength(0);
                    if (!scannedData.isEmpty()) {
                        processScannedCode(scannedData);
                    }
                }
            } else if (currentChar == '\u001D' || !Character.isISOControl(currentChar)) {
                keyboardScanBuffer.append(currentChar);
                consumed = true;
            }
        }
        if (consumed) {
            // The timestamp moves only when something was consumed, so ignored control characters
            // do not extend the 500 ms window.
            lastKeyboardScanKeyTime = currentTime;
        }
        return consumed;
    }

    private boolean handleKeyboardScanEvent(int keyCode, KeyEvent event) {
        // Окно сброса буфера 500 мс
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastKeyboardScanKeyTime > 500) {
            keyboardScanBuffer.setLength(0);
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (keyboardScanBuffer.length() > 0) {
                String scannedData = keyboardScanBuffer.toString().trim();
                keyboardScanBuffer.setLength(0);
                lastKeyboardScanKeyTime = currentTime;
                if (!scannedData.isEmpty()) {
                    processScannedCode(scannedData);
                }
                return true;
            }
            // Returning false on Enter with an empty buffer lets the caller continue its own
            // handling.
            return false;
        }

        // Печатаемые символы и GS добавляем в буфер
        int unicodeChar = event.getUnicodeChar();
        if (unicodeChar > 0) {
            char currentChar = (char) unicodeChar;
            if (currentChar == '\u001D' || !Character.isISOControl(currentChar)) {
                keyboardScanBuffer.append(currentChar);
                lastKeyboardScanKeyTime = currentTime;
                return true;
            }
        }

        // Backspace удаляет последний символ буфера
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (keyboardScanBuffer.length() > 0) {
                keyboardScanBuffer.deleteCharAt(keyboardScanBuffer.length() - 1);
                lastKeyboardScanKeyTime = currentTime;
                return true;
            }
            return false;
        }

        // Если буфер уже идёт, а пришла клавиша без unicode — поглощаем,
        // чтобы она не сработала как горячая клавиша посреди скана.
        if (keyboardScanBuffer.length() > 0 && currentTime - lastKeyboardScanKeyTime <= 120) {
            return true;
        }

        return false;
    }

    private void handleBack() {
        Log.w("AggregationActivity", "handleBack: currentMode=" + currentMode + " stack=" + kituStack.size());
        if (kituAdapter.isSelectionMode()) {
            kituAdapter.setSelectionMode(false);
            return;
        }
        if (unitsAdapter.isSelectionMode()) {
            unitsAdapter.setSelectionMode(false);
            return;
        }

        if (isMultiDoc()) {
            if (currentMode == Mode.SCAN_UNITS) {
                // Для киту возвращаемся в список без изменения стека
                if (activeKitu != null && "kitu".equals(activeKitu.aggregationType)) {
                    switchToKituMode();
                } else {
                    activeKitu = null;
                    if (!kituStack.isEmpty()) kituStack.pop();
                    switchToKituMode();
                }
            } else {
                // In the list, each back pops one stack level. Only an empty stack finishes the
                // activity.
                if (!kituStack.isEmpty()) {
                    kituStack.pop();
                    switchToKituMode();
                } else {
                    finish();
                }
            }
        } else {
            if (currentMode == Mode.SCAN_UNITS) {
                activeKitu = null;
                switchToKituMode();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Selection mode is left first, so back never navigates while items are selected.
        if (kituAdapter != null && kituAdapter.isSelectionMode()) {
            kituAdapter.setSelectionMode(false);
            return;
        }
        if (unitsAdapter != null && unitsAdapter.isSelectionMode()) {
            unitsAdapter.setSelectionMode(false);
            return;
        }
        handleBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefsHelper.setLastScreen("aggregation");
        ApiClient.addAuthLostListener(authLostListener);
        updateCameraControlsVisibility();
        if (currentDocument != null) {
            prefsHelper.setLastAggregationDocument(currentDocument.id, currentDocument.name);
        } else {
            // With no document loaded yet, the id and name from the intent are still saved as the
            // last document, but only if the id is non-empty.
            String docId = getIntent().getStringExtra("documentId");
            String docName = getIntent().getStringExtra("documentName");
            if (docId != null && !docId.isEmpty()) {
                prefsHelper.setLastAggregationDocument(docId, docName);
            }
        }
        // Если документ закрыт — не включаем сканеры, чтобы лишние коды не лезли в БД
        if (!documentClosed) {
            hwScanner.register();
            if (clipboardScanner != null) clipboardScanner.start();
        }
        // Перечитываем статус документа из БД: он мог измениться, пока мы были в паузе
        refreshDocumentStatusFromDb();

        // The kitu is captured in a final local because activeKitu can change on the UI thread
        // while the worker runs. It is written back only when the expected count differs. A failed
        // write is ignored, but the progress UI is still refreshed.
        final AggregationKitu kitu = activeKitu;
        if (kitu != null) {
            new Thread(() -> {
                int expectedCount = lookupExpectedUnitCountForKigu(kitu.code);
                if (expectedCount != kitu.expectedUnitCount) {
                    kitu.expectedUnitCount = expectedCount;
                    try {
                        database.aggregationKituDao().update(kitu);
                    } catch (Exception ignored) {
                    }
                }
                runOnUiThread(this::refreshUnitProgressUi);
            }).start();
        } else {
            refreshUnitProgressUi();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener and scanners are paired with onResume, so they are active only while the
        // screen is in front.
        ApiClient.removeAuthLostListener(authLostListener);
        hwScanner.unregister();
        if (clipboardScanner != null) clipboardScanner.stop();
    }

    @Override
    protected void onDestroy() {
        hideSyncProgress();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2002 is single camera scan, 2003 is batch camera scan, and 2004 is the target URI for
        // the CSV file.
        if (requestCode == 2002) {
            // Одиночное сканирование камерой
            if (resultCode == RESULT_OK && data != null) {
                String scannedCode = data.getStringExtra("scanResult");
                if (scannedCode != null && !scannedCode.trim().isEmpty()) {
                    processScannedCode(scannedCode.trim(), true);
                }
            }
        } else if (requestCode == 2003) {
            // Пакетное сканирование камерой
            if (resultCode == RESULT_OK && data != null) {
                String[] results = data.getStringArrayExtra("batchResults");
                if (results != null) {
                    List<String> codes = new ArrayList<>();
                    // Null and blank entries are dropped. If none remain, no batch is started.
                    for (String r : results) {
                        if (r != null && !r.trim().isEmpty()) codes.add(r.trim());
                    }
                    if (!codes.isEmpty()) {
                        processBatchCodesSequentially(codes, 0);
                    }
                }
            }
        } else if (requestCode == 2004) {
            // Выбранный URI для сохранения CSV
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                writeCsvToUri(data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Обрабатывает batch-коды сканера: последовательно с задержками,
     * чтобы нотификации не накладывались друг на друга.
     */
    private void processBatchCodesSequentially(List<String> codes, int index) {
        // The end of the queue is reached via posted callbacks, not nested calls. Each code is
        // spaced 300 ms apart, so 10 codes take about 3 s before this branch runs.
        if (index >= codes.size()) {
            flog("processBatch: done, total=" + codes.size());
            boolean duplicateWarningShowing = duplicateWarningText != null
                    && duplicateWarningText.getVisibility() == View.VISIBLE;
            // The toast reports how many codes were received, not how many were accepted. It is
            // suppressed while the duplicate warning is visible so the two messages do not
            // overlap.
            if (!duplicateWarningShowing) {
                Toast.makeText(this,
                        getString(R.string.codes_added, codes.size()),
                        Toast.LENGTH_SHORT).show();
            }
            // Валидация комплектности — показать недостающие коды
            batchQueue = null;
            if (isSetMode() && activeSetGtins != null && !activeSetGtins.isEmpty()
                    && currentMode == Mode.SCAN_UNITS && activeKitu != null) {
                // batchScanInProgress stays true until validateBatchResults runs, 1500 ms after
                // the last code. In every other case it is cleared at once.
                uiHandler.postDelayed(this::validateBatchResults, 1500);
            } else {
                batchScanInProgress = false;
            }
            return;
        }
        // Текущая очередь и позиция в ней
        batchQueue = codes;
        batchIndex = index;

        flog("processBatch: " + (index + 1) + "/" + codes.size());
        // Set for every code so it stays true for the whole queue.
        batchScanInProgress = true; // сбрасывается после финальной валидации
        processScannedCode(codes.get(index), true);
        uiHandler.postDelayed(() -> processBatchCodesSequentially(codes, index + 1), 300);
    }

    /** Вызывается после обработки последнего batch-кода — запускает валидацию. */
    private void validateBatchResults() {
        batchScanInProgress = false;
        if (activeKitu != null && activeSetGtins != null) {
            validateSetUnits(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2001 is the camera permission request. Once it is granted, the scanner starts in the
        // current single/batch mode.
        if (requestCode == 2001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraScanner(cameraBatchMode);
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_required),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
