/*
 * Registers a scanner-service profile, TSD_PROFILE, that routes barcode input for this app to
 * broadcast intents with action com.ralbeto.SCAN and keystroke output off, then makes it active.
 * Both steps are plain broadcasts to the service's API action, sent only when one of the two
 * service packages is installed. SET_CONFIG is sent at most once per process unless sending
 * throws, while SWITCH_TO_PROFILE is sent on every call.
 */
package com.ralbeto.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Configures a DataWedge profile for Zebra (Symbol) devices.
 *
 * The scan is delivered as a broadcast intent with action=com.ralbeto.SCAN;
 * keystroke output is disabled.
 *
 * The profile is created once per app process (retried if that fails);
 * switching to the profile happens on every call.
 */
public final class ZebraDataWedgeConfigurator {

    public static final String DEFAULT_INTENT_ACTION = "com.ralbeto.SCAN";

    private static final String TAG = "DWConfigurator";
    private static final String ZEBRA_DW_PACKAGE_LEGACY = "com.symbol.datawedge";
    private static final String ZEBRA_DW_PACKAGE_MODERN = "com.zebra.datawedge";

    private static final String DW_API_ACTION = "com.symbol.datawedge.api.ACTION";
    private static final String DW_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";
    private static final String DW_SWITCH_TO_PROFILE = "com.symbol.datawedge.api.SWITCH_TO_PROFILE";

    private static final String PROFILE_NAME = "TSD_PROFILE";

    /** profile already applied within the current app process */
    private static volatile boolean configuredInProcess = false;

    private ZebraDataWedgeConfigurator() {}

    public static void configureIfSupported(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        if (!isDataWedgeInstalled(appContext)) return;

        // The flag is set before sending and reset only if applyProfile throws; a broadcast that
        // is sent but then rejected inside the service still counts as configured.
        boolean firstTime = !configuredInProcess;
        if (firstTime) {
            configuredInProcess = true;
            try {
                applyProfile(appContext);
                Log.w(TAG, "DataWedge profile configured: " + PROFILE_NAME);
            } catch (Exception e) {
                configuredInProcess = false; // allow retry next time
                Log.w(TAG, "Failed to configure DataWedge profile", e);
            }
        }

        // Always switch to the profile
        switchToProfile(appContext);
    }

    /**
     * Either package name is enough to enable setup.
     */
    private static boolean isDataWedgeInstalled(Context context) {
        return isPackageInstalled(context, ZEBRA_DW_PACKAGE_LEGACY)
                || isPackageInstalled(context, ZEBRA_DW_PACKAGE_MODERN);
    }

    /**
     * Any exception counts as not installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void applyProfile(Context context) {
        Bundle profileConfig = new Bundle();
        profileConfig.putString("PROFILE_NAME", PROFILE_NAME);
        profileConfig.putString("PROFILE_ENABLED", "true");
        // Asks the service to create the profile only if it doesn't exist yet.
        profileConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        ArrayList<Bundle> appConfigList = new ArrayList<>();
        Bundle appConfig = new Bundle();
        appConfig.putString("PACKAGE_NAME", context.getPackageName());
        // "*" ties the profile to every activity of this package.
        appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        appConfigList.add(appConfig);
        profileConfig.putParcelableArrayList("APP_LIST", appConfigList);

        ArrayList<Bundle> pluginConfigs = new ArrayList<>();
        pluginConfigs.add(buildBarcodePlugin());
        pluginConfigs.add(buildIntentPlugin());
        pluginConfigs.add(buildKeystrokePlugin());
        // Each plugin bundle carries RESET_CONFIG true, so the service resets that plugin before
        // applying the listed params.
        profileConfig.putParcelableArrayList("PLUGIN_CONFIG", pluginConfigs);

        Intent setConfigIntent = new Intent();
        setConfigIntent.setAction(DW_API_ACTION);
        setConfigIntent.putExtra(DW_SET_CONFIG, profileConfig);
        // Fire-and-forget: no result is requested, so errors inside the service are not seen here.
        context.sendBroadcast(setConfigIntent);
    }

    /**
     * Sent on every call so the profile is made active each time configureIfSupported runs; a
     * failure is only logged.
     */
    private static void switchToProfile(Context context) {
        try {
            Intent switchIntent = new Intent();
            switchIntent.setAction(DW_API_ACTION);
            switchIntent.putExtra(DW_SWITCH_TO_PROFILE, PROFILE_NAME);
            context.sendBroadcast(switchIntent);
        } catch (Exception e) {
            Log.w(TAG, "Failed to switch DataWedge profile: " + PROFILE_NAME, e);
        }
    }

    private static Bundle buildBarcodePlugin() {
        Bundle plugin = new Bundle();
        plugin.putString("PLUGIN_NAME", "BARCODE");
        plugin.putString("RESET_CONFIG", "true");

        Bundle barcodeParams = new Bundle();
        // Selects the internal imager and enables scanner input for the profile.
        barcodeParams.putString("scanner_selection_by_identifier", "INTERNAL_IMAGER");
        barcodeParams.putString("scanner_input_enabled", "true");
        plugin.putBundle("PARAM_LIST", barcodeParams);
        return plugin;
    }

    private static Bundle buildIntentPlugin() {
        Bundle plugin = new Bundle();
        plugin.putString("PLUGIN_NAME", "INTENT");
        plugin.putString("RESET_CONFIG", "true");

        Bundle intentParams = new Bundle();
        intentParams.putString("intent_output_enabled", "true");
        // Uses the same action the other scanner setups target, so one receiver for
        // com.ralbeto.SCAN handles all of them.
        intentParams.putString("intent_action", DEFAULT_INTENT_ACTION);
        intentParams.putString("intent_category", "android.intent.category.DEFAULT");
        intentParams.putInt("intent_delivery", 2); // broadcast
        plugin.putBundle("PARAM_LIST", intentParams);
        return plugin;
    }

    private static Bundle buildKeystrokePlugin() {
        Bundle plugin = new Bundle();
        plugin.putString("PLUGIN_NAME", "KEYSTROKE");
        plugin.putString("RESET_CONFIG", "true");

        Bundle keystrokeParams = new Bundle();
        // With keystrokes off, a scan is not also delivered as typed input.
        keystrokeParams.putString("keystroke_output_enabled", "false");
        plugin.putBundle("PARAM_LIST", keystrokeParams);
        return plugin;
    }
}
