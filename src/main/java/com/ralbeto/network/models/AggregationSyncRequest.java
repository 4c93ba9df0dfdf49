package com.ralbeto.network.models;

import java.util.List;

/**
 * Full state of an aggregation document, with the ids of deleted kitus and units.
 */
public class AggregationSyncRequest {
    public String documentId;
    public String name;
    public String aggregationType;
    public String status;
    public List<KituData> kitus;
    /** Nullable so the key can be left out when not set. */
    public Integer expectedKiguCount;
    public List<String> deletedKituIds;
    public List<String> deletedUnitIds;

    public static class KituData {
        public String id;
        public String code;
        public String status;
        public List<UnitData> units;
        // Nullable hierarchy fields; null when not set by the caller.
        public String parentKituId;
        public String aggregationType;
        public Integer depth;
        public Boolean skipNestingPrompt;
        // JSON string, sent as-is (not stripped like the codes).
        public String setGtinsJson;
        /**
         * No constructor takes setGtinsJson, expectedUnitCount or productName; they are set only
         * by assigning the fields.
         */
        public Integer expectedUnitCount;
        public String productName;

        public KituData(String id, String code, String status, List<UnitData> units) {
            // Short form for a kitu with no hierarchy data, so all four hierarchy fields stay
            // null.
            this(id, code, status, units, null, null, null, null);
        }

        public KituData(String id, String code, String status, List<UnitData> units,
                        String parentKituId, String aggregationType,
                        Integer depth, Boolean skipNestingPrompt) {
            this.id = id;
            // Strip a leading GS / E8 byte from the code.
            this.code = com.ralbeto.network.models.WireCodes.stripLeadingFnc1(code);
            this.status = status;
            // The list is stored as given, not copied; UnitData has already stripped each unit
            // code.
            this.units = units;
            this.parentKituId = parentKituId;
            this.aggregationType = aggregationType;
            this.depth = depth;
            this.skipNestingPrompt = skipNestingPrompt;
        }
    }

    public static class UnitData {
        public String id;
        public String code;

        public UnitData(String id, String code) {
            this.id = id;
            // Strip a leading GS / E8 byte from the code.
            this.code = com.ralbeto.network.models.WireCodes.stripLeadingFnc1(code);
        }
    }
}
