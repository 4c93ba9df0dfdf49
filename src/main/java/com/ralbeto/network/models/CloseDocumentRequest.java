/*
 * Carries the id of the document to close.
 */
package com.ralbeto.network.models;

public class CloseDocumentRequest {
    public String documentId;

    public CloseDocumentRequest(String documentId) {
        this.documentId = documentId;
    }
}
