/*
 * Keeps aggregation documents, their kitus, units and tombstones in the local database in step
 * with the server through blocking Retrofit calls. syncAll runs on its own thread in a fixed
 * order: it pulls the document list and writes or updates document headers, posts onListReady,
 * prefetches content for open documents that hold fewer rows than the server reports, then pushes
 * changed documents and tombstones, and finally posts onComplete. The isSyncing flag and the last
 * sync time in preferences are shared between syncAll and syncAllAuto. ensureDocumentContent and
 * forceRefreshDocument do their network and database work on the calling thread. Every path calls
 * initApiClient before it uses ApiClient.
 */
package com.ralbeto.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationTombstone;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.network.models.AggregationDetailResponse;
import com.ralbeto.network.models.AggregationListResponse;
import com.ralbeto.network.models.AggregationSyncRequest;
import com.ralbeto.network.models.AggregationSyncResponse;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * Manages bidirectional sync of aggregation documents between the server and the local database.
 * Список документов показывается сразу после загрузки списка; контент (КИТУ/единицы)
 * догружается в фоне параллельно.
 */
public class AggregationSyncManager {

    private static final String TAG = "AggregationSyncMgr";

    /** Параллельные запросы контента в preload. */
    private static final int PREFETCH_THREADS = 6;
    /** Макс. время ожидания preload-а. */
    private static final long PREFETCH_TIMEOUT_MIN = 2;

    /** Минимальный интервал между авто-запусками syncAllAuto. */
    private static final long AUTO_SYNC_MIN_INTERVAL_MS = 15_000L;

    private final AppDatabase database;
    private final PreferencesHelper prefsHelper;
    private final Context context;
    /**
     * Set by syncAll on the calling thread and cleared by the worker thread before onComplete is
     * posted. It is volatile so that callers on other threads see the worker's write.
     */
    private volatile boolean isSyncing = false;

    /**
     * Only the application context is kept, so a manager that outlives an Activity does not hold
     * on to that Activity.
     */
    public AggregationSyncManager(Context context) {
        this.context = context.getApplicationContext();
        this.database = AppDatabase.getInstance(this.context);
        this.prefsHelper = new PreferencesHelper(this.context);
    }

    /**
     * syncAll posts both callbacks to the main looper, onListReady before onComplete. onListReady
     * fires only when syncAll gets past its early checks and starts the worker thread.
     */
    public interface SyncListener {
        /**
         * Список документов получен и записан в БД → UI может показать документы.
         * Контент (КИТУ/единицы) ещё догружается в фоне. По умолчанию no-op.
         */
        default void onListReady() {}

        /** Полная синхронизация завершена (включая prefetch контента) → можно обновить UI окончательно. */
        void onComplete(boolean success, String message);
    }

