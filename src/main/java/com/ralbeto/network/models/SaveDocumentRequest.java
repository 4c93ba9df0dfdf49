/*
 * Builds a request that saves codes to a document in a given mode, removing one leading GS or 0xE8
 * character from each code.
 */
package com.ralbeto.network.models;

import java.util.ArrayList;
import java.util.List;

public class SaveDocumentRequest {

    public static final String MODE_APPEND  = "append";
    public static final String MODE_REPLACE = "replace";

    public String documentId;
    /**
     * The constructor stores any string here unchecked; MODE_APPEND and MODE_REPLACE give the two
     * named values.
     */
    public String mode;
    public List<String> codes;

    public SaveDocumentRequest(String documentId, String mode, List<String> codes) {
        this.documentId = documentId;
        this.mode = mode;
        // Strip a leading GS / E8 byte from each code.
        if (codes == null) {
            this.codes = null;
        } else {
            // Builds a new list, so the caller's list is left unchanged; a null list stays null.
            this.codes = new ArrayList<>(codes.size());
            for (String c : codes) this.codes.add(com.ralbeto.network.models.WireCodes.stripLeadingFnc1(c));
        }
    }
}
