/*
 * Holds the success flag and message returned for an item request.
 */
package com.ralbeto.network.models;

public class ItemResponse {
    public boolean success;
    public String message;
}
