/*
 * Full-screen camera scanner that returns decoded text to the calling activity through the result
 * Intent. In single mode one successful decode ends the activity with RESULT_OK, the code and the
 * torch state. In batch mode decoding is continuous. Each code passes a one-second repeat cooldown
 * and is checked against the document's existing codes and the current batch. Accepted codes are
 * collected until the close button or key 1 returns them. Optional aggregation validation silently
 * drops codes that are neither an all-digit SSCC nor a recognised unit code, and beeps plus
 * vibration mark accepted and rejected scans.
 */
package com.ralbeto.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.ralbeto.R;
import com.ralbeto.utils.KizValidator;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraScanActivity extends Activity {
    public static final String EXTRA_RESULT = "scanResult";
    public static final String EXTRA_FLASH_ON = "flashOn";
    public static final String EXTRA_BATCH_MODE = "batchMode";
    public static final String EXTRA_BATCH_RESULTS = "batchResults";
    public static final String EXTRA_ALLOW_DUPLICATES = "allowDuplicates";
    public static final String EXTRA_QR_ONLY = "qrOnly";
    public static final String EXTRA_VALIDATE_AGGREGATION = "validateAggregation";
    public static final String EXTRA_EXISTING_CODES = "existingCodes"; // Коды уже в документе
    public static final String EXTRA_PROMPT = "prompt"; // Текст инструкции сверху

    private DecoratedBarcodeView scannerView;
    private TextView scannerPromptText;
    private TextView batchCountText;
    private TextView lastScannedText;
    private Button closeButton;
    private Button cancelBatchButton;
    private Button flashButton;
    private boolean flashOn = false;
    private boolean batchMode = false;
    private boolean allowDuplicates = false;
    /**
     * A LinkedHashSet gives fast membership tests and keeps scan order, which is the order of the
     * returned array when duplicates are not allowed.
     */
    private final Set<String> batchCodes = new LinkedHashSet<>();
    /**
     * Used only when allowDuplicates is set; it holds one entry per accepted scan, and counts and
     * results then come from it instead of the set.
     */
    private final List<String> batchCodesWithDuplicates = new ArrayList<>();
    /**
     * Filled once from EXTRA_EXISTING_CODES. In batch mode a code found here is always rejected
     * with the error beep, whatever the duplicate setting.
     */
    private final Set<String> existingDocCodes = new HashSet<>(); // Коды которые уже в документе
    private int totalScanCount = 0; // Счетчик всех отсканированных кодов

    /**
     * Both values change only when a scan gets past the cooldown check, so ignored repeats do not
     * push the cooldown window forward.
     */
    private long lastScanTime = 0;
    private String lastScannedCode = null;
    private static final long SCAN_COOLDOWN_MS = 1000; // 1 секунда между сканированиями одного кода
    private boolean validateAggregation = false; // Проверять что это агрегационный код (AAAA/SSCC/01)

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app locale so every getString call in this activity uses
        // the chosen language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_scan);

        scannerView = findViewById(R.id.scannerView);
        scannerPromptText = findViewById(R.id.scannerPromptText);
        batchCountText = findViewById(R.id.batchCountText);
        lastScannedText = findViewById(R.id.lastScannedText);
        closeButton = findViewById(R.id.closeScannerButton);
        cancelBatchButton = findViewById(R.id.cancelBatchButton);
        flashButton = findViewById(R.id.flashButton);

        // Callers do not pass EXTRA_FLASH_ON; the flash setting is the default.
        flashOn = getIntent().getBooleanExtra(EXTRA_FLASH_ON, new PreferencesHelper(this).isFlashEnabled());

        // Кнопка фонарика
        flashButton.setOnClickListener(v -> {
            // The flashOn value toggled here is also what single mode returns and what onResume
            // uses to relight the torch.
            flashOn = !flashOn;
            if (flashOn) {
                scannerView.setTorchOn();
                flashButton.setText("💡");
            } else {
                scannerView.setTorchOff();
                flashButton.setText("🔦");
            }
        });

        // Batch mode: continuous scanning
        batchMode = getIntent().getBooleanExtra(EXTRA_BATCH_MODE, false);
        // Only read on the batch path; single mode returns the first code regardless.
        allowDuplicates = getIntent().getBooleanExtra(EXTRA_ALLOW_DUPLICATES, false);
        validateAggregation = getIntent().getBooleanExtra(EXTRA_VALIDATE_AGGREGATION, false);
        
        // Загружаем коды уже отсканированные в документе (чтобы не добавлять повторно)
        String[] existingCodes = getIntent().getStringArrayExtra(EXTRA_EXISTING_CODES);
        // When the extra is absent the set stays empty, so no code counts as already in the
        // document.
        if (existingCodes != null) {
            existingDocCodes.addAll(Arrays.asList(existingCodes));
        }
        
        // Установка подсказки для сканирования
        boolean qrOnly = getIntent().getBooleanExtra(EXTRA_QR_ONLY, false);
        String customPrompt = getIntent().getStringExtra(EXTRA_PROMPT);
        String promptText;
        // A null or whitespace-only prompt falls back to the default string chosen by qrOnly.
        if (customPrompt != null && !customPrompt.trim().isEmpty()) {
            promptText = customPrompt;
        } else {
            promptText = getString(qrOnly ? R.string.scan_qr_prompt : R.string.scan_code_prompt);
        }
        scannerPromptText.setText(promptText);
        
        // In batch mode the close button confirms the batch. Its label changes to a count once the
        // first code is accepted.
        if (batchMode) {
            batchCountText.setVisibility(View.VISIBLE);
            updateBatchCount();
            closeButton.setText(getString(R.string.add_to_document_button));
            
            // Показываем кнопку отмены отсканированного
            cancelBatchButton.setVisibility(View.VISIBLE);
            cancelBatchButton.setOnClickListener(v -> confirmCancelBatch());
        }

        // Настройка форматов штрихкодов
        List<BarcodeFormat> formats;
        // qrOnly limits the decoder to QR codes; otherwise the listed 1D formats, DataMatrix and
        // QR are tried.
        if (qrOnly) {
            // Только QR-коды
            formats = Arrays.asList(BarcodeFormat.QR_CODE);
        } else {
            // Все форматы
            formats = Arrays.asList(
                    BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.QR_CODE,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E
            );
        }

        // Настройка автофокуса
        CameraSettings cameraSettings = new CameraSettings();
        cameraSettings.setAutoFocusEnabled(true);
        cameraSettings.setFocusMode(CameraSettings.FocusMode.CONTINUOUS);
        scannerView.getBarcodeView().setCameraSettings(cameraSettings);

        // Настройка декодера с подсказками
        Map<DecodeHintType, Object> hints = new HashMap<>();
        // TRY_HARDER asks ZXing to spend more time per frame in exchange for better recognition.
        hints.put(DecodeHintType.TRY_HARDER, true);
        scannerView.getBarcodeView().setDecoderFactory(
                new DefaultDecoderFactory(formats, hints, null, 0)
        );

        BarcodeCallback barcodeCallback = new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (result != null && result.getText() != null && !result.getText().trim().isEmpty()) {
                    String code = result.getText().trim();
                    
                    // Проверяем что это агрегационный код если включена валидация
                    if (validateAggregation && !isValidAggregationCode(code)) {
                        // Не пищим, просто игнорируем неправильный код и ПРОДОЛЖАЕМ сканирование
                        if (!batchMode) {
                            // decodeSingle stops after one result, so it must be re-armed here or
                            // single-mode scanning would end on a rejected code. Continuous
                            // decoding in batch mode keeps running without this.
                            scannerView.decodeSingle(this);
                        }
                        return;
                    }
                    
                    if (batchMode) {
                        // Проверяем cooldown: если это тот же код что и последний - ждем 1 секунду
                        long currentTime = System.currentTimeMillis();
                        boolean isSameAsLast = code.equals(lastScannedCode);
                        // Example: code X at 0 ms is processed, X at 400 ms and 800 ms are ignored
                        // because lastScanTime is still 0, and X at 1200 ms is processed again. A
                        // different code is never held back by the cooldown.
                        boolean inCooldown = (currentTime - lastScanTime) < SCAN_COOLDOWN_MS;

                        if (isSameAsLast && inCooldown) {
                            // Игнорируем - это быстрый пересыл того же кода
                            return;
                        }

                        // Обновляем последний отсканированный
                        lastScanTime = currentTime;
                        lastScannedCode = code;

                        totalScanCount++;

                        // Проверяем: не отсканировали ли мы этот код уже раньше (в документе или в текущем батче)
                        boolean alreadyInDocument = existingDocCodes.contains(code);
                        boolean alreadyScannedInBatch = batchCodes.contains(code);

                        // A repeat of a batch code is accepted again once the cooldown has passed.
                        // Example: A scanned, then A after 1.5 s gives list [A, A], a count of 2
                        // and set {A}.
                        if (allowDuplicates) {
                            // Режим разрешения дублей:
                            // - коды, уже находящиеся в документе, отклоняются
                            // - остальные добавляются при каждом скане
                            if (alreadyInDocument) {
                                playErrorBeep();
                            } else {
                                batchCodesWithDuplicates.add(code);
                                batchCodes.add(code);
                                playBeep();
                            }
                            // The batch-repeat flag is passed as false, so this mode never shows
                            // the repeat-scan suffix.
                            showLastScanned(code, alreadyInDocument, false);
                        } else {
                            // Режим запрета дублей:
                            // - добавляем только новые коды
                            // - запрещаем коды которые уже были
                            if (alreadyInDocument || alreadyScannedInBatch) {
                                playErrorBeep();
                                showLastScanned(code, alreadyInDocument, alreadyScannedInBatch);
                            } else {
                                if (batchCodes.add(code)) {
                                    playBeep();
                                    showLastScanned(code, alreadyInDocument, alreadyScannedInBatch);
                                }
                            }
                        }
                        // Runs after every processed scan, including rejected ones, so the counter
                        // and button label always match the collected codes.
                        updateBatchCount();
                    } else {
                        playBeep();
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(EXTRA_RESULT, code);
                        resultIntent.putExtra(EXTRA_FLASH_ON, flashOn);
                        // The torch state is returned with the code alongside the scanned text.
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        };

        if (batchMode) {
            // Continuous scanning для batch-режима
            scannerView.decodeContinuous(barcodeCallback);
        } else {
            // One-shot scanning для single mode
            scannerView.decodeSingle(barcodeCallback);
        }

        // Кнопка закрытия
        closeButton.setOnClickListener(v -> {
            // In batch mode closing means accept: the collected codes are returned, or
            // RESULT_CANCELED if there are none.
            if (batchMode) {
                finishBatchWithResults();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void showLastScanned(String code, boolean alreadyInDocument, boolean alreadyScannedInBatch) {
        // Подготовка кода для отображения
        String displayCode = KizValidator.forDisplay(code);
        // Обрезать до первого GS-разделителя для краткости
        int gsIdx = displayCode.indexOf((char) 29);
        // The cut applies to the KizValidator.forDisplay output, keeping only the text before the
        // first character 29. Example: "ABC", character 29, then "91XY" displays as "ABC".
        if (gsIdx >= 0) {
            displayCode = displayCode.substring(0, gsIdx);
        }

        String statusSuffix = "";
        if (alreadyInDocument) {
            statusSuffix = getString(R.string.already_in_document);
        } else if (alreadyScannedInBatch) {
            statusSuffix = getString(R.string.repeat_scan);
        }

        lastScannedText.setText(getString(R.string.code_scanned_prefix) + displayCode + statusSuffix);
        lastScannedText.setVisibility(View.VISIBLE);
    }

    private void updateBatchCount() {
        // Counting from the list when duplicates are allowed makes each repeated scan add one to
        // the shown total.
        int codeCount = allowDuplicates ? batchCodesWithDuplicates.size() : batchCodes.size();
        batchCountText.setText(getString(R.string.codes_to_add_batch, codeCount));
        
        // While the count is 0 the button keeps the label set in onCreate.
        if (codeCount > 0) {
            closeButton.setText(getString(R.string.add_codes_button, codeCount));
        }
    }

    private void confirmCancelBatch() {
        int codeCount = allowDuplicates ? batchCodesWithDuplicates.size() : batchCodes.size();
        
        // An empty batch exits at once without asking, since nothing would be lost.
        if (codeCount == 0) {
            // Нет кодов - просто выходим
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        // Есть коды - спрашиваем подтверждение
        scannerView.pause(); // Пауза сканирования во время диалога

        new AlertDialog.Builder(CameraScanActivity.this)
                .setTitle(getString(R.string.cancel_scanning_title))
                .setMessage(getString(R.string.cancel_scanning_message, codeCount))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    scannerView.resume(); // Возобновляем сканирование
                })
                .setOnCancelListener(dialog -> scannerView.resume())
                .show();
    }

    private void playBeep() {
        try {
            // A new ToneGenerator is made for each beep and released 50 ms after the 150 ms tone
            // ends. Exceptions are swallowed so a failed tone never interrupts scanning, and the
            // vibration below still runs.
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 200);
        } catch (Exception ignored) {}
        vibrateOnce(60);
    }

    private void playErrorBeep() {
        try {
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            // Same pattern with a longer NACK tone: 220 ms, released at 270 ms. The 180 ms
            // vibration is three times the success length.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 220);
            new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 270);
        } catch (Exception ignored) {}
        vibrateOnce(180);
    }

    private void vibrateOnce(long durationMs) {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Devices without a vibrator, or without the service, get sound only.
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            // API 26 and later take a VibrationEffect; older versions use the long-duration
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(durationMs);
            }
        } catch (Exception ignored) {}
    }

    private void finishBatchWithResults() {
        // With duplicates the list itself is returned; otherwise the set is copied into a list
        // that keeps scan order. An empty result ends with RESULT_CANCELED and no extras.
        List<String> codesToReturn = allowDuplicates ? batchCodesWithDuplicates : new ArrayList<>(batchCodes);
        
        if (codesToReturn.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_BATCH_RESULTS, codesToReturn.toArray(new String[0]));
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause paused the scanner view, so the camera and decoding are restarted here each time
        // the activity returns to the foreground.
        scannerView.resume();
        if (flashOn) {
            // The torch is relit 300 ms after resume rather than immediately, and the button icon
            // is updated with it.
            scannerView.postDelayed(() -> {
                scannerView.setTorchOn();
                flashButton.setText("💡");
            }, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Клавиша 8 = отменить сканирование
        if (keyCode == KeyEvent.KEYCODE_8) {
            if (batchMode) {
                confirmCancelBatch();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }

        // Клавиша 1 = принять отсканированное
        if (batchMode && keyCode == KeyEvent.KEYCODE_1) {
            finishBatchWithResults();
            return true;
        }

        // Other keys go to the scanner view first and reach the default handling only if the view
        // does not consume them.
        return scannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Проверяет, подходит ли код для добавления в агрегацию.
     * Принимает:
     * - SSCC (18-20 цифр)
     * - DataMatrix с AAAA в начале
     * - GS1 DataMatrix (01 с GS-разделителями или длиной от 50 символов)
     */
    private boolean isValidAggregationCode(String code) {
        // Example: "AAAA" followed by 21 more characters (25 in all) passes as a unit, while a
        // 17-digit number fails both checks.
        return isValidSSCC(code) || isValidUnit(code);
    }

    /**
     * SSCC: 18-20 цифр
     */
    private boolean isValidSSCC(String code) {
        // Only length and all-digit content are checked here; no check digit is verified.
        if (code == null || code.length() < 18 || code.length() > 20) return false;
        return code.matches("^\\d{18,20}$");
    }

    /**
     * Unit: DataMatrix коды
     * - начинаются с "AAAA" (новая форма КИЗ)
     * - начинаются с "01" (GS1 форма)
     */
    private boolean isValidUnit(String code) {
        if (code == null) return false;

        // Новая форма КИЗ с AAAA
        if (code.startsWith("AAAA") && code.length() >= 25) return true;

        // GS1 DataMatrix (01 с GS-разделителями ASCII 29)
        if (code.startsWith("01") && code.length() >= 31 && code.contains("\u001d")) return true;
        // A code starting with "01" is accepted without character 29 only from 50 characters up. A
        // 40-character "01" code without it is rejected.
        if (code.startsWith("01") && code.length() >= 50) return true; // очень длинный = DataMatrix

        return false;
    }
}
