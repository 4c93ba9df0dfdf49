package com.ralbeto.aggregation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.KiguGtin;
import com.ralbeto.network.AggregationSyncManager;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.CheckCodesRequest;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.CameraScanActivity;
import com.ralbeto.utils.KizValidator;
import com.ralbeto.utils.PreferencesHelper;
import java.util.ArrayDeque;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AggregationActivity extends AppCompatActivity {

    /** Current operating mode */
    private enum Mode {
        SCAN_KITU,    // waiting for a container code
        SCAN_UNITS    // scanning units into the active container
    }

    // UI — mode + camera
    private TextView modeText;
    private Button cameraScanButton;
    private ImageButton cameraModeToggleButton;
    private LinearLayout cameraControlsLayout;
    // UI — center panel
    private TextView kituListLabel;

    // UI — action buttons
    private Button refreshUnitsStatusButton;
    private Button closeKituButton;
    private Button syncButton;
    private Button closeDocumentButton;
    private Button backButton;

    // Data
    private AppDatabase database;
    private PreferencesHelper prefsHelper;
    private AggregationSyncManager syncManager;
    private KituAdapter kituAdapter;
    private AggregationDocument currentDocument;
    private AggregationKitu activeKitu;        // currently open kitu/kigu/set

    private boolean documentClosed = false;

    // State
    private Mode currentMode = Mode.SCAN_KITU;

    /**
     * KIGU/SET only. true = следующим ожидается скан КИГУ; код с неизвестным
     * GTIN в этом состоянии даёт предупреждение оператору.
     */
    private boolean awaitingNextKigu = false;

    /** MULTI_KITU only. Стек открытых контейнеров. */
    private final ArrayDeque<String> kituStack = new ArrayDeque<>();

    /** Device type */
    private boolean isTsdDevice;  // ТСД
    private boolean hasCamera;    // используется в isCameraScanningVisible()

    /**
     * Режим камеры при следующем открытии:
     *   false = одиночное сканирование
     *   true  = массовое
     * Тумблер в UI переключает.
     */
    private boolean cameraBatchMode = false;

    /** Предупреждение о том, что камера не валидирует KIZ, уже показано. */
    private boolean cameraKizWarnShown = false;

    private void startCameraScan() {
        if (!prefsHelper.isCameraScanningEnabled()) {
            Toast.makeText(this, getString(R.string.camera_scan_disabled), Toast.LENGTH_SHORT).show();
            return;
        }
        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_scan_impossible), Toast.LENGTH_SHORT).show();
            return;
        }
        // Информируем оператора, что формат KIZ камерой не валидируется.
        // Показываем один раз за время жизни activity.
        if (prefsHelper.isKizValidationEnabled() && !cameraKizWarnShown) {
            // The flag is set before the Toast is shown and lives only in this instance. A
            // recreated activity shows the warning again.
            cameraKizWarnShown = true;
            Toast.makeText(this, getString(R.string.camera_kiz_no_validation),
                    Toast.LENGTH_LONG).show();
        }
        // Разрешение камеры
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // 2001 identifies the camera permission request. This call returns without launching
            // the scanner.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    2001);
            return;
        }

        // В режиме SCAN_KITU (кроме MULTI-документа с открытым контейнером)
        // камера всегда одиночная; в остальных случаях — по тумблеру cameraBatchMode.
        boolean batch;
        // Container codes are taken one at a time, so the camera is forced into single mode while
        // waiting for a container. The exception is a MULTI document with a container already on
        // the stack, where units may follow and the toggle applies.
        if (currentMode == Mode.SCAN_KITU && !(isMultiDoc() && !kituStack.isEmpty())) {
            batch = false;
        } else {
            batch = cameraBatchMode;
        }
        launchCameraScanner(batch);
    }

    /**
     * Переключить режим камеры (одиночный ↔ массовый).
     * Сохраняет выбор в prefs и обновляет состояние кнопки-тумблера.
     */
    private void toggleCameraMode() {
        // The choice is persisted and only affects the next scanner launch. A scanner that is
        // already open keeps its mode.
        cameraBatchMode = !cameraBatchMode;
        prefsHelper.setCameraBatchMode(cameraBatchMode);
        updateCameraModeToggleUi();
        Toast.makeText(this,
                getString(cameraBatchMode ? R.string.camera_mode_batch : R.string.camera_mode_single),
                Toast.LENGTH_SHORT).show();
    }

    /** Обновить иконку/contentDescription тумблера в зависимости от cameraBatchMode. */
    private void updateCameraModeToggleUi() {
        // Null when the layout has no toggle button.
        if (cameraModeToggleButton == null) return;
        cameraModeToggleButton.setImageResource(cameraBatchMode
                ? android.R.drawable.ic_menu_sort_by_size
                : android.R.drawable.ic_menu_crop);
        cameraModeToggleButton.setContentDescription(getString(
                cameraBatchMode ? R.string.camera_mode_desc_batch : R.string.camera_mode_desc_single));
    }

    /**
     * Кнопка камеры и тумблер режима видны, если на устройстве есть камера,
     * сканирование камерой включено в настройках и документ не закрыт.
     */
    private boolean isCameraScanningVisible() {
        // Checked again on every call, because the camera setting and document state can change
        // while the activity lives.
        return hasCamera && prefsHelper.isCameraScanningEnabled() && !documentClosed;
    }

    private void updateCameraControlsVisibility() {
        if (cameraControlsLayout == null) return;
        cameraControlsLayout.setVisibility(isCameraScanningVisible() ? View.VISIBLE : View.GONE);
    }

    private void applyAdaptiveMenuSizing() {
        boolean veryCompact;
        Configuration config = getResources().getConfiguration();
        int heightDp = config.screenHeightDp;
        int widthDp = config.screenWidthDp;
        // Size reduction applies to TSD devices always, and to other devices at 700 dp height or
        // less or 400 dp width or less. Zero means the size is undefined, and the > 0 checks
        // ignore it.
        boolean smallScreen = !isTsdDevice && ((heightDp > 0 && heightDp <= 700) || (widthDp > 0 && widthDp <= 400));
        if (!(isTsdDevice || smallScreen)) return;

        // Example: a 360×720 dp phone is small (width ≤ 400) but not very compact (360 > 340 and
        // 720 > 560), so it gets 12 sp buttons with 8 dp padding.
        veryCompact = isTsdDevice || (heightDp > 0 && heightDp <= 560) || (widthDp > 0 && widthDp <= 340);
        setCompactButton(refreshUnitsStatusButton, veryCompact);
        setCompactButton(closeKituButton, veryCompact);
        setCompactButton(syncButton, veryCompact);
        setCompactButton(closeDocumentButton, veryCompact);
        setCompactButton(cameraScanButton, veryCompact);
        setCompactButton(backButton, veryCompact);

        modeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, veryCompact ? 13f : 14f);
        TextView cameraModeHintText = findViewById(R.id.cameraModeHintText);
        if (cameraModeHintText != null) {
            cameraModeHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, veryCompact ? 9f : 10f);
            cameraModeHintText.setVisibility(veryCompact ? View.GONE : View.VISIBLE);
        }
        if (cameraModeToggleButton != null) {
            ViewGroup.LayoutParams lp = cameraModeToggleButton.getLayoutParams();
            int sizeDp = veryCompact ? 32 : 36;
            lp.width = dp(sizeDp);
            lp.height = dp(sizeDp);
            cameraModeToggleButton.setLayoutParams(lp);
        }
    }

    private void setCompactButton(Button button, boolean veryCompact) {
        if (button == null) return;
        // Сбрасываем minHeight и minimumHeight, чтобы кнопка могла стать ниже.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, veryCompact ? 11f : 12f);
        int vPadDp = veryCompact ? 6 : 8;
        button.setPadding(button.getPaddingLeft(), dp(vPadDp),
                button.getPaddingRight(), dp(vPadDp));
        // TextView's min height and View's minimum height are separate limits, and the larger one
        // wins, so both are cleared.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            // Margins are only ever reduced here, never increased.
            mlp.topMargin = Math.min(mlp.topMargin, dp(veryCompact ? 2 : 4));
            button.setLayoutParams(mlp);
        }
        // Only fixed heights are clamped. MATCH_PARENT and WRAP_CONTENT are negative and are left
        // as they are.
        if (lp != null && lp.height > 0) {
            lp.height = Math.min(lp.height, dp(veryCompact ? 38 : 42));
            button.setLayoutParams(lp);
        }
    }

    private int dp(int value) {
        // The result is truncated. For example, 36 dp at density 1.33 gives 47.88, which becomes
        // 47 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void launchCameraScanner(boolean batch) {
        Intent intent = new Intent(this, CameraScanActivity.class);
        intent.putExtra("qrOnly", false);
        intent.putExtra("prompt", getString(R.string.scan_code_prompt));
        intent.putExtra("validateAggregation", true);
        if (batch) {
            // Массовое — окно остаётся открытым, к следующему коду.
            intent.putExtra("batchMode", true);
            // Request codes are 2003 for batch and 2002 for single. The result handler must tell
            // them apart, because only batch mode keeps the scanner window open between codes.
            startActivityForResult(intent, 2003);
        } else {
            // Одиночное сканирование.
            startActivityForResult(intent, 2002);
        }
    }

    /** Инициализировать ApiClient из настроек. */
    private void initApiClient() {
        // Both values must be non-null, since isEmpty is called on them. An empty value leaves
        // ApiClient's current setting unchanged.
        String serverUrl = prefsHelper.getServerUrl();
        String token = prefsHelper.getDeviceToken();
        if (!serverUrl.isEmpty()) ApiClient.setBaseUrl(serverUrl);
        if (!token.isEmpty()) ApiClient.setDeviceToken(token);
    }

    /** Загрузка документа из БД + инициализация UI. */
    private void initDocument(String documentId) {
        if (documentId == null || documentId.isEmpty()) {
            Log.e("AggregationActivity", "No documentId provided, finishing");
            finish();
            return;
        }

        // Database work and content loading run on this background thread. currentDocument and
        // documentClosed are written here and read later on the UI thread.
        new Thread(() -> {
            currentDocument = database.aggregationDocumentDao().getById(documentId);
            if (currentDocument == null) {
                Log.e("AggregationActivity", "Document not found: " + documentId);
                runOnUiThread(() -> finish());
                return;
            }
            Log.w("AggregationActivity", "Opened aggregation doc: " + currentDocument.id + " status=" + currentDocument.status);

            // Контент документа может быть ещё не загружен в локальную БД —
            // подгружаем его синхронно.
            if (!currentDocument.contentLoaded && currentDocument.serverKitusCount > 0) {
                runOnUiThread(() -> Toast.makeText(this,
                        R.string.agg_loading_content, Toast.LENGTH_SHORT).show());
                // This blocks the background thread until the content is loaded. If the re-read
                // returns null, the earlier copy is kept.
                syncManager.ensureDocumentContent(currentDocument.id);
                // Перечитываем документ после загрузки контента
                AggregationDocument refreshed = database.aggregationDocumentDao().getById(documentId);
                if (refreshed != null) {
                    currentDocument = refreshed;
                }
            }

            if (!currentDocument.isOpen()) {
                // documentClosed is set before posting to the UI thread, so setDocumentClosedUI
                // and every later scan check see it.
                documentClosed = true;
            }

            runOnUiThread(() -> {
                if (documentClosed) {
                    setDocumentClosedUI();
                }
                // Обновляем UI для KIGU/SET режима.
                if (isKiguMode()) {
                    kituListLabel.setText(getString(R.string.kitu_in_document_kigu));
                    closeKituButton.setText(getString(R.string.close_kigu));
                    kituAdapter.setShowFullCode(true);
                } else if (isSetMode()) {
                    kituListLabel.setText(getString(R.string.set_in_document));
                    closeKituButton.setText(getString(R.string.close_set));
                    kituAdapter.setShowFullCode(true);
                }
                // This is always called, even for a closed document.
                switchToKituMode();
            });
        }).start();
    }

    /** Обработка отсканированного штрихкода (не с камеры). */
    private void processScannedCode(String code) {
        processScannedCode(code, false);
    }

    private void processScannedCode(String code, boolean fromCamera) {
        // Null or empty input is ignored without feedback. Everything else, including the end
        // barcode, is trimmed first.
        if (code == null || code.isEmpty()) return;
        Log.w("AggregationActivity", "processScannedCode: mode=" + currentMode
                + " code=" + code
                + " docId=" + (currentDocument != null ? currentDocument.id : "NULL")
                + " activeKitu=" + (activeKitu != null ? activeKitu.id : "NULL")
                + " fromCamera=" + fromCamera);

        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_short), Toast.LENGTH_SHORT).show();
            return;
        }

        // Штрихкод завершения «AGGR_FN» обрабатывается до MULTI-ветки.
        String trimmed = code.trim();
        if ("AGGR_FN".equals(trimmed)) {
            handleEndBarcode();
            return;
        }

        // MULTI_KITU: полностью отдельная ветка.
        if (isMultiDoc()) {
            processScannedCodeMulti(trimmed, fromCamera);
            return;
        }

        // True for every KIGU or SET document, whether or not a container is currently open. It
        // selects the document kind, not the open state.
        boolean hasOpenKitu = (isKiguMode() || isSetMode());

        if (currentMode == Mode.SCAN_KITU) {
            if (hasOpenKitu) {
                // KIGU/SET документ: контейнер открывается сканом кода с FNC1.
                if (isUnit(trimmed)) {
                    // The GTIN lookup runs off the UI thread, and the scan is handled inside the
                    // callback. The return below stops it from being handled a second time here.
                    if (awaitingNextKigu) {
                        String gtin = KizValidator.extractGtin(trimmed);
                        // Проверяем, известен ли GTIN как КИГУ (кеш kigu_gtins или справочник
                        // размеров); если нет — предупреждаем, но скан всё равно обрабатываем.
                        new Thread(() -> {
                            boolean gtinExists = false;
                            try {
                                if (gtin != null) {
                                    gtinExists = database.kiguGtinDao().countByGtin(gtin) > 0
                                              || database.kiguSizeDao().getByGtinAlive(gtin) != null;
                                }
                            } catch (Exception e) {
                                // A failed lookup counts as an unknown GTIN: the operator gets the
                                // warning, but the scan is still processed.
                                gtinExists = false;
                            }
                            final boolean expectedGtin = gtinExists;
                            runOnUiThread(() -> {
                                if (!expectedGtin) {
                                    Toast.makeText(this, getString(R.string.expected_kigu_scan),
                                            Toast.LENGTH_SHORT).show();
                                    playWrongScanFeedback();
                                }
                                // The set/kigu choice is made again on the UI thread when the
                                // callback runs.
                                if (isSetMode()) handleSetScan(trimmed);
                                else handleKiguScan(trimmed);
                            });
                        }).start();
                        return;
                    }
                    if (isSetMode()) handleSetScan(trimmed);
                    else handleKiguScan(trimmed);
                } else if (isValidSSCC(trimmed)) {
                    // SSCC в KIGU/SET документе не является контейнером.
                    Toast.makeText(this,
                            isSetMode()
                                ? getString(R.string.set_scan_sscc_error)
                                : getString(R.string.kigu_scan_sscc_error),
                            Toast.LENGTH_SHORT).show();
                    playError();
                }
            } else if (isValidSSCC(trimmed)) {
                handleKituScan(trimmed);
            } else if (isUnit(trimmed)) {
                // Unit без открытого ящика.
                Toast.makeText(this,
                        containerStr(R.string.scan_kitu_first, R.string.scan_kigu_first, R.string.scan_set_first),
                        Toast.LENGTH_SHORT).show();
                playError();
            }
        } else if (!hasOpenKitu && isValidSSCC(trimmed)) {
            // Ящик открыт: новый SSCC не принимается, ящик закрывается штрихкодом завершения.
            Toast.makeText(this,
                    containerStr(R.string.scan_end_to_close_kitu, R.string.scan_end_to_close_kigu,
                            R.string.scan_end_to_close_set),
                    Toast.LENGTH_SHORT).show();
            playError();
        } else if (isUnit(trimmed)) {
            handleUnitScan(trimmed, fromCamera);
        }
    }

    /** Скан SSCC ящика: продолжить существующий или предложить добавить новый. */
    private void handleKituScan(String code) {
        new Thread(() -> {
            // The lookup is scoped to this document, so the same SSCC in another document is
            // offered as new. It needs currentDocument to be set, which initDocument does before
            // switching to container mode.
            AggregationKitu existing = database.aggregationKituDao().getByCode(currentDocument.id, code);
            if (existing != null) {
                // An existing container is never reopened silently. The operator must confirm.
                runOnUiThread(() -> confirmResumeKitu(existing));
                return;
            }
            runOnUiThread(() -> confirmAddKitu(code));
        }).start();
    }

    /**
     * Скан КИГУ:
     *   - уже есть в документе → предложить продолжить;
     *   - GTIN есть в кеше КИГУ → добавить сразу, а в фоне проверить, не собран ли КИГУ;
     *   - иначе → проверка через check-codes перед добавлением.
     */
    private void handleKiguScan(String code) {
        new Thread(() -> {
            AggregationKitu existing = database.aggregationKituDao().getByCode(currentDocument.id, code);
            if (existing != null) {
                runOnUiThread(() -> confirmResumeKitu(existing));
                return;
            }
            String kiguGtin = getGtinFromCode(code);
            // Cache hit: the KIGU is added at once, before any server answer. If the server later
            // reports children, the child count is applied and an error is shown, but the KIGU
            // stays in the document.
            if (kiguGtin != null && database.kiguGtinDao().countByGtin(kiguGtin) > 0) {
                Log.w("AggregationActivity", "handleKiguScan: cache hit for gtin=" + kiguGtin);
                runOnUiThread(() -> {
                    addNewKitu(code);
                    initApiClient();
                    CheckCodesRequest request = new CheckCodesRequest(Arrays.asList(code), null);
                    ApiClient.getApiService().checkCodes(request).enqueue(new Callback<CheckCodesResponse>() {
                        @Override
                        public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> response) {
                            CheckCodesResponse body = response.body();
                            // The request holds one code, so only the first entry of the answer is
                            // examined.
                            if (response.isSuccessful() && body != null && body.success
                                    && body.codes != null && !body.codes.isEmpty()) {
                                CheckCodesResponse.CodeInfo info = body.codes.get(0);
                                if (info.rawChild != null && !info.rawChild.isEmpty()) {
                                    AggregationActivity.this.applyCzChildCount(code, info.rawChild.size());
                                    Toast.makeText(AggregationActivity.this,
                                            getString(R.string.kigu_already_assembled, info.rawChild.size()),
                                            Toast.LENGTH_LONG).show();
                                    // This error only informs the operator, because the KIGU was
                                    // added before the check ran.
                                    AggregationActivity.this.playError();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                            // КИГУ уже добавлен; фоновая проверка не обязательна.
                        }
                    });
                });
                return;
            }
            runOnUiThread(() -> {
                Toast.makeText(this, getString(R.string.kigu_checking), Toast.LENGTH_SHORT).show();
                initApiClient();
                CheckCodesRequest request = new CheckCodesRequest(Arrays.asList(code), null);
                Log.w("AggregationActivity", "handleKiguScan check-codes REQUEST: " + dumpKizCode(code));
                ApiClient.getApiService().checkCodes(request).enqueue(new Callback<CheckCodesResponse>() {
                    @Override
                    public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> response) {
                        CheckCodesResponse body = response.body();
                        Log.w("AggregationActivity", "handleKiguScan check-codes RESPONSE: http=" + response.code()
                                + " success=" + (body != null && body.success)
                                + " codes=" + (body != null && body.codes != null ? body.codes.size() : -1));
                        // This is logged for every response, including HTTP errors, before the
                        // success check below.
                        if (body != null && body.codes != null && !body.codes.isEmpty()) {
                            CheckCodesResponse.CodeInfo info = body.codes.get(0);
                            Log.w("AggregationActivity", "  code[0]: code=" + dumpKizCode(info.code)
                                    + " generalPackageType=" + info.generalPackageType
                                    + " status=" + info.status
                                    + " gtin=" + info.gtin
                                    + " productName=" + info.productName);
                        }
                        if (response.isSuccessful() && body != null && body.success
                                && body.codes != null && !body.codes.isEmpty()) {
                            CheckCodesResponse.CodeInfo info = body.codes.get(0);
                            // Any type other than "GROUP" is rejected, including a null type.
                            if (!"GROUP".equals(info.generalPackageType)) {
                                String typeStr = AggregationActivity.this.formatPackageType(info.generalPackageType);
                                Toast.makeText(AggregationActivity.this,
                                        getString(R.string.kigu_not_group, typeStr),
                                        Toast.LENGTH_LONG).show();
                                AggregationActivity.this.playError();
                                return;
                            }
                            // A KIGU that already has children cannot be assembled again. Unlike
                            // the cache-hit path, nothing is added here.
                            if (info.rawChild != null && !info.rawChild.isEmpty()) {
                                Toast.makeText(AggregationActivity.this,
                                        getString(R.string.kigu_already_assembled, info.rawChild.size()),
                                        Toast.LENGTH_LONG).show();
                                AggregationActivity.this.playError();
                                return;
                            }
                            // The GTIN is cached only after the type and empty-children checks
                            // pass. confirmAddKitu does not wait for the insert, and an insert
                            // failure is only logged.
                            if (kiguGtin != null) {
                                // Запоминаем GTIN как КИГУ для следующих сканов.
                                new Thread(() -> {
                                    try {
                                        KiguGtin cached = new KiguGtin();
                                        cached.gtin = kiguGtin;
                                        cached.cachedAt = System.currentTimeMillis();
                                        database.kiguGtinDao().insert(cached);
                                        Log.w("AggregationActivity", "handleKiguScan: cached KIGU gtin=" + kiguGtin);
                                    } catch (Exception e) {
                                        Log.w("AggregationActivity", "kiguGtin cache insert failed", e);
                                    }
                                }).start();
                            }
                            AggregationActivity.this.confirmAddKitu(code);
                        } else {
                            Toast.makeText(AggregationActivity.this,
                                    getString(R.string.kigu_check_failed),
                                    Toast.LENGTH_SHORT).show();
                            AggregationActivity.this.playError();
                        }
                    }

                    @Override
                    public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                        // Сервер недоступен — предлагаем добавить КИГУ без проверки.
                        AggregationActivity.this.showOfflineKiguConfirmDialog(code);
                    }
                });
            });
        }).start();
    }

    /** Диалог добавления КИГУ без проверки на сервере; в тексте код до первого GS. */
    private void showOfflineKiguConfirmDialog(String code) {
        String display = KizValidator.forDisplay(code);
        // U+001D is the GS group separator. With no GS in the code, the whole display string is
        // shown.
        int gsIndex = display.indexOf('\u001D');
        String shortCode = gsIndex >= 0 ? display.substring(0, gsIndex) : display;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.kigu_offline_title))
                .setMessage(getString(R.string.kigu_offline_message, shortCode))
                .setPositiveButton(getString(R.string.kigu_offline_add), (dialog, which) -> addNewKitu(code))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }
}
