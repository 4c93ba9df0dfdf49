package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.CheckCodesRequest;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.CodesAdapter;
import com.ralbeto.utils.KizValidator;
import com.ralbeto.utils.PreferencesHelper;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AggregationActivity extends AppCompatActivity {

    /** Статусы ЧЗ, допустимые для единиц набора */
    private static final Set<String> ALLOWED_SET_STATUSES = new HashSet<>(Arrays.asList(
            "APPLIED", "INTRODUCED", "EMITTED"));

    private Mode currentMode = Mode.SCAN_KITU;
    private AggregationKitu activeKitu;
    private AggregationDocument currentDocument;
    private boolean documentClosed = false;
    private AppDatabase database;
    private RecyclerView unitsRecyclerView;
    private CodesAdapter unitsAdapter;
    private PreferencesHelper prefsHelper;

    // ===== Режим набора =====
    private List<CheckCodesResponse.SetGtinInfo> activeSetGtins;
    /** Статус заданный первой отсканированной единицей набора (null = еще не сканировали) */
    private String activeSetUnitStatus = null;

    // ===== Режим множественных документов =====
    private final ArrayDeque<String> kituStack = new ArrayDeque<>();

    /** true, пока идёт пакетное сканирование — диалоги проблем не показываются */
    private boolean batchScanInProgress = false;

    /**
     * SCAN_KITU waits for a container code, and SCAN_UNITS adds units to activeKitu.
     */
    private enum Mode {
        SCAN_KITU,
        SCAN_UNITS
    }

    private void handleSetUnitScan(String code) {
        // The ids are captured before the worker thread starts, so checks and the insert use the
        // container and document that were active when the code was scanned.
        String kituId = activeKitu.id;
        String docId = currentDocument.id;

        flog("handleSetUnitScan: code=" + code.substring(0, Math.min(30, code.length()))
                + " kituId=" + kituId + " setGtins=" + (activeSetGtins != null ? activeSetGtins.size() : "null"));
        Log.w("AggregationActivity", "handleSetUnitScan: code=" + code.substring(0, Math.min(20, code.length()))
                + " setGtins=" + (activeSetGtins != null ? activeSetGtins.size() : "null"));

        new Thread(() -> {
            // 1. Проверка на дубликат в документе
            AggregationUnit existingUnit = database.aggregationUnitDao().findByCode(docId, code);
            if (existingUnit != null) {
                String dupInfo = describeDupKitu(existingUnit);
                String msg = containerStr(R.string.code_already_scanned_in_kitu,
                            R.string.code_already_scanned_in_kigu,
                            R.string.code_already_scanned_in_set,
                            dupInfo);
                runOnUiThread(() -> {
                    playDuplicateErrorFeedback();
                    new AlertDialog.Builder(this)
                            .setTitle("Дубликат")
                            .setMessage(msg)
                            .setPositiveButton("OK", null)
                            .show();
                });
                return;
            }

            // 2. Проверяем GTIN на допустимость в наборе
            String unitGtin = getGtinFromCode(code);
            flog("handleSetUnitScan: unitGtin=" + unitGtin);

            if (activeSetGtins != null) {
                for (CheckCodesResponse.SetGtinInfo sg : activeSetGtins) {
                    flog("  setGtin: gtin=" + sg.gtin + " qty=" + sg.quantity);
                }
            }

            // Собираем локальные проблемы
            List<String> localProblems = new ArrayList<>();

            // A null or empty GTIN list means the set has no composition, and no GTIN or quantity
            // checks are made.
            if (activeSetGtins != null && !activeSetGtins.isEmpty()) {
                if (unitGtin == null) {
                    localProblems.add("Не удалось определить GTIN из кода");
                } else {
                    CheckCodesResponse.SetGtinInfo matchedGtin = null;
                    for (CheckCodesResponse.SetGtinInfo sg : activeSetGtins) {
                        if (sg.gtin != null && sg.gtin.equals(unitGtin)) {
                            matchedGtin = sg;
                            break;
                        }
                    }

                    if (matchedGtin == null) {
                        flog("  GTIN NOT ALLOWED: " + unitGtin);
                        localProblems.add(getString(R.string.set_gtin_not_allowed, unitGtin));
                    } else {
                        int currentCount = countUnitsWithGtinInKitu(kituId, matchedGtin.gtin);
                        flog("  matched gtin=" + matchedGtin.gtin + " currentCount=" + currentCount
                                + " limit=" + matchedGtin.quantity);
                        // The limit counts units already stored in this container. With quantity 2
                        // and two units of that GTIN already present, the third is flagged but
                        // still inserted, and the user can delete it from the dialog.
                        if (currentCount >= matchedGtin.quantity) {
                            localProblems.add(getString(R.string.set_gtin_limit_reached, matchedGtin.gtin, matchedGtin.quantity));
                        }
                    }
                }
            }

            // Сохраняем единицу в БД сразу, затем проверяем на сервере
            java.util.List<String> finalLocalProblems = new java.util.ArrayList<>(localProblems);

            // The unit is written to the database before the server check, so every problem below
            // is resolved by asking whether to delete it rather than by refusing the scan. A local
            // problem alone never blocks the insert.
            runOnUiThread(() -> insertUnitThen(code, () -> {
                initApiClient();
                CheckCodesRequest request = new CheckCodesRequest(
                        Arrays.asList(code), null);
                ApiClient.getApiService().checkCodes(request).enqueue(new Callback<CheckCodesResponse>() {
                    @Override
                    public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> response) {
                        List<String> problems = new ArrayList<>(finalLocalProblems);

                        if (response.isSuccessful() && response.body() != null) {
                            CheckCodesResponse apiResponse = response.body();
                            if (apiResponse.success && apiResponse.codes != null && !apiResponse.codes.isEmpty()) {
                                CheckCodesResponse.CodeInfo info = apiResponse.codes.get(0);
                                flog("setUnit API: status=" + info.status + " type=" + info.generalPackageType
                                        + " gtin=" + info.gtin + " name=" + info.productName);
                                Log.w("AggregationActivity", "setUnit API response: status=" + info.status
                                        + " generalPackageType=" + info.generalPackageType
                                        + " gtin=" + info.gtin + " productName=" + info.productName);

                                // Обновляем UI
                                unitsAdapter.updateItemInfo(code,
                                        info.productName,
                                        info.status,
                                        info.gtin,
                                        info.shortCode,
                                        info.packageType != null ? info.packageType : "");

                                // Проверка: статус допустим?
                                if (info.status != null && !ALLOWED_SET_STATUSES.contains(info.status)) {
                                    problems.add(getString(R.string.set_status_not_allowed, formatCzStatus(info.status)));
                                }

                                // Проверка: единый статус для всех единиц набора
                                if (info.status != null && ALLOWED_SET_STATUSES.contains(info.status)) {
                                    // Retrofit on Android delivers callbacks on the main thread,
                                    // so this field is read and written there.
                                    if (activeSetUnitStatus == null) {
                                        activeSetUnitStatus = info.status;
                                    } else if (!activeSetUnitStatus.equals(info.status)) {
                                        String newStatusCzDisp = formatCzStatus(info.status);
                                        problems.add("Статус \"" + newStatusCzDisp + "\" не совпадает с другими единицами (\"" + formatCzStatus(activeSetUnitStatus) + "\")");
                                    }
                                }

                                // Проверка: generalPackageType допустим для добавления в набор?
                                if (info.generalPackageType != null
                                        && !"UNIT".equals(info.generalPackageType)
                                        && !"LEVEL1".equals(info.generalPackageType)) {
                                    problems.add("Это не единица (тип: " + formatPackageType(info.generalPackageType) + ")");
                                }
                            }
                        }

                        // Problems are joined as one bullet per line, for example "• A\n• B". An
                        // empty list shows no dialog and the unit stays.
                        if (!problems.isEmpty()) {
                            StringBuilder message = new StringBuilder();
                            for (String problem : problems) {
                                if (message.length() > 0) message.append("\n");
                                message.append("• ").append(problem);
                            }
                            showSetUnitProblemDialog(code, message.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                        // Without a server answer, only the GTIN problems are shown. The status
                        // and package-type checks are skipped, and the unit stays in the set.
                        if (!finalLocalProblems.isEmpty()) {
                            StringBuilder message = new StringBuilder();
                            for (String problem : finalLocalProblems) {
                                if (message.length() > 0) message.append("\n");
                                message.append("• ").append(problem);
                            }
                            showSetUnitProblemDialog(code, message.toString());
                        }
                    }
                });
            }));
        }).start();
    }

    /**
     * Диалог проблемы с единицей набора — блокирующий.
     * "Удалить (1)" → удалить единицу, "Оставить (2)" → оставить.
     */
    private void showSetUnitProblemDialog(String code, String message) {
        // Во время пакетного сканирования — диалог не показываем, только пишем в лог
        if (batchScanInProgress) {
            flog("showSetUnitProblemDialog: suppressed during batch, code=" + code.substring(0, Math.min(20, code.length()))
                    + " problem=" + message);
            return;
        }

        // Форматируем код только для отображения в диалоге
        String displayCode = KizValidator.forDisplay(code);
        // Обрезаем до GS1
        int gs1Idx = displayCode.indexOf('\u001D');
        if (gs1Idx >= 0) {
            displayCode = displayCode.substring(0, gs1Idx);
        }
        // Anything over 30 characters is shown as the first 30 plus "...".
        String codePreview = displayCode.length() > 30 ? displayCode.substring(0, 30) + "..." : displayCode;

        playError();

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Проблема с единицей")
                .setMessage(message + "\n\nКод: " + codePreview + "\n\nУдалить из набора?")
                .setPositiveButton("Удалить (1)", (d, w) -> {
                    deleteUnitByCode(code);
                })
                .setNegativeButton("Оставить (2)", null)
                .create();

        // Only ACTION_DOWN is handled, so one key press acts once. Keys 1 and 2 mirror the
        // buttons, and any other key falls through to default handling, such as back.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_1) {
                d.dismiss();
                deleteUnitByCode(code);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_2) {
                d.dismiss();
                return true;
            }
            return false;
        });
        dialog.show();
    }

    /** Найти и удалить единицу из набора по коду. */
    private void deleteUnitByCode(String code) {
        new Thread(() -> {
            // The document and container are read when the deletion runs, not when the code was
            // scanned. The count is for whichever container is active then. If the code is not
            // found, nothing changes and no toast is shown.
            AggregationUnit unit = database.aggregationUnitDao().findByCode(currentDocument.id, code);
            if (unit != null) {
                softDeleteUnit(unit);
                int count = database.aggregationUnitDao().getCountByKitu(activeKitu.id);
                runOnUiThread(() -> {
                    unitsAdapter.removeByCode(code);
                    updateUnitCount(count);
                    updateUnitsListVisibility();
                    Toast.makeText(this, getString(R.string.code_deleted), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private String formatCzStatus(String czStatus) {
        // Unknown statuses are shown as received, and null is shown as "?".
        if (czStatus == null) return "?";
        switch (czStatus) {
            case "EMITTED":      return "Эмитирован";
            case "WITHDRAWN":    return "Изъят";
            case "APPLIED":      return "Нанесён";
            case "RETIRED":      return "Выведен";
            case "INTRODUCED":   return "В обороте";
            case "WRITTEN_OFF":  return "Списан";
            default:             return czStatus;
        }
    }

    /** Подсчитать количество единиц с указанным GTIN в данном наборе */
    private int countUnitsWithGtinInKitu(String kituId, String gtin) {
        // This does a database read, so it must be called from a worker thread, as
        // handleSetUnitScan does.
        List<AggregationUnit> units = database.aggregationUnitDao().getByKitu(kituId);
        int count = 0;
        for (AggregationUnit unit : units) {
            String unitGtin = getGtinFromCode(unit.code);
            // A stored code with no parsable GTIN never matches, because String.equals(null) is
            // false.
            if (gtin.equals(unitGtin)) { count++; }
        }
        return count;
    }

    private void showInvalidKizAlert(String rawCode) {
        // Обрезаем до GS1-разделителя для отображения
        String cutRaw = KizValidator.forDisplay(rawCode);
        int gs1Idx = cutRaw.indexOf('\u001D');
        String displayCode = gs1Idx >= 0 ? cutRaw.substring(0, gs1Idx) : cutRaw;

        playError();

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.kiz_invalid_alert_title))
                .setMessage(getString(R.string.kiz_invalid_alert_message, displayCode))
                .setPositiveButton(getString(R.string.code_info_close), null)
                .show();
    }

    private void insertUnit(String code) {
        insertUnit(code, false);
    }

    /**
     * @param fromCamera — true если сканирование со встроенной камеры
     */
    private void insertUnit(String code, boolean fromCamera) {
        // Nothing is inserted without an active container. currentDocument is assumed non-null
        // whenever activeKitu is set.
        if (activeKitu == null) return;
        final String kituId = activeKitu.id;
        final String docId = currentDocument.id;
        int expectedCount = activeKitu.expectedUnitCount;
        String kituCode = activeKitu.code;

        // Для LEVEL-уровней SSCC — берём expectedCount из кода уровня
        int levelExpected = 0;
        if (levelControlActive()) {
            levelExpected = ssccLevelExpectedCount(kituCode);
        }
        int finalExpectedCount = expectedCount > 0 ? expectedCount : levelExpected;

        // Читаемое имя контейнера для сообщений
        String levelName = ssccLevelName(kituCode);
        String kituName = (levelName != null && !levelName.isEmpty()) ? levelName : activeKitu.getShortCode();

        Log.w("AggregationActivity", "insertUnit: code=" + code + " kituId=" + kituId + " docId=" + docId + " expected=" + expectedCount);

        // Проверка КИЗ на стороне ТСД (пропускаем если отключено в настройках или скан с камеры)
        boolean isInvalid = prefsHelper.isKizValidationEnabled()
                && !fromCamera
                && !KizValidator.isValidOrNotKiz(code, true);

        // Удаляем ведущий FNC1 (\u001D) — он не нужен в БД.
        // Но inner \u001D (GS1-разделитель) ВАЖЕН — сохраняем как есть.
        final String storedCode = stripLeadingFnc1All(code);

        new Thread(() -> {
            try {
                // --- Проверка заполненности контейнера по ожидаемому количеству ---
                if (finalExpectedCount > 0) {
                    int cur = database.aggregationUnitDao().getCountByKitu(kituId);
                    if (cur >= finalExpectedCount) {
                        runOnUiThread(() -> {
                            showDuplicateWarning(getString(R.string.sscc_level_full, kituName, cur, finalExpectedCount));
                            playDuplicateErrorFeedback();
                        });
                        return;
                    }
                }

                // --- Автозакрытие контейнера по количеству единиц (expected_unit_count) ---
                // Если лимит уже достигнут, новую единицу не вставляем
                if (expectedCount > 0) {
                    int currentCount = database.aggregationUnitDao().getCountByKitu(kituId);
                    if (currentCount >= expectedCount) {
                        runOnUiThread(() -> {
                            Toast.makeText(this,
                                    getString(R.string.kigu_auto_closed, currentCount, expectedCount),
                                    Toast.LENGTH_SHORT).show();
                            playWrongScanFeedback();
                        });
                        return;
                    }
                }

                // --- Проверка глобальных дубликатов (все контейнеры всех уровней) ---
                AggregationUnit existingUnit = database.aggregationUnitDao().findByCode(docId, storedCode);
            if (existingUnit != null) {
                String dupInfo = describeDupKitu(existingUnit);
                String msg = containerStr(R.string.code_already_scanned_in_kitu,
                            R.string.code_already_scanned_in_kigu,
                            R.string.code_already_scanned_in_set,
                            dupInfo);
                runOnUiThread(() -> {
                    showDuplicateWarning(msg);
                    playDuplicateErrorFeedback();
                });
                return;
            }

            AggregationUnit unit = new AggregationUnit();
            unit.kituId = kituId;
            unit.documentId = docId;
            unit.code = storedCode;
            unit.kizInvalid = isInvalid;
            // A second scan of the same code can pass findByCode before the first insert lands,
            // because each scan runs on its own thread. A constraint failure on insert is
            // therefore reported as a duplicate too, without naming the container it is already
            // in.
            try {
                database.aggregationUnitDao().insert(unit);
            } catch (SQLiteConstraintException e) {
                Log.w("AggregationActivity", "insertUnit: duplicate via unique index, code=" + storedCode);
                runOnUiThread(() -> {
                    showDuplicateWarning(containerStr(R.string.code_already_scanned_in_kitu,
                            R.string.code_already_scanned_in_kigu,
                            R.string.code_already_scanned_in_set,
                            ""));
                    playDuplicateErrorFeedback();
                });
                return;
            }
            int count = database.aggregationUnitDao().getCountByKitu(kituId);

            // Проверяем, достигнут ли лимит единиц
            boolean hitLimit = finalExpectedCount > 0 && count >= finalExpectedCount;

                ScannedItem item = unitToScannedItem(unit);
                runOnUiThread(() -> {
                    unitsAdapter.addItem(item);
                    unitsRecyclerView.scrollToPosition(0);
                    updateUnitCount(count);
                    updateUnitsListVisibility();
                    refreshUnitProgressUi();
                    // Автозакрытие при достижении лимита
                    if (hitLimit && prefsHelper.isAutoCloseAggregatesEnabled()) {
                        Toast.makeText(this,
                                getString(R.string.kigu_auto_closed, count, finalExpectedCount),
                                Toast.LENGTH_SHORT).show();
                        playKituAutoClosed();
                        finishCloseKituAuto();
                    } else {
                        playSuccess();
                    }

                    // Немедленное предупреждение о невалидном КИЗ
                    if (isInvalid) {
                        playDuplicateErrorFeedback();
                        showInvalidKizAlert(code);
                    }
                });

            // Проверяем единицу на сервере
            checkUnitOnServer(storedCode);
        } catch (Exception e) {
                Log.e("AggregationActivity", "insertUnit EXCEPTION", e);
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.error_with_message, e.getMessage()), Toast.LENGTH_SHORT).show();
                    playError();
                });
            }
        }).start();
    }

    /**
     * Вставляет единицу в БД и вызывает callback после успешной вставки.
     * Используется для набора — серверная проверка выполняется после записи в БД.
     */
    private void insertUnitThen(String code, Runnable callback) {
        insertUnitThen(code, callback, false);
    }

    /**
     * @param fromCamera — true если сканирование со встроенной камеры
     */
    private void insertUnitThen(String code, Runnable callback, boolean fromCamera) {
        if (activeKitu == null) return;
        final String kituId = activeKitu.id;
        final String docId = currentDocument.id;

        new Thread(() -> {
            try {
                // Проверка глобальных дубликатов (любой контейнер любого уровня)
                AggregationUnit existingUnit = database.aggregationUnitDao().findByCode(docId, code);
            if (existingUnit != null) {
                String dupInfo = describeDupKitu(existingUnit);
                String msg = containerStr(R.string.code_already_scanned_in_kitu,
                            R.string.code_already_scanned_in_kigu,
                            R.string.code_already_scanned_in_set,
                            dupInfo);
                runOnUiThread(() -> {
                    showDuplicateWarning(msg);
                    playDuplicateErrorFeedback();
                });
                return;
            }

            AggregationUnit unit = new AggregationUnit();
            unit.kituId = kituId;
            unit.documentId = docId;
            unit.code = code;
            database.aggregationUnitDao().insert(unit);
            int count = database.aggregationUnitDao().getCountByKitu(kituId);

                ScannedItem item = unitToScannedItem(unit);
                runOnUiThread(() -> {
                    unitsAdapter.addItem(item);
                    unitsRecyclerView.scrollToPosition(0);
                    updateUnitCount(count);
                    updateUnitsListVisibility();
                    playSuccess();
                    // The callback runs only after a successful insert. A duplicate or an
                    // exception ends the chain, so no server check is made for it.
                    if (callback != null) callback.run();
                });
            } catch (Exception e) {
                Log.e("AggregationActivity", "insertUnitThen EXCEPTION", e);
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.error_with_message, e.getMessage()), Toast.LENGTH_SHORT).show();
                    playError();
                });
            }
        }).start();
    }

    private void handleEndBarcode() {
        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_short), Toast.LENGTH_SHORT).show();
            return;
        }
        Log.w("AggregationActivity", "handleEndBarcode: currentMode=" + currentMode + " activeKitu=" + (activeKitu != null ? activeKitu.id : "NULL"));

        // In multi-document mode a container can be closed from SCAN_KITU mode while other
        // containers are still stacked. Otherwise closing needs SCAN_UNITS and an active
        // container.
        boolean isMultiDocClose = isMultiDoc() && currentMode == Mode.SCAN_KITU
                && activeKitu != null && !kituStack.isEmpty();

        if ((currentMode != Mode.SCAN_UNITS && !isMultiDocClose) || activeKitu == null) {
            Toast.makeText(this, containerStr(R.string.no_active_kitu, R.string.no_active_kigu, R.string.no_active_set),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // A set with a GTIN list is closed only through validation, which closes it on success.
        // Any other container closes directly.
        if (isSetMode() && activeSetGtins != null && !activeSetGtins.isEmpty()) {
            // Валидация набора с закрытием при успехе
            validateSetUnits(true);
            return;
        }

        finishCloseKitu();
    }

    private void validateAndCloseSet() {
        validateSetUnits(true);
    }

    private void markExtrasInSetSilent() {
        validateSetUnitsInternal(false, true);
    }

    private void validateSetUnits(boolean closeOnSuccess) {
        validateSetUnitsInternal(closeOnSuccess, false);
    }

}
