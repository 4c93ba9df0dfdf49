package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.UUID;

/**
 * Строка документа приёмки: УИТ (unit) или короб (box).
 * <p>
 * Иерархия:
 *   - parentId == null → корневой элемент
 *   - parentId != null → УИТ внутри короба
 */
@Entity(
    tableName = "receiving_items",
    foreignKeys = @ForeignKey(
        entity = ReceivingDocument.class,
        parentColumns = "id",
        childColumns = "documentId",
        onDelete = ForeignKey.CASCADE
    ),
    indices = {
        @Index(value = "documentId"),
        @Index(value = "parentId")
    }
)
public class ReceivingItem {

    // These values must match the 'unit' literals in the ReceivingItemDao queries. If one changes
    // without the other, those queries stop finding rows.
    public static final String TYPE_UNIT = "unit";
    public static final String TYPE_BOX  = "box";

    // Each new object gets a random UUID. When a row is loaded, the stored id replaces it.
    @PrimaryKey
    @NonNull
    public String id = UUID.randomUUID().toString();

    /** id документа приёмки */
    @NonNull
    public String documentId;

    /**
     * null = корневой элемент.
     * not null = id родительского короба в той же приёмке.
     */
    @Nullable
    public String parentId;

    @NonNull
    public String barcode = "";

    /** "unit" или "box" */
    @NonNull
    public String type = TYPE_UNIT;

    /** Сколько раз отсканирован в текущем родителе. */
    public int count = 1;

    public long firstScanAt;
    public long lastScanAt;

    // Both timestamps start at the same creation time. Together with count = 1, a new item stands
    // for exactly one scan.
    public ReceivingItem() {
        firstScanAt = System.currentTimeMillis();
        lastScanAt = firstScanAt;
    }

    // Calling equals on the constant returns false rather than throwing when type is null.
    public boolean isBox() { return TYPE_BOX.equals(type); }
}
