/*
 * Holds the success flag, message and update time after saving settings.
 */
package com.ralbeto.network.models;

public class SaveSettingsResponse {
    public boolean success;
    public String message;
    public String updatedAt;
}
