package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationTombstone;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.network.AggregationSyncManager;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.AggregationCloseRequest;
import com.ralbeto.network.models.AggregationCloseResponse;
import com.ralbeto.network.models.AggregationSyncRequest;
import com.ralbeto.network.models.AggregationSyncResponse;
import com.ralbeto.utils.KizValidator;
import com.ralbeto.utils.PreferencesHelper;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for one aggregation document. Database reads and writes run on worker threads, while
 * Retrofit callbacks and all view changes run on the UI thread.
 */
public class AggregationActivity extends AppCompatActivity {

    private AppDatabase database;
    private PreferencesHelper prefsHelper;
    private AggregationSyncManager syncManager;
    private AggregationDocument currentDocument;

    private AggregationKitu activeKitu;
    private AlertDialog closeConfirmDialog;
    private AlertDialog syncProgressDialog;

    private Button syncButton;
    private Button closeDocumentButton;
    /**
     * Read by confirmCloseDocument to ignore repeat close requests, and by syncDocument to decide
     * whether a server status calls for a UI switch.
     */
    private boolean documentClosed = false;

    /**
     * Nothing happens when there is no document or its id is null or blank. Otherwise a server
     * close is tried first, then local rows are removed and the activity finishes.
     */
    private void deleteCurrentDocumentLocally() {
        if (currentDocument != null && currentDocument.id != null && !currentDocument.id.trim().isEmpty()) {
            // The id is captured before the thread starts, so every call below uses the same id.
            String deletingDocumentId = currentDocument.id;
            new Thread(() -> {
                try {
                    // The server is only told when the document was synced and the user is
                    // authorized. A failed or unreachable close is logged, and local deletion
                    // continues anyway.
                    if (currentDocument.synced && prefsHelper.isAuthorized()) {
                        try {
                            retrofit2.Response<AggregationCloseResponse> resp =
                                    ApiClient.getApiService().closeAggregation(new AggregationCloseRequest(deletingDocumentId)).execute();
                            if (!resp.isSuccessful()) {
                                Log.w("AggregationActivity", "Server aggregation close failed: " + resp.code());
                            } else {
                                Log.w("AggregationActivity", "Server aggregation close OK");
                            }
                        } catch (Exception e) {
                            // Не блокируем удаление офлайн, но логируем
                            Log.w("AggregationActivity", "Server aggregation close request failed (offline?)", e);
                        }
                    }

                    // Children go before the document: units, then kitus, then the document row.
                    database.aggregationUnitDao().deleteByDocument(deletingDocumentId);
                    database.aggregationKituDao().deleteByDocument(deletingDocumentId);
                    database.aggregationDocumentDao().delete(currentDocument);

                    // Clearing the remembered document and pointing the last screen at the
                    // document list keeps a restart from reopening the deleted document.
                    prefsHelper.setLastAggregationDocument("", "");
                    prefsHelper.setLastScreen("aggregation_documents");

                    runOnUiThread(() -> {
                        Toast.makeText(AggregationActivity.this, getString(R.string.document_deleted_tsd), Toast.LENGTH_SHORT).show();
                        finish();
                    });
                } catch (Exception e) {
                    Log.e("AggregationActivity", "deleteCurrentDocumentLocally failed", e);
                    runOnUiThread(() ->
                            Toast.makeText(AggregationActivity.this, getString(R.string.document_delete_error), Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }

    private void confirmCloseDocument() {
        // A closed document or a missing one never gets the dialog, so a closed document cannot be
        // closed twice from here.
        if (documentClosed || currentDocument == null) return;

        closeConfirmDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.close_document_title))
                .setMessage(getString(R.string.close_document_message))
                .setPositiveButton(getString(R.string.yes_key), (d, w) -> syncThenCloseDocument())
                .setNegativeButton(getString(R.string.no_key), null)
                .create();

        closeConfirmDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // Only key-down is handled, so one press of 1 or 8 does not fire twice on key-up.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_1) {
                // Клавиша 1 = Да → сначала синхронизировать, потом закрыть
                closeConfirmDialog.dismiss();
                syncThenCloseDocument();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_8) {
                // Клавиша 8 = Нет
                closeConfirmDialog.dismiss();
                return true;
            }
            // Other keys fall through to the dialog's default handling, so Back still works.
            return false;
        });
        closeConfirmDialog.show();
    }

    /**
     * The close is only sent after a successful sync, so the server closes the latest content.
     * Both buttons stay disabled until sendCloseRequest or onSyncFailed enables them again.
     */
    private void syncThenCloseDocument() {
        syncButton.setEnabled(false);
        closeDocumentButton.setEnabled(false);
        Toast.makeText(this, getString(R.string.syncing_before_close), Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            // The request is built on a worker thread because it reads kitus, units and tombstones
            // through the DAOs.
            AggregationSyncRequest syncRequest = buildSyncRequest();
            android.util.Log.d("AggregationActivity", "syncThenClose: docId=" + syncRequest.documentId
                    + " status=" + syncRequest.status
                    + " type=" + syncRequest.aggregationType
                    + " kitus=" + (syncRequest.kitus != null ? syncRequest.kitus.size() : 0));
            if (syncRequest.kitus != null) {
                for (AggregationSyncRequest.KituData kd : syncRequest.kitus) {
                    android.util.Log.d("AggregationActivity", "syncThenClose kitu: id=" + kd.id
                            + " code=" + (kd.code != null ? kd.code.substring(0, Math.min(20, kd.code.length())) : "null")
                            + " units=" + (kd.units != null ? kd.units.size() : 0));
                }
            }
            {
                try {
                    String json = new com.google.gson.Gson().toJson(syncRequest);
                    // The JSON is split so each log entry stays within logcat's per-entry size
                    // limit. For example, an 8000-character body gives entries of 3500, 3500 and
                    // 1000.
                    int chunk = 3500;
                    for (int i = 0; i < json.length(); i += chunk) {
                        android.util.Log.w("SyncDump", json.substring(i, Math.min(json.length(), i + chunk)));
                    }
                } catch (Exception e) {
                    android.util.Log.w("SyncDump", "json dump failed: " + e.getMessage());
                }
            }
            runOnUiThread(() -> {
                // The call is enqueued from the UI thread, and its callbacks touch views directly.
                initApiClient();
                ApiClient.getApiService().syncAggregation(syncRequest).enqueue(new Callback<AggregationSyncResponse>() {
                    @Override
                    public void onResponse(Call<AggregationSyncResponse> call, Response<AggregationSyncResponse> response) {
                        android.util.Log.d("AggregationActivity", "syncThenClose response: code=" + response.code()
                                + " successful=" + response.isSuccessful()
                                + " bodyNull=" + (response.body() == null)
                                + " success=" + (response.body() != null ? response.body().success : "N/A")
                                + " docId=" + (response.body() != null ? response.body().documentId : "N/A"));
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            // Извлекаем ID документа с сервера ДО любых операций
                            String serverDocId = response.body().documentId;
                            currentDocument.synced = true;
                            // Обновляем статус из ответа
                            if (response.body().status != null && !response.body().status.isEmpty()) {
                                currentDocument.status = response.body().status;
                            }
                            currentDocument.serverKitusCount = response.body().kitusCount;
                            currentDocument.serverUnitsCount = response.body().totalUnitsCount;
                            currentDocument.contentLoaded = true;
                            // The local update runs on its own thread, and the close request is
                            // sent without waiting for it to finish.
                            new Thread(() -> database.aggregationDocumentDao().update(currentDocument)).start();
                            // Сервер не вернул ID → закрываем по локальному ID документа
                            if (serverDocId == null || serverDocId.isEmpty()) serverDocId = currentDocument.id;
                            android.util.Log.d("AggregationActivity", "syncThenClose: synced OK, sending close for id=" + serverDocId);
                            sendCloseRequest(serverDocId);
                        } else {
                            String code = "";
                            // The error body is read only for the log. A failure while reading it
                            // is ignored so the error path still runs.
                            try { if (response.errorBody() != null) code = response.errorBody().string(); } catch (Exception ignored) {}
                            android.util.Log.w("AggregationActivity", "syncThenClose sync failed: code=" + response.code() + " body=" + code);
                            onSyncFailed(getString(R.string.sync_error));
                        }
                    }
                    @Override
                    public void onFailure(Call<AggregationSyncResponse> call, Throwable t) {
                        android.util.Log.w("AggregationActivity", "syncThenClose network failure: " + t.getMessage());
                        onSyncFailed(getString(R.string.server_connection_error));
                    }
                });
            });
        }).start();
    }

    /**
     * Both outcomes enable the buttons again. The local status becomes "closed" only when the
     * server reports success.
     */
    private void sendCloseRequest(String documentId) {
        android.util.Log.d("AggregationActivity", "sendCloseRequest: documentId=" + documentId);
        AggregationCloseRequest closeRequest = new AggregationCloseRequest(documentId);

        ApiClient.getApiService().closeAggregation(closeRequest).enqueue(new Callback<AggregationCloseResponse>() {
            @Override
            public void onResponse(Call<AggregationCloseResponse> call, Response<AggregationCloseResponse> response) {
                syncButton.setEnabled(true);
                closeDocumentButton.setEnabled(true);

                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    currentDocument.status = "closed";
                    new Thread(() -> database.aggregationDocumentDao().update(currentDocument)).start();
                    setDocumentClosedUI();
                    Toast.makeText(AggregationActivity.this, getString(R.string.document_closed_short), Toast.LENGTH_SHORT).show();
                } else {
                    String code = "";
                    try { if (response.errorBody() != null) code = response.errorBody().string(); } catch (Exception ignored) {}
                    android.util.Log.w("AggregationActivity", "Close failed: " + response.code() + " " + code);
                    Toast.makeText(AggregationActivity.this, getString(R.string.close_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AggregationCloseResponse> call, Throwable t) {
                syncButton.setEnabled(true);
                closeDocumentButton.setEnabled(true);
                Toast.makeText(AggregationActivity.this, getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ═══════════════════════════════════════════════════
    // СИНХРОНИЗАЦИЯ С МОДАЛЬНЫМ ИНДИКАТОРОМ
    // ═══════════════════════════════════════════════════

    private void showSyncProgress() {
        // Uses the default sync message. See the overload for how repeat calls behave.
        showSyncProgress(R.string.sync_in_progress);
    }

    /**
     * Модальный индикатор прогресса с настраиваемым текстом. Используется для
     * любой долгой операции (исходный sync, refresh-from-server и т.п.).
     */
    private void showSyncProgress(int messageResId) {
        // No dialog is built while the activity is finishing, which avoids showing a window for a
        // dying activity.
        if (isFinishing()) return;
        // A second call while a dialog is visible is ignored, so the first message stays and
        // dialogs never stack.
        if (syncProgressDialog != null && syncProgressDialog.isShowing()) return;

        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Sizes are converted from dp to pixels. At density 2.0, 24 dp padding is 48 px and the 32
        // dp spinner is 64 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        android.widget.ProgressBar spinner = new android.widget.ProgressBar(this);
        int spinSize = (int) (32 * getResources().getDisplayMetrics().density);
        android.widget.LinearLayout.LayoutParams spinParams = new android.widget.LinearLayout.LayoutParams(spinSize, spinSize);
        spinParams.rightMargin = padding;
        layout.addView(spinner, spinParams);

        TextView tv = new TextView(this);
        tv.setText(getString(messageResId));
        tv.setTextSize(16);
        layout.addView(tv);

        syncProgressDialog = new AlertDialog.Builder(this)
                .setView(layout)
                .setCancelable(false)
                .create();
        syncProgressDialog.show();
    }

    private void hideSyncProgress() {
        if (syncProgressDialog != null) {
            if (syncProgressDialog.isShowing() && !isFinishing()) {
                syncProgressDialog.dismiss();
            }
            // The reference is always cleared, even when the dialog was not showing, so the next
            // showSyncProgress builds a fresh one.
            syncProgressDialog = null;
        }
    }

    private void confirmRefreshFromServer() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.refresh_from_server_confirm_title)
                .setMessage(R.string.refresh_from_server_confirm_message)
                .setPositiveButton(R.string.refresh_from_server_action, (d, w) -> doRefreshFromServer())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Принудительно перезагружает документ с сервера и возвращает экран в режим кита. */
    private void doRefreshFromServer() {
        // The id is captured before the thread starts. Without a current document nothing is
        // refreshed and no progress dialog appears.
        String refreshingDocumentId = currentDocument != null ? currentDocument.id : null;
        if (refreshingDocumentId == null) return;

        showSyncProgress(R.string.refresh_from_server_progress);
        new Thread(() -> {
            boolean refreshed = syncManager.forceRefreshDocument(refreshingDocumentId);
            AggregationDocument reloaded = database.aggregationDocumentDao().getById(refreshingDocumentId);
            runOnUiThread(() -> {
                hideSyncProgress();
                // If the reload finds nothing, the current document is kept. The active kitu is
                // dropped either way and kitu mode is shown.
                if (reloaded != null) {
                    currentDocument = reloaded;
                }
                activeKitu = null;
                Toast.makeText(AggregationActivity.this,
                        getString(refreshed ? R.string.refresh_from_server_ok : R.string.refresh_from_server_failed),
                        Toast.LENGTH_SHORT).show();
                switchToKituMode();
            });
        }).start();
    }

    /**
     * Manual sync: the button shows "..." and a modal dialog is up until either callback resets
     * both.
     */
    private void syncDocument() {
        syncButton.setEnabled(false);
        syncButton.setText("...");
        showSyncProgress();

        new Thread(() -> {
            AggregationSyncRequest syncRequest = buildSyncRequest();
            runOnUiThread(() -> {
                initApiClient();
                ApiClient.getApiService().syncAggregation(syncRequest).enqueue(new Callback<AggregationSyncResponse>() {
                    @Override
                    public void onResponse(Call<AggregationSyncResponse> call, Response<AggregationSyncResponse> response) {
                        hideSyncProgress();
                        syncButton.setEnabled(true);
                        syncButton.setText(getString(R.string.sync_default_text));

                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            currentDocument.synced = true;
                            String status = response.body().status;
                            if (status != null && !status.isEmpty()) {
                                currentDocument.status = status;
                            }
                            currentDocument.serverKitusCount = response.body().kitusCount;
                            currentDocument.serverUnitsCount = response.body().totalUnitsCount;
                            currentDocument.contentLoaded = true;
                            new Thread(() -> database.aggregationDocumentDao().update(currentDocument)).start();
                            // Статус с сервера может переоткрыть или закрыть документ
                            if ("open".equals(status) && documentClosed) {
                                setDocumentOpenUI();
                            } else if ("closed".equals(status) && !documentClosed) {
                                setDocumentClosedUI();
                            }
                            Toast.makeText(AggregationActivity.this,
                                    containerStr(R.string.sync_ok_message, R.string.sync_ok_kigu_message, R.string.sync_ok_set_message,
                                            response.body().kitusCount, response.body().totalUnitsCount),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            String code = "";
                            try { if (response.errorBody() != null) code = response.errorBody().string(); } catch (Exception ignored) {}
                            android.util.Log.w("AggregationActivity", "Sync failed: code=" + response.code()
                                    + " body=" + code
                                    + " isSuccessful=" + response.isSuccessful()
                                    + " bodyNull=" + (response.body() == null)
                                    + " success=" + (response.body() != null ? response.body().success : "N/A"));
                            Toast.makeText(AggregationActivity.this, getString(R.string.sync_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<AggregationSyncResponse> call, Throwable t) {
                        hideSyncProgress();
                        syncButton.setEnabled(true);
                        syncButton.setText(getString(R.string.sync_default_text));
                        android.util.Log.w("AggregationActivity", "Sync network failure: " + t.getMessage());
                        Toast.makeText(AggregationActivity.this, getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
                    }
                });
            });
        }).start();
    }

    /** Собирает запрос синхронизации: документ, киты с единицами и удалённые (tombstone) сущности. */
    private AggregationSyncRequest buildSyncRequest() {
        AggregationSyncRequest syncRequest = new AggregationSyncRequest();
        syncRequest.documentId = currentDocument.id;
        syncRequest.name = currentDocument.name;
        syncRequest.status = currentDocument.status;
        syncRequest.aggregationType = currentDocument.aggregationType;
        // The expected count is only set when positive. Zero or less leaves the request field at
        // its default.
        if (currentDocument.expectedKiguCount > 0) {
            syncRequest.expectedKiguCount = currentDocument.expectedKiguCount;
        }
        syncRequest.kitus = new ArrayList<>();

        boolean multi = currentDocument.isMulti();
        for (AggregationKitu kitu : database.aggregationKituDao().getByDocument(currentDocument.id)) {
            List<AggregationUnit> units = database.aggregationUnitDao().getByKitu(kitu.id);
            List<AggregationSyncRequest.UnitData> unitData = new ArrayList<>();
            for (AggregationUnit unit : units) {
                unitData.add(new AggregationSyncRequest.UnitData(unit.id, unit.code));
            }
            AggregationSyncRequest.KituData kd;
            // Multi documents also send hierarchy and set parameters. Other documents send just
            // id, code, status and units.
            if (multi) {
                // Мульти-набор: передаём иерархию и параметры кита
                kd = new AggregationSyncRequest.KituData(kitu.id, kitu.code, kitu.status, unitData,
                        kitu.parentKituId, kitu.aggregationType, kitu.depth,
                        kitu.skipNestingPrompt ? Boolean.TRUE : null);
                kd.productName = kitu.productName;
                // Only a positive expected unit count is sent.
                if (kitu.expectedUnitCount > 0) {
                    kd.expectedUnitCount = kitu.expectedUnitCount;
                }
                kd.setGtinsJson = kitu.setGtinsJson;
            } else {
                kd = new AggregationSyncRequest.KituData(kitu.id, kitu.code, kitu.status, unitData);
            }
            syncRequest.kitus.add(kd);
        }

        // A failed tombstone lookup is logged and does not stop the sync. The deleted-id lists are
        // then left unset.
        try {
            List<AggregationTombstone> tombstones = database.aggregationTombstoneDao().getByDocument(currentDocument.id);
            if (tombstones != null && !tombstones.isEmpty()) {
                List<String> deletedKituIds = new ArrayList<>();
                List<String> deletedUnitIds = new ArrayList<>();
                for (AggregationTombstone tombstone : tombstones) {
                    // Null tombstones and null entity ids are skipped. Types other than "kitu" and
                    // "unit" are ignored.
                    if (tombstone == null || tombstone.entityId == null) continue;
                    if ("kitu".equals(tombstone.type)) {
                        deletedKituIds.add(tombstone.entityId);
                    } else if ("unit".equals(tombstone.type)) {
                        deletedUnitIds.add(tombstone.entityId);
                    }
                }
                // Each deleted-id list is set only when it has entries, so empty lists are never
                // assigned.
                if (!deletedKituIds.isEmpty()) syncRequest.deletedKituIds = deletedKituIds;
                if (!deletedUnitIds.isEmpty()) syncRequest.deletedUnitIds = deletedUnitIds;
            }
        } catch (Exception e) {
            Log.w("AggregationActivity", "buildSyncRequest: tombstones lookup failed: " + e.getMessage());
        }
        return syncRequest;
    }

    private void onSyncFailed(String message) {
        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread(() -> {
            syncButton.setEnabled(true);
            closeDocumentButton.setEnabled(true);
            Toast.makeText(AggregationActivity.this, message, Toast.LENGTH_SHORT).show();
        });
    }

    /** SSCC — только цифры, длиной от 18 до 20 символов. */
    private boolean isValidSSCC(String code) {
        // No trimming happens here, so a code with surrounding spaces fails.
        if (code == null) return false;
        if (code.length() < 18 || code.length() > 20) return false;
        return code.matches("^\\d{18,20}$");
    }

    /** Убирает все ведущие символы FNC1 (GS или '\u00e8'). */
    private String stripLeadingFnc1All(String code) {
        if (code == null) return null;
        int start = 0;
        while (start < code.length()) {
            char c = code.charAt(start);
            if (c != '\u001d' && c != '\u00e8') break;
            start++;
        }
        return start > 0 ? code.substring(start) : code;
    }

    /** Ключ для отсева повторных сканов: отображаемый код до первого разделителя GS. */
    private String scanDedupKey(String code) {
        // A null code gives the empty key. Two scans that differ only after the first GS get the
        // same key.
        if (code == null) return "";
        String display = KizValidator.forDisplay(code.trim());
        int gsIndex = display.indexOf('\u001d');
        return gsIndex >= 0 ? display.substring(0, gsIndex) : display;
    }

    /** Цифра расширения SSCC: для кода с префиксом "00" — третий символ, для 18-значного — первый.
     *  null — код не SSCC. */
    private String ssccExtensionDigit(String code) {
        // Only codes that pass isValidSSCC get a digit. A 20-digit code must start with "00", and
        // its digit is at index 2, e.g. "00" + "3…" gives "3". A 19-digit code gives a digit only
        // with the "00" prefix. Any other case returns null.
        if (!isValidSSCC(code)) return null;
        String t = code.trim();
        if (t.length() >= 20 && t.startsWith("00")) return String.valueOf(t.charAt(2));
        if (t.length() == 18) return String.valueOf(t.charAt(0));
        if (t.length() == 19 && t.startsWith("00")) return String.valueOf(t.charAt(2));
        return null;
    }

    /** Ожидаемое количество вложенных единиц для уровня SSCC-кода; 0 — код не из настроенной лестницы. */
    private int ssccLevelExpectedCount(String code) {
        int idx = ssccLevelIndex(code);
        if (idx < 0) return 0;
        // The bounds check keeps an index outside the ladder from throwing. Those codes count as
        // 0.
        List<SsccLevel> levels = prefsHelper.getSsccLevels();
        return idx < levels.size() ? levels.get(idx).expectedCount : 0;
    }

    /** Присвоенное пользователем имя уровня SSCC-ШК (из лестницы); пусто — цифра вне лестницы. */
    private String ssccLevelName(String code) {
        int idx = ssccLevelIndex(code);
        List<SsccLevel> levels = prefsHelper.getSsccLevels();
        // Codes outside the ladder get the empty name, not null.
        return (idx >= 0 && idx < levels.size()) ? levels.get(idx).name : "";
    }

    /** Позиция SSCC-уровня в лестнице (0 = корень); -1 — код не SSCC или цифра вне лестницы. */
    private int ssccLevelIndex(String code) {
        String digit = ssccExtensionDigit(code);
        if (digit == null) return -1;
        List<SsccLevel> levels = prefsHelper.getSsccLevels();
        for (int i = 0; i < levels.size(); i++) {
            if (digit.equals(levels.get(i).digit)) return i;
        }
        return -1;
    }

    /** Сообщение об ошибке, если код не является SSCC корневого уровня.
     *  Возвращает null, если код — корневой SSCC, или уровни не настраивались. */
    private String rootLevelScanError(String code) {
        // An empty ladder turns the check off and every code passes.
        List<SsccLevel> levels = prefsHelper.getSsccLevels();
        if (levels.isEmpty()) return null;           // уровни не настраивались — контроль выключен
        String rootName = levels.get(0).name;
        // Index 0 passes. A deeper level names both the scanned level and the root. An unlisted
        // digit and a non-SSCC code each get their own message.
        if (isValidSSCC(code)) {
            int idx = ssccLevelIndex(code);
            if (idx == 0) return null;              // корневой SSCC — пускаем
            if (idx > 0) return getString(R.string.sscc_wrong_root_level, levels.get(idx).name, rootName);
            return getString(R.string.sscc_unknown_root_level, rootName);  // SSCC с непрописанной цифрой
        }
        return getString(R.string.sscc_root_needs_box, rootName);  // не SSCC — корень только из короба
    }

    /**
     * Контроль уровней для мульти-набора: активен, только если он включён в настройках
     * И уровни настроены.
     */
    private boolean levelControlActive() {
        // All three must hold: a multi document, the setting enabled, and at least one level
        // configured.
        return isMultiDoc()
                && prefsHelper.isSsccLevelControlEnabled()
                && !prefsHelper.getSsccLevels().isEmpty();
    }
}
