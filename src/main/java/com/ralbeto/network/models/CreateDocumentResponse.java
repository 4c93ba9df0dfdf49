/*
 * Holds the returned document id and name with a success flag and message.
 */
package com.ralbeto.network.models;

public class CreateDocumentResponse {
    public boolean success;
    public String documentId;
    public String name;
    public String message;
}
