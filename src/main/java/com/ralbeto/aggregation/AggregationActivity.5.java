package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.SetGtinCache;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.CheckCodesRequest;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.utils.KizValidator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Scans KiTU or set codes first and then their units, with state shared between worker threads and
 * the UI thread.
 */
public class AggregationActivity extends AppCompatActivity {

    // =========================================================================
    // Database
    // =========================================================================

    private AppDatabase database;

    // =========================================================================
    // State
    // =========================================================================

    // Current working document
    private AggregationDocument currentDocument;

    /**
     * Null means no KiTU is selected, and unit scans are ignored. It is assigned from worker
     * threads in the add methods and from the UI thread when resuming.
     */
    private AggregationKitu activeKitu;

    // Кэш состава наборов: GTIN набора → JSON "[{\"gtin\":\"...\",\"quantity\":N}, ...]"
    // Заполняется из ответа CheckCodes (fullInfo=true) и из кэша в БД
    private final Map<String, String> setGtinsCache = new HashMap<>();

    // Состав активного набора (GTIN и количество)
    private List<CheckCodesResponse.SetGtinInfo> activeSetGtins;

    // Однажды показанные предупреждения «размер не определён» (по GTIN) — чтобы не спамить
    private final Set<String> hintShownForGtinsThisSession = new HashSet<>();

    // Сбрасывается при создании или возобновлении КиТУ
    private boolean awaitingNextKigu = false;

    /**
     * Kept as fields so the key listeners can dismiss the dialog they belong to.
     */
    private AlertDialog confirmAddKituDialog;
    private AlertDialog resumeKituDialog;

