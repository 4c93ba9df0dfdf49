/*
 * Runs a two-way sync of verification documents between the local database and the server on one
 * background thread, reporting the outcome through SyncListener on the main thread. sync() first
 * checks authorization and network, then the worker configures ApiClient and works in a fixed
 * order. It pushes unlinked local documents with their codes, then pushes scan results for linked
 * documents. It then imports or updates documents from the server list and finally downloads codes
 * for linked documents that have none locally. The isSyncing flag keeps runs from overlapping, and
 * lastError carries the latest document-creation failure into the final message.
 */
package com.ralbeto.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.VerificationCode;
import com.ralbeto.database.VerificationDocument;
import com.ralbeto.database.VerificationScanResult;
import com.ralbeto.network.models.VerificationCreateDocumentRequest;
import com.ralbeto.network.models.VerificationCreateDocumentResponse;
import com.ralbeto.network.models.VerificationDocumentDetailResponse;
import com.ralbeto.network.models.VerificationDocumentListResponse;
import com.ralbeto.network.models.VerificationSyncRequest;
import com.ralbeto.network.models.VerificationSyncResponse;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Менеджер синхронизации сверки маркировки.
 *
 * Алгоритм:
 *   1. Локальные документы сверки без serverId отправляются на сервер (с кодами)
 *   2. Результаты сканирования для каждого документа отправляются на сервер
 *   3. Список документов с сервера → импорт новых документов
 *   4. Для серверных документов без кодов → загрузка кодов
 *
 * Все сетевые вызовы — в фоновом потоке.
 */
public class VerificationSyncManager {

    private static final String TAG = "VerificationSyncMgr";

    private final Context context;
    private final AppDatabase database;
    private final PreferencesHelper prefsHelper;
    /**
     * Set before the worker starts and cleared when it finishes; a sync() call during a run
     * returns at once without calling its listener.
     */
    private volatile boolean isSyncing = false;
    /**
     * Reset at the start of each run and overwritten by each later failed document creation, so
     * only the last such failure reaches the message.
     */
    private String lastError = null;

    public interface SyncListener {
        void onComplete(boolean success, String message);
    }

    public VerificationSyncManager(Context context) {
        // The application context is kept, so the manager does not hold on to the caller's
        // Activity or other short-lived context.
        this.context = context.getApplicationContext();
        this.database = AppDatabase.getInstance(this.context);
        this.prefsHelper = new PreferencesHelper(this.context);
    }

