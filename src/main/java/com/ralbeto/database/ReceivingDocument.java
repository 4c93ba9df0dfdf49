/*
 * Room entity for a receiving document. Its id is a random UUID string made when the object is
 * constructed, and createdAt is that moment in epoch milliseconds.
 */
package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.UUID;

/**
 * Документ приёмки; its rows are ReceivingItems.
 */
@Entity(tableName = "receiving_documents")
public class ReceivingDocument {
    @PrimaryKey
    @NonNull
    public String id = UUID.randomUUID().toString();
    public String name;
    public String status;
    public long createdAt = System.currentTimeMillis();
}
