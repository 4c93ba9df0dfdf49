/*
 * Holds the success flag and message after renaming a document.
 */
package com.ralbeto.network.models;

public class RenameDocumentResponse {
    public boolean success;
    public String message;
}