    /**
     * Запуск синхронизации сверки. Результат через listener.onComplete().
     */
    public void sync(SyncListener listener) {
        if (isSyncing) return;

        // These early failures call the listener directly on the caller's thread, not through the
        // main-thread Handler.
        if (!prefsHelper.isAuthorized()) {
            if (listener != null) {
                listener.onComplete(false, "Не авторизован");
            }
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (listener != null) {
                listener.onComplete(false, "Нет сети");
            }
            return;
        }

        isSyncing = true;
        lastError = null;

        new Thread(() -> {
            boolean success = false;
            int pushedDocs = 0;
            int pushedResults = 0;
            int pulledDocs = 0;
            int pulledCodes = 0;

            try {
                // Runs before any request, so every step uses the stored server URL and device
                // token.
                initApiClient();

                // 1. Пуш локальных документов без serverId на сервер
                pushedDocs = pushLocalDocuments();

                // 2. Пуш результатов сканирования для документов с serverId
                pushedResults = pushScanResults();

                // 3. Тянем документы с сервера
                Response<VerificationDocumentListResponse> listResponse =
                        ApiClient.getApiService().getVerificationDocuments().execute();

                // If the list request fails, success stays false even when the pushes above
                // worked, and their counts are not shown.
                if (listResponse.isSuccessful() && listResponse.body() != null
                        && listResponse.body().success) {

                    VerificationDocumentListResponse serverData = listResponse.body();

                    // 3a. Мои документы (документы типа codes пропускаются)
                    if (serverData.documents != null) {
                        for (VerificationDocumentListResponse.VerificationDoc serverDoc : serverData.documents) {
                            if ("codes".equals(serverDoc.type)) continue;
                            // Returns 1 only for a newly inserted document, so pulledDocs counts
                            // new documents, not updates.
                            int imported = importServerDocument(
                                    serverDoc.documentId, serverDoc.name,
                                    serverDoc.codesCount, serverDoc.status, null);
                            pulledDocs += imported;
                        }
                    }

                    // 3b. Документы с других устройств
                    if (serverData.otherDevicesDocuments != null) {
                        for (VerificationDocumentListResponse.VerificationOtherDeviceDoc otherDoc : serverData.otherDevicesDocuments) {
                            if ("codes".equals(otherDoc.type)) continue;
                            // Unlike own documents, which pass null, these record the source
                            // device name on the local copy.
                            int imported = importServerDocument(
                                    otherDoc.documentId, otherDoc.name,
                                    otherDoc.codesCount, otherDoc.status,
                                    otherDoc.sourceDeviceName);
                            pulledDocs += imported;
                        }
                    }

                    // 4. Тянем коды для всех документов без кодов с сервера
                    List<VerificationDocument> allLocalDocs = database.verificationDocumentDao().getAll();
                    for (VerificationDocument localDoc : allLocalDocs) {
                        if (localDoc.serverId == null || localDoc.serverId.isEmpty()) continue;
                        // Проверяем есть ли уже коды
                        int existingCount = database.verificationCodeDao()
                                .getCountByDocument(localDoc.id);
                        // Any existing code skips the document, which also covers local documents
                        // that were pushed together with their codes.
                        if (existingCount > 0) continue;

                        // Пытаемся скачать коды
                        if (localDoc.totalCodes > 0) {
                            // Caught per document, so one failed download neither stops the loop
                            // nor clears success.
                            try {
                                Response<VerificationDocumentDetailResponse> detailResp =
                                        ApiClient.getApiService()
                                                .getVerificationDocumentDetail(localDoc.serverId)
                                                .execute();

                                if (detailResp.isSuccessful() && detailResp.body() != null
                                        && detailResp.body().success
                                        && detailResp.body().document != null
                                        && detailResp.body().document.codes != null) {

                                    List<String> codes = detailResp.body().document.codes;
                                    // All codes or none: a partial set would stop any later
                                    // download, as the count check above skips the document.
                                    database.runInTransaction(() -> {
                                        for (String code : codes) {
                                            VerificationCode vc = new VerificationCode();
                                            vc.documentId = localDoc.id;
                                            vc.code = code;
                                            database.verificationCodeDao().insert(vc);
                                        }
                                    });
                                    // Replaced with the number actually received: a list count of
                                    // 120 with 118 codes returned stores 118.
                                    localDoc.totalCodes = codes.size();
                                    database.verificationDocumentDao().update(localDoc);
                                    pulledCodes += codes.size();

                                    Log.w(TAG, "Downloaded " + codes.size()
                                            + " codes for verification doc " + localDoc.name);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error downloading codes for doc " + localDoc.name, e);
                            }
                        }
                    }

                    // Failures inside the push steps do not clear this; they reach the user only
                    // through lastError.
                    success = true;
                }
            } catch (Exception e) {
                // Any exception thrown before success is set, including in the list request or the
                // imports, leaves the run marked as failed.
                Log.e(TAG, "Sync exception", e);
            }

            String resultMsg;
            if (success) {
                // The last sync time advances only on a successful run.
                prefsHelper.setLastSyncTime(System.currentTimeMillis());
                resultMsg = "Синхронизация OK (↑" + pushedDocs + " док, ↑" + pushedResults
                        + " рез, ↓" + pulledDocs + " док, ↓" + pulledCodes + " код)";
                if (lastError != null) resultMsg += "\n" + lastError;
            } else {
                resultMsg = lastError != null ? "Ошибка синхронизации\n" + lastError : "Ошибка синхронизации";
            }
            // Cleared before the listener is posted, so the listener may start another sync.
            isSyncing = false;

            if (listener != null) {
                final boolean ok = success;
                final String msg = resultMsg;
                // Posted to the main looper so the listener can update the UI directly.
                new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(ok, msg));
            }
        }).start();
    }

