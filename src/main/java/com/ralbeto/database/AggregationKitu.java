package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.UUID;

/**
 * Deleting a document cascades to its kitus. The two indices serve the per-document lookups and
 * the child lookups by parentKituId.
 */
@Entity(tableName = "aggregation_kitus",
        foreignKeys = @ForeignKey(entity = AggregationDocument.class,
                parentColumns = "id", childColumns = "documentId",
                onDelete = ForeignKey.CASCADE),
        indices = {@Index("documentId"), @Index("parentKituId")})
public class AggregationKitu {
    @PrimaryKey
    @NonNull
    public String id = UUID.randomUUID().toString();
    public String documentId;
    public String code; // KITU code
    public String status = "in-progress"; // "in-progress" or "completed"
    public String productName;
    public long createdAt = System.currentTimeMillis();
    public String setGtinsJson;
    public int expectedUnitCount;
    public int czChildCount;

    /** Parent KITU id for nesting */
    public String parentKituId = null;
    /** Aggregation type of this node (kitu, kigu, set, multi) */
    public String aggregationType = null;
    /** Nesting depth */
    public int depth = 0;
    /** Never ask about nesting mode for this KITU */
    public boolean skipNestingPrompt = false;

    public boolean isInProgress() { return "in-progress".equals(status); }
    public boolean isCompleted() { return "completed".equals(status); }

    /** Abbreviated code for list display */
    public String getShortCode() {
        if (code == null) return null;
        String c = code;
        // Убираем GS1-разделители в начале (FNC1 или GS)
        if (!c.isEmpty()) {
            char first = c.charAt(0);
            // Only one leading separator is removed, so a second one stays and makes the first-GS
            // cut yield an empty string.
            if (first == '\u001D' || first == '\u00E8') {
                c = c.substring(1);
            }
        }
        // Отрезаем всё, начиная с первого GS
        int gsIndex = c.indexOf('\u001D');
        if (gsIndex >= 0) c = c.substring(0, gsIndex);
        if (c.length() <= 8) return c;
        return "..." + c.substring(c.length() - 8);
    }
}
