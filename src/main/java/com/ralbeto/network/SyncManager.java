/*
 * Moves documents and their scanned codes between the local Room database and the server on a
 * background AsyncTask. The constructor first copies the saved server address and device token
 * into ApiClient, then takes the ApiService from it. sync() and syncFull() both go through
 * startSync, which checks the busy flag, the network and authorization before starting a SyncTask.
 * The task runs four stages in order: create documents, push codes, pull the document list, and
 * download codes. Each stage catches its own exceptions, so a failure in one stage does not stop
 * the later ones.
 */
package com.ralbeto.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.LocalDocument;
import com.ralbeto.database.LocalDocumentDao;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.database.ScannedItemDao;
import com.ralbeto.network.models.CreateDocumentRequest;
import com.ralbeto.network.models.CreateDocumentResponse;
import com.ralbeto.network.models.DocumentDetailResponse;
import com.ralbeto.network.models.DocumentListResponse;
import com.ralbeto.network.models.SaveDocumentRequest;
import com.ralbeto.network.models.SaveDocumentResponse;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Синхронизация данных между локальной БД и сервером.
 * Работает в фоне.
 * 
 * Стратегия:
 * - Push: изменения из локальной БД → сервер
 * - Pull: новые документы с сервера → локальную БД (для документов с других устройств)
 */
public class SyncManager {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "SyncManager";

    private final Context context;
    private final AppDatabase database;
    private final ApiService apiService;
    private final PreferencesHelper prefsHelper;
    /**
     * Set to true just before a SyncTask starts and cleared only in onPostExecute. A request made
     * while a task is running is dropped, not queued, and its fullSnapshot choice is lost.
     */
    private boolean isSyncing = false;
    /**
     * Optional and may be null. It is called when a task finishes and when sync is skipped for
     * lack of network, but not when sync is skipped because the user is not authorized or a sync
     * is already running.
     */
    private SyncListener listener;

    /**
     * Callback that receives the overall result and the user-facing summary text built in
     * onPostExecute.
     */
    public interface SyncListener {
        void onSyncComplete(boolean success, String message);
    }

    /**
     * The order matters: the base URL and token are pushed into ApiClient before getApiService is
     * called, so the service is built with the saved settings. An empty saved value leaves
     * whatever ApiClient already had.
     */
    public SyncManager(Context context) {
        android.util.Log.w(TAG, "SyncManager constructor start");
        this.context = context;
        this.database = AppDatabase.getInstance(context);
        this.prefsHelper = new PreferencesHelper(context);
        
        // Восстанавливаем адрес сервера и токен перед созданием apiService
        String savedUrl = prefsHelper.getServerUrl();
        android.util.Log.w(TAG, "serverUrl=" + savedUrl);
        if (!savedUrl.isEmpty()) {
            ApiClient.setBaseUrl(savedUrl);
        }
        String savedToken = prefsHelper.getDeviceToken();
        // Logs only whether the token is set and its length, never the token itself.
        android.util.Log.w(TAG, "deviceToken=" + (savedToken.isEmpty() ? "EMPTY" : "SET(" + savedToken.length() + " chars" + ")"));
        if (!savedToken.isEmpty()) {
            ApiClient.setDeviceToken(savedToken);
        }
        
        this.apiService = ApiClient.getApiService();
        android.util.Log.w(TAG, "SyncManager constructor done, apiService=" + (apiService != null ? "OK" : "NULL"));
    }

