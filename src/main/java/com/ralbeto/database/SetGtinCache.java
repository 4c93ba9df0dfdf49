package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

// Кеш GTIN-ов набора: по GTIN набора хранится список входящих в него GTIN.
@Entity(tableName = "set_gtin_cache")
public class SetGtinCache {
    /**
     * The set's GTIN is the key, so there is at most one cache entry per set GTIN.
     */
    @PrimaryKey
    @NonNull
    public String gtin = "";

    // Список GTIN в виде JSON-массива.
    public String setGtinsJson;

    // Время кеширования.
    public long cachedAt = System.currentTimeMillis();
}
