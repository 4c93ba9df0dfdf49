package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * How many units a box GTIN holds. dirty = not yet pushed to the server; deleted = tombstone
 * waiting for its delete to be pushed.
 */
@Entity(tableName = "kigu_sizes")
public class KiguSize {
    @PrimaryKey
    @NonNull
    public String gtin = "";
    public int unitCount;
    public String productName;
    public long updatedAt;
    public boolean dirty;
    public boolean deleted;
}
