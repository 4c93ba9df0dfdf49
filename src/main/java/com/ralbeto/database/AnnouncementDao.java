/*
 * Room access to the local announcement table. Sync writes rows with upsert and removes the rest
 * with deleteNotIn. Screens count, list and mark announcements read through readAt.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AnnouncementDao {

    @Query("SELECT * FROM announcements WHERE id = :id LIMIT 1")
    Announcement getById(String id);

    /**
     * REPLACE writes the whole row from the argument, readAt included. To keep the local read
     * state, the caller must carry readAt over from getById.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(Announcement announcement);

    /**
     * SQLite treats NOT IN over an empty list as true, so an empty ids list deletes every
     * announcement.
     */
    @Query("DELETE FROM announcements WHERE id NOT IN (:ids)")
    void deleteNotIn(List<String> ids);

    @Query("SELECT COUNT(*) FROM announcements WHERE readAt = 0")
    int getUnreadCount();

    @Query("UPDATE announcements SET readAt = :readAt WHERE id = :id")
    void markRead(String id, long readAt);

    @Query("UPDATE announcements SET readAt = :readAt WHERE readAt = 0")
    void markAllRead(long readAt);

    /** Pinned first, then newest. */
    @Query("SELECT * FROM announcements ORDER BY pinned DESC, publishedAt DESC")
    List<Announcement> getAll();

    @Query("SELECT * FROM announcements WHERE severity = 'critical' AND readAt = 0 ORDER BY pinned DESC, publishedAt DESC")
    List<Announcement> getUnreadCritical();
}
