/*
 * Runs a camera scan session that keeps collecting barcodes until the user confirms or cancels.
 * CameraX sends frames to processImage on one background executor. ML Kit decodes each frame, and
 * a code is added to an insertion-ordered set only if it passes BarcodeValidator, is not in the
 * caller's existing set and is new to the batch; each frame that adds a code beeps and refreshes
 * the counter. Confirm returns the batch as a String array extra, and cancel asks first when codes
 * would be lost.
 */
package com.ralbeto.scanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.ralbeto.R;
import com.ralbeto.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera-based batch barcode scanner using ML Kit barcode scanning.
 *
 * Instead of stopping on the first scan, it keeps the camera open and
 * collects unique barcodes until the user confirms.
 *
 * Returns results via Intent extras: "batchResults" (String array)
 */
public class MLKitBatchScanActivity extends AppCompatActivity {

    private static final String TAG = "MLKitBatchScan";
    /**
     * Intent extra key for a String array of codes the caller already has; any code in it is never
     * added to the batch.
     */
    public static final String EXTRA_EXISTING_CODES = "existingCodes";
    /**
     * Result extra key holding the collected codes as a String array; it is set only when the
     * batch is non-empty.
     */
    public static final String EXTRA_BATCH_RESULTS = "batchResults";

    private PreviewView previewView;
    private TextView batchCountText;
    private Button confirmButton;
    private Button cancelButton;

    private ExecutorService cameraExecutor;
    private BarcodeScanner scanner;

    // Collect ALL unique barcodes in this batch
    private final Set<String> batchCodes = new LinkedHashSet<>();
    // Codes already in document — skip duplicates
    private final Set<String> existingDocCodes = new HashSet<>();

    /**
     * True while one frame is being decoded, so at most one ML Kit call is in flight and other
     * frames are closed unread. It is volatile because the analyzer thread reads it and the task
     * completion listener clears it.
     */
    private volatile boolean isProcessing = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper so the getString calls below resolve in the
        // locale it applies.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mlkit_batch_scan);

        previewView = findViewById(R.id.previewView);
        batchCountText = findViewById(R.id.batchCountText);
        confirmButton = findViewById(R.id.confirmButton);
        cancelButton = findViewById(R.id.cancelButton);

        // Load existing codes from document to skip duplicates
        String[] existing = getIntent().getStringArrayExtra(EXTRA_EXISTING_CODES);
        // A missing extra leaves existingDocCodes empty, so every valid code can be collected.
        if (existing != null) {
            existingDocCodes.addAll(Arrays.asList(existing));
        }

        // ML Kit: Data Matrix, QR and selected linear formats
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_DATA_MATRIX,
                        Barcode.FORMAT_QR_CODE,
                        Barcode.FORMAT_CODE_128,
                        Barcode.FORMAT_CODE_39,
                        Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_UPC_A,
                        Barcode.FORMAT_UPC_E
                )
                .build();
        // Detection is limited to the eight formats listed above; other symbologies are never
        // returned.
        scanner = BarcodeScanning.getClient(options);
        // A single thread makes analyzer callbacks run one at a time, in frame order.
        cameraExecutor = Executors.newSingleThreadExecutor();

        // Called before any scan so the counter shows zero codes from the start.
        updateBatchCount();

        confirmButton.setOnClickListener(v -> finishWithResults());
        cancelButton.setOnClickListener(v -> confirmCancel());

        startCamera();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, where the lifecycle binding below is done.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // ImageAnalysis — process frames continuously
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                imageAnalysis.setAnalyzer(cameraExecutor, this::processImage);

                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                // Clears any earlier bindings, then ties preview and analysis to this activity's
                // lifecycle so the camera starts and stops with it.
                provider.unbindAll();
                provider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
            } catch (Exception e) {
                // A failure here is only logged; the screen stays without a preview and no codes
                // are collected.
                Log.e(TAG, "Camera start failed", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void processImage(ImageProxy imageProxy) {
        // Every exit path must close the ImageProxy, because with KEEP_ONLY_LATEST the analyzer
        // gets no new frame until the current one is closed.
        if (isProcessing || imageProxy.getImage() == null) {
            imageProxy.close();
            return;
        }
        isProcessing = true;

        // Passing the frame rotation lets ML Kit decode the image upright in any device
        // orientation.
        InputImage image = InputImage.fromMediaImage(
                imageProxy.getImage(),
                imageProxy.getImageInfo().getRotationDegrees());

        scanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    boolean addedNew = false;
                    for (Barcode b : barcodes) {
                        String value = b.getRawValue();
                        // Values are trimmed before validation and dedupe, so " 123 " and "123"
                        // count as one code; null or blank values are skipped.
                        if (value != null && !value.trim().isEmpty()) {
                            String code = value.trim();
                            if (!BarcodeValidator.isValidBarcode(code)) {
                                Log.d(TAG, "Rejected invalid code: " + code);
                                continue;
                            }
                            // Skip if already in document
                            if (existingDocCodes.contains(code)) continue;
                            // Add to batch (Set ensures uniqueness)
                            if (batchCodes.add(code)) {
                                // add returns false for a code already in the batch, so a barcode
                                // seen in many frames beeps only once.
                                addedNew = true;
                            }
                        }
                    }
                    // Beep and count refresh happen once per frame, even if that frame adds
                    // several new codes.
                    if (addedNew) {
                        playBeep();
                        updateBatchCount();
                    }
                })
                .addOnFailureListener(e -> Log.w(TAG, "Barcode detection failed", e))
                .addOnCompleteListener(task -> {
                    // Runs after success or failure alike, so the flag is cleared and the frame
                    // released in both cases and the next frame can be analyzed.
                    isProcessing = false;
                    imageProxy.close();
                });
    }

    private void updateBatchCount() {
        // Posting to the UI thread makes this callable from any thread.
        runOnUiThread(() -> {
            batchCountText.setText(getString(R.string.codes_to_add_count, batchCodes.size()));
            // The button keeps its layout text until the first code arrives; with 3 codes both
            // labels are formatted with 3.
            if (!batchCodes.isEmpty()) {
                confirmButton.setText(getString(R.string.add_codes_button, batchCodes.size()));
            }
        });
    }

    private void playBeep() {
        try {
            // A new generator is created for each beep and released once it has played. Audio
            // failures are ignored so that scanning continues.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            // Release is scheduled 200 ms after start, 50 ms after the 150 ms tone ends.
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 200);
        } catch (Exception ignored) {}
    }

    private void finishWithResults() {
        // An empty batch returns RESULT_CANCELED with no extras, so callers see batchResults only
        // with RESULT_OK.
        if (batchCodes.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            // Copying through an ArrayList keeps the LinkedHashSet order, so results come back in
            // the order they were first scanned.
            result.putExtra(EXTRA_BATCH_RESULTS, new ArrayList<>(batchCodes).toArray(new String[0]));
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /**
     * Confirmation is asked only when codes would be lost, and the message shows their count.
     * Choosing no just closes the dialog and scanning goes on.
     */
    private void confirmCancel() {
        if (batchCodes.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.cancel_scanning_title))
                    .setMessage(getString(R.string.cancel_scanning_message, batchCodes.size()))
                    .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                        setResult(RESULT_CANCELED);
                        finish();
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware key 8 acts as cancel and key 1 as confirm; both consume the event, and other
        // keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_8) {
            confirmCancel();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_1) {
            finishWithResults();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops the analyzer executor from taking new work, and closing the scanner
        // releases its ML Kit resources.
        cameraExecutor.shutdown();
        scanner.close();
    }
}
