package com.ralbeto.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * TSD ScannerService bilan ishlash uchun helper + virtual DataWedge (HHT).
 * extractBarcode(): turli vendor kalitlariga moslangan.
 */
public class HardwareScannerHelper {

private static final String TAG = "HWScanner";
    // ===== HHT virtual DataWedge =====
    private static final String ACTION_ANDROID_SERIAL_SCAN = "com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION";
    private static final String EXTRA_ANDROID_SERIAL_DATA = "DATA";
    private static final String ACTION_SOFTSCANTRIGGER = "com.hht.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER";
    private static final String ACTION_SCANNERINPUTPLUGIN = "com.hht.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN";
    private static final String EXTRA_PARAMETER = "com.hht.emdk.datawedge.api.EXTRA_PARAMETER";
    private static final String ENABLE_PLUGIN = "ENABLE_PLUGIN";
    private static final String DISABLE_PLUGIN = "DISABLE_PLUGIN";
    private static final String ENABLE_TRIGGERBUTTON = "ENABLE_TRIGGERBUTTON";
    private static final String DISABLE_TRIGGERBUTTON = "DISABLE_TRIGGERBUTTON";

    private static final List<String> SCAN_ACTIONS = Arrays.asList(
            "com.ralbeto.SCAN",
            "DATA_SCAN",
            "android.intent.ACTION_DECODE_DATA",
            "android.intent.action.DECODE_DATA",
            "com.android.server.scannerservice.broadcast",
            "com.symbol.datawedge.api.RESULT_ACTION",   // DataWedge natijalari
            "nlscan.action.SCANNER_RESULT",
            "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED",
            "scan.rcv.message",                         // ATOL: barocode[] + length
            "com.action.SCAN_RESULT",                   // ATOL: scanContext
            "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST",
            "com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION",
            "com.mindeo.scanner.broadcast",
            "com.hyatta.scanner.broadcast",
            "com.scanner.broadcast",
            "com.datalogic.decodewedge.decode_action",
            "com.datalogic.decode.intentwedge.action",
            "com.honeywell.decode.intent.action.BARCODE_DATA",
            "com.honeywell.decode.intent.action",
            "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP",
            "com.seuic.scanner.broadcast",
            "com.atol.scanner.broadcast",
            "android.intent.action.SCANRESULT"
    );

    /** Qaysi kalitlarda barcode bo'lishi ehtimoli: Zebra, Newland, URovo, AutoID va boshqalar. */
    private static final List<String> SCAN_DATA_KEYS = Arrays.asList(
            "com.symbol.datawedge.data_string",   // Zebra
            "DATA",                               // Android serial / HHT
            "com.hht.emdk.datawedge.data_string", // HHT DataWedge
            "barcode_string",
            "scannerdata",
            "barcode",
            "barCode",
            "barcodeData",
            "barcode_data",
            "barocode",                           // ATOL
            "CODE",
            "CODE TYPE",
            "scanContext",                        // ATOL
            "EXTRA_BARCODE_DECODING_DATA",
            "EXTRA_BARCODE_DECODING_SYMBOLE",
            "Decoder_Data",
            "com.honeywell.decode.intent.extra.DATA_STRING",
            "com.honeywell.decode.intent.extra.DATA_BYTES",
            "com.datalogic.decode.intentwedge.barcode_string",
            "com.datalogic.decodewedge.data_string",
            "com.datalogic.decode.intentwedge.barcode_data",
            "com.datalogic.decodewedge.decode_data",
            "com.keyence.autoid.scanmanagersdk.data",
            "scanResult",
            "scan_result",
            "scan_result_value",
            "scanner_data",
            "scandata",
            "decode_data",
            "data",
            "result",
            "text",
            "code",
            "value",
            "SCAN_BARCODE1",
            "SCAN_BARCODE",
            "data_string"
    );

    private static final List<String> SCAN_WEDGE_PACKAGES = Arrays.asList(
            "com.hht.scanwedge",
            "com.hht.emdk.datawedge",
            "com.symbol.datawedge",
            "com.zebra.datawedge",
            "com.urovo.scanservice",
            "com.nlscan.android.scanservice",
            "com.sunmi.scanner",
            "com.chainway.scanservice",
            "com.datalogic.decode",
            "com.datalogic.device",
            "com.honeywell.decode.service",
            "com.cipherlab.barcodebaseapi",
            "com.keyence.autoid",
            "com.seuic.scanner",
            "com.atol.scanner",
            "com.xcheng.scanner",
            "com.mindeo.scanner",
            "com.hyatta.scanner",
            "com.android.server.scannerservice"
    );

