/*
 * Holds the success flag, resulting status and message after closing a document.
 */
package com.ralbeto.network.models;

public class CloseDocumentResponse {
    public boolean success;
    public String status;
    public String message;
}
