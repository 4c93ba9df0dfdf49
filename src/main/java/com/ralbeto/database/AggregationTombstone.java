package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * entityId is the primary key, so a second tombstone for the same entity fails on insert. The
 * composite index serves lookups by document, type and entity.
 */
@Entity(tableName = "aggregation_tombstones",
        indices = {@Index("documentId"), @Index({"documentId", "type", "entityId"})})
public class AggregationTombstone {
    /** Document the deleted entity belonged to */
    public String documentId;

    /** "kitu" or "unit" */
    public String type;

    /** ID of the deleted entity (kitu.id or unit.id) */
    @PrimaryKey
    @NonNull
    public String entityId = "";

    /** When the deletion happened */
    public long createdAt = System.currentTimeMillis();

    // The only values written to type. Compared as plain strings.
    public static final String TYPE_KITU = "kitu";
    public static final String TYPE_UNIT = "unit";
}
