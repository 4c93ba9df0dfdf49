/*
 * Holds one aggregation document in detail. The document holds its kitus, and each kitu holds its
 * units. The document also lists the ids of deleted kitus and deleted units. Kitus can nest
 * through parentKituId and depth.
 */
package com.ralbeto.network.models;

import java.util.List;

public class AggregationDetailResponse {
    public boolean success;
    public Document document;
    public String message;

    public static class Document {
        public String id;
        public String name;
        public String aggregationType;
        public String status;
        public String createdAt;
        public List<Kitu> kitus;
        public List<String> deletedKituIds;
        public List<String> deletedUnitIds;
    }

    public static class Kitu {
        public String id;
        public String code;
        public String status;
        public String aggregationType;
        public int unitsCount;
        public String createdAt;
        /**
         * Boxed, unlike unitsCount, so depth can hold null; skipNestingPrompt is boxed the same
         * way.
         */
        public Integer depth;
        public String parentKituId;
        public Boolean skipNestingPrompt;
        public List<Unit> units;
    }

    public static class Unit {
        public String id;
        public String code;
        public String createdAt;
    }
}
