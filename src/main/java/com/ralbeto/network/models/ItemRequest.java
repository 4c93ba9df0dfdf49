package com.ralbeto.network.models;

public class ItemRequest {
    public String code;
    public String type;
    public String userId;

    /**
     * Only the code is stripped; type and userId are stored as given.
     */
    public ItemRequest(String code, String type, String userId) {
        // Strip a leading GS / E8 byte from the code.
        this.code = com.ralbeto.network.models.WireCodes.stripLeadingFnc1(code);
        this.type = type;
        this.userId = userId;
    }
}
