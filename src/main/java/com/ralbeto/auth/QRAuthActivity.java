package com.ralbeto.auth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralbeto.R;
import com.ralbeto.network.ApiClient;
import com.ralbeto.scanner.CameraScanActivity;
import com.ralbeto.scanner.ClipboardScanHelper;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.utils.LocaleHelper;

/**
 * QRAuthActivity — сканирование QR для авторизации.
 *
 * Источники данных:
 *  - qrInput.setShowSoftInputOnFocus(false)  → сканирование не открывает клавиатуру
 *  - HardwareScannerHelper                   → аппаратный сканер
 *  - ClipboardScanHelper                     → буфер обмена (только на ТСД-устройствах)
 *  - CameraScanActivity                      → сканирование камерой
 */
public class QRAuthActivity extends AppCompatActivity {

    /**
     * Tag for the Log.w calls below. Only lengths and outcomes are logged, never the scanned
     * payload.
     */
    private static final String TAG = "QRAuthActivity";

    private EditText qrInput;
    private Button submitQrButton;
    private Button cameraScanButton;
    private Button backButton;
    private TextView statusText;
    private boolean isSubmitting = false;

    // Хранит оригинальные сканированные данные (не Base64).
    // Пустая строка = используем то что ввёл пользователь вручную в qrInput.
    private String rawScannedData = "";

    private HardwareScannerHelper hwScanner;
    private ClipboardScanHelper clipboardScanner;
    private boolean isTsdDevice;

    private static final int REQUEST_CAMERA_PERMISSION = 3001;
    private static final int REQUEST_CAMERA_SCAN = 3002;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied before the base context is attached, so every getString in this
        // screen returns the chosen language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_auth);

        // Must run before any submitData, because AuthManager sends through ApiClient.
        ApiClient.init(this);

        qrInput          = findViewById(R.id.qrInput);
        submitQrButton   = findViewById(R.id.submitQrButton);
        cameraScanButton = findViewById(R.id.cameraScanButton);
        backButton       = findViewById(R.id.backButton);
        statusText       = findViewById(R.id.statusText);

        // Decides once per creation whether the clipboard source is started at all. On other
        // devices clipboardScanner stays null, so the lifecycle methods null-check it.
        isTsdDevice = HardwareScannerHelper.isLikelyTsdDevice(this);

        submitQrButton.setVisibility(View.VISIBLE);
        submitQrButton.setOnClickListener(v -> {
            // Пользователь нажал кнопку вручную — берём то что введено в поле
            rawScannedData = fieldData();
            submitData();
        });

        // Кнопка сканирования камерой — доступна всегда
        cameraScanButton.setVisibility(View.VISIBLE);
        cameraScanButton.setText(getString(R.string.use_camera_button));
        cameraScanButton.setOnClickListener(v -> startCameraScan());

        backButton.setOnClickListener(v -> finish());

        qrInput.setFocusable(true);
        qrInput.setFocusableInTouchMode(true);

        // Блокируем экранную клавиатуру: при сканировании она не появляется.
        try {
            // Wrapped in try because a failure here should only leave the default keyboard
            // behaviour, not abort onCreate.
            qrInput.setShowSoftInputOnFocus(false);
        } catch (Exception ignored) {}