    private static final List<String> HHT_SCANNER_CONTROL_PACKAGES = Arrays.asList(
            "com.hht.emdk.datawedge",
            "com.hht.scanwedge"
    );

    public interface ScanResultListener {
        void onScanResult(String barcode);
    }

    private final Context context;
    private final ScanResultListener listener;
    private BroadcastReceiver receiver;
    private long lastDeliveredScanAt = 0L;
    private String lastDeliveredBarcode = null;
    private long sameCodeDebounceMs = 120L;

    public HardwareScannerHelper(Context context, ScanResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSameCodeDebounceMs(long ms) {
        this.sameCodeDebounceMs = Math.max(0L, ms);
    }

    public void register() {
        if (receiver != null) return;
        ZebraDataWedgeConfigurator.configureIfSupported(context);
        MertechXcScannerConfigurator.configureIfSupported(context);
        UrovoScanConfigurator.configureIfSupported(context);
        ChainwayBarcodeUtilityConfigurator.configureIfSupported(context);

        IntentFilter filter = new IntentFilter();
        for (String action : SCAN_ACTIONS) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();

                // ===== RAW broadcast dump — hamma narsani ko'rsatadi =====
                Log.w(TAG, "==== BROADCAST RECEIVED ====");
                Log.w(TAG, "action=" + action);
                Log.w(TAG, "categories=" + intent.getCategories());
                Bundle rawExtras = intent.getExtras();
                if (rawExtras == null) {
                    Log.w(TAG, "extras: NULL");
                } else {
                    Log.w(TAG, "extras keys: " + rawExtras.keySet());
                    for (String k : rawExtras.keySet()) {
                        Object v = rawExtras.get(k);
                        String cls = v == null ? "null" : v.getClass().getName();
                        String val;
                        if (v instanceof byte[]) {
                            byte[] b = (byte[]) v;
                            val = "byte[" + b.length + "]=" + new String(b, StandardCharsets.UTF_8);
                        } else {
                            val = String.valueOf(v);
                        }
                        Log.w(TAG, "  extras[" + k + "] (" + cls + ") = " + val);
                    }
                }
                // ===== /RAW broadcast dump =====

                String barcode = extractBarcode(intent);
                Log.w(TAG, "extracted barcode=" + barcode);

                if (barcode == null || barcode.isEmpty()) {
                    Log.w(TAG, "Broadcast received but no barcode data");
                    return;
                }
                if (isDuplicateDelivery(barcode)) {
                    Log.w(TAG, "Ignoring duplicate scanner broadcast: " + barcode);
                    return;
                }
                Log.w(TAG, "Scanned OK: " + barcode);
                if (listener != null) {
                    listener.onScanResult(barcode);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        enableScanner();
        Log.w(TAG, "Scanner receiver registered for actions=" + SCAN_ACTIONS);
    }

    public void unregister() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering receiver", e);
            }
            receiver = null;
            Log.w(TAG, "Scanner receiver unregistered");
        }
    }

    public static void ensureScannerEnabled(Context ctx) {
        ZebraDataWedgeConfigurator.configureIfSupported(ctx);
        MertechXcScannerConfigurator.configureIfSupported(ctx);
        UrovoScanConfigurator.configureIfSupported(ctx);
        ChainwayBarcodeUtilityConfigurator.configureIfSupported(ctx);
        if (!hasAnyScannerControlPackage(ctx)) {
            Log.w(TAG, "ensureScannerEnabled: skipped (HHT control API package not found)");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SCANNERINPUTPLUGIN);
        intent.putExtra(EXTRA_PARAMETER, ENABLE_PLUGIN);
        ctx.sendBroadcast(intent);

        Intent trigger = new Intent();
        trigger.setAction(ACTION_SOFTSCANTRIGGER);
        trigger.putExtra(EXTRA_PARAMETER, ENABLE_TRIGGERBUTTON);
        ctx.sendBroadcast(trigger);
        Log.w(TAG, "ensureScannerEnabled: plugin + trigger enabled");
    }

    private void enableScanner() {
        if (!hasAnyScannerControlPackage(context)) {
            Log.w(TAG, "enableScanner: skipped (HHT control API package not found)");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SCANNERINPUTPLUGIN);
        intent.putExtra(EXTRA_PARAMETER, ENABLE_PLUGIN);
        context.sendBroadcast(intent);

        Intent trigger = new Intent();
        trigger.setAction(ACTION_SOFTSCANTRIGGER);
        trigger.putExtra(EXTRA_PARAMETER, ENABLE_TRIGGERBUTTON);
        context.sendBroadcast(trigger);
    }

    private void disableScanner() {
        if (!hasAnyScannerControlPackage(context)) {
            Log.w(TAG, "disableScanner: skipped (HHT control API package not found)");
            return;
        }
        Intent trigger = new Intent();
        trigger.setAction(ACTION_SOFTSCANTRIGGER);
        trigger.putExtra(EXTRA_PARAMETER, DISABLE_TRIGGERBUTTON);
        context.sendBroadcast(trigger);

        Intent intent = new Intent();
        intent.setAction(ACTION_SCANNERINPUTPLUGIN);
        intent.putExtra(EXTRA_PARAMETER, DISABLE_PLUGIN);
        context.sendBroadcast(intent);
    }

    /**
     * Intent extras'dan barcode ma'lumotini TO'LIQ AVTOMATIK ravishda chiqarib beradi.
     *
     * Strategiya (3 bosqich):
     *   1) Broadcast action bo'yicha qat'iy qoidalar (ATOL).
     *   2) SCAN_DATA_KEYS ro'yxatidagi BARCHA ma'lum kalitlarni tartib bilan tekshirish.
     *   3) Fallback: extras ichidagi BARCHA kalitlarni skanlash va birinchi matnli yoki byte[]
     *      qiymatini barcode sifatida olish (noma'lum ПО uchun universal yechim).
     */
    private String extractBarcode(Intent intent) {
        if (intent == null) return null;

        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        // DataWedge API buyruq natijalari barcode emas
        if (isDataWedgeApiCommandResult(action, extras)) {
            Log.w(TAG, "Ignoring DataWedge API command result intent");
            return null;
        }

        // 1) Broadcast action bo'yicha qat'iy yo'l — ATOL (barocode[] + length)
        if ("scan.rcv.message".equals(action) || "com.action.SCAN_RESULT".equals(action)) {
            String atolData = extractAtolBarcode(intent, extras);
            if (isLikelyBarcode(atolData)) return atolData;
        }

        // 2) Ma'lum kalitlarni keng ro'yxat bo'yicha ketma-ket tekshirish
        for (String key : SCAN_DATA_KEYS) {
            String value = extractByKey(intent, extras, key);
            if (isLikelyBarcode(value)) return value;
        }

        if (extras == null) return null;

        // 3) Oxirgi chora — extras ichidagi BARCHA kalitlarni universal aylanish.
        //    Keys faqat SCAN_DATA_KEYS'da joylashgan emas, vendor bizga noma'lum bo'lsa ham ishlaydi.
        for (String key : extras.keySet()) {
            Object value = extras.get(key);

            if (value instanceof String) {
                String s = (String) value;
                if (isLikelyBarcode(s)) {
                    Log.w(TAG, "Barcode found by fallback key=" + key);
                    return normalizeBarcode(s);
                }
            }

            if (value instanceof byte[]) {
                String s = decodeBarcodeBytes((byte[]) value, extras);
                if (isLikelyBarcode(s)) {
                    Log.w(TAG, "Barcode found by byte[] fallback key=" + key);
                    return s;
                }
            }
        }

        return null;
    }

    private String extractByKey(Intent intent, Bundle extras, String key) {
        if (key == null || key.trim().isEmpty()) return null;

        // String (intent.getStringExtra — eng keng tarqalgan yo'l, null bo'lsa keyin bundle'dan qaraymiz)
        String stringValue = normalizeBarcode(intent.getStringExtra(key));
        if (isLikelyBarcode(stringValue)) return stringValue;

        Object rawValue = extras != null ? extras.get(key) : null;

        // byte[] → decodeBarcodeBytes
        if (rawValue instanceof byte[]) {
            return decodeBarcodeBytes((byte[]) rawValue, extras);
        }

        // ArrayList<byte[]> — birinchi elementni olamiz
        if (rawValue instanceof ArrayList) {
            ArrayList<?> list = (ArrayList<?>) rawValue;
            if (!list.isEmpty() && list.get(0) instanceof byte[]) {
                return decodeBarcodeBytes((byte[]) list.get(0), extras);
            }
        }

        // String yoki CharSequence (yuqoridagi intent.getStringExtra null bo'lgan holatlar uchun)
        if (rawValue instanceof String) {
            return normalizeBarcode((String) rawValue);
        }
        if (rawValue instanceof CharSequence) {
            return normalizeBarcode(rawValue.toString());
        }

        return null;
    }

    private String extractAtolBarcode(Intent intent, Bundle extras) {
        if (extras == null) return null;

        Object rawValue = extras.get("barocode");
        if (rawValue instanceof byte[]) {
            String decoded = decodeBarcodeBytes((byte[]) rawValue, extras);
            if (isLikelyBarcode(decoded)) return decoded;
        }

        String fallback = normalizeBarcode(intent.getStringExtra("scanContext"));
        if (isLikelyBarcode(fallback)) return fallback;

        return null;
    }

    private String decodeBarcodeBytes(byte[] data, Bundle extras) {
        if (data == null || data.length == 0) return null;
        int length = data.length;
        if (extras != null) {
            int declaredLength = extras.getInt("length", -1);
            if (declaredLength > 0 && declaredLength <= data.length) {
                length = declaredLength;
            }
        }
        String value = new String(data, 0, length);
        return normalizeBarcode(value);
    }

    private String normalizeBarcode(String value) {
        if (value == null) return null;
        String trimmed = value;
        trimmed = trimmed.replace("\u0000", "");
        trimmed = trimmed.replace("\r", "");
        trimmed = trimmed.replace("\n", "");
        return trimmed;
    }

    private boolean isLikelyBarcode(String value) {
        String normalized = normalizeBarcode(value);
        if (normalized == null) return false;
        if (normalized.isEmpty()) return false;
        return normalized.length() >= 4;
    }

    private boolean isDuplicateDelivery(String barcode) {
        long now = System.currentTimeMillis();
        if (barcode == null) return false;
        if (sameCodeDebounceMs > 0 && barcode.equals(lastDeliveredBarcode)) {
            if (now - lastDeliveredScanAt < sameCodeDebounceMs) {
                return true;
            }
        }
        lastDeliveredBarcode = barcode;
        lastDeliveredScanAt = now;
        return false;
    }

    private boolean isDataWedgeApiCommandResult(String action, Bundle extras) {
        if (!"com.symbol.datawedge.api.RESULT_ACTION".equals(action) || extras == null) return false;
        // Skanlangan ma'lumot bo'lsa — bu buyruq javobi emas
        if (extras.containsKey("com.symbol.datawedge.data_string")
                || extras.containsKey("data_string")
                || extras.containsKey("com.symbol.datawedge.decode_data")) {
            return false;
        }
        return extras.containsKey("RESULT")
                || extras.containsKey("RESULT_INFO")
                || extras.containsKey("COMMAND")
                || extras.containsKey("COMMAND_IDENTIFIER");
    }

