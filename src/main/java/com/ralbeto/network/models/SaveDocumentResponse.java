/*
 * Reports a save outcome. The counts of codes received, inserted and in total are boxed and may be
 * null.
 */
package com.ralbeto.network.models;

public class SaveDocumentResponse {
    public boolean success;
    public String message;
    public String documentId;
    public String status;
    public boolean isUpdate;
    public String mode;
    public Integer receivedCount;
    public Integer insertedCount;
    public Integer totalCount;
}
