/*
 * Carries a unit count and product name for upserting a kigu size entry; the empty constructor
 * leaves unitCount at 0 and productName null.
 */
package com.ralbeto.network.models;

public class KiguSizeUpsertRequest {
    public int unitCount;
    public String productName;

    public KiguSizeUpsertRequest() {}

    public KiguSizeUpsertRequest(int unitCount, String productName) {
        this.unitCount = unitCount;
        this.productName = productName;
    }
}
