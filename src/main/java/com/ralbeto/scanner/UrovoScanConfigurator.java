/*
 * Tries to switch a handheld's built-in scanner to broadcast output, so scans arrive as
 * com.ralbeto.SCAN intents with the text under data_string. It runs only when the scan service
 * package is installed or the device identity matches. It then creates the platform ScanManager by
 * reflection, opens it, switches its output mode and writes wedge properties whose ids are read
 * from PropertyID fields under several candidate names. Each reflective call tolerates a missing
 * method. The static flag is set only when at least one property write succeeds, so otherwise the
 * next call tries again.
 */
package com.ralbeto.scanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Best-effort runtime setup for Urovo built-in scanner.
 *
 * Uses reflection to avoid compile-time dependency on vendor classes.
 */
public final class UrovoScanConfigurator {

    private static final String TAG = "UrovoScanConfig";
    private static final String UROVO_SCAN_SERVICE_PACKAGE = "com.urovo.scanservice";
    private static final String OUTPUT_ACTION = "com.ralbeto.SCAN";
    private static final String OUTPUT_DATA_KEY = "data_string";
    private static final String UROVO_SCAN_MANAGER_CLASS = "android.device.ScanManager";
    private static final String UROVO_PROPERTY_ID_CLASS = "android.device.scanner.configuration.PropertyID";

    /**
     * Never cleared; set only after configureIntentWedge reports a successful write.
     */
    private static volatile boolean configured = false;

    private UrovoScanConfigurator() {}

