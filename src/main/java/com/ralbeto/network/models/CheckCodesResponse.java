/*
 * Holds the check result for each code. Each result gives its status, product and owner details,
 * packaging types, dates, parent and child count. It also says whether the code is a set, with
 * that set's GTIN quantities. A separate errors list carries error strings.
 */
package com.ralbeto.network.models;

import java.util.List;

public class CheckCodesResponse {
    public boolean success;
    public String message;
    public List<CodeInfo> codes;
    public List<String> errors;

    public static class CodeInfo {
        public String code;
        public String shortCode;
        public String status;
        public String brand;
        public String productName;
        public String ownerName;
        public String ownerInn;
        public String packageType;
        public String generalPackageType;
        public String emissionDate;
        public String introducedDate;
        public String gtin;
        public String producerName;
        /**
         * A primitive int, so it reads 0 when no count is set.
         */
        public int childCount;
        public String parent;
        public boolean isSet;
        public List<SetGtinInfo> setGtins;
        public List<String> rawChild;
    }

    /** GTIN and quantity entry of a set. */
    public static class SetGtinInfo {
        public String gtin;
        public int quantity;
    }
}
