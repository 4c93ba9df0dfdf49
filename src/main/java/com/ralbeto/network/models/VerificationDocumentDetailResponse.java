/*
 * Holds one verification document in detail: its full code list, a separate codesCount, its status
 * and its timestamps.
 */
package com.ralbeto.network.models;

import java.util.List;

public class VerificationDocumentDetailResponse {
    public boolean success;
    public String message;
    public VerificationDocDetail document;

    public static class VerificationDocDetail {
        public String documentId;
        public String name;
        public String status;
        public List<String> codes;
        public int codesCount;
        public String createdAt;
        public String updatedAt;
    }
}
