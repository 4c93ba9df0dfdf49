/*
 * Holds the returned verification document id with a success flag and message.
 */
package com.ralbeto.network.models;

public class VerificationCreateDocumentResponse {
    public boolean success;
    public String documentId;
    public String message;
}
