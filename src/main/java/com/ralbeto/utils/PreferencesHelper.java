/*
 * Keeps the app's settings and session state in one private SharedPreferences file, with a typed
 * getter and setter for each value. Every setter writes through apply(), so the in-memory map
 * changes at once while the disk write is queued. Each getter returns a fixed default when its key
 * is absent. A few values take extra steps: camera scanning falls back to a device check, SSCC
 * levels are stored as a Gson JSON array and filtered on read, and remembered counts use keys
 * built from a document id and a digit.
 */
package com.ralbeto.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralbeto.aggregation.SsccLevel;
import com.ralbeto.scanner.HardwareScannerHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferencesHelper {
    /**
     * Every value lives in this one file, so renaming it leaves all earlier saved values
     * unreadable and every getter falls back to its default.
     */
    private static final String PREFS_NAME = "tsd_preferences";

    /**
     * Key strings are what is actually stored, so changing one drops the saved value for that
     * setting; each must stay distinct from every other key here, including the inline print keys
     * and the remembered_count prefix.
     */
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    private static final String KEY_IS_AUTHORIZED = "is_authorized";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";
    private static final String KEY_VIBRATION_ENABLED = "vibration_enabled";
    private static final String KEY_FLASH_ENABLED = "flash_enabled";
    private static final String KEY_LAST_SCREEN = "last_screen";
    private static final String KEY_LAST_LOCAL_DOCUMENT_ID = "last_local_document_id";
    private static final String KEY_LAST_DOCUMENT_NAME = "last_document_name";
    private static final String KEY_LAST_AGGREGATION_DOCUMENT_ID = "last_aggregation_document_id";
    private static final String KEY_LAST_AGGREGATION_DOCUMENT_NAME = "last_aggregation_document_name";
    private static final String KEY_CAMERA_BATCH_MODE = "camera_batch_mode";
    private static final String KEY_APP_LANGUAGE = "app_language";
    private static final String KEY_CAMERA_SCANNING_ENABLED = "camera_scanning_enabled";
    private static final String KEY_HANDHELD_SCANNER_ENABLED = "handheld_scanner_enabled";
    private static final String KEY_SSCC_LEVEL_CONTROL = "sscc_level_control_enabled";
    private static final String KEY_SSCC_LEVELS_JSON = "sscc_levels_json";
    private static final String KEY_AUTO_CLOSE_AGGREGATES = "auto_close_aggregates_enabled";
    private static final String KEY_KIZ_VALIDATION = "kiz_validation_enabled";
    private static final String KEY_SETTINGS_RESTORE_PROMPTED = "settings_restore_prompted";

    /**
     * The application context is kept rather than the caller's context, so isCameraScanningEnabled
     * can run its device check without holding an Activity.
     */
    private final Context appContext;

    /**
     * Assigned only in the constructor; all methods read and write through this single handle.
     */
    private SharedPreferences prefs;

    public PreferencesHelper(Context context) {
        this.appContext = context.getApplicationContext();
        // Helpers built from different contexts share the same named file, so a value set through
        // one is seen by the others.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setServerUrl(String url) {
        prefs.edit().putString(KEY_SERVER_URL, url).apply();
    }

    public String getServerUrl() {
        // An empty string, not null, marks an unset value here and in the other string getters.
        return prefs.getString(KEY_SERVER_URL, "");
    }

    public void setAuthToken(String token) {
        prefs.edit().putString(KEY_AUTH_TOKEN, token).apply();
    }

    public String getAuthToken() {
        return prefs.getString(KEY_AUTH_TOKEN, "");
    }

    public void setUserId(String userId) {
        prefs.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }

    public void setDeviceToken(String token) {
        prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply();
    }

    public String getDeviceToken() {
        return prefs.getString(KEY_DEVICE_TOKEN, "");
    }

    public void setDeviceId(String deviceId) {
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public String getDeviceId() {
        return prefs.getString(KEY_DEVICE_ID, "");
    }

    public void setDeviceName(String name) {
        prefs.edit().putString(KEY_DEVICE_NAME, name).apply();
    }

    public String getDeviceName() {
        return prefs.getString(KEY_DEVICE_NAME, "");
    }

    public void setLastSyncTime(long timestamp) {
        prefs.edit().putLong(KEY_LAST_SYNC_TIME, timestamp).apply();
    }

    public long getLastSyncTime() {
        // 0 means no sync has been recorded.
        return prefs.getLong(KEY_LAST_SYNC_TIME, 0);
    }

    public void setAuthorized(boolean authorized) {
        prefs.edit().putBoolean(KEY_IS_AUTHORIZED, authorized).apply();
    }

    public boolean isAuthorized() {
        // Reads false until setAuthorized(true) is called, and again after clear().
        return prefs.getBoolean(KEY_IS_AUTHORIZED, false);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply();
    }

    public boolean isSoundEnabled() {
        // Sound and vibration default to on, flash to off.
        return prefs.getBoolean(KEY_SOUND_ENABLED, true);
    }

    public void setVibrationEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_VIBRATION_ENABLED, enabled).apply();
    }

    public boolean isVibrationEnabled() {
        return prefs.getBoolean(KEY_VIBRATION_ENABLED, true);
    }

    public void setFlashEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_FLASH_ENABLED, enabled).apply();
    }

    public boolean isFlashEnabled() {
        return prefs.getBoolean(KEY_FLASH_ENABLED, false);
    }

    // ===== Camera scanning settings =====
    public void setCameraScanningEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_CAMERA_SCANNING_ENABLED, enabled).apply();
    }
    public boolean isCameraScanningEnabled() {
        // contains() tells an explicit false apart from a never-set key; without it the getBoolean
        // default would decide for every device.
        if (prefs.contains(KEY_CAMERA_SCANNING_ENABLED)) {
            return prefs.getBoolean(KEY_CAMERA_SCANNING_ENABLED, false);
        }
        // With no saved choice, camera scanning is on unless the device looks like a TSD, so the
        // default can differ between devices.
        return !HardwareScannerHelper.isLikelyTsdDevice(appContext);
    }

    // ===== Handheld scanner settings =====
    public void setHandheldScannerEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_HANDHELD_SCANNER_ENABLED, enabled).apply();
    }
    public boolean isHandheldScannerEnabled() {
        // Defaults to false with no device check, so on a TSD both camera and handheld scanning
        // read as off until one is set.
        return prefs.getBoolean(KEY_HANDHELD_SCANNER_ENABLED, false);
    }

    public void clear() {
        // Removes every key, including auth, server, print, SSCC and remembered counts, so every
        // getter then returns its default and camera scanning goes back to the device check.
        prefs.edit().clear().apply();
    }

    public void setLastScreen(String screen) {
        prefs.edit().putString(KEY_LAST_SCREEN, screen).apply();
    }

    public String getLastScreen() {
        // "main" is returned when no screen has been saved.
        return prefs.getString(KEY_LAST_SCREEN, "main");
    }

    public void setLastLocalDocument(long documentId, String documentName) {
        // Id and name go into one editor, so they are applied together and never stay half
        // updated.
        prefs.edit()
                .putLong(KEY_LAST_LOCAL_DOCUMENT_ID, documentId)
                .putString(KEY_LAST_DOCUMENT_NAME, documentName)
                .apply();
    }

    public long getLastLocalDocumentId() {
        // -1 means no local document has been saved.
        return prefs.getLong(KEY_LAST_LOCAL_DOCUMENT_ID, -1);
    }

    public String getLastDocumentName() {
        return prefs.getString(KEY_LAST_DOCUMENT_NAME, "");
    }

    /**
     * The aggregation id is kept as a string, unlike the long local document id, and uses its own
     * name key, so the two last-document records never overwrite each other.
     */
    public void setLastAggregationDocument(String documentId, String documentName) {
        prefs.edit()
                .putString(KEY_LAST_AGGREGATION_DOCUMENT_ID, documentId)
                .putString(KEY_LAST_AGGREGATION_DOCUMENT_NAME, documentName)
                .apply();
    }

    public String getLastAggregationDocumentId() {
        return prefs.getString(KEY_LAST_AGGREGATION_DOCUMENT_ID, "");
    }

    public String getLastAggregationDocumentName() {
        return prefs.getString(KEY_LAST_AGGREGATION_DOCUMENT_NAME, "");
    }

    public void setCameraBatchMode(boolean batch) {
        prefs.edit().putBoolean(KEY_CAMERA_BATCH_MODE, batch).apply();
    }

    public boolean isCameraBatchMode() {
        // Default: true (batch mode)
        return prefs.getBoolean(KEY_CAMERA_BATCH_MODE, true);
    }

    public void setAppLanguage(String language) {
        prefs.edit().putString(KEY_APP_LANGUAGE, language).apply();
    }

    public String getAppLanguage() {
        // Language defaults to "ru" until one is saved.
        return prefs.getString(KEY_APP_LANGUAGE, "ru");
    }

    /**
     * Label size and gap are in millimetres; the defaults give a 58 by 40 label with a 2 mm gap.
     */
    public void setPrintLabelWidth(int mm) { prefs.edit().putInt("print_label_width", mm).apply(); }
    public int getPrintLabelWidth() { return prefs.getInt("print_label_width", 58); }
    public void setPrintLabelHeight(int mm) { prefs.edit().putInt("print_label_height", mm).apply(); }
    public int getPrintLabelHeight() { return prefs.getInt("print_label_height", 40); }
    public void setPrintGap(int mm) { prefs.edit().putInt("print_gap", mm).apply(); }
    public int getPrintGap() { return prefs.getInt("print_gap", 2); }

    /**
     * Offsets are in dots, not millimetres, and both default to 10.
     */
    public void setPrintOffsetX(int dots) { prefs.edit().putInt("print_offset_x", dots).apply(); }
    public int getPrintOffsetX() { return prefs.getInt("print_offset_x", 10); }
    public void setPrintOffsetY(int dots) { prefs.edit().putInt("print_offset_y", dots).apply(); }
    public int getPrintOffsetY() { return prefs.getInt("print_offset_y", 10); }

    /**
     * Barcode height defaults to 80 dots, narrow bar width to 2, and the data matrix scale to 6.
     */
    public void setPrintBarcodeHeight(int dots) { prefs.edit().putInt("print_barcode_height", dots).apply(); }
    public int getPrintBarcodeHeight() { return prefs.getInt("print_barcode_height", 80); }
    public void setPrintBarcodeWidth(int narrow) { prefs.edit().putInt("print_barcode_width", narrow).apply(); }
    public int getPrintBarcodeWidth() { return prefs.getInt("print_barcode_width", 2); }
    public void setPrintDmatrixScale(int scale) { prefs.edit().putInt("print_dmatrix_scale", scale).apply(); }
    public int getPrintDmatrixScale() { return prefs.getInt("print_dmatrix_scale", 6); }
    public void setPrintShowText(boolean show) { prefs.edit().putBoolean("print_show_text", show).apply(); }
    public boolean getPrintShowText() { return prefs.getBoolean("print_show_text", true); }

    public void setPrinterConnectionType(String type) { prefs.edit().putString("printer_conn_type", type).apply(); }
    /**
     * Connection type defaults to "usb"; the network and Bluetooth fields below are stored on
     * their own whatever type is chosen.
     */
    public String getPrinterConnectionType() { return prefs.getString("printer_conn_type", "usb"); }
    public void setPrinterNetworkIp(String ip) { prefs.edit().putString("printer_network_ip", ip).apply(); }
    public String getPrinterNetworkIp() { return prefs.getString("printer_network_ip", ""); }
    public void setPrinterNetworkPort(int port) { prefs.edit().putInt("printer_network_port", port).apply(); }
    /**
     * Port 9100 is used when none is saved.
     */
    public int getPrinterNetworkPort() { return prefs.getInt("printer_network_port", 9100); }
    public void setPrinterBluetoothAddress(String mac) { prefs.edit().putString("printer_bt_address", mac).apply(); }
    public String getPrinterBluetoothAddress() { return prefs.getString("printer_bt_address", ""); }
    public void setPrinterBluetoothName(String name) { prefs.edit().putString("printer_bt_name", name).apply(); }
    public String getPrinterBluetoothName() { return prefs.getString("printer_bt_name", ""); }

    // Printing permission flag
    public void setPrintPermission(boolean allowed) { prefs.edit().putBoolean("print_permission", allowed).apply(); }
    /**
     * Printing is not permitted until set to true.
     */
    public boolean getPrintPermission() { return prefs.getBoolean("print_permission", false); }

    // Paid-to date; null is stored as empty
    public void setPaidTo(String date) { prefs.edit().putString("paid_to", date == null ? "" : date).apply(); }
    /**
     * The setter stores null as an empty string, so this getter returns empty for both unset and
     * cleared dates.
     */
    public String getPaidTo() { return prefs.getString("paid_to", ""); }

    // Last known server date; null is stored as empty
    public void setLastServerDate(String date) { prefs.edit().putString("last_server_date", date == null ? "" : date).apply(); }
    public String getLastServerDate() { return prefs.getString("last_server_date", ""); }

    // Time of the last tariff check
    public void setLastTariffCheckTime(long time) { prefs.edit().putLong("last_tariff_check", time).apply(); }
    /**
     * 0 means no tariff check has been recorded.
     */
    public long getLastTariffCheckTime() { return prefs.getLong("last_tariff_check", 0L); }

    // Status gating for printing
    public void setPrintCheckStatus(boolean check) { prefs.edit().putBoolean("print_check_status", check).apply(); }
    /**
     * Both status flags default to false.
     */
    public boolean getPrintCheckStatus() { return prefs.getBoolean("print_check_status", false); }
    public void setPrintOnlyIfStatus(boolean only) { prefs.edit().putBoolean("print_only_if_status", only).apply(); }
    public boolean getPrintOnlyIfStatus() { return prefs.getBoolean("print_only_if_status", false); }
    public void setPrintAllowedStatuses(Set<String> statuses) { prefs.edit().putStringSet("print_allowed_statuses", statuses).apply(); }
    /**
     * With no saved set, a new empty HashSet is returned. A saved set can be the instance the
     * preferences keep in memory, so callers should copy it before changing it; the same applies
     * to a set after it is passed to the setter.
     */
    public Set<String> getPrintAllowedStatuses() { return prefs.getStringSet("print_allowed_statuses", new HashSet<String>()); }

    // ===== SSCC level control =====
    public void setSsccLevelControlEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SSCC_LEVEL_CONTROL, enabled).apply();
    }

    public boolean isSsccLevelControlEnabled() {
        return prefs.getBoolean(KEY_SSCC_LEVEL_CONTROL, false);
    }

    /**
     * Reading never throws. An empty value gives an empty list, and so does JSON that fails to
     * parse. Entries that are null or have a null or empty digit are dropped, so three stored
     * entries with one null and one empty digit come back as a list of one.
     */
    public List<SsccLevel> getSsccLevels() {
        String json = prefs.getString(KEY_SSCC_LEVELS_JSON, "");
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            Gson gson = new Gson();
            // Parsing into an array type avoids needing a generic type token for a List.
            SsccLevel[] arr = gson.fromJson(json, SsccLevel[].class);
            List<SsccLevel> out = new ArrayList<>();
            if (arr != null) {
                for (SsccLevel l : arr) {
                    if (l != null && l.digit != null && !l.digit.isEmpty()) {
                        out.add(l);
                    }
                }
            }
            return out;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public void setSsccLevels(List<SsccLevel> levels) {
        Gson gson = new Gson();
        // A null list is stored as an empty JSON array. Entries are not filtered on write, so
        // invalid levels are saved and only dropped by getSsccLevels.
        String json = gson.toJson(levels == null ? new ArrayList<SsccLevel>() : levels);
        prefs.edit().putString(KEY_SSCC_LEVELS_JSON, json).apply();
    }

    public String getSsccLevelsJson() {
        // Returns the raw stored text with no parsing or filtering.
        return prefs.getString(KEY_SSCC_LEVELS_JSON, "");
    }

    public void setSsccLevelsJson(String json) {
        // Stores any text unchecked; getSsccLevels later returns an empty list if it does not
        // parse.
        prefs.edit().putString(KEY_SSCC_LEVELS_JSON, json == null ? "" : json).apply();
    }

    public Integer getRememberedCountForDoc(String parentDocId, String digit) {
        // A null or empty document id, or a null digit, gives null. An empty digit is accepted and
        // yields a key ending in a colon.
        if (parentDocId == null || parentDocId.isEmpty() || digit == null) return null;
        // For document "A7" and digit "2" the key is "remembered_count:A7:2", so each pair has its
        // own entry.
        String key = "remembered_count:" + parentDocId + ":" + digit;
        int val = prefs.getInt(key, -1);
        // The setter never stores a negative value, so -1 can only mean no entry; a stored 0 is
        // returned as 0, not null.
        return val >= 0 ? val : null;
    }

    public void setRememberedCountForDoc(String parentDocId, String digit, int count) {
        if (parentDocId == null || parentDocId.isEmpty() || digit == null) return;
        String key = "remembered_count:" + parentDocId + ":" + digit;
        // A negative count is clamped, so -3 is saved as 0. These keys are removed only by
        // clear().
        prefs.edit().putInt(key, Math.max(0, count)).apply();
    }
    
    // ===== Auto close aggregates setting =====
    public void setAutoCloseAggregatesEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_CLOSE_AGGREGATES, enabled).apply();
    }
    public boolean isAutoCloseAggregatesEnabled() {
        // Auto-closing stays off until it is enabled.
        return prefs.getBoolean(KEY_AUTO_CLOSE_AGGREGATES, false);
    }

    // ===== KIZ validation setting =====
    public void setKizValidationEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_KIZ_VALIDATION, enabled).apply();
    }
    public boolean isKizValidationEnabled() {
        // Validation stays off until it is enabled.
        return prefs.getBoolean(KEY_KIZ_VALIDATION, false);
    }

    // ===== Settings restore prompt flag =====
    public void setSettingsRestorePrompted(boolean prompted) {
        prefs.edit().putBoolean(KEY_SETTINGS_RESTORE_PROMPTED, prompted).apply();
    }
    public boolean isSettingsRestorePrompted() {
        // Reads false until set, and again after clear(), since clear() also removes this flag.
        return prefs.getBoolean(KEY_SETTINGS_RESTORE_PROMPTED, false);
    }
}