    /**
     * With no listener, the outcome shows only in the database and in the stored last sync time.
     */
    public void syncAll() {
        syncAll(null);
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    /**
     * Авто-синхронизация с throttle: если прошло < {@link #AUTO_SYNC_MIN_INTERVAL_MS}
     * с последней успешной — пропускаем sync (listener.onComplete(true,"") сразу).
     */
    public void syncAllAuto(SyncListener listener) {
        // For example, if the last successful sync was 10,000 ms ago, 10,000 < 15,000, so the call
        // is skipped. If it was 20,000 ms ago, a full sync starts.
        long elapsed = System.currentTimeMillis() - prefsHelper.getLastSyncTime();
        // The throttle applies only when no sync is running. If one is running, the call falls
        // through to syncAll, which reports it to the listener as a failure.
        if (!isSyncing && elapsed < AUTO_SYNC_MIN_INTERVAL_MS) {
            // A throttled call does no network work and still reports success, with an empty
            // message.
            if (listener != null) listener.onComplete(true, "");
            return;
        }
        syncAll(listener);
    }

    /**
     * Full bidirectional sync:
     * 1. PULL сначала список документов (onListReady), потом preload контента
     *    open-документов параллельно.
     * 2. PUSH local pending docs/tombstones to server (onComplete).
     */
    public void syncAll(SyncListener listener) {
        // Three early returns, each reported to the listener as a failure: a sync already runs,
        // the device is not authorized, or there is no network.
        if (isSyncing) {
            if (listener != null) listener.onComplete(false, "Уже синкается");
            return;
        }
        if (!prefsHelper.isAuthorized()) {
            if (listener != null) listener.onComplete(false, "Не авторизован");
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (listener != null) listener.onComplete(false, "Нет сети");
            return;
        }

        // The flag is set before the thread starts, so a second call made right after this one is
        // already refused.
        isSyncing = true;

        // Everything from here to the final post runs off the main thread, including the DAO calls
        // and the blocking execute calls.
        new Thread(() -> {
            // Starts true, and any failed step clears it. Only a run that ends true stores the
            // last sync time and reports counts.
            boolean syncOk = true;
            // These three counters cover pushed documents only and are used only in the success
            // message.
            int syncedDocs = 0;
            int syncedKitus = 0;
            int syncedUnits = 0;

            try {
                // Copies the stored server URL and device token into ApiClient before the first
                // request, so both the pull and the push use them.
                initApiClient();

                // --- PULL: загрузить список документов с сервера ---
                // Для open-документов с >0 content — собираем id для prefetch контента.
                List<String> docsToPrefetch = new ArrayList<>();
                try {
                    Response<AggregationListResponse> getResp = ApiClient.getApiService()
                            .getAggregationDocuments().execute();
                    // A response with a non-2xx code, an empty body, success=false or no document
                    // list takes the else branch. No document is touched, and the sync is marked
                    // failed.
                    if (getResp.isSuccessful() && getResp.body() != null && getResp.body().success
                            && getResp.body().documents != null) {
                        for (AggregationListResponse.Document sd : getResp.body().documents) {
                            // Server entries without an id are skipped because the id is the local
                            // primary key.
                            if (sd.id == null || sd.id.isEmpty()) continue;

                            // A missing or empty status is treated as closed here, so such a
                            // document is never queued for prefetch.
                            String finalStatus = (sd.status != null && !sd.status.isEmpty())
                                    ? sd.status : "closed";

                            AggregationDocument existing = database.aggregationDocumentDao().getById(sd.id);
                            if (existing == null) {
                                AggregationDocument newDoc = new AggregationDocument();
                                newDoc.id = sd.id;
                                newDoc.name = sd.name;
                                newDoc.status = finalStatus;
                                // Documents without a type are stored as kitu aggregations.
                                newDoc.aggregationType = (sd.aggregationType != null)
                                        ? sd.aggregationType : "kitu";
                                newDoc.createdAt = parseIsoToMillis(sd.createdAt);
                                newDoc.synced = true;
                                newDoc.serverKitusCount = sd.kitusCount;
                                newDoc.serverUnitsCount = sd.totalUnitsCount;
                                // A new document with zero kitus has nothing to fetch, so it
                                // counts as loaded at once. With, say, 4 kitus it stays unloaded
                                // until a detail pull succeeds.
                                newDoc.contentLoaded = (sd.kitusCount == 0);
                                database.aggregationDocumentDao().insert(newDoc);
                                // Only open documents are prefetched. Closed ones with content
                                // stay unloaded until ensureDocumentContent or
                                // forceRefreshDocument loads them.
                                if (sd.kitusCount > 0 && "open".equals(finalStatus)) {
                                    docsToPrefetch.add(sd.id);
                                }
                                continue;
                            }

                            // Существующий документ — счётчики из list-ответа (cheap headers).
                            boolean changed = false;
                            // The stored status changes only when the server sends a non-empty,
                            // different value. When the server sends none, the prefetch check
                            // below still treats the document as closed, but the stored status is
                            // left as it was.
                            if (sd.status != null && !sd.status.isEmpty()
                                    && !sd.status.equals(existing.status)) {
                                existing.status = sd.status;
                                changed = true;
                            }
                            // The server counts stored here are the baseline that the push step
                            // compares local counts against.
                            if (existing.serverKitusCount != sd.kitusCount) {
                                existing.serverKitusCount = sd.kitusCount;
                                changed = true;
                            }
                            if (existing.serverUnitsCount != sd.totalUnitsCount) {
                                existing.serverUnitsCount = sd.totalUnitsCount;
                                changed = true;
                            }
                            if (changed) database.aggregationDocumentDao().update(existing);

                            // Решаем: контент уже целиком у нас, или надо подгрузить?
                            int localKitus = database.aggregationKituDao().getCountByDocument(sd.id);
                            int localUnits = database.aggregationUnitDao().getCountByDocument(sd.id);
                            // The check is strictly greater-than. If the server has 3 kitus and 40
                            // units and we hold 3 and 35, the document is incomplete. Holding 3
                            // and 45 counts as complete.
                            boolean contentIncomplete = (sd.kitusCount > localKitus)
                                    || (sd.totalUnitsCount > localUnits);
                            // An incomplete document that is not open is neither queued nor marked
                            // as loaded.
                            if (contentIncomplete && "open".equals(finalStatus)) {
                                docsToPrefetch.add(sd.id);
                            } else if (!contentIncomplete && !existing.contentLoaded
                                    && sd.kitusCount > 0) {
                                // Content that already matches the server counts is marked loaded
                                // without a detail request. This covers closed documents too.
                                existing.contentLoaded = true;
                                database.aggregationDocumentDao().update(existing);
                            }
                        }
                    } else {
                        Log.w(TAG, "PULL failed: code=" + getResp.code());
                        syncOk = false;
                    }
                } catch (Exception e) {
                    // A failed list pull clears syncOk, so the sync ends as failed and the time of
                    // the last sync is not stored. The push still runs.
                    Log.w(TAG, "PULL aggregation list exception: " + e.getMessage());
                    syncOk = false;
                }

                // --- LIST READY: показываем документы УЖЕ СЕЙЧАС, контент догрузится в фоне ---
                if (listener != null) {
                    // Posted even when the list pull failed, so the UI can show whatever documents
                    // are already stored locally.
                    new Handler(Looper.getMainLooper())
                            .post(listener::onListReady);
                }

                // --- PREFETCH контента в DB (блокирующий, max PREFETCH_TIMEOUT_MIN минут) ---
                boolean prefetched = true;
                // An empty queue skips the pool entirely, and prefetched stays true.
                if (!docsToPrefetch.isEmpty()) {
                    // This blocks for at most PREFETCH_TIMEOUT_MIN. Tasks still running after the
                    // timeout are cancelled, and their documents are left out of the push below.
                    prefetched = prefetchContent(docsToPrefetch);
                }

                // --- PUSH: отправить pending документы ---
                // Включаем документы с pending-тумбстоунами (иначе удаление на устройстве
                // никогда не доедет до сервера — тумбстоуны «висят» вечно).
                Set<String> docIdsToPush = new LinkedHashSet<>();
                // Documents with no local kitus are skipped here and are pushed only if they have
                // pending tombstones. As an example, a synced document with server counts 2/10 and
                // local counts 3/10 is pushed.
                for (AggregationDocument doc : database.aggregationDocumentDao().getAll()) {
                    int localKitus = database.aggregationKituDao().getCountByDocument(doc.id);
                    if (localKitus == 0) continue;
                    int localUnits = database.aggregationUnitDao().getCountByDocument(doc.id);
                    boolean changed = (localKitus != doc.serverKitusCount)
                                   || (localUnits != doc.serverUnitsCount);
                    if (!doc.synced || changed) docIdsToPush.add(doc.id);
                }
                // The LinkedHashSet keeps the first-seen order and stops a document with both
                // changes and tombstones from being pushed twice.
                List<String> tombstoneDocIds = database.aggregationTombstoneDao().getDocumentIdsWithTombstones();
                if (tombstoneDocIds != null) docIdsToPush.addAll(tombstoneDocIds);
                if (!prefetched) {
                    // When prefetchContent returns false, every document that was queued for
                    // prefetch is dropped from this push, whether or not its own task finished.
                    docIdsToPush.removeAll(docsToPrefetch);
                    syncOk = false;
                }

                for (String docId : docIdsToPush) {
                    // The document is read again so that the push uses any contentLoaded and
                    // status changes made by the pull and the prefetch.
                    AggregationDocument doc = database.aggregationDocumentDao().getById(docId);
                    // A document whose content is not loaded holds only part of the server's rows,
                    // so its lower counts are no local change; it is pushed once loaded.
                    if (doc == null || !doc.contentLoaded) continue;

                    List<AggregationKitu> kitus = database.aggregationKituDao().getByDocument(doc.id);
                    List<AggregationTombstone> tombstones = database.aggregationTombstoneDao().getByDocument(doc.id);
                    // A document with neither kitus nor tombstones has nothing to send.
                    if (kitus.isEmpty() && (tombstones == null || tombstones.isEmpty())) continue;

                    // The request carries the full local kitu and unit set for the document, not
                    // only the rows that changed since the last sync.
                    AggregationSyncRequest request = new AggregationSyncRequest();
                    request.documentId = doc.id;
                    request.name = doc.name;
                    request.status = doc.status;
                    request.aggregationType = doc.aggregationType;
                    request.kitus = new ArrayList<>();
                    // Counts the units placed in the request. It is used in the push log and the
                    // success totals.
                    int docUnitsCount = 0;

                    for (AggregationKitu kitu : kitus) {
                        // Units are collected per kitu, so only units attached to one of this
                        // document's kitus are sent.
                        List<AggregationUnit> units = database.aggregationUnitDao().getByKitu(kitu.id);
                        List<AggregationSyncRequest.UnitData> unitDataList = new ArrayList<>();
                        for (AggregationUnit unit : units) {
                            unitDataList.add(new AggregationSyncRequest.UnitData(unit.id, unit.code));
                            docUnitsCount++;
                        }
                        // A false skipNestingPrompt is sent as null, and only true is sent as
                        // TRUE.
                        request.kitus.add(new AggregationSyncRequest.KituData(
                                kitu.id, kitu.code, kitu.status, unitDataList,
                                kitu.parentKituId, kitu.aggregationType, kitu.depth,
                                kitu.skipNestingPrompt ? Boolean.TRUE : null));
                    }

                    List<String> deletedKituIds = new ArrayList<>();
                    List<String> deletedUnitIds = new ArrayList<>();
                    if (tombstones != null) {
                        for (AggregationTombstone t : tombstones) {
                            // Tombstones of any type other than kitu or unit are not sent.
                            if (AggregationTombstone.TYPE_KITU.equals(t.type)) deletedKituIds.add(t.entityId);
                            else if (AggregationTombstone.TYPE_UNIT.equals(t.type)) deletedUnitIds.add(t.entityId);
                        }
                    }
                    // Empty deletion lists leave the request fields unset instead of sending empty
                    // lists.
                    if (!deletedKituIds.isEmpty()) request.deletedKituIds = deletedKituIds;
                    if (!deletedUnitIds.isEmpty()) request.deletedUnitIds = deletedUnitIds;

                    Log.w(TAG, "PUSH start: doc=" + doc.id + " status=" + doc.status
                            + " type=" + doc.aggregationType
                            + " kitus=" + kitus.size() + " units=" + docUnitsCount
                            + " delKitus=" + deletedKituIds.size() + " delUnits=" + deletedUnitIds.size());
                    // A thrown exception here, for example an I/O error, escapes to the outer
                    // catch and ends the push loop for all remaining documents. A non-success
                    // response only skips this one document.
                    Response<AggregationSyncResponse> resp = ApiClient.getApiService()
                            .syncAggregation(request).execute();

                    if (!resp.isSuccessful() || resp.body() == null || !resp.body().success) {
                        String errBody = "";
                        // The error body is read only for the log, and a failure to read it is
                        // ignored.
                        try { if (resp.errorBody() != null) errBody = resp.errorBody().string(); }
                        catch (Exception ignored) {}
                        Log.w(TAG, "syncAll: doc sync failed id=" + doc.id + " code=" + resp.code()
                                + " body=" + errBody);
                        syncOk = false;
                        // One failed document does not stop the others. It does keep syncOk false,
                        // so the last sync time is not updated and the next syncAllAuto will not
                        // be throttled.
                        continue;
                    }

                    AggregationSyncResponse syncResp = resp.body();
                    Log.w(TAG, "PUSH ok: doc=" + doc.id + " serverStatus=" + syncResp.status
                            + " kitusCount=" + syncResp.kitusCount
                            + " totalUnitsCount=" + syncResp.totalUnitsCount);

                    doc.synced = true;
                    // Подхватываем статус, который вернул сервер.
                    if (syncResp.status != null && !syncResp.status.isEmpty()) {
                        doc.status = syncResp.status;
                    }
                    // The server's totals replace the baseline. If they differ from the local
                    // counts, the document is pushed again on the next sync.
                    doc.serverKitusCount = syncResp.kitusCount;
                    doc.serverUnitsCount = syncResp.totalUnitsCount;
                    // A document that has just been pushed in full is treated as having its
                    // content locally.
                    doc.contentLoaded = true;
                    database.aggregationDocumentDao().update(doc);

                    // Only the entity ids the server echoes back have their tombstones removed.
                    // Tombstones the server does not echo stay and are sent again next time.
                    List<String> processedIds = new ArrayList<>();
                    if (syncResp.processedDeletedKituIds != null) processedIds.addAll(syncResp.processedDeletedKituIds);
                    if (syncResp.processedDeletedUnitIds != null) processedIds.addAll(syncResp.processedDeletedUnitIds);

                    if (!processedIds.isEmpty()) {
                        database.aggregationTombstoneDao().deleteByIds(processedIds);
                        Log.w(TAG, "PUSH " + doc.id + ": purged " + processedIds.size()
                                + " tombstones");
                    } else if (!deletedKituIds.isEmpty() || !deletedUnitIds.isEmpty()) {
                        // Сервер не вернул processedDeleted — оставляем тумбстоуны локально.
                        // Они отфильтруют объекты при следующем PULL.
                        Log.w(TAG, "PUSH " + doc.id + ": server did NOT echo processedDeleted*Ids,"
                                + " keeping tombstones locally. kitus=" + deletedKituIds.size()
                                + " units=" + deletedUnitIds.size());
                    }

                    // A push that carries only tombstones adds to none of the totals, because its
                    // kitu and unit lists are empty.
                    if (!kitus.isEmpty()) syncedDocs++;
                    syncedKitus += kitus.size();
                    syncedUnits += docUnitsCount;
                }

            } catch (Exception e) {
                // Reached by any exception from the DAOs or the push requests. Whatever steps
                // remain are skipped.
                Log.e(TAG, "syncAll exception", e);
                syncOk = false;
            }

            String result;
            // Storing the time only on full success means syncAllAuto throttles only after a clean
            // run.
            if (syncOk) {
                prefsHelper.setLastSyncTime(System.currentTimeMillis());
                result = "Синхронизация OK (↑" + syncedDocs + " док, ↑" + syncedKitus
                        + " КИТУ, ↑" + syncedUnits + " ед.)";
            } else {
                result = "Ошибка синхронизации";
            }

            // The flag is cleared before onComplete is posted, so a listener that starts a new
            // sync from onComplete is not refused.
            isSyncing = false;

            if (listener != null) {
                // Copied into final locals so the lambda posted to the main looper can use them.
                final boolean success = syncOk;
                final String message = result;
                new Handler(Looper.getMainLooper())
                        .post(() -> listener.onComplete(success, message));
            }
        }).start();
    }

    /**
     * An empty URL or token leaves ApiClient's current setting as it is. isEmpty is called
     * directly on the values, so the preferences helper must return non-null strings.
     */
    private void initApiClient() {
        String url = prefsHelper.getServerUrl();
        String token = prefsHelper.getDeviceToken();
        if (!url.isEmpty()) ApiClient.setBaseUrl(url);
        if (!token.isEmpty()) ApiClient.setDeviceToken(token);
    }

    // ==================== Parallel content prefetch ====================

    /**
     * Подгружает контент (КИТУ + unit-коды) для всех указанных документов параллельно.
     * Блокирует текущий поток до завершения всех запросов (max PREFETCH_TIMEOUT_MIN).
     */
    private boolean prefetchContent(List<String> docIds) {
        // The pool has at most PREFETCH_THREADS threads. For example, 3 documents get 3 threads
        // and 20 documents get 6. Math.max keeps the size at least 1.
        ExecutorService pool = Executors
                .newFixedThreadPool(Math.min(PREFETCH_THREADS, Math.max(1, docIds.size())));
        for (String docId : docIds) {
            // Each task's boolean result is dropped. A document whose pull fails just keeps
            // contentLoaded false.
            pool.execute(() -> pullDocumentContentInternal(docId));
        }
        // shutdown stops new tasks from being accepted but lets the queued ones run, which
        // awaitTermination then waits for.
        pool.shutdown();
        try {
            // On timeout the tasks still running are interrupted and false is returned.
            if (pool.awaitTermination(PREFETCH_TIMEOUT_MIN, TimeUnit.MINUTES)) return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the method falls through to cancel the pool and
            // report failure.
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
        return false;
    }

    /** Внутренний fetch одного документа (без загрузки всех doc'ов). */
    private boolean pullDocumentContentInternal(String docId) {
        // pullAggregationDetail catches its own failures. contentLoaded is set only after a
        // successful pull, so a failed one is tried again later.
        if (!pullAggregationDetail(docId)) return false;
        // The document is read from the database again after the pull, and only a document not yet
        // marked loaded is written.
        AggregationDocument doc = database.aggregationDocumentDao().getById(docId);
        if (doc != null && !doc.contentLoaded) {
            doc.contentLoaded = true;
            database.aggregationDocumentDao().update(doc);
        }
        return true;
    }

    /**
     * Гарантирует что контент документа ({@code docId}) загружен в локальную БД.
     * Если {@code contentLoaded=true} или {@code serverKitusCount==0} — возвращает true сразу.
     * Иначе делает синхронный запрос на сервер и пишет в БД.
     *
     * @return true если контент готов или загружен, false если документа нет,
     *         нет авторизации или сети, или загрузка не удалась
     */
    public boolean ensureDocumentContent(String docId) {
        // Empty or null ids and unknown documents report false without any network access.
        if (docId == null || docId.isEmpty()) return false;
        AggregationDocument doc = database.aggregationDocumentDao().getById(docId);
        if (doc == null) return false;
        // Loaded documents and documents the server reported as having no kitus need no request.
        if (doc.contentLoaded || doc.serverKitusCount == 0) return true;

        if (!prefsHelper.isAuthorized() || !NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        // Blocks the calling thread for the length of the detail request and all its database
        // writes.
        initApiClient();
        return pullDocumentContentInternal(docId);
    }

    /**
     * Принудительно перезагружает контент документа с сервера, удаляя всё локальное
     * (КИТУ + единицы + тумбстоуны для этого документа) и записывая актуальное
     * состояние.
     *
     * @return true если pull успешен
     */
    public boolean forceRefreshDocument(String docId) {
        if (docId == null || docId.isEmpty()) return false;
        if (!prefsHelper.isAuthorized() || !NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        initApiClient();
        try {
            // Local data is deleted only after a successful response, so a failed refresh leaves
            // the document's stored content as it was.
            Response<AggregationDetailResponse> resp = ApiClient.getApiService()
                    .getAggregationDocument(docId).execute();
            if (!resp.isSuccessful() || resp.body() == null || !resp.body().success
                    || resp.body().document == null) {
                Log.w(TAG, "forceRefresh: pull failed for " + docId + " code=" + resp.code());
                return false;
            }
            AggregationDetailResponse.Document sd = resp.body().document;

            // Удалить ВСЁ локальное для документа (КИТУ + единицы + тумбстоуны).
            database.aggregationUnitDao().deleteByDocument(docId);
            database.aggregationKituDao().deleteByDocument(docId);
            // Clearing the tombstones discards local deletions that have not been pushed yet, so
            // the rows the server returns are stored again.
            database.aggregationTombstoneDao().deleteByDocument(docId);

            int kitusInserted = 0;
            int unitsInserted = 0;
            if (sd.kitus != null) {
                for (AggregationDetailResponse.Kitu k : sd.kitus) {
                    if (k.id == null || k.id.isEmpty()) continue;
                    AggregationKitu kitu = new AggregationKitu();
                    kitu.id = k.id;
                    kitu.documentId = docId;
                    kitu.code = k.code;
                    // Kitus without a status are stored as completed, the same default the
                    // incremental pull uses.
                    kitu.status = k.status != null ? k.status : "completed";
                    kitu.createdAt = parseIsoToMillis(k.createdAt);
                    kitu.parentKituId = k.parentKituId;
                    kitu.aggregationType = k.aggregationType;
                    // When the server sends no depth, the entity's default depth is kept.
                    if (k.depth != null) kitu.depth = k.depth;
                    if (Boolean.TRUE.equals(k.skipNestingPrompt)) kitu.skipNestingPrompt = true;
                    database.aggregationKituDao().insert(kitu);
                    kitusInserted++;

                    if (k.units == null) continue;
                    for (AggregationDetailResponse.Unit u : k.units) {
                        if (u.id == null || u.id.isEmpty()) continue;
                        // Units without an id or code are not stored and not counted.
                        if (u.code == null || u.code.isEmpty()) continue;
                        AggregationUnit unit = new AggregationUnit();
                        unit.id = u.id;
                        unit.kituId = k.id;
                        unit.documentId = docId;
                        unit.code = u.code;
                        unit.createdAt = parseIsoToMillis(u.createdAt);
                        // A failing unit insert is logged and skipped, and the loop goes on with
                        // the next unit.
                        try {
                            database.aggregationUnitDao().insert(unit);
                            unitsInserted++;
                        } catch (Exception e) {
                            Log.w(TAG, "forceRefresh unit skip " + unit.id + ": " + e.getMessage());
                        }
                    }
                }
            }

            // Обновляем счётчики документа и пометку «synced/contentLoaded».
            AggregationDocument doc = database.aggregationDocumentDao().getById(docId);
            // If the document header is missing locally, the content is still written, but no
            // counts are updated.
            if (doc != null) {
                doc.synced = true;
                doc.contentLoaded = true;
                // The counts are the inserted rows, not the server's totals. If one of 10 units
                // arrives without a code, 9 is stored, which matches the local count, so the next
                // push does not resend the document.
                doc.serverKitusCount = kitusInserted;
                doc.serverUnitsCount = unitsInserted;
                database.aggregationDocumentDao().update(doc);
            }

            Log.w(TAG, "forceRefresh OK doc=" + docId
                    + " kitus=" + kitusInserted + " units=" + unitsInserted);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "forceRefresh exception " + docId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Pull full content (kitus + units) for a single document from server.
     * Inserts new units/kitus into the local DB; skips anything that has a tombstone.
     * Returns false when the request or the writes fail.
     */
    private boolean pullAggregationDetail(String documentId) {
        // Unlike forceRefreshDocument, this keeps existing local rows and only adds or deletes
        // rows. It runs on prefetch pool threads as well as on callers of ensureDocumentContent.
        try {
            Response<AggregationDetailResponse> getResp = ApiClient.getApiService()
                    .getAggregationDocument(documentId).execute();
            if (!getResp.isSuccessful() || getResp.body() == null || !getResp.body().success
                    || getResp.body().document == null) {
                Log.w(TAG, "PULL detail failed for " + documentId + " code=" + getResp.code());
                return false;
            }

            AggregationDetailResponse.Document sd = getResp.body().document;
            int kitusIn = 0, unitsIn = 0, skippedTombstones = 0, kitusStatusUpdated = 0;

            // ---- 1. Применить серверные тумбстоуны — удалить объекты, которые сервер
            //         пометил как удалённые.
            int remoteDeleted = 0;
            // Server deletions are applied before the inserts, so a kitu the server has removed is
            // dropped locally together with its units.
            if (sd.deletedKituIds != null) {
                for (String kituId : sd.deletedKituIds) {
                    if (kituId == null || kituId.isEmpty()) continue;
                    AggregationKitu local =
                            database.aggregationKituDao().getById(kituId);
                    if (local != null) {
                        database.aggregationUnitDao().deleteByKitu(kituId);
                        database.aggregationKituDao().delete(local);
                        remoteDeleted++;
                    }
                }
            }
            if (sd.deletedUnitIds != null) {
                for (String unitId : sd.deletedUnitIds) {
                    if (unitId == null || unitId.isEmpty()) continue;
                    AggregationUnit local =
                            database.aggregationUnitDao().getById(unitId);
                    if (local != null) {
                        database.aggregationUnitDao().delete(local);
                        remoteDeleted++;
                    }
                }
            }

            // A response with no kitus list still counts as a successful pull once the deletions
            // are applied, so the caller marks the content loaded.
            if (sd.kitus == null) {
                Log.w(TAG, "PULL detail " + documentId + ": remoteDeletes=" + remoteDeleted);
                return true;
            }

            for (AggregationDetailResponse.Kitu k : sd.kitus) {
                if (k.id == null || k.id.isEmpty()) continue;

                // Уважаем локальный тумбстоун — не воскрешаем удалённый КИТУ.
                if (database.aggregationTombstoneDao().countById(k.id) > 0) {
                    skippedTombstones++;
                    continue;
                }

                // Apart from the in-progress to completed change below, an existing kitu keeps its
                // local values even when the server's values differ.
                AggregationKitu existing = database.aggregationKituDao().getById(k.id);
                if (existing == null) {
                    AggregationKitu kitu = new AggregationKitu();
                    kitu.id = k.id;
                    kitu.documentId = documentId;
                    kitu.code = k.code;
                    kitu.status = k.status != null ? k.status : "completed";
                    kitu.createdAt = parseIsoToMillis(k.createdAt);
                    kitu.parentKituId = k.parentKituId;
                    kitu.aggregationType = k.aggregationType;
                    if (k.depth != null) kitu.depth = k.depth;
                    if (Boolean.TRUE.equals(k.skipNestingPrompt)) kitu.skipNestingPrompt = true;
                    database.aggregationKituDao().insert(kitu);
                    kitusIn++;
                } else if ("completed".equals(k.status) && "in-progress".equals(existing.status)) {
                    // С сервера пришёл completed, а локально КИТУ ещё in-progress — обновляем локально.
                    existing.status = "completed";
                    database.aggregationKituDao().update(existing);
                    kitusStatusUpdated++;
                }

                // Units are processed for new and existing kitus alike.
                if (k.units == null) continue;
                for (AggregationDetailResponse.Unit u : k.units) {
                    if (u.id == null || u.id.isEmpty()) continue;
                    if (u.code == null || u.code.isEmpty()) continue;

                    if (database.aggregationTombstoneDao().countById(u.id) > 0) {
                        skippedTombstones++;
                        continue;
                    }
                    // Units are matched by code within the document. A code already stored under
                    // any id or kitu is skipped, so the server's copy of it is not added.
                    AggregationUnit dup = database.aggregationUnitDao().findByCode(documentId, u.code);
                    if (dup != null) continue;

                    AggregationUnit unit = new AggregationUnit();
                    unit.id = u.id;
                    unit.kituId = k.id;
                    unit.documentId = documentId;
                    unit.code = u.code;
                    unit.createdAt = parseIsoToMillis(u.createdAt);
                    try {
                        database.aggregationUnitDao().insert(unit);
                        unitsIn++;
                    } catch (Exception e) {
                        Log.w(TAG, "PULL detail: skip unit insert " + unit.id
                                + " reason=" + e.getMessage());
                    }
                }
            }

            Log.w(TAG, "PULL detail " + documentId + ": kitus +" + kitusIn
                    + ", units +" + unitsIn
                    + ", kituStatus updated " + kitusStatusUpdated
                    + ", remoteDeletes " + remoteDeleted
                    + ", skippedByTombstone " + skippedTombstones);
            // Returns true even when some rows were skipped because of tombstones, duplicates or
            // insert errors.
            return true;
        } catch (Exception e) {
            Log.w(TAG, "PULL detail exception for " + documentId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Tries the three patterns in order and returns the first successful parse. The XXX patterns
     * accept offsets such as +03:00 or Z, and fractional seconds need the second pattern. Null,
     * empty or unparseable input yields the current time. A new SimpleDateFormat is made on each
     * attempt because that class is not thread-safe and this method runs on pool threads.
     */
    private static long parseIsoToMillis(String iso) {
        if (iso == null || iso.isEmpty()) return System.currentTimeMillis();
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (String fmt : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
                Date d = sdf.parse(iso);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        return System.currentTimeMillis();
    }
}