private static boolean hasAnyScannerControlPackage(Context ctx) {
    if (ctx == null) return false;
    for (String packageName : HHT_SCANNER_CONTROL_PACKAGES) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
        }
    }
    return false;
}

    public static boolean isLikelyTsdDevice(Context context) {
        // 1) Aniq scan-wedge/broadcast paketlari
        for (String pkg : SCAN_WEDGE_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                Log.w(TAG, "TSD detected: scan wedge package found: " + pkg);
                return true;
            } catch (Exception ignored) {
            }
        }

        // 2) Build fingerprint heuristics (vendor/model)
        String fingerprint = ((Build.MANUFACTURER != null ? Build.MANUFACTURER : "") + " "
                + (Build.BRAND != null ? Build.BRAND : "") + " "
                + (Build.MODEL != null ? Build.MODEL : "")).toLowerCase(Locale.US);
        String[] vendorHints = new String[]{
                "urovo","newland","sunmi","chainway","datalogic","zebra","honeywell","hht","atol","smart slim",
                "seuic","mindeo","hyatta","cipherlab","keyence","bluebird","pointmobile","unitech","mertech",
                "movafast","xcheng","s55","ms8389","ms8589","m40","m50","d60","d70","pda","scan","tsd"
        };
        for (String hint : vendorHints) {
            if (fingerprint.contains(hint)) {
                Log.w(TAG, "TSD detected by build fingerprint marker: " + hint + " (" + fingerprint + ")");
                return true;
            }
        }

        // 3) Hardware klaviatura mavjudligi
        try {
            Configuration cfg = context.getResources().getConfiguration();
            if (cfg != null && cfg.keyboard == Configuration.KEYBOARD_QWERTY) {
                Log.w(TAG, "TSD detected by hardware keyboard");
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }
}
