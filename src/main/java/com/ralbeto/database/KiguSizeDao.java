package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * "Raw" queries see tombstones (deleted = 1), "Alive" ones don't.
 */
@Dao
public interface KiguSizeDao {

    @Query("SELECT * FROM kigu_sizes WHERE dirty = 1")
    List<KiguSize> getDirty();

    @Query("DELETE FROM kigu_sizes WHERE gtin = :gtin")
    void deleteByGtin(String gtin);

    /** Delete only if the row was not written again since the given updatedAt. */
    @Query("DELETE FROM kigu_sizes WHERE gtin = :gtin AND updatedAt = :updatedAt")
    void deleteByGtinIfUnchanged(String gtin, long updatedAt);

    /** Clear dirty only if the row was not written again since the given updatedAt. */
    @Query("UPDATE kigu_sizes SET dirty = 0 WHERE gtin = :gtin AND updatedAt = :updatedAt")
    void markCleanIfUnchanged(String gtin, long updatedAt);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(KiguSize size);

    @Query("SELECT * FROM kigu_sizes")
    List<KiguSize> getAllRaw();

    @Query("SELECT * FROM kigu_sizes WHERE gtin = :gtin LIMIT 1")
    KiguSize getByGtinRaw(String gtin);

    @Query("SELECT * FROM kigu_sizes WHERE deleted = 0 ORDER BY productName, gtin")
    List<KiguSize> getAllAlive();

    @Query("SELECT * FROM kigu_sizes WHERE gtin = :gtin AND deleted = 0 LIMIT 1")
    KiguSize getByGtinAlive(String gtin);
}
