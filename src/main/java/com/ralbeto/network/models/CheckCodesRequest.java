/*
 * Builds a request to check a list of codes within a document. Before storing, it removes a
 * leading GS or 0xE8 character from each code through WireCodes.
 */
package com.ralbeto.network.models;

import java.util.ArrayList;
import java.util.List;

public class CheckCodesRequest {
    public List<String> codes;
    public String documentId;

    /** Set only when true; otherwise null. */
    public Boolean forSet;

    public CheckCodesRequest(List<String> codes, String documentId) {
        this.codes = sanitizeForWire(codes);
        this.documentId = documentId;
    }

    public CheckCodesRequest(List<String> codes, String documentId, boolean forSet) {
        this.codes = sanitizeForWire(codes);
        this.documentId = documentId;
        // Maps false to null, so forSet only ever holds TRUE or null.
        this.forSet = forSet ? Boolean.TRUE : null;
    }

    private static List<String> sanitizeForWire(List<String> in) {
        if (in == null) return null;
        List<String> out = new ArrayList<>(in.size());
        for (String s : in) out.add(com.ralbeto.network.models.WireCodes.stripLeadingFnc1(s));
        return out;
    }
}
