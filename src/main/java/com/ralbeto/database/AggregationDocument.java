package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.UUID;

/**
 * Room entity for one aggregation document. The id is a fresh random UUID on every new instance,
 * so callers never assign keys before insert.
 */
@Entity(tableName = "aggregation_documents")
public class AggregationDocument {
    @PrimaryKey
    @NonNull
    public String id = UUID.randomUUID().toString();
    public String name;
    /**
     * The literal "open" is matched by isOpen() and by the getOpenDocument query, so all three
     * must change together.
     */
    public String status = "open";
    public String aggregationType = "kitu"; // "kigu", "kitu", "set", "multi"
    public long createdAt = System.currentTimeMillis();
    public boolean synced = false;

    /** Counters reported by the server */
    public int serverKitusCount = 0;
    public int serverUnitsCount = 0;

    public boolean isKigu() { return "kigu".equals(aggregationType); }
    public boolean isSet() { return "set".equals(aggregationType); }
    public boolean isMulti() { return "multi".equals(aggregationType); }
    public boolean isOpen() { return "open".equals(status); }

    /** false = только заголовок; true = полный контент */
    public boolean contentLoaded = true;

    /** Expected number of КИГУ */
    public int expectedKiguCount = 0;

    /** Never ask about nesting mode for this document */
    public boolean skipNestingPrompt = false;

    /** Nesting prompt behaviour for the ENTER key */
    public boolean skipNestingPromptEnter = true;
}
