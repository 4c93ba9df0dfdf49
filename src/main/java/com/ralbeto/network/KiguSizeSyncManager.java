package com.ralbeto.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.KiguSize;
import com.ralbeto.network.models.KiguSizeListResponse;
import com.ralbeto.network.models.KiguSizeUpsertRequest;
import com.ralbeto.network.models.KiguSizeUpsertResponse;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Синхронизация локального справочника размеров КИГУ с сервером.
 *
 * Стратегия — push-then-pull:
 *  1) push: всё что помечено dirty/deleted отправляем на сервер;
 *  2) pull: тянем полный список;
 *  3) merge: сливаем — серверная версия приходит в БД только если локально нет
 *     несинхронизированных изменений (dirty=0). Локальные записи без dirty,
 *     которых нет на сервере, удаляются локально.
 *
 * Каждый локальный апсерт/удаление сразу отправляется в бэкграунд-поток через
 * {@link #sync(SyncListener)}; ошибка сети не мешает локальной работе — dirty
 * остаётся = 1 и уедет при следующей успешной синхронизации.
 */
public class KiguSizeSyncManager {

    /**
     * Callbacks from a started sync arrive on its background thread, not the UI thread.
     */
    private static final String TAG = "KiguSizeSyncMgr";

    public interface SyncListener {
        void onComplete(boolean success, String message);
    }

    private final Context context;
    private final AppDatabase database;
    private final PreferencesHelper prefsHelper;
    private volatile boolean isSyncing = false;

    public KiguSizeSyncManager(Context ctx) {
        this.context = ctx.getApplicationContext();
        this.database = AppDatabase.getInstance(this.context);
        this.prefsHelper = new PreferencesHelper(this.context);
    }

    /**
     * Полная синхронизация (push dirty + pull + merge). Повторный вызов во время
     * работающего sync сразу завершается с ошибкой.
     */
    public synchronized void sync(SyncListener listener) {
        // Guards run in this order: sync already running, then not authorized, then no network.
        // Each early return calls the listener on the caller's thread, and no thread is started.
        // The method is synchronized, so two callers can't both pass the first guard.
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
        isSyncing = true;
        // Push runs before pull so that rows just sent are no longer dirty. Otherwise pullAll
        // would skip them and keep the local copy instead of the server's.
        new Thread(() -> {
            boolean ok = true;
            try {
                // With &= both steps always run, even when push fails. ok ends up true only if
                // both succeed.
                ok &= pushDirty();
                ok &= pullAll();
            } catch (Exception e) {
                Log.e(TAG, "sync error", e);
                isSyncing = false;
                if (listener != null) listener.onComplete(false, e.getMessage());
                return;
            } catch (Throwable t) {
                isSyncing = false;
                if (listener != null) listener.onComplete(ok, null);
                throw t;
            }
            isSyncing = false;
            // After a completed run the message is always null, whatever the result.
            if (listener != null) listener.onComplete(ok, null);
        }).start();
    }

    /** Шаг 1: всё, что dirty, отправляем на сервер. */
    private boolean pushDirty() {
        // A failed row only clears allOk, and the loop carries on. That row stays dirty and is
        // retried on the next sync.
        List<KiguSize> dirty = database.kiguSizeDao().getDirty();
        boolean allOk = true;
        for (KiguSize row : dirty) {
            try {
                if (row.deleted) {
                    Response<?> r = ApiClient.getApiService()
                            .deleteKiguSize(row.gtin)
                            .execute();
                    // Only on success or 404 is the tombstone removed locally. Any other code
                    // keeps the row with deleted and dirty set.
                    if (r.isSuccessful() || r.code() == 404) {
                        // 404 = записи на сервере нет — считаем ок. A row saved again while the
                        // request was in flight is kept.
                        database.kiguSizeDao().deleteByGtinIfUnchanged(row.gtin, row.updatedAt);
                    } else {
                        allOk = false;
                        Log.w(TAG, "delete " + row.gtin + " HTTP " + r.code());
                    }
                } else {
                    KiguSizeUpsertRequest body = new KiguSizeUpsertRequest(row.unitCount, row.productName);
                    Response<KiguSizeUpsertResponse> r = ApiClient.getApiService()
                            .upsertKiguSize(row.gtin, body)
                            .execute();
                    // An HTTP success with success=false in the body still counts as a failure,
                    // and the row stays dirty. So does a row edited while the request was in flight.
                    if (r.isSuccessful() && r.body() != null && r.body().success) {
                        database.kiguSizeDao().markCleanIfUnchanged(row.gtin, row.updatedAt);
                    } else {
                        allOk = false;
                        Log.w(TAG, "upsert " + row.gtin + " HTTP " + r.code());
                    }
                }
            } catch (Exception e) {
                allOk = false;
                Log.w(TAG, "push exception for " + row.gtin, e);
            }
        }
        return allOk;
    }

    /** Шаг 2+3: pull всего и merge с локальным. */
    private boolean pullAll() {
        try {
            Response<KiguSizeListResponse> r = ApiClient.getApiService().getKiguSizes().execute();
            if (!r.isSuccessful() || r.body() == null || !r.body().success) {
                Log.w(TAG, "pull HTTP " + r.code());
                return false;
            }
            // A null items list is treated as empty. Every local row that is not dirty is then
            // deleted below.
            List<KiguSizeListResponse.KiguSizeItem> remote = r.body().items != null ? r.body().items : new ArrayList<>();
            Map<String, KiguSizeListResponse.KiguSizeItem> byGtin = new HashMap<>();
            // Items without a gtin are ignored. If a gtin appears twice, the map keeps the last
            // one.
            for (KiguSizeListResponse.KiguSizeItem it : remote) if (it.gtin != null) byGtin.put(it.gtin, it);

            // Всё, чего нет на сервере и что не помечено dirty, удаляем локально.
            // Записи с dirty=1 трогать нельзя — они могут содержать ещё
            // несинкнутое локальное состояние.
            for (KiguSize local : database.kiguSizeDao().getAllRaw()) {
                if (local.dirty) continue;
                if (!byGtin.containsKey(local.gtin)) {
                    database.kiguSizeDao().deleteByGtin(local.gtin);
                }
            }
            // Все оставшиеся/новые с сервера попадают в БД. Чтобы не потерять
            // свежий локальный апсерт, проверяем dirty перед записью.
            for (KiguSizeListResponse.KiguSizeItem it : remote) {
                if (it.gtin == null) continue;
                KiguSize existing = database.kiguSizeDao().getByGtinRaw(it.gtin);
                if (existing != null && existing.dirty) continue; // локальный приоритет
                KiguSize row = new KiguSize();
                row.gtin = it.gtin;
                row.unitCount = it.unitCount;
                row.productName = it.productName;
                // updatedAt records when the row was written locally, not a server timestamp.
                row.updatedAt = System.currentTimeMillis();
                row.dirty = false;
                row.deleted = false;
                database.kiguSizeDao().upsert(row);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "pull exception", e);
            return false;
        }
    }

    /**
     * Локальное сохранение/обновление. Помечает запись dirty и сразу поднимает
     * фоновую синхронизацию. Callback `onLocalSaved` выполняется в UI-потоке сразу
     * после записи в БД; отдельный `listener` сообщает о результате серверной
     * синхронизации.
     */
    public void upsertLocal(String gtin, int unitCount, String productName,
                            Runnable onLocalSaved, SyncListener listener) {
        new Thread(() -> {
            KiguSize row = new KiguSize();
            row.gtin = gtin;
            row.unitCount = unitCount;
            row.productName = productName;
            row.updatedAt = System.currentTimeMillis();
            row.dirty = true;
            row.deleted = false;
            database.kiguSizeDao().upsert(row);
            if (onLocalSaved != null) {
                new Handler(Looper.getMainLooper()).post(onLocalSaved);
            }
            // If another sync is still running, this call reports failure. The row stays dirty and
            // goes out on a later sync.
            sync(listener);
        }).start();
    }

    public void deleteLocal(String gtin,
                            Runnable onLocalSaved, SyncListener listener) {
        new Thread(() -> {
            KiguSize row = database.kiguSizeDao().getByGtinRaw(gtin);
            // For an unknown gtin, success is reported directly on this worker thread.
            // onLocalSaved is not called and no sync starts.
            if (row == null) {
                if (listener != null) listener.onComplete(true, null);
                return;
            }
            // The row is kept as a tombstone rather than removed, so pushDirty can send the
            // delete. While it is dirty, pullAll neither deletes nor overwrites it.
            row.deleted = true;
            row.dirty = true;
            row.updatedAt = System.currentTimeMillis();
            database.kiguSizeDao().upsert(row);
            if (onLocalSaved != null) {
                new Handler(Looper.getMainLooper()).post(onLocalSaved);
            }
            sync(listener);
        }).start();
    }
}
