package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface KiguGtinDao {

    /** The same GTIN is stored again on every lookup; REPLACE refreshes cachedAt. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(KiguGtin kiguGtin);

    @Query("SELECT COUNT(*) FROM kigu_gtins WHERE gtin = :gtin")
    int countByGtin(String gtin);
}
