/*
 * Holds kigu size entries, each tying a GTIN to a product name, unit count and update time.
 */
package com.ralbeto.network.models;

import java.util.List;

public class KiguSizeListResponse {
    public boolean success;
    public String error;
    public List<KiguSizeItem> items;

    public static class KiguSizeItem {
        public String gtin;
        public String productName;
        public int unitCount;
        public String updatedAt;
    }
}
