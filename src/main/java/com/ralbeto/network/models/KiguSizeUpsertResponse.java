/*
 * Returns the upserted entry in the same shape as a KiguSizeListResponse item.
 */
package com.ralbeto.network.models;

public class KiguSizeUpsertResponse {
    public boolean success;
    public String error;
    public KiguSizeListResponse.KiguSizeItem item;
}
