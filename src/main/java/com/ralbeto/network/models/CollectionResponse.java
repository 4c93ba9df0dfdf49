/*
 * Holds the success flag, message and collection id returned for a collection request.
 */
package com.ralbeto.network.models;

public class CollectionResponse {
    public boolean success;
    public String message;
    public String collectionId;
}
