/*
 * Sets up an external scanner service, when its package is installed, to send results as
 * broadcasts with action com.ralbeto.SCAN and the text under data_string instead of key events.
 * The service class is found by reflection, first on the app's class path and then in the service
 * package's own code, and its static setters are called in turn. A missing or failing setter is
 * logged and skipped. If the service's whitelist is enabled, the app package is added unless
 * already listed, and a static flag makes later calls no-ops once setup has run.
 */
package com.ralbeto.scanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Auto-configure Mertech XCScanner (com.xcheng.scanner) for embedded integration.
 *
 * - Output method: BROADCAST_EVENT
 * - Broadcast action: com.ralbeto.SCAN
 * - Extra key: data_string
 * - setTransmitKeyEvent(false)
 * - Add app package to whitelist when whitelist is enabled
 */
public final class MertechXcScannerConfigurator {

    private static final String TAG = "MertechXcConfig";
    private static final String SCANNER_PACKAGE = "com.xcheng.scanner";
    private static final String XC_SCANNER_CLASS = "com.tools.XcBarcodeScanner";
    private static final String OUTPUT_METHOD_BROADCAST = "BROADCAST_EVENT";
    private static final String OUTPUT_ACTION = "com.ralbeto.SCAN";
    private static final String OUTPUT_KEY = "data_string";

    /**
     * Set once setup runs without an exception reaching the outer catch; single setter failures
     * don't stop it, so they are not retried.
     */
    private static volatile boolean configured = false;

    private MertechXcScannerConfigurator() {}

    public static void configureIfSupported(Context context) {
        if (context == null || configured) return;
        Context appContext = context.getApplicationContext();
        // Without the service installed nothing is attempted and configured stays false, so a
        // later call checks again.
        if (!isPackageInstalled(appContext, SCANNER_PACKAGE)) return;

        try {
            Class<?> scannerClass = loadScannerClass(appContext);
            if (scannerClass == null) {
                Log.w(TAG, "XCScanner class not found, skipping auto-config");
                return;
            }

            // 1) Output method
            invokeIfExists(scannerClass, "setOutputMethod", new Class<?>[]{String.class}, OUTPUT_METHOD_BROADCAST);

            // 2) Broadcast action + key
            invokeIfExists(
                    scannerClass,
                    "setScanResultBroadcast",
                    new Class<?>[]{String.class, String.class},
                    OUTPUT_ACTION,
                    OUTPUT_KEY
            );

            // 3) Disable key event transmit
            invokeIfExists(scannerClass, "setTransmitKeyEvent", new Class<?>[]{boolean.class}, false);

            // 4) Optional whitelist add (when whitelist is enabled)
            try {
                // invokeAndReturn throws when a getter is missing, and the inner catch then skips
                // only the whitelist step.
                Object enabledObj = invokeAndReturn(scannerClass, "isScanWhiteListEnable", new Class<?>[]{});
                if (enabledObj instanceof Boolean && (Boolean) enabledObj) {
                    String packageName = appContext.getPackageName();
                    Object listObj = invokeAndReturn(scannerClass, "getScanWhiteListPkgs", new Class<?>[]{});
                    // A non-String result is treated as an empty list, so the package is added.
                    String list = listObj instanceof String ? (String) listObj : "";
                    if (list == null || !containsPackage(list, packageName)) {
                        invokeIfExists(scannerClass, "addScanWhiteListPkgs", new Class<?>[]{String.class}, packageName);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "Whitelist auto-config skipped", t);
            }

            configured = true;
            Log.w(TAG, "Mertech XCScanner auto-config applied");
        } catch (Throwable t) {
            Log.w(TAG, "Mertech XCScanner auto-config failed", t);
        }
    }

    private static Class<?> loadScannerClass(Context appContext) {
        try {
            // Tries the app's own class loader first, which succeeds when the class is bundled
            // with the app.
            return Class.forName(XC_SCANNER_CLASS);
        } catch (Throwable ignored) {
        }
        try {
            // Otherwise loads the class from the service package's code; CONTEXT_INCLUDE_CODE is
            // what gives that context a class loader for its classes.
            ClassLoader cl = appContext.createPackageContext(SCANNER_PACKAGE,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY).getClassLoader();
            return cl != null ? cl.loadClass(XC_SCANNER_CLASS) : null;
        } catch (Throwable e) {
            Log.w(TAG, "Unable to load XCScanner class from scanner package", e);
            return null;
        }
    }

    /**
     * Matches whole comma-separated entries after trimming, so "a.b, c.d" contains "c.d" but not
     * "c".
     */
    private static boolean containsPackage(String csvList, String packageName) {
        if (csvList == null || packageName == null || packageName.isEmpty()) return false;
        String[] items = csvList.split(",");
        for (String item : items) {
            String trimmed = item != null ? item.trim() : null;
            if (packageName.equals(trimmed)) return true;
        }
        return false;
    }

    private static void invokeIfExists(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method m = clazz.getMethod(methodName, parameterTypes);
            // The receiver is null, so only static methods can succeed; anything else throws and
            // is logged as an invoke failure.
            m.invoke(null, args);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Method not found: " + methodName);
        } catch (Throwable t) {
            Log.w(TAG, "Method invoke failed: " + methodName, t);
        }
    }

    /**
     * Unlike invokeIfExists, exceptions propagate so the caller decides how to handle them.
     */
    private static Object invokeAndReturn(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args) throws Exception {
        Method m = clazz.getMethod(methodName, parameterTypes);
        return m.invoke(null, args);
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
            Log.w(TAG, "Package check failed for " + packageName, t);
            return false;
        }
    }
}