    /**
     * Обработка сканирования кода набора (КиТУ в режиме SET).
     * Проверяет, не отсканирован ли уже этот набор, и получает его состав.
     *
     * Порядок поиска состава: L1 in-memory → L2 Room DB → API
     */
    private void handleSetScan(String code) {
        // Logs at most the first 30 characters of the code plus its full length.
        flog("handleSetScan: code=" + code.substring(0, Math.min(30, code.length())) + " len=" + code.length());
        // Runs on a worker thread because Room queries are not allowed on the main thread.
        // Anything that touches the UI or starts a network call is posted back with runOnUiThread.
        new Thread(() -> {
            // 1. Проверить, не отсканирован ли этот набор уже в документе
            AggregationKitu existing = database.aggregationKituDao().getByCode(currentDocument.id, code);
            // A code already in this document is never inserted twice. Its stored composition is
            // restored and the operator is asked whether to resume it.
            if (existing != null) {
                activeSetGtins = parseSetGtinsJson(existing.setGtinsJson);
                flog("handleSetScan: existing kitu found, setGtins=" + (activeSetGtins != null ? activeSetGtins.size() : "null"));
                runOnUiThread(() -> confirmResumeKitu(existing));
                return;
            }

            String setGtin = getGtinFromCode(code);

            // L1: in-memory кэш
            String setGtinsJson = (setGtin != null) ? setGtinsCache.get(setGtin) : null;

            // L2: Room DB (переживает перезапуск приложения)
            if (setGtinsJson == null && setGtin != null) {
                try {
                    SetGtinCache cached = database.setGtinCacheDao().getByGtin(setGtin);
                    if (cached != null && cached.setGtinsJson != null) {
                        setGtinsJson = cached.setGtinsJson;
                        setGtinsCache.put(setGtin, setGtinsJson); // промоутим в L1
                        flog("handleSetScan: L2 DB cache hit for gtin=" + setGtin);
                    }
                } catch (Exception e) {
                    flog("handleSetScan: L2 DB read failed: " + e.getMessage());
                }
            }

            // Cache hit path. The KiTU is created at once from the cached composition, and the
            // network check below only warns. It never blocks or undoes the KiTU, and it does not
            // repeat the SET type check.
            if (setGtinsJson != null) {
                // Есть кэш (в память или на диск): создаём КиТУ немедленно + фоновая проверка статуса
                activeSetGtins = parseSetGtinsJson(setGtinsJson);
                final String finalJson = setGtinsJson;
                runOnUiThread(() -> addNewKituWithSetGtins(code, finalJson));

                // Фоновая проверка статуса набора
                runOnUiThread(() -> {
                    initApiClient();
                    CheckCodesRequest bgReq = new CheckCodesRequest(
                            Arrays.asList(code), null, true);
                    ApiClient.getApiService().checkCodes(bgReq).enqueue(new Callback<CheckCodesResponse>() {
                        @Override
                        public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> r) {
                            if (r.isSuccessful() && r.body() != null && r.body().success
                                    && r.body().codes != null && !r.body().codes.isEmpty()) {
                                CheckCodesResponse.CodeInfo info = r.body().codes.get(0);
                                // Проверка статуса: только APPLIED или EMITTED разрешены
                                if (info.status != null && !"APPLIED".equals(info.status)
                                        && !"EMITTED".equals(info.status)) {
                                    Toast.makeText(AggregationActivity.this,
                                            getString(R.string.set_status_not_allowed,
                                                    formatCzStatus(info.status)),
                                            Toast.LENGTH_LONG).show();
                                    playError();
                                }
                                // Набор уже собран — предупредить
                                if (info.rawChild != null && !info.rawChild.isEmpty()) {
                                    // If the KiTU is not active yet when the response arrives,
                                    // applyCzChildCount falls back to looking it up in the
                                    // database by code.
                                    applyCzChildCount(code, info.rawChild.size());
                                    Toast.makeText(AggregationActivity.this,
                                            getString(R.string.set_already_assembled, info.rawChild.size()),
                                            Toast.LENGTH_LONG).show();
                                    playError();
                                }
                            }
                        }
                        @Override
                        public void onFailure(Call<CheckCodesResponse> call, Throwable t) {}
                    });
                });
                return;
            }

            // 3. Кэша нет → создаём КиТУ и запрашиваем состав через API асинхронно
            runOnUiThread(() -> {
                // With no cache, the KiTU is still created first with a null composition so
                // scanning can continue. The composition is filled in later by applyLoadedSetData.
                // If the response says the code is not a SET, or the call fails, the KiTU stays
                // without a composition.
                addNewKituWithSetGtins(code, null);
                Toast.makeText(this, getString(R.string.set_checking_async), Toast.LENGTH_SHORT).show();

                initApiClient();
                CheckCodesRequest request = new CheckCodesRequest(
                        Arrays.asList(code), null, true);

                ApiClient.getApiService().checkCodes(request).enqueue(new Callback<CheckCodesResponse>() {
                    @Override
                    public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> response) {
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success
                                && response.body().codes != null && !response.body().codes.isEmpty()) {
                            CheckCodesResponse.CodeInfo info = response.body().codes.get(0);

                            // Проверка ожидаемого типа: код не является набором
                            if (!"SET".equals(info.generalPackageType)) {
                                Toast.makeText(AggregationActivity.this,
                                        getString(R.string.set_not_set_type,
                                                formatPackageType(info.generalPackageType)),
                                        Toast.LENGTH_LONG).show();
                                playError();
                                // Returning here skips applyLoadedSetData, so a wrong-type code
                                // leaves nothing in either cache.
                                return;
                            }

                            // Проверка статуса: только APPLIED или EMITTED разрешены для агрегации
                            if (info.status != null && !"APPLIED".equals(info.status)
                                    && !"EMITTED".equals(info.status)) {
                                Toast.makeText(AggregationActivity.this,
                                        getString(R.string.set_status_not_allowed,
                                                formatCzStatus(info.status)),
                                        Toast.LENGTH_LONG).show();
                                playError();
                            }

                            // —— Если набор УЖЕ собран (есть rawChild) ——
                            if (info.rawChild != null && !info.rawChild.isEmpty()) {
                                applyCzChildCount(code, info.rawChild.size());
                                Toast.makeText(AggregationActivity.this,
                                        getString(R.string.set_already_assembled, info.rawChild.size()),
                                        Toast.LENGTH_LONG).show();
                                playError();
                            }

                            // Yields null when the response has no composition. applyLoadedSetData
                            // then skips both cache levels, and the KiTU's setGtinsJson is set to
                            // null.
                            String fetchedJson = serializeSetGtins(info.setGtins);
                            applyLoadedSetData(code, setGtin, info, fetchedJson);
                        }
                    }
                    @Override
                    public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                        Toast.makeText(AggregationActivity.this,
                                getString(R.string.set_offline_no_data),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            });
        }).start();
    }

