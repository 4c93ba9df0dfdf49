/*
 * Holds the success flag and error string after deleting a kigu size entry.
 */
package com.ralbeto.network.models;

public class KiguSizeDeleteResponse {
    public boolean success;
    public String error;
}