    /**
     * Пушит локальные документы сверки без serverId на сервер.
     */
    private int pushLocalDocuments() {
        int pushed = 0;
        List<VerificationDocument> allDocs = database.verificationDocumentDao().getAll();

        for (VerificationDocument doc : allDocs) {
            // Documents that already have a serverId were created earlier and are not sent again.
            if (doc.serverId != null && !doc.serverId.isEmpty()) continue;

            try {
                // Загружаем коды документа из БД
                List<VerificationCode> dbCodes = database.verificationCodeDao()
                        .getByDocument(doc.id);
                // A document with no codes is still created on the server, with an empty code
                // list.
                List<String> codeStrings = new ArrayList<>();
                for (VerificationCode vc : dbCodes) {
                    codeStrings.add(vc.code);
                }

                Log.w(TAG, "Creating doc on server: " + doc.name + " (" + codeStrings.size() + " codes)");
                VerificationCreateDocumentRequest req =
                        new VerificationCreateDocumentRequest(doc.name, codeStrings);
                Response<VerificationCreateDocumentResponse> resp =
                        ApiClient.getApiService().createVerificationDocument(req).execute();

                if (resp.isSuccessful() && resp.body() != null && resp.body().success) {
                    // Storing the returned id links the document; on failure it stays unlinked and
                    // is retried on the next sync.
                    doc.serverId = resp.body().documentId;
                    doc.synced = true;
                    database.verificationDocumentDao().update(doc);
                    pushed++;
                    Log.w(TAG, "Created verification doc on server: " + doc.name
                            + " -> " + doc.serverId);
                } else {
                    String msg = "";
                    try {
                        // The error body is preferred over the response message; if reading either
                        // throws, the message stays empty.
                        if (resp.errorBody() != null) msg = resp.errorBody().string();
                        else if (resp.body() != null && resp.body().message != null) msg = resp.body().message;
                    } catch (Exception ignored) {}
                    // The assignment inside the log call also records the text as lastError.
                    Log.e(TAG, lastError = "Create doc error: HTTP " + resp.code() + " " + msg);
                }
            } catch (Exception e) {
                Log.e(TAG, lastError = "Create doc exception: " + e.getMessage(), e);
            }
        }

        return pushed;
    }

    /**
     * Пушит результаты сканирования для документов с serverId.
     */
    private int pushScanResults() {
        int totalPushed = 0;
        List<VerificationDocument> allDocs = database.verificationDocumentDao().getAll();
        // The pattern has no zone, so dates are written in the device's default time zone;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat scanDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

        for (VerificationDocument doc : allDocs) {
            if (doc.serverId == null || doc.serverId.isEmpty()) continue;

            List<VerificationScanResult> results =
                    database.verificationScanResultDao().getByDocument(doc.id);
            // Documents with no results are skipped without a request.
            if (results.isEmpty()) continue;

            VerificationSyncRequest syncRequest = new VerificationSyncRequest();
            syncRequest.documentId = doc.serverId;
            syncRequest.results = new ArrayList<>();

            for (VerificationScanResult r : results) {
                VerificationSyncRequest.ScanResult sr = new VerificationSyncRequest.ScanResult(
                        r.code, r.resultType,
                        r.scanDate != null ? scanDateFormat.format(r.scanDate) : null);
                syncRequest.results.add(sr);
            }

            try {
                Response<VerificationSyncResponse> response =
                        ApiClient.getApiService().syncVerification(syncRequest).execute();

                if (response.isSuccessful() && response.body() != null
                        && response.body().success) {
                    // Результаты локально не удаляются.
                    totalPushed += results.size();
                    Log.w(TAG, "Pushed " + results.size() + " scan results for doc " + doc.name);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error pushing results for doc " + doc.name, e);
            }
        }

        return totalPushed;
    }

    /**
     * Импортирует серверный документ в локальную БД.
     *
     * @return 1 если создан новый документ, 0 если обновлён существующий
     */
    private int importServerDocument(String serverId, String name, int codesCount,
                                     String status, String sourceDeviceName) {
        // The server id is the only match key; a hit updates the local row instead of adding a
        // second one.
        VerificationDocument existing = database.verificationDocumentDao()
                .getByServerId(serverId);

        if (existing == null) {
            VerificationDocument newDoc = new VerificationDocument();
            newDoc.serverId = serverId;
            newDoc.name = name;
            newDoc.totalCodes = codesCount;
            newDoc.status = status;
            newDoc.sourceDeviceName = sourceDeviceName;
            // Imported documents are marked synced so the push step, which checks serverId, never
            // recreates them.
            newDoc.synced = true;
            database.verificationDocumentDao().insert(newDoc);
            return 1;
        } else {
            // Документ существует — обновляем метаданные
            existing.name = name;
            // Name and code count always follow the server; status is kept when the server sends
            // null.
            existing.totalCodes = codesCount;
            if (status != null) existing.status = status;
            // Always overwritten, so for own documents, which pass null, any earlier source device
            // name is cleared.
            existing.sourceDeviceName = sourceDeviceName;
            database.verificationDocumentDao().update(existing);
            return 0;
        }
    }

    private void initApiClient() {
        String serverUrl = prefsHelper.getServerUrl();
        String token = prefsHelper.getDeviceToken();
        // An empty stored URL or token leaves ApiClient's current value unchanged.
        if (!serverUrl.isEmpty()) {
            ApiClient.setBaseUrl(serverUrl);
        }
        if (!token.isEmpty()) {
            ApiClient.setDeviceToken(token);
        }
    }
}
