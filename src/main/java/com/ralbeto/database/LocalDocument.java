/*
 * Room entity for a local_documents row. status starts as "open", and isClosed is true only for
 * exactly "closed", so any other status, null included, counts as open.
 */
package com.ralbeto.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * Документ кодов (Documents/Scanner screens); its codes are ScannedItems with this local_document_id.
 */
@Entity(tableName = "local_documents")
public class LocalDocument {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public String serverId;
    public int codesCount;
    public String status = "open";
    public boolean synced = false;
    public String sourceDeviceName;
    public Date createdAt = new Date();

    public boolean isClosed() { return "closed".equals(status); }
}
