/*
 * Carries the id of the document to delete.
 */
package com.ralbeto.network.models;

public class DeleteDocumentRequest {
    public String documentId;

    public DeleteDocumentRequest(String documentId) {
        this.documentId = documentId;
    }
}
