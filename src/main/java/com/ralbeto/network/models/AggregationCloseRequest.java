/*
 * Carries the id of the aggregation document that a close request targets.
 */
package com.ralbeto.network.models;

public class AggregationCloseRequest {
    public String documentId;

    public AggregationCloseRequest(String documentId) {
        this.documentId = documentId;
    }
}
