/*
 * Mirrors the server's announcement list into the local database, keeps each announcement's local
 * read time, then reports success and the unread count. sync returns early if a sync is already
 * running, if the device is not authorized, or if there is no network. Otherwise a new thread
 * fetches the list, upserts each item, deletes local rows missing from the response and calls the
 * listener from that thread. markRead and markAllRead write read times on their own threads and
 * report nothing back.
 */
package com.ralbeto.network;

import android.content.Context;
import android.util.Log;

import com.ralbeto.database.Announcement;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.network.models.AnnouncementsResponse;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Response;

public class AnnouncementsSyncManager {

    /**
     * Runs on the sync thread after a fetch, or on the caller's thread when sync stops early for
     * lack of authorization or network, so UI code must switch threads itself.
     */
    public interface SyncListener {
        void onComplete(boolean success, int unreadCount);
    }

    private static final String TAG = "AnnouncementsSyncMgr";

    private final Context context;
    private final AppDatabase database;
    private final PreferencesHelper prefsHelper;
    /**
     * Set before the thread starts and cleared in its finally block. While it is true, sync
     * returns at once without calling the listener.
     */
    private volatile boolean isSyncing = false;

    public AnnouncementsSyncManager(Context context) {
        this.context = context.getApplicationContext();
        this.database = AppDatabase.getInstance(this.context);
        this.prefsHelper = new PreferencesHelper(this.context);
    }

    public void sync(SyncListener listener) {
        if (isSyncing) return;
        if (!prefsHelper.isAuthorized()) {
            if (listener != null) listener.onComplete(false, 0);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (listener != null) listener.onComplete(false, 0);
            return;
        }

        isSyncing = true;
        new Thread(() -> {
            boolean success = false;
            try {
                Response<AnnouncementsResponse> response = ApiClient.getApiService()
                        .getAnnouncements().execute();

                // Success needs an HTTP 2xx, a body and that body's success flag. Anything else
                // only logs the status code and leaves success false.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    List<AnnouncementsResponse.AnnouncementItem> items = response.body().items != null
                            ? response.body().items : new ArrayList<>();

                    Set<String> serverIds = new HashSet<>();
                    for (AnnouncementsResponse.AnnouncementItem item : items) {
                        // Items without an id are neither stored nor added to serverIds.
                        if (item.id == null) continue;
                        serverIds.add(item.id);

                        // Read before the upsert so that the row's readAt carries over into the
                        // replacement entity.
                        Announcement existing = database.announcementDao().getById(item.id);

                        Announcement entity = new Announcement();
                        entity.id = item.id;
                        entity.title = item.title;
                        entity.body = item.body;
                        entity.severity = item.severity != null ? item.severity : "info";
                        entity.publishedAt = item.publishedAt;
                        entity.pinned = item.pinned;
                        // Локальный readAt сохраняется — не сбрасываем прочитанное
                        entity.readAt = existing != null ? existing.readAt : 0L;

                        database.announcementDao().upsert(entity);
                    }

                    // With an empty id set nothing is deleted, so stored announcements stay when
                    // the server returns none.
                    if (!serverIds.isEmpty()) {
                        database.announcementDao().deleteNotIn(new ArrayList<>(serverIds));
                    }
                    success = true;
                } else {
                    Log.w(TAG, "HTTP " + response.code());
                }
            } catch (Exception e) {
                Log.w(TAG, "sync error", e);
            } finally {
                isSyncing = false;
                // isSyncing is cleared before the listener runs, so the listener may start another
                // sync. The unread count is read from the database even after a failure.
                if (listener != null) listener.onComplete(success, database.announcementDao().getUnreadCount());
            }
        }).start();
    }

    public void markRead(String id) {
        new Thread(() -> {
            try {
                // readAt becomes the current time in milliseconds. Errors are swallowed, and the
                // caller gets no completion signal.
                database.announcementDao().markRead(id, System.currentTimeMillis());
            } catch (Exception ignored) {}
        }).start();
    }

    public void markAllRead() {
        new Thread(() -> {
            try {
                database.announcementDao().markAllRead(System.currentTimeMillis());
            } catch (Exception ignored) {}
        }).start();
    }
}
