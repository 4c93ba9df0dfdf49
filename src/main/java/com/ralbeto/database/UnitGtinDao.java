/*
 * Room access to unit_gtins. upsert uses REPLACE, so a second write for one GTIN overwrites its
 * name and cachedAt. countByGtin gives only 0 or 1 because gtin is the primary key, and getByGtin
 * returns null on a miss.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface UnitGtinDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(UnitGtin u);

    @Query("DELETE FROM unit_gtins WHERE gtin = :gtin")
    void deleteByGtin(String gtin);

    @Query("SELECT * FROM unit_gtins WHERE gtin = :gtin LIMIT 1")
    UnitGtin getByGtin(String gtin);

    @Query("SELECT COUNT(*) FROM unit_gtins WHERE gtin = :gtin")
    int countByGtin(String gtin);

    @Query("DELETE FROM unit_gtins")
    void deleteAll();
}
