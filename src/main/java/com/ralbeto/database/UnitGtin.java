/*
 * One row per GTIN in unit_gtins: the gtin primary key maps to an optional product name, and
 * cachedAt is set when the object is created.
 */
package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Название продукта, закешированное по GTIN.
 */
@Entity(tableName = "unit_gtins")
public class UnitGtin {
    @PrimaryKey
    @NonNull
    public String gtin = "";

    @Nullable
    public String productName;

    /** Время кеширования. */
    public long cachedAt = System.currentTimeMillis();
}