        // Enter / Numpad Enter — для сканеров, завершающих ввод клавишей Enter
        qrInput.setOnKeyListener((v, keyCode, event) -> {
            // Reacting only to ACTION_DOWN keeps the matching key-up from submitting a second
            // time. Returning true consumes Enter so no newline is inserted into the field.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                rawScannedData = fieldData();
                submitData();
                return true;
            }
            return false;
        });

        // Аппаратный сканер
        hwScanner = new HardwareScannerHelper(this, barcode -> {
            // The helper may deliver the barcode on any thread. Views and rawScannedData are
            // touched only on the UI thread.
            runOnUiThread(() -> {
                Log.w(TAG, "HW scanner received QR (" + barcode.length() + " chars)");
                // Сохраняем сканированные данные в rawScannedData
                rawScannedData = barcode;
                // Показываем пользователю Base64 в поле
                qrInput.setText(Base64.encodeToString(barcode.getBytes(), Base64.NO_WRAP));
                submitData();
            });
        });

        // Буфер обмена — только для ТСД-устройств
        if (isTsdDevice) {
            clipboardScanner = new ClipboardScanHelper(this, barcode -> {
                runOnUiThread(() -> {
                    // Сохраняем сканированные данные в rawScannedData
                    rawScannedData = barcode;
                    qrInput.setText(Base64.encodeToString(barcode.getBytes(), Base64.NO_WRAP));
                    submitData();
                });
            });
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ОТПРАВКА
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Отправляет данные на сервер.
     *
     * Если rawScannedData установлен (данные пришли от сканера) — используем его,
     * чтобы сервер получал оригинальные данные, а не Base64 из поля.
     * Иначе берём текст, введённый в поле вручную.
     */
    private void submitData() {
        // Drops a second trigger, for example Enter arriving right after a scanner callback, while
        // a request is in flight. Only onError and onResume clear the flag.
        if (isSubmitting) {
            Log.w(TAG, "submitData: already submitting, ignoring");
            return;
        }

        // Приоритет: данные от сканера (rawScannedData) → данные введённые вручную
        String qrData = rawScannedData.isEmpty()
                ? qrInput.getText().toString().trim()
                : rawScannedData;

        // Whitespace-only input was already trimmed to empty, so it lands here and nothing is
        // sent.
        if (qrData.isEmpty()) {
            Toast.makeText(this, getString(R.string.scan_or_enter_data), Toast.LENGTH_SHORT).show();
            return;
        }

        isSubmitting = true;
        // Colours are fully opaque ARGB ints (alpha 0xFF). The same convention applies to the
        // success and error calls below.
        showStatus(getString(R.string.sending_to_server_auth), 0xFF757575);

        Log.w(TAG, "submitData: sending auth request");

        AuthManager.parseAndSaveQR(this, qrData, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess() {
                Log.w(TAG, "Auth SUCCESS");
                showStatus(getString(R.string.device_linked), 0xFF4CAF50);
                Toast.makeText(QRAuthActivity.this,
                        getString(R.string.qr_scan_success), Toast.LENGTH_SHORT).show();
                // On success the screen closes. isSubmitting stays true, so no further scan can
                // submit before finish completes.
                finish();
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Auth ERROR: " + error);
                isSubmitting = false;
                // rawScannedData is kept: a retry with the field unchanged sends the scan again
                // (see fieldData), while text typed over it is sent as typed.
                showStatus(error, 0xFFF44336);
            }
        });
    }

    /**
     * The field's text, or the scan while the field still shows it as Base64, so a retry after a
     * failed scan sends the original data and not its Base64 form.
     */
    private String fieldData() {
        String typed = qrInput.getText().toString().trim();
        boolean showsScan = !rawScannedData.isEmpty()
                && typed.equals(Base64.encodeToString(rawScannedData.getBytes(), Base64.NO_WRAP));
        return showsScan ? rawScannedData : typed;
    }

    private void showStatus(String text, int color) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setTextColor(color);
        statusText.setText(text);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ЖИЗНЕННЫЙ ЦИКЛ
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key 8 closes the screen, like the back button. Any other key keeps normal
        // handling.
        if (keyCode == KeyEvent.KEYCODE_8) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Сбрасываем флаг при возврате — даёт сканировать повторно если первый раз не прошёл
        isSubmitting = false;
        hwScanner.register();
        if (clipboardScanner != null) clipboardScanner.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with register() in onResume, so scans are not delivered while this screen is in
        // the background.
        hwScanner.unregister();
        if (clipboardScanner != null) clipboardScanner.stop();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // СКАНИРОВАНИЕ КАМЕРОЙ
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3001 and 3002 must stay distinct. The permission result and the scan result are routed
        // only by these codes.
        if (requestCode == REQUEST_CAMERA_SCAN) {
            if (resultCode == RESULT_OK && data != null) {
                String result = data.getStringExtra("scanResult");
                // A cancelled scan, a missing extra or a blank result does nothing: no status and
                // no toast. The "scanResult" key must match what CameraScanActivity puts in its
                // result.
                if (result != null && !result.trim().isEmpty()) {
                    // Сохраняем в rawScannedData (оригинальные данные, не Base64)
                    rawScannedData = result.trim();
                    // Показываем Base64 в поле
                    qrInput.setText(Base64.encodeToString(rawScannedData.getBytes(), Base64.NO_WRAP));
                    submitData();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // grantResults can be empty when the permission request is interrupted. That case is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraScanner();
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_required),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Without the camera permission this only asks for it. The scanner is launched later from
     * onRequestPermissionsResult if granted.
     */
    private void startCameraScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
            return;
        }
        launchCameraScanner();
    }

    private void launchCameraScanner() {
        Intent intent = new Intent(this, CameraScanActivity.class);
        // The "qrOnly" and "prompt" keys must match what CameraScanActivity reads.
        intent.putExtra("qrOnly", true);
        intent.putExtra("prompt", getString(R.string.scan_qr_prompt));
        startActivityForResult(intent, REQUEST_CAMERA_SCAN);
    }
}
