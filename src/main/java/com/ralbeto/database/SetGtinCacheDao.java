/*
 * Room access to set_gtin_cache, keyed by set GTIN: insert replaces an existing entry for that
 * GTIN, refreshing its list and cachedAt, and getByGtin returns null on a miss.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface SetGtinCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SetGtinCache entry);

    @Query("SELECT * FROM set_gtin_cache WHERE gtin = :gtin")
    SetGtinCache getByGtin(String gtin);

    @Query("DELETE FROM set_gtin_cache WHERE gtin = :gtin")
    void deleteByGtin(String gtin);

    @Query("DELETE FROM set_gtin_cache")
    void deleteAll();
}
