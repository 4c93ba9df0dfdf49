/*
 * Holds the success flag and message after syncing verification results.
 */
package com.ralbeto.network.models;

public class VerificationSyncResponse {
    public boolean success;
    public String message;
}