    /**
     * Сохранить количество вложений по данным API для КиТУ с указанным кодом.
     * Если это активный КиТУ — обновляем его в памяти и БД и обновляем счётчик,
     * иначе ищем КиТУ в БД по коду и обновляем его.
     */
    private void applyCzChildCount(String kituCode, int count) {
        if (kituCode == null) return;
        // For the active KiTU, the in-memory object is updated first so the counter reflects the
        // count from the server before the background save finishes.
        if (activeKitu != null && kituCode.equals(activeKitu.code)) {
            activeKitu.czChildCount = count;
            final AggregationKitu toSave = activeKitu;
            new Thread(() -> {
                try { database.aggregationKituDao().update(toSave); } catch (Exception ignored) {}
            }).start();
            int physicalCount = 0;
            try { physicalCount = database.aggregationUnitDao().getCountByKitu(activeKitu.id); }
            catch (Exception ignored) {}
            updateUnitCount(physicalCount);
            return;
        }
        // Код не относится к активному КиТУ — пытаемся найти его в БД и обновить.
        new Thread(() -> {
            try {
                AggregationKitu found = database.aggregationKituDao()
                        .getByCode(currentDocument.id, kituCode);
                if (found != null) {
                    found.czChildCount = count;
                    database.aggregationKituDao().update(found);
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Применить загруженные данные о наборе: обновить кэш, activeKitu, БД.
     */
    private void applyLoadedSetData(String kituCode, String setGtin,
                                     CheckCodesResponse.CodeInfo info, String cachedJson) {
        // Кэшируем L1 (память) и L2 (Room DB) — переживает перезапуск приложения
        if (setGtin != null && cachedJson != null) {
            setGtinsCache.put(setGtin, cachedJson);

            final String capturedGtin = setGtin;
            final String capturedJson = cachedJson;
            new Thread(() -> {
                try {
                    SetGtinCache rec = new SetGtinCache();
                    rec.gtin = capturedGtin;
                    rec.setGtinsJson = capturedJson;
                    rec.cachedAt = System.currentTimeMillis();
                    database.setGtinCacheDao().insert(rec);
                } catch (Exception ignored) {}
            }).start();
        }

        // kituCode must be non-null here. When it matches the active KiTU, both memory and the
        // database are updated, and the progress counter is recomputed from the stored unit count.
        if (activeKitu != null && kituCode.equals(activeKitu.code)) {
            activeKitu.setGtinsJson = cachedJson;
            final AggregationKitu updatedKitu = activeKitu;
            new Thread(() -> {
                try {
                    database.aggregationKituDao().update(updatedKitu);
                } catch (Exception ignored) {}
            }).start();

            // May be null if the response had no composition list, even though cachedJson was
            // null-checked above.
            activeSetGtins = info.setGtins;
            int physicalCount = 0;
            try {
                physicalCount = database.aggregationUnitDao().getCountByKitu(activeKitu.id);
            } catch (Exception ignored) {}
            updateUnitCount(physicalCount);
            markExtrasInSetSilent();
        } else {
            // Кит ещё не активен — обновляем состав в БД для будущей сборки
            new Thread(() -> {
                try {
                    AggregationKitu kituFromDb =
                            database.aggregationKituDao().getByCode(currentDocument.id, kituCode);
                    if (kituFromDb != null) {
                        kituFromDb.setGtinsJson = cachedJson;
                        database.aggregationKituDao().update(kituFromDb);
                    }
                } catch (Exception ignored) {}
            }).start();
        }
    }

    /**
     * Диалог-выбор при offline + нет кэша для набора.
     * «Добавить» — добавляет КиТУ без состава набора.
     * «Отмена» — сканирование не добавляется.
     */
    private void showOfflineSetConfirmDialog(String code) {
        String displayCode = KizValidator.forDisplay(code);
        // Shows the code only up to the first GS separator (0x1D), which keeps the dialog to the
        // leading part of the code.
        int gsIndex = displayCode.indexOf((char) 0x1D);
        String shownCode = gsIndex >= 0 ? displayCode.substring(0, gsIndex) : displayCode;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.set_offline_title))
                .setMessage(getString(R.string.set_offline_message, shownCode))
                .setPositiveButton(getString(R.string.set_offline_add), (d, w) -> {
                    // Cleared so that a previous set's composition is not applied to a KiTU added
                    // without data.
                    activeSetGtins = null;
                    addNewKitu(code);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Создать КиТУ с заранее загруженным setGtinsJson.
     * В отличие от addNewKitu(), здесь подсказка о размере КиГУ не показывается.
     */
    private void addNewKituWithSetGtins(String code, String setGtinsJson) {
        new Thread(() -> {
            AggregationKitu kitu = new AggregationKitu();
            kitu.documentId = currentDocument.id;
            kitu.code = code;
            kitu.status = "in-progress";
            kitu.setGtinsJson = setGtinsJson;
            // Always 0 here. The expected count comes from the set composition, not from local
            // KiGU data.
            kitu.expectedUnitCount = 0;

            // The row is inserted before the KiTU becomes active, so later updates refer to a
            // stored row.
            database.aggregationKituDao().insert(kitu);
            activeKitu = kitu;
            awaitingNextKigu = false;

            runOnUiThread(() -> {
                switchToUnitsMode();
                playSuccess();
                refreshUnitProgressUi();
            });
        }).start();
    }

    /** Сериализовать состав набора из ответа CheckCodes в JSON-строку для БД. */
    private String serializeSetGtins(List<CheckCodesResponse.SetGtinInfo> setGtins) {
        // Returns null for a null or empty list, so an empty composition is never cached. Output
        // for two items looks like [{"gtin":"A","quantity":2},{"gtin":"B","quantity":1}].
        if (setGtins == null || setGtins.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < setGtins.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append("{\"gtin\":\"").append(setGtins.get(i).gtin).append("\",")
              .append("\"quantity\":").append(setGtins.get(i).quantity).append("}");
        }
        sb.append("]");
        return sb.toString();
    }

    /** Разобрать JSON-строку из БД обратно в список SetGtinInfo. */
    private List<CheckCodesResponse.SetGtinInfo> parseSetGtinsJson(String json) {
        List<CheckCodesResponse.SetGtinInfo> result = new ArrayList<>();
        // Never returns null. Null or empty input gives an empty list. On malformed JSON, only the
        // entries parsed before the error are returned.
        if (json == null || json.isEmpty()) return result;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                CheckCodesResponse.SetGtinInfo info = new CheckCodesResponse.SetGtinInfo();
                info.gtin     = obj.getString("gtin");
                info.quantity = obj.getInt("quantity");
                result.add(info);
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Диалог подтверждения создания нового КиТУ.
     * Клавиша 1 = создать, клавиша 2 = отмена
     */
    private void confirmAddKitu(String code) {
        String displayCode = KizValidator.forDisplay(code);
        int gsIndex = displayCode.indexOf((char) 0x1D);
        String shownCode = gsIndex >= 0 ? displayCode.substring(0, gsIndex) : displayCode;

        confirmAddKituDialog = new AlertDialog.Builder(this)
                .setTitle(containerStr(R.string.add_kitu_title, R.string.add_kigu_title, R.string.add_set_title))
                .setMessage(getString(R.string.add_kitu_message, shownCode))
                .setPositiveButton(getString(R.string.yes_key), (d, w) -> addNewKitu(code))
                .setNegativeButton(getString(R.string.no_key_2), null)
                .create();

        confirmAddKituDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one key press fires once instead of on both down and
            // up.
            if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
            // Key 1 does the same as the Yes button. Returning true consumes the key.
            if (keyCode == android.view.KeyEvent.KEYCODE_1) {
                confirmAddKituDialog.dismiss();
                addNewKitu(code);
                return true;
            }
            if (keyCode == android.view.KeyEvent.KEYCODE_2) {
                confirmAddKituDialog.dismiss();
                return true;
            }
            return false;
        });

        confirmAddKituDialog.show();
    }

    /**
     * Создать новый КиТУ в БД.
     * Ожидаемое количество КиГУ берётся из локальных данных; если оно неизвестно,
     * один раз за сессию для GTIN показывается подсказка.
     *
     * @param code код КиТУ
     */
    private void addNewKitu(String code) {
        new Thread(() -> {
            AggregationKitu kitu = new AggregationKitu();
            kitu.documentId = currentDocument.id;
            kitu.code = code;
            kitu.status = "in-progress";
            // A result of 0 means the size is unknown, and scanning then proceeds without a limit.
            kitu.expectedUnitCount = lookupExpectedUnitCountForKigu(code);

            database.aggregationKituDao().insert(kitu);
            activeKitu = kitu;
            awaitingNextKigu = false;

            final int knownSize = kitu.expectedUnitCount;
            final String gtin = KizValidator.extractGtin(code);

            runOnUiThread(() -> {
                switchToUnitsMode();
                playSuccess();

                // Set.add returns false for a GTIN already seen, so the size hint appears at most
                // once per GTIN per session. It appears only when the expected size is 0.
                if (knownSize == 0 && gtin != null && hintShownForGtinsThisSession.add(gtin)) {
                    // Размер набора неизвестен — сигналим, пока пусть сканирует свободно
                    Toast.makeText(this, getString(R.string.kigu_size_hint_unknown),
                            Toast.LENGTH_LONG).show();
                }

                refreshUnitProgressUi();
            });
        }).start();
    }

    /**
     * При повторном скане КиТУ: спросить, продолжить ли.
     * Клавиша 1 = да, клавиша 2 = нет
     */
    private void confirmResumeKitu(final AggregationKitu kitu) {
        new Thread(() -> {
            // The count query runs off the main thread, and the dialog is shown with the result.
            int unitCount = database.aggregationUnitDao().getCountByKitu(kitu.id);
            runOnUiThread(() -> showResumeKituDialog(kitu, unitCount));
        }).start();
    }

    private void showResumeKituDialog(final AggregationKitu kitu, int unitCount) {
        resumeKituDialog = new AlertDialog.Builder(this)
                .setTitle(containerStr(R.string.kitu_already_scanned, R.string.kigu_already_scanned, R.string.set_already_scanned))
                .setMessage(containerStr(R.string.kitu_continue_message, R.string.kigu_continue_message, R.string.set_continue_message, kitu.getShortCode(), unitCount))
                .setPositiveButton(getString(R.string.yes_key), (d, w) -> {
                    activeKitu = kitu;
                    awaitingNextKigu = false;
                    if (isSetMode()) {
                        activeSetGtins = parseSetGtinsJson(kitu.setGtinsJson);
                    }
                    // Re-reads the expected size on every resume and writes the row only when the
                    // size has changed.
                    new Thread(() -> {
                        int knownSize = lookupExpectedUnitCountForKigu(kitu.code);
                        if (knownSize != kitu.expectedUnitCount) {
                            kitu.expectedUnitCount = knownSize;
                            try {
                                database.aggregationKituDao().update(kitu);
                            } catch (Exception ignored) {}
                        }
                        runOnUiThread(AggregationActivity.this::refreshUnitProgressUi);
                    }).start();
                    switchToUnitsMode();
                })
                .setNegativeButton(getString(R.string.no_key_2), null)
                .create();

        resumeKituDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
            // Key 1 activates the KiTU and switches mode. Unlike the Yes button, it does not reset
            // awaitingNextKigu or refresh expectedUnitCount.
            if (keyCode == android.view.KeyEvent.KEYCODE_1) {
                resumeKituDialog.dismiss();
                activeKitu = kitu;
                if (isSetMode()) {
                    activeSetGtins = parseSetGtinsJson(kitu.setGtinsJson);
                }
                switchToUnitsMode();
                return true;
            }
            if (keyCode == android.view.KeyEvent.KEYCODE_2) {
                resumeKituDialog.dismiss();
                return true;
            }
            return false;
        });

        resumeKituDialog.show();
    }

    // =========================================================================
    // Phase 2: Unit scanning (КиГУ/Код набора)
    // =========================================================================

    /**
     * Обработка сканирования КиГУ или кода набора.
     */
    private void handleUnitScan(String code) {
        handleUnitScan(code, false);
    }

    /**
     * Обработка сканирования кода юнита.
     *
     * @param fromCamera true при сканировании камерой
     */
    private void handleUnitScan(String code, boolean fromCamera) {
        // With no active KiTU, unit scans are dropped with only a log line.
        if (activeKitu == null) {
            Log.w("AggregationActivity", "handleUnitScan: activeKitu is null!");
            return; // No active КиТУ selected
        }

        String scannedGtin = getGtinFromCode(code);
        // Rejects codes whose GTIN is a known KiGU GTIN or a set GTIN, so a container cannot be
        // added as a unit. A set GTIN is recognised only if its composition was cached in L2
        // before.
        if (scannedGtin != null) {
            // Проверяем в БД: не является ли отсканированный код кодом КиГУ или набора
            new Thread(() -> {
                boolean isKiguGtin = false;
                boolean isSetGtin = false;
                try {
                    isKiguGtin = database.kiguGtinDao().countByGtin(scannedGtin) > 0;
                    if (!isKiguGtin) {
                        isSetGtin = database.setGtinCacheDao().getByGtin(scannedGtin) != null;
                    }
                } catch (Exception ignored) {}

                if (isKiguGtin || isSetGtin) {
                    int msgId = isKiguGtin ? R.string.scanned_code_is_kigu : R.string.scanned_code_is_set;
                    runOnUiThread(() -> {
                        Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT).show();
                        playError();
                    });
                    return;
                }
                // GTIN не совпадает с известными — можно использовать по прямому назначению
                runOnUiThread(() -> proceedUnitScan(code, fromCamera));
            }).start();
            return;
        }

        // A code with no extractable GTIN skips the container check and is processed
        // synchronously.
        proceedUnitScan(code, fromCamera);
    }

    private void proceedUnitScan(String code) {
        proceedUnitScan(code, false);
    }

    private void proceedUnitScan(String code, boolean fromCamera) {
        // In set mode the scan is matched against the set composition. Otherwise each scan adds
        // exactly one unit.
        if (isSetMode()) {
            handleSetUnitScan(code);
        } else {
            // Один скан = одна позиция
            insertUnit(code, fromCamera);
        }
    }

    /**
     * Extracts the GTIN from a scanned code, or null when no run of 14 digits exists. If "01"
     * followed by 14 digits appears anywhere, the first run of 16 digits is taken and its first
     * two digits are dropped. For example, "0104601234567890215X" gives "04601234567890".
     * Otherwise the first 14 consecutive digits are returned as they are.
     */
    private String getGtinFromCode(String code) {
        if (code == null) return null;
        Matcher m;
        if (code.matches(".*01\\d{14}.*")) {
            m = Pattern.compile("\\d\\d(\\d{14})").matcher(code);
        } else {
            m = Pattern.compile("(\\d{14})").matcher(code);
        }
        return m.find() ? m.group(1) : null;
    }

}
