/*
 * Holds a list of aggregation document summaries, each with counts of kitus and total units
 * instead of the nested kitus themselves.
 */
package com.ralbeto.network.models;

import java.util.List;

public class AggregationListResponse {
    public boolean success;
    public List<Document> documents;
    public String message;

    public static class Document {
        public String id;
        public String name;
        public String aggregationType;
        public String status;
        public int kitusCount;
        public int totalUnitsCount;
        public String createdAt;
    }
}
