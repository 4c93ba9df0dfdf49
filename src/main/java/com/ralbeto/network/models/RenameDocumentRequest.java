package com.ralbeto.network.models;

/**
 * Request body renaming a document on the server; type is "document" or "aggregation".
 */
public class RenameDocumentRequest {
    public String documentId;
    public String name;
    public String type;

    public RenameDocumentRequest(String documentId, String name, String type) {
        this.documentId = documentId;
        this.name = name;
        this.type = type;
    }
}
