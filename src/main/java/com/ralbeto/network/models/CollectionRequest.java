/*
 * Builds a request that submits a named, typed collection of codes for a user.
 */
package com.ralbeto.network.models;

import java.util.ArrayList;
import java.util.List;

public class CollectionRequest {
    public String name;
    public String type;
    public List<String> codes;
    public String userId;

    public CollectionRequest(String name, String type, List<String> codes, String userId) {
        this.name = name;
        this.type = type;
        // A null list stays null; otherwise each code goes into a new list with one leading GS or
        // 0xE8 character removed.
        if (codes == null) {
            this.codes = null;
        } else {
            this.codes = new ArrayList<>(codes.size());
            for (String c : codes) this.codes.add(com.ralbeto.network.models.WireCodes.stripLeadingFnc1(c));
        }
        this.userId = userId;
    }
}
