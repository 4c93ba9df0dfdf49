/*
 * Holds a list of announcements, each with title, body, severity, pinned flag and publish time,
 * plus an error string.
 */
package com.ralbeto.network.models;

import java.util.List;

public class AnnouncementsResponse {
    public boolean success;
    public List<AnnouncementItem> items;
    public String error;

    public static class AnnouncementItem {
        public String id;
        public String title;
        public String body;
        public String severity;
        public boolean pinned;
        public String publishedAt;
    }
}
