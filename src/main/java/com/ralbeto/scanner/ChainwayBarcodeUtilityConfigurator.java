/*
 * Sets up the hardware barcode scanner on supported rugged devices through reflection, so the app
 * needs no vendor SDK at compile time. configureIfSupported first checks the device, either by the
 * installed scan service package or by the build strings. It then tries each candidate utility
 * class in order, gets an instance through getUtilityInstance, and calls setter methods by name
 * through invokeIfExists. A process-wide flag is set only after a candidate accepts the output
 * mode or the broadcast setting, so later calls return at once. If no candidate succeeds, the next
 * call repeats the whole attempt.
 */
package com.ralbeto.scanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Best-effort auto-configuration for Chainway devices.
 * If Chainway SDK classes are present in runtime classpath, this class applies:
 * - external output mode
 * - scan result broadcast action
 * The configuration is applied once per process.
 */
public final class ChainwayBarcodeUtilityConfigurator {
    private static final String TAG = "ChainwayScanConfig";

    /**
     * The presence of this package alone marks the device as supported, and it is checked before
     * any build strings.
     */
    private static final String CHAINWAY_SCAN_PACKAGE = "com.chainway.scanservice";
    /**
     * This broadcast action and extra key are passed together to setScanResultBroadcast, so a
     * receiver of scan results must listen for this same pair.
     */
    private static final String OUTPUT_ACTION = "com.ralbeto.SCAN";
    private static final String OUTPUT_KEY = "data_string";
    /**
     * Candidates are tried in this order. The first one that loads, yields an instance and accepts
     * at least one of the two key calls ends the loop.
     */
    private static final String[] BARCODE_UTILITY_CLASS_CANDIDATES = {
            "com.rscja.barcode.BarcodeUtility",
            "com.rscja.deviceapi.BarcodeUtility",
            "com.chainway.barcode.BarcodeUtility",
            "android.device.BarcodeUtility"
    };

    /**
     * Written only after a successful apply; volatile so that a call on another thread sees the
     * latest write.
     */
    private static volatile boolean configured = false;

    private ChainwayBarcodeUtilityConfigurator() {
    }

    public static void configureIfSupported(Context context) {
        if (context == null || configured) {
            return;
        }

        // Every reflective call gets the application context rather than the caller's context, so
        // nothing handed to the utility is tied to an Activity.
        Context appContext = context.getApplicationContext();
        if (!isLikelyChainway(appContext)) {
            return;
        }

        for (String className : BARCODE_UTILITY_CLASS_CANDIDATES) {
            try {
                Class<?> cls = Class.forName(className);
                Object instance = getUtilityInstance(cls);
                if (instance == null) {
                    continue;
                }

                // Only the output-mode and broadcast calls count toward success. The Enter, TAB
                // and release calls are attempted, but their results are ignored, so a class
                // lacking them still counts as configured.
                boolean applied = false;

                applied |= invokeIfExists(cls, instance, "setOutputMode",
                        new Class[]{Context.class, int.class}, appContext, 2);

                applied |= invokeIfExists(cls, instance, "setScanResultBroadcast",
                        new Class[]{Context.class, String.class, String.class},
                        appContext, OUTPUT_ACTION, OUTPUT_KEY);

                // Disable Enter/TAB suffixes appended to the scan result.
                invokeIfExists(cls, instance, "enableEnter",
                        new Class[]{Context.class, boolean.class}, appContext, false);
                invokeIfExists(cls, instance, "enableTAB",
                        new Class[]{Context.class, boolean.class}, appContext, false);

                invokeIfExists(cls, instance, "setReleaseScan",
                        new Class[]{Context.class, boolean.class}, appContext, false);

                // When neither key call succeeded, the loop moves on to the next candidate rather
                // than giving up.
                if (applied) {
                    configured = true;
                    Log.w(TAG, "Chainway BarcodeUtility auto-config applied via " + className);
                    return;
                }
            } catch (ClassNotFoundException ignored) {
                // Candidate class is not present; try the next one.
            } catch (Throwable t) {
                // Any other failure, including exceptions thrown inside the utility's own methods,
                // is logged, and the next candidate is still tried.
                Log.w(TAG, "Failed to apply config for class: " + className, t);
            }
        }
    }

    /**
     * Prefers a public static getInstance(). A missing method or a null result falls back to the
     * declared no-arg constructor, and the method returns null when both ways fail.
     */
    private static Object getUtilityInstance(Class<?> cls) {
        try {
            Method getInstance = cls.getMethod("getInstance");
            Object inst = getInstance.invoke(null);
            if (inst != null) {
                return inst;
            }
        } catch (NoSuchMethodException ignored) {
            // Ignore and fallback to no-arg constructor.
        } catch (Throwable t) {
            Log.w(TAG, "BarcodeUtility.getInstance() failed", t);
        }

        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            Log.w(TAG, "BarcodeUtility constructor failed", t);
            return null;
        }
    }

    /**
     * getMethod needs the exact parameter types; invoke unboxes the int and boolean values.
     * Returns true only when the call finishes without throwing; a missing method returns false
     * without logging.
     */
    private static boolean invokeIfExists(Class<?> cls, Object instance,
            String methodName, Class<?>[] paramTypes, Object... values) {
        try {
            Method method = cls.getMethod(methodName, paramTypes);
            method.invoke(instance, values);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "Call failed: " + methodName, t);
            return false;
        }
    }

    /**
     * Null build fields become empty strings so the joined text never contains "null". Lowercasing
     * with Locale.US makes the match ignore case on any device locale, so an upper-case brand
     * still matches.
     */
    private static boolean isLikelyChainway(Context context) {
        if (context == null) {
            return false;
        }

        if (isPackageInstalled(context, CHAINWAY_SCAN_PACKAGE)) {
            return true;
        }

        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String brand = Build.BRAND != null ? Build.BRAND : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        String blob = (manufacturer + " " + brand + " " + model).toLowerCase(Locale.US);
        return blob.contains("chainway");
    }

    /**
     * Flags 0 ask only whether the package exists. NameNotFoundException means it is absent, and
     * any other error is also treated as not installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "Package check failed: " + packageName, t);
            return false;
        }
    }
}
