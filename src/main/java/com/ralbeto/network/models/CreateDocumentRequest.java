/*
 * Carries only the name of the document to create.
 */
package com.ralbeto.network.models;

public class CreateDocumentRequest {
    public String name;

    public CreateDocumentRequest(String name) {
        this.name = name;
    }
}
