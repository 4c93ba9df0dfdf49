package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.UUID;

/**
 * One scanned unit inside a КИТУ of an aggregation document. A code appears at most once per
 * document (unique index), so a duplicate insert throws SQLiteConstraintException.
 */
@Entity(tableName = "aggregation_units",
        indices = {@Index("documentId"), @Index("kituId"), @Index(value = {"documentId", "code"}, unique = true)})
public class AggregationUnit {
    @PrimaryKey
    @NonNull
    public String id = UUID.randomUUID().toString();
    public String kituId;
    public String documentId;
    public String code;
    public long createdAt = System.currentTimeMillis();
    public String productName;
    public String productStatus;
    public String gtin;
    public String shortCode;
    public String packageType;
    public boolean kizInvalid;
}
