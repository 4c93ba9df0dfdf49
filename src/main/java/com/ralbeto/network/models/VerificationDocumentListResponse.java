/*
 * Holds two lists of verification document summaries: documents and otherDevicesDocuments. Each
 * entry carries a codes count rather than the codes.
 */
package com.ralbeto.network.models;

import java.util.List;

public class VerificationDocumentListResponse {
    public boolean success;
    public String message;
    public List<VerificationDoc> documents;
    public List<VerificationOtherDeviceDoc> otherDevicesDocuments;

    public static class VerificationDoc {
        public String documentId;
        public String name;
        public String type;
        public String status;
        public int codesCount;
        public String createdAt;
        public String updatedAt;
    }

    /**
     * Has the same fields as VerificationDoc plus sourceDeviceName, but is a separate type, so
     * each list must be read on its own.
     */
    public static class VerificationOtherDeviceDoc {
        public String documentId;
        public String name;
        public String type;
        public String status;
        public int codesCount;
        public String createdAt;
        public String updatedAt;
        public String sourceDeviceName;
    }
}
