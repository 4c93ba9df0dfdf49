package com.ralbeto.database;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Проверочный код документа.
 */
@Entity(
    tableName = "verification_codes",
    foreignKeys = @ForeignKey(
        entity = VerificationDocument.class,
        parentColumns = "id",
        childColumns = "documentId",
        onDelete = ForeignKey.CASCADE
    ),
    indices = @Index(value = "documentId")
)
public class VerificationCode {
    /**
     * Leave id at 0 before insert so the database assigns it.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Must hold the id of an existing VerificationDocument. Deleting that document removes its codes
     * through the cascade.
     */
    public long documentId;
    public String code;          // Штрихкод
    public boolean scanned = false;  // Отсканирован?
}
