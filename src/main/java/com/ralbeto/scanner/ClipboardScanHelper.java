package com.ralbeto.scanner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

public class ClipboardScanHelper {
    private static final String TAG = "ClipboardScan";

    public interface ScanResultListener {
        void onScanResult(String scannedValue);
    }

    private final Context context;
    private final ScanResultListener listener;

    private ClipboardManager clipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    private String lastDelivered;
    private long lastDeliveredAt;

    public ClipboardScanHelper(Context context, ScanResultListener listener) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.listener = listener;
    }

    public void start() {
        if (context == null || clipChangedListener != null) {
            return;
        }

        try {
            clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                return;
            }

            clipChangedListener = () -> {
                String raw = getClipboardText();
                Log.w(TAG, "==== CLIPBOARD CHANGED ====");
                Log.w(TAG, "raw text=" + raw + " (length=" + (raw == null ? 0 : raw.length()) + ")");
                String value = normalizeClipboardValue(raw);
                Log.w(TAG, "normalized=" + value + " (length=" + (value != null ? value.length() : 0) + ")");
                if (!isLikelyBarcode(value)) {
                    Log.w(TAG, "REJECTED: not likely a barcode (length out of [4,512])");
                    return;
                }
                if (isDuplicate(value)) {
                    Log.w(TAG, "REJECTED: duplicate within 250ms");
                    return;
                }

                Log.w(TAG, "ACCEPTED: forwarding to listener");
                if (listener != null) {
                    listener.onScanResult(value);
                }
            };

            clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
            Log.w(TAG, "Clipboard listener registered");
        } catch (Throwable t) {
            Log.w(TAG, "Failed to start clipboard scanner", t);
        }
    }

    public void stop() {
        if (clipboardManager != null && clipChangedListener != null) {
            try {
                clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to stop clipboard scanner", t);
            }
        }
        clipChangedListener = null;
        clipboardManager = null;
    }

    private String getClipboardText() {
        if (clipboardManager == null) {
            return null;
        }
        if (!clipboardManager.hasPrimaryClip()) {
            return null;
        }

        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() <= 0) {
            return null;
        }

        CharSequence cs = clip.getItemAt(0).coerceToText(context);
        return cs != null ? cs.toString() : null;
    }

    private String normalizeClipboardValue(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.replace("\u0000", "").replace("\r", "");
        int newline = normalized.indexOf('\n');
        if (newline >= 0) {
            normalized = normalized.substring(0, newline);
        }
        return normalized;
    }

    private boolean isLikelyBarcode(String value) {
        if (value == null) {
            return false;
        }
        return value.length() >= 4 && value.length() <= 512;
    }

    private boolean isDuplicate(String value) {
        long now = System.currentTimeMillis();
        if (value.equals(lastDelivered) && (now - lastDeliveredAt) < 250) {
            return true;
        }
        lastDelivered = value;
        lastDeliveredAt = now;
        return false;
    }
}
