/*
 * Builds a request that creates a named verification document from a list of codes.
 */
package com.ralbeto.network.models;

import java.util.ArrayList;
import java.util.List;

public class VerificationCreateDocumentRequest {
    public String name;
    public List<String> codes;

    public VerificationCreateDocumentRequest(String name, List<String> codes) {
        this.name = name;
        // A null list stays null; otherwise the codes are copied into a new list, each with one
        // leading GS or 0xE8 character removed.
        if (codes == null) {
            this.codes = null;
        } else {
            this.codes = new ArrayList<>(codes.size());
            for (String c : codes) this.codes.add(com.ralbeto.network.models.WireCodes.stripLeadingFnc1(c));
        }
    }
}
