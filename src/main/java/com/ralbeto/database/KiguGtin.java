package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Cache of GTINs known to be group packages (КИГУ).
 */
@Entity(tableName = "kigu_gtins")
public class KiguGtin {
    @PrimaryKey
    @NonNull
    public String gtin = "";
    public long cachedAt = System.currentTimeMillis();
}
