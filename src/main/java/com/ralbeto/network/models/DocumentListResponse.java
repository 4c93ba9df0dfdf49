/*
 * Holds two lists of document summaries: documents and otherDevicesDocuments. Entries carry only a
 * codes count, not the codes themselves.
 */
package com.ralbeto.network.models;

import java.util.List;

public class DocumentListResponse {
    public boolean success;
    public String message;
    public List<Document> documents;
    public List<OtherDeviceDocument> otherDevicesDocuments;

    public static class Document {
        public String documentId;
        public String name;
        public String type;
        public String status;
        public int codesCount;
        public String createdAt;
        public String updatedAt;
    }

    /**
     * Has the same fields as Document plus sourceDeviceName. It is a separate type, so code that
     * reads both lists must handle each type on its own.
     */
    public static class OtherDeviceDocument {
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
