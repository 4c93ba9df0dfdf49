package com.ralbeto.network.models;

/**
 * Helpers for codes sent to the server.
 */
public final class WireCodes {

    private WireCodes() {}

    /**
     * Strip a single leading GS (0x1D) or 0xE8 character from a code if
     * present. Returns the code unchanged otherwise; null and empty are
     * returned as is.
     */
    public static String stripLeadingFnc1(String code) {
        if (code == null || code.isEmpty()) return code;
        char first = code.charAt(0);
        // Only one character is removed, so a code starting with two GS characters keeps the
        // second one.
        if (first == '\u001D' || first == '\u00E8') {
            return code.substring(1);
        }
        return code;
    }
}