    public static void configureIfSupported(Context context) {
        if (context == null || configured) return;
        Context appContext = context.getApplicationContext();
        if (!isLikelyUrovo(appContext)) return;

        try {
            Class<?> scanMgrClass = Class.forName(UROVO_SCAN_MANAGER_CLASS);
            // Requires a public no-arg constructor; any failure from here down is caught and
            // logged, leaving configured false.
            Object instance = scanMgrClass.getDeclaredConstructor().newInstance();

            // Both calls are optional: a missing method is skipped silently and a failing call is
            // only logged.
            invokeNoArgIfExists(scanMgrClass, instance, "openScanner");
            invokeIntArgIfExists(scanMgrClass, instance, "switchOutputMode", 0);

            boolean updated = configureIntentWedge(scanMgrClass, instance);
            if (updated) {
                configured = true;
                Log.w(TAG, "Urovo ScanManager auto-config applied");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Urovo ScanManager auto-config failed", t);
        }
    }

    private static boolean configureIntentWedge(Class<?> scanMgrClass, Object instance) {
        try {
            Class<?> propIdClass = Class.forName(UROVO_PROPERTY_ID_CLASS);

            // Each lookup returns -1 when no candidate name exists, and the > 0 checks below then
            // skip that property.
            int actionNameProp = getStaticInt(
                    propIdClass,
                    "WEDGE_INTENT_ACTION_NAME",
                    "WEDGE_INTENT_ACTION"
            );
            int dataTagProp = getStaticInt(
                    propIdClass,
                    "WEDGE_INTENT_DATA_STRING_TAG",
                    "WEDGE_INTENT_DATA_STRING_TAG_NAME",
                    "WEDGE_INTENT_DATA_STRING"
            );
            int keyboardEnableProp = getStaticInt(propIdClass, "WEDGE_KEYBOARD_ENABLE");
            int intentEnableProp = getStaticInt(propIdClass, "WEDGE_INTENT_ENABLE");

            boolean ok = false;
            // Action and data key are written together, only when both ids were found, so the
            // service never gets one without the other.
            if (actionNameProp > 0 && dataTagProp > 0) {
                int[] propIds = new int[]{actionNameProp, dataTagProp};
                String[] values = new String[]{OUTPUT_ACTION, OUTPUT_DATA_KEY};
                // ok becomes true if any write succeeds; for example, intent enable succeeding
                // while the string write fails still returns true.
                ok |= invokeSetParameterString(scanMgrClass, instance, propIds, values);
            }
            if (intentEnableProp > 0) {
                // Turns intent output on with 1, and the next block turns keyboard output off with
                // 0, so scans are not also typed as keys.
                ok |= invokeSetParameterInts(scanMgrClass, instance, new int[]{intentEnableProp}, new int[]{1});
            }
            if (keyboardEnableProp > 0) {
                ok |= invokeSetParameterInts(scanMgrClass, instance, new int[]{keyboardEnableProp}, new int[]{0});
            }
            return ok;
        } catch (Throwable t) {
            Log.w(TAG, "Urovo property setup failed", t);
            return false;
        }
    }

    /**
     * Tries setParameterString, then setParameterStrings with the same int[] and String[]
     * signature; returns false when neither exists or the call throws.
     */
    private static boolean invokeSetParameterString(Class<?> scanMgrClass, Object instance, int[] propIds, String[] values) {
        String methodName = "setParameterString";
        try {
            Method m = scanMgrClass.getMethod(methodName, int[].class, String[].class);
            m.invoke(instance, propIds, values);
            return true;
        } catch (NoSuchMethodException ignored) {
            // Fall back to setParameterStrings
            methodName = "setParameterStrings";
            try {
                Method m2 = scanMgrClass.getMethod(methodName, int[].class, String[].class);
                m2.invoke(instance, propIds, values);
                return true;
            } catch (NoSuchMethodException ignored2) {
                return false;
            } catch (Throwable t) {
                Log.w(TAG, "Call failed: " + methodName, t);
                return false;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Call failed: " + methodName, t);
            return false;
        }
    }

    private static boolean invokeSetParameterInts(Class<?> scanMgrClass, Object instance, int[] propIds, int[] values) {
        String methodName = "setParameterInts";
        try {
            Method m = scanMgrClass.getMethod(methodName, int[].class, int[].class);
            m.invoke(instance, propIds, values);
            return true;
        } catch (NoSuchMethodException ignored) {
            // The single-value setParameterInt fallback is used only for one id and one value,
            // which is how configureIntentWedge calls it; longer arrays return false.
            if (propIds.length == 1 && values.length == 1) {
                try {
                    Method single = scanMgrClass.getMethod("setParameterInt", int.class, int.class);
                    single.invoke(instance, propIds[0], values[0]);
                    return true;
                } catch (NoSuchMethodException ignored2) {
                    return false;
                } catch (Throwable t) {
                    Log.w(TAG, "Call failed: setParameterInt", t);
                    return false;
                }
            }
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "Call failed: " + methodName, t);
            return false;
        }
    }

    private static void invokeNoArgIfExists(Class<?> clazz, Object instance, String methodName) {
        try {
            Method m = clazz.getMethod(methodName);
            m.invoke(instance);
        } catch (NoSuchMethodException ignored) {
            // optional
        } catch (Throwable t) {
            Log.w(TAG, "Call failed: " + methodName, t);
        }
    }

    private static void invokeIntArgIfExists(Class<?> clazz, Object instance, String methodName, int arg) {
        try {
            Method m = clazz.getMethod(methodName, int.class);
            m.invoke(instance, arg);
        } catch (NoSuchMethodException ignored) {
            // optional
        } catch (Throwable t) {
            Log.w(TAG, "Call failed: " + methodName, t);
        }
    }

    /**
     * Returns the value of the first public static int field found among the candidate names,
     * skipping null or blank names. With candidates A and B where only B exists, B's value is
     * returned. A field that exists but can't be read is logged and the next name is tried.
     */
    private static int getStaticInt(Class<?> clazz, String... candidates) {
        if (clazz == null || candidates == null) return -1;
        for (String name : candidates) {
            if (name == null || name.trim().isEmpty()) continue;
            try {
                Field f = clazz.getField(name);
                return f.getInt(null);
            } catch (NoSuchFieldException ignored) {
                // try next candidate
            } catch (Throwable t) {
                Log.w(TAG, "Read field failed: " + name, t);
            }
        }
        return -1;
    }

    /**
     * Matches if the scan service package is installed or the "manufacturer brand model" string
     * contains the marker; null Build fields become empty strings.
     */
    private static boolean isLikelyUrovo(Context context) {
        if (context == null) return false;
        if (isPackageInstalled(context, UROVO_SCAN_SERVICE_PACKAGE)) return true;
        String deviceId = (Build.MANUFACTURER != null ? Build.MANUFACTURER : "")
                + " " + (Build.BRAND != null ? Build.BRAND : "")
                + " " + (Build.MODEL != null ? Build.MODEL : "");
        // Locale.US keeps lowercasing the same on every device locale, avoiding cases such as the
        // Turkish dotted i.
        return deviceId.toLowerCase(Locale.US).contains("urovo");
    }

    /**
     * Any lookup error counts as not installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "Package check failed: " + packageName, t);
            return false;
        }
    }
}
