/*
 * Holds the success flag, resulting status and message after closing an aggregation document.
 */
package com.ralbeto.network.models;

public class AggregationCloseResponse {
    public boolean success;
    public String status;
    public String message;
}
