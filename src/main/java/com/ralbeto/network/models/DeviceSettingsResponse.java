/*
 * Holds stored device settings with update time and updating device; hasSettings flags whether
 * settings are present.
 */
package com.ralbeto.network.models;

public class DeviceSettingsResponse {
    public boolean success;
    public String message;
    public String updatedAt;
    public String updatedByDevice;

    public DeviceSettingsBundle settings;

    public boolean hasSettings;
}
