/*
 * Reports the outcome of an aggregation sync: which deleted kitu and unit ids were processed, and
 * the resulting counts.
 */
package com.ralbeto.network.models;

import java.util.List;

public class AggregationSyncResponse {
    public boolean success;
    public String documentId;
    public String status;
    public List<String> processedDeletedKituIds;
    public List<String> processedDeletedUnitIds;
    public int kitusCount;
    public int totalUnitsCount;
    public String message;
}
