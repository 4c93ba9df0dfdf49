package com.ralbeto.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Announcement from the server. readAt = 0 means unread; it is kept locally across syncs.
 */
@Entity(tableName = "announcements")
public class Announcement {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String title;
    public String body;
    public String severity; // "info", "important", "critical"
    public String publishedAt;
    public boolean pinned;
    public long readAt;
}
