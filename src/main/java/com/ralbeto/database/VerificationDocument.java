/*
 * Room entity for a verification document. Room assigns the id on insert and status starts as
 * "open". isClosed holds only for the exact string "closed", so a null status counts as open.
 */
package com.ralbeto.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * Документ сверки; its expected codes are VerificationCodes, its scans VerificationScanResults.
 */
@Entity(tableName = "verification_documents")
public class VerificationDocument {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public String serverId;
    public int totalCodes;
    public String status = "open";
    public boolean synced;
    public String sourceDeviceName;
    public Date createdAt = new Date();

    public boolean isClosed() { return "closed".equals(status); }
}
