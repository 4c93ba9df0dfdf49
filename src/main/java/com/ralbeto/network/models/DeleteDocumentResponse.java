/*
 * Holds the success flag, message and status after deleting a document.
 */
package com.ralbeto.network.models;

public class DeleteDocumentResponse {
    public boolean success;
    public String message;
    public String status;
}
