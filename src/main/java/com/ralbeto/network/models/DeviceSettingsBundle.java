/*
 * Groups device settings. Every field is boxed, so each setting can be null on its own, apart from
 * the others.
 */
package com.ralbeto.network.models;

public class DeviceSettingsBundle {
    public String appLanguage;
    /** SSCC levels, kept as a JSON string. */
    public String ssccLevelsJson;
    public Boolean ssccLevelControlEnabled;
    public Boolean cameraScanningEnabled;
    public Boolean handheldScannerEnabled;
    public Boolean soundEnabled;
    public Boolean vibrationEnabled;
    public Boolean flashEnabled;
}
