package com.ralbeto.database;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * One scan made while verifying a document; resultType is "matched", "not_found" or "duplicate".
 */
@Entity(tableName = "verification_scan_results", indices = @Index("documentId"))
public class VerificationScanResult {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long documentId;
    public String code;
    public String resultType;
    public Date scanDate = new Date();
}