    /**
     * Replaces any previously set listener; passing null stops all notifications.
     */
    public void setSyncListener(SyncListener listener) {
        this.listener = listener;
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    /**
     * Синхронизация: push новых кодов + pull.
     */
    public void sync() {
        // Incremental mode: sends only unsynced codes in append mode, then checks whether the
        // server total has fallen behind the local count.
        startSync(false);
    }

    /**
     * Полная выгрузка снимка документа и кодов на сервер.
     */
    public void syncFull() {
        // Full mode: sends every code of each server-known document in replace mode and skips the
        // drift check.
        startSync(true);
    }

    /**
     * The guards run in a fixed order: busy, then network, then authorization. Only the network
     * failure reports back to the listener; the other two return without any callback.
     */
    private void startSync(final boolean fullSnapshot) {
        android.util.Log.w(TAG, "sync() called. fullSnapshot=" + fullSnapshot + " isSyncing=" + isSyncing + " network=" +
            NetworkUtils.isNetworkAvailable(context) + 
            " authorized=" + prefsHelper.isAuthorized() + " serverUrl=" + prefsHelper.getServerUrl() +
            " token=" + (prefsHelper.getDeviceToken().isEmpty() ? "EMPTY" : "SET"));
        if (isSyncing) {
            android.util.Log.w(TAG, "Sync already in progress, skipping");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            android.util.Log.w(TAG, "No network, skipping sync");
            if (listener != null) {
                listener.onSyncComplete(false, "Нет сети");
            }
            return;
        }

        if (!prefsHelper.isAuthorized()) {
            android.util.Log.w(TAG, "Not authorized, skipping sync");
            return;
        }

        // Set before execute so a second call that arrives before the task starts still sees the
        // busy flag.
        isSyncing = true;
        android.util.Log.w(TAG, "Starting SyncTask...");
        // A new task object is needed for each run because an AsyncTask instance can be executed
        // only once.
        new SyncTask(fullSnapshot).execute();
    }

    /**
     * Carries the mode chosen in startSync. Counts and errors are collected in a SyncTaskResult
     * and handed to onPostExecute.
     */
    private class SyncTask extends AsyncTask<Void, Void, SyncTaskResult> {
        private final boolean fullSnapshot;

        SyncTask(boolean fullSnapshot) {
            this.fullSnapshot = fullSnapshot;
        }

        @Override
        protected SyncTaskResult doInBackground(Void... voids) {
            // Runs on a worker thread, so the blocking Retrofit execute() calls and the DAO
            // queries are allowed here.
            android.util.Log.w(TAG, "SyncTask.doInBackground started");
            SyncTaskResult result = new SyncTaskResult();

            LocalDocumentDao docDao = database.localDocumentDao();
            ScannedItemDao itemDao = database.scannedItemDao();

            // === PUSH: сначала отправляем локальные изменения ===

            // 1. Отправляем новые документы на сервер
            try {
                // Step 1 creates each document that has not been pushed yet, sending only its
                // name. The server id that comes back is stored through markAsSynced. Step 2
                // reloads documents from the database, so it sees these new ids.
                List<LocalDocument> unsyncedDocs = docDao.getUnsyncedDocuments();
                for (LocalDocument doc : unsyncedDocs) {
                    try {
                        CreateDocumentRequest request = new CreateDocumentRequest(doc.name);
                        Response<CreateDocumentResponse> response = apiService
                                .createDocument(request).execute();
                        // A response that is not successful, or whose body says success is false,
                        // is neither counted nor added to errors. The document stays unsynced and
                        // is retried on the next run.
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success) {
                            String serverId = response.body().documentId;
                            docDao.markAsSynced(doc.id, serverId);
                            doc.serverId = serverId;
                            doc.synced = true;
                            result.pushedDocuments++;
                            android.util.Log.w(TAG, "Pushed document: " + doc.name + " -> serverId=" + serverId);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error pushing document " + doc.name, e);
                        result.errors.add("Push doc: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting unsynced documents", e);
                result.errors.add("Get unsynced docs: " + e.getMessage());
            }

            // 2. Отправляем коды документов: только несинхронизированные или полный снимок (fullSnapshot)
            try {
                List<LocalDocument> allDocs = docDao.getAllDocuments();
                for (LocalDocument doc : allDocs) {
                    // Documents without a server id cannot take codes. This includes those whose
                    // creation just failed in step 1.
                    if (doc.serverId == null || doc.serverId.isEmpty()) continue;
                    
                    List<ScannedItem> itemsToPush = fullSnapshot
                            ? itemDao.getItemsByDocument(doc.id)
                            : itemDao.getUnsyncedItemsByDocument(doc.id);
                    if (itemsToPush.isEmpty()) continue;

                    // Null and blank codes are left out of the request. For items "A", "  " and
                    // null, only ["A"] is sent, but all three items are marked synced on success.
                    List<String> codes = new ArrayList<>();
                    for (ScannedItem item : itemsToPush) {
                        if (item.code != null && !item.code.trim().isEmpty()) {
                            codes.add(item.code);
                        }
                    }
                    if (codes.isEmpty()) continue;
                    
                    // Replace tells the server to take this list as the whole document; append
                    // adds to what it already has.
                    String mode = fullSnapshot ? SaveDocumentRequest.MODE_REPLACE : SaveDocumentRequest.MODE_APPEND;

                    try {
                        SaveDocumentRequest request = new SaveDocumentRequest(
                                doc.serverId, mode, codes);
                        Response<SaveDocumentResponse> response = apiService
                                .saveDocument(request).execute();
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success) {
                            // Marks the items read for this request, including those with blank
                            // codes that were filtered out of it. Codes scanned while the request
                            // was in flight stay unsynced for the next sync.
                            for (ScannedItem item : itemsToPush) itemDao.markAsSynced(item.id);
                            // Counts the codes actually sent, not the items marked, so blank items
                            // are not counted.
                            result.pushedCodes += codes.size();
                            android.util.Log.w(TAG, "Pushed " + codes.size() + " codes for doc " + doc.name
                                    + " mode=" + mode
                                    + " (inserted=" + response.body().insertedCount 
                                    + ", total=" + response.body().totalCount + ")");

                            // При расхождении счётчиков сразу отправляем полный снимок в режиме replace.
                            if (!fullSnapshot) {
                                Integer serverTotal = response.body().totalCount;
                                int localTotal = itemDao.getCountByDocument(doc.id);
                                // A missing total from the server skips the check rather than
                                // forcing a resend.
                                if (serverTotal != null && serverTotal < localTotal) {
                                    android.util.Log.w(TAG, "Drift detected for doc " + doc.name
                                            + ": server=" + serverTotal + " local=" + localTotal
                                            + ". Sending full snapshot in replace mode.");
                                    List<ScannedItem> allItems = itemDao.getItemsByDocument(doc.id);
                                    List<String> snapshotCodes = new ArrayList<>();
                                    for (ScannedItem si : allItems) {
                                        if (si.code != null && !si.code.trim().isEmpty()) {
                                            snapshotCodes.add(si.code);
                                        }
                                    }
                                    if (!snapshotCodes.isEmpty()) {
                                        // The result of this resend is not added to pushedCodes. A
                                        // failed response is only logged, while an exception falls
                                        // through to the catch below and is recorded as an error.
                                        SaveDocumentRequest snapshotReq = new SaveDocumentRequest(doc.serverId, SaveDocumentRequest.MODE_REPLACE, snapshotCodes);
                                        Response<SaveDocumentResponse> snapshotResp = apiService.saveDocument(snapshotReq).execute();
                                        if (snapshotResp.isSuccessful() && snapshotResp.body() != null && snapshotResp.body().success) {
                                            android.util.Log.w(TAG, "Replace snapshot OK: total=" + snapshotResp.body().totalCount);
                                        } else {
                                            android.util.Log.w(TAG, "Replace snapshot failed: code="
                                                    + snapshotResp.code());
                                        }
                                    }
                                }
                            }
                        } else {
                            // 400: если документ закрыт на сервере — помечаем его закрытым локально
                            if (response.code() == 400) {
                                String errBody = "";
                                try {
                                    if (response.errorBody() != null)
                                        errBody = response.errorBody().string();
                                } catch (Exception ignored) {}
                                android.util.Log.w(TAG, "Save doc 400: " + errBody);
                                // Matches the server's wording in Russian or English that says the
                                // document is closed.
                                if (errBody.contains("закрыт") || errBody.contains("closed")) {
                                    doc.status = "closed";
                                    docDao.update(doc);
                                    // All items are marked synced so later runs stop trying to
                                    // push codes into a closed document.
                                    itemDao.markAllSyncedByDocument(doc.id);
                                    android.util.Log.w(TAG, "Document " + doc.name + " is closed on server, marked locally");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error pushing codes for doc " + doc.name, e);
                        result.errors.add("Push codes: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error pushing codes", e);
                result.errors.add("Push codes: " + e.getMessage());
            }

            // === PULL: загружаем документы с сервера ===

            // Загружаем список всех документов (включая документы с других устройств)
            try {
                // Pull step: a failed or unsuccessful list response is skipped silently; only an
                // exception is recorded as an error.
                Response<DocumentListResponse> response = apiService.getDocuments().execute();
                if (response.isSuccessful() && response.body() != null
                        && response.body().success) {
                    DocumentListResponse data = response.body();
                    
                    // Собственные документы
                    if (data.documents != null) {
                        for (DocumentListResponse.Document serverDoc : data.documents) {
                            // Пропускаем verification документы
                            if ("verification".equals(serverDoc.type)) continue;
                            
                            // Documents are matched by server id: a match is updated and anything
                            // unknown is inserted. Inserted rows are marked synced because they
                            // came from the server.
                            LocalDocument existing = docDao.getByServerId(serverDoc.documentId);
                            if (existing == null) {
                                // Новый документ с сервера — добавляем локально
                                LocalDocument localDoc = new LocalDocument();
                                localDoc.serverId = serverDoc.documentId;
                                localDoc.name = serverDoc.name;
                                localDoc.codesCount = serverDoc.codesCount;
                                localDoc.status = serverDoc.status;
                                localDoc.synced = true;
                                docDao.insert(localDoc);
                                result.pulledDocuments++;
                            } else {
                                // Обновляем название, кол-во кодов и статус
                                existing.name = serverDoc.name;
                                existing.codesCount = serverDoc.codesCount;
                                // A null status from the server keeps the local one, for example a
                                // "closed" status set in step 2.
                                if (serverDoc.status != null) {
                                    existing.status = serverDoc.status;
                                }
                                docDao.update(existing);
                            }
                        }
                    }
                    
                    // Документы с других устройств
                    if (data.otherDevicesDocuments != null) {
                        // Same handling as the device's own documents, except that
                        // sourceDeviceName is also copied, and on update it is overwritten even
                        // when the server sends null.
                        for (DocumentListResponse.OtherDeviceDocument serverDoc : data.otherDevicesDocuments) {
                            if ("verification".equals(serverDoc.type)) continue;
                            
                            LocalDocument existing = docDao.getByServerId(serverDoc.documentId);
                            if (existing == null) {
                                LocalDocument localDoc = new LocalDocument();
                                localDoc.serverId = serverDoc.documentId;
                                localDoc.name = serverDoc.name;
                                localDoc.codesCount = serverDoc.codesCount;
                                localDoc.status = serverDoc.status;
                                localDoc.sourceDeviceName = serverDoc.sourceDeviceName;
                                localDoc.synced = true;
                                docDao.insert(localDoc);
                                result.pulledDocuments++;
                            } else {
                                existing.name = serverDoc.name;
                                existing.codesCount = serverDoc.codesCount;
                                if (serverDoc.status != null) {
                                    existing.status = serverDoc.status;
                                }
                                existing.sourceDeviceName = serverDoc.sourceDeviceName;
                                docDao.update(existing);
                            }
                        }
                    }
                    
                    android.util.Log.w(TAG, "Pulled " + result.pulledDocuments + " new documents from server");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error pulling documents", e);
                result.errors.add("Pull docs: " + e.getMessage());
            }

            // Загружаем коды для документов без локальных кодов
            try {
                // Reloads the documents so it includes rows inserted by the pull just above.
                List<LocalDocument> allDocs = docDao.getAllDocuments();
                for (LocalDocument doc : allDocs) {
                    if (doc.serverId == null || doc.serverId.isEmpty()) continue;
                    // codesCount is the value the pull copied from the server; a value of zero or
                    // less means there is nothing to download.
                    if (doc.codesCount <= 0) continue;
                    
                    int localCodesCount = itemDao.getCountByDocument(doc.id);
                    // Download happens only when the document has no local items at all. A
                    // document with even one local code is never filled from the server.
                    if (localCodesCount > 0) continue; // уже есть коды
                    
                    try {
                        Response<DocumentDetailResponse> response = apiService
                                .getDocumentDetail(doc.serverId).execute();
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success
                                && response.body().document != null
                                && response.body().document.codes != null) {
                            List<String> codes = response.body().document.codes;
                            // All codes or none: a partial set would stop any later download.
                            database.runInTransaction(() -> {
                                // Downloaded codes are stored as synced so that step 2 of a later
                                // run does not push them back, and every one of them is given the
                                // type "datamatrix".
                                for (String code : codes) {
                                    ScannedItem item = new ScannedItem();
                                    item.code = code;
                                    item.type = "datamatrix";
                                    item.localDocumentId = doc.id;
                                    item.synced = true;
                                    itemDao.insert(item);
                                }
                            });
                            result.pulledCodes += codes.size();
                            android.util.Log.w(TAG, "Downloaded " + codes.size() + " codes for doc " + doc.name);
                        }
                    } catch (Exception e) {
                        // Download failures are only logged and never added to errors, so they do
                        // not affect the overall success.
                        Log.e(TAG, "Error downloading codes for doc " + doc.name, e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error downloading document codes", e);
            }

            // Success means no exception was recorded. Failed responses that raised no exception
            // still count as success.
            result.success = result.errors.isEmpty();
            return result;
        }

        @Override
        protected void onPostExecute(SyncTaskResult result) {
            // Runs on the main thread. The flag is cleared before the listener is called, so the
            // listener can start another sync straight away.
            isSyncing = false;
            if (result.success) {
                // The last sync time moves forward only on a successful run.
                prefsHelper.setLastSyncTime(System.currentTimeMillis());
            }

            String message;
            if (result.success) {
                // The detailed message appears only when something moved: up arrows count pushed
                // documents and codes, down arrows count pulled ones.
                if (result.pushedDocuments > 0 || result.pushedCodes > 0 || result.pulledDocuments > 0 || result.pulledCodes > 0) {
                    message = "Синхронизация OK (↑" + result.pushedDocuments + " док, ↑" + result.pushedCodes
                            + " код, ↓" + result.pulledDocuments + " док, ↓" + result.pulledCodes + " код)";
                } else {
                    message = "Синхронизация OK";
                }
            } else {
                // On failure, only the number of recorded errors is shown; the texts themselves
                // stay in the log.
                message = "Ошибки синхронизации: " + result.errors.size();
            }

            android.util.Log.w(TAG, message);
            if (listener != null) {
                listener.onSyncComplete(result.success, message);
            }
        }
    }

    /**
     * Written only by doInBackground and read only by onPostExecute, after the background work has
     * finished.
     */
    private static class SyncTaskResult {
        boolean success = false;
        int pushedDocuments = 0;
        int pushedCodes = 0;
        int pulledDocuments = 0;
        int pulledCodes = 0;
        /**
         * Holds one entry for each exception caught while pushing documents, pushing codes or
         * pulling the list.
         */
        List<String> errors = new ArrayList<>();
    }
}
