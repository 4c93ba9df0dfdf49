package com.ralbeto.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Mertech Movafast Scan Receiver.
 *
 * Bridges incoming scanner broadcasts to com.ralbeto.SCAN inside this app,
 * copying all extras and passing the data string as "data_string",
 * so existing BroadcastReceiver scanners can consume them.
 */
public class MertechMovafastScanReceiver extends BroadcastReceiver {

    private static final String TAG = "ScanBridgeReceiver";
    /** Broadcast action of the Mertech scanner core (com.xcheng.scanner) */
    public static final String ACTION_XCHENG_SCAN =
            "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null inputs are dropped without forwarding anything.
        if (context == null || intent == null) return;

        Intent forwarded = new Intent("com.ralbeto.SCAN");
        // Restricting the forwarded intent to this package keeps scans inside the app.
        forwarded.setPackage(context.getPackageName());

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // All extras are copied unchanged, so receivers see the original keys as well as
            // data_string.
            forwarded.putExtras(new Bundle(extras));
        }

        String dataString = intent.getDataString();
        if (dataString != null && !dataString.isEmpty()) {
            // A null or empty data URI adds no key. A copied extra named data_string is then left
            // as it was; otherwise the URI overwrites it.
            forwarded.putExtra("data_string", dataString);
        }

        context.sendBroadcast(forwarded);
        Log.w(TAG, "Forwarded scanner broadcast action=" + intent.getAction() + " to com.ralbeto.SCAN");
    }
}
