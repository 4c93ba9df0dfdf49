/*
 * Holds one document in detail: the full list of codes, a separate codesCount, the status, and
 * creation and update times.
 */
package com.ralbeto.network.models;

import java.util.List;

public class DocumentDetailResponse {
    public boolean success;
    public String message;
    public DocumentDetail document;

    public static class DocumentDetail {
        public String documentId;
        public String name;
        public String status;
        public List<String> codes;
        public int codesCount;
        public String createdAt;
        public String updatedAt;
    }
}
