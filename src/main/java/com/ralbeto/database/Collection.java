package com.ralbeto.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * Набор кодов (legacy collections); its codes are ScannedItems with this collection_id.
 */
@Entity(tableName = "collections")
public class Collection {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public String type; // "set" or other
    public String userId;
    public Date createdDate = new Date();
    public boolean synced;
    public Date syncedDate;
}
