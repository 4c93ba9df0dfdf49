package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.CheckCodesRequest;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.CodesAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AggregationActivity extends AppCompatActivity {
    private static final Set<String> ALLOWED_SET_STATUSES = new HashSet<>(Arrays.asList("APPLIED", "INTRODUCED", "EMITTED"));

    private KituAdapter kituAdapter;
    private RecyclerView kituRecyclerView;
    private TextView emptyText;
    private TextView kituListLabel;
    private CodesAdapter unitsAdapter;
    private AggregationKitu activeKitu;
    private AppDatabase database;
    private AggregationDocument currentDocument;

    private void refreshKituList() {
        if (currentDocument == null) return;

        if (isKiguMode() || isSetMode() || isMultiDoc()) {
            kituAdapter.setShowFullCode(true);
        }

        // The mode and parent id are read here, on the calling thread, before the worker starts.
        // The query and the label below then match the level that was shown when the refresh was
        // requested, even if navigation changes it meanwhile.
        final boolean multiDoc = isMultiDoc();
        final String capturedParentId = multiDoc ? currentParentId() : null;

        // Database reads run on this worker thread. Every view update is posted back through
        // runOnUiThread.
        new Thread(() -> {
            List<AggregationKitu> kitusToShow;
            if (multiDoc) {
                // In multi-document mode a null parent means the root level, so only top-level
                // containers are loaded.
                if (capturedParentId == null) {
                    kitusToShow = database.aggregationKituDao().getRoots(currentDocument.id);
                } else {
                    kitusToShow = database.aggregationKituDao().getChildren(capturedParentId);
                }
            } else {
                kitusToShow = database.aggregationKituDao().getByDocument(currentDocument.id);
            }
            List<KituAdapter.KituItem> items = new ArrayList<>();
            boolean docIsSet = currentDocument.isSet();
            for (AggregationKitu kitu : kitusToShow) {
                int count;
                if (multiDoc) {
                    // Multi-document counts include units inside nested containers.
                    // Single-document counts only the units attached directly to this container.
                    count = countUnitsRecursive(kitu.id);
                } else {
                    count = database.aggregationUnitDao().getCountByKitu(kitu.id);
                }
                KituAdapter.KituItem item = new KituAdapter.KituItem(kitu, count);
                // Child container counts are only filled for items of type "kitu". If the query
                // throws, the item keeps its default value.
                if (multiDoc && "kitu".equals(kitu.aggregationType)) {
                    try {
                        item.childContainerCount = database.aggregationKituDao().getChildCount(kitu.id);
                    } catch (Exception ignored) {}
                }
                // Проверка состава набора по setGtinsJson
                if (docIsSet && kitu.setGtinsJson != null && !kitu.setGtinsJson.isEmpty()) {
                    List<CheckCodesResponse.SetGtinInfo> plannedGtins = parseSetGtinsJson(kitu.setGtinsJson);
                    int totalPlanned = 0;
                    for (CheckCodesResponse.SetGtinInfo sg : plannedGtins) totalPlanned += sg.quantity;
                    item.expectedUnits = totalPlanned;

                    List<AggregationUnit> packedUnits = database.aggregationUnitDao().getByKitu(kitu.id);
                    Map<String, Integer> packedCounts = new HashMap<>();
                    boolean hasExtraGtin = false;
                    for (AggregationUnit unit : packedUnits) {
                        String gtin = getGtinFromCode(unit.code);
                        // Units whose code yields no GTIN are left out of packedCounts but still
                        // count toward count. Too many such units can still trip count >
                        // totalPlanned.
                        if (gtin != null) {
                            Integer cur = packedCounts.get(gtin);
                            packedCounts.put(gtin, cur != null ? cur + 1 : 1);
                            boolean inPlan = false;
                            for (CheckCodesResponse.SetGtinInfo pg : plannedGtins) {
                                if (gtin.equals(pg.gtin)) { inPlan = true; break; }
                            }
                            if (!inPlan) hasExtraGtin = true;
                        }
                    }
                    boolean hasExcess = false;
                    for (CheckCodesResponse.SetGtinInfo pg : plannedGtins) {
                        Integer actual = packedCounts.get(pg.gtin);
                        // Only a surplus per GTIN is flagged here. A shortfall is not an error at
                        // this stage.
                        if (actual != null && actual > pg.quantity) { hasExcess = true; break; }
                    }
                    // The error text picks the combined case first, then extra GTINs. Otherwise it
                    // reports the quantity, which also covers count > totalPlanned alone.
                    if (hasExtraGtin || hasExcess || count > totalPlanned) {
                        item.hasError = true;
                        if (hasExtraGtin && hasExcess) item.errorText = "Лишние GTIN + превышение";
                        else if (hasExtraGtin) item.errorText = "Лишние единицы";
                        else item.errorText = "Превышено количество";
                    }
                }
                items.add(item);
            }
            // Add child units (leaf items) under the current parent container
            if (multiDoc && capturedParentId != null) {
                try {
                    List<AggregationUnit> leafUnits = database.aggregationUnitDao().getByKitu(capturedParentId);
                    if (leafUnits != null) {
                        for (AggregationUnit u : leafUnits) items.add(KituAdapter.KituItem.unit(u));
                    }
                } catch (Exception ignored) {}
            }
            // This count covers both containers and leaf units, and it is the number shown in the
            // multi-document label.
            final int finalCount = items.size();
            runOnUiThread(() -> {
                kituAdapter.setItems(items);
                kituAdapter.setActiveKituId(activeKitu != null ? activeKitu.id : "");
                if (items.isEmpty()) {
                    kituRecyclerView.setVisibility(View.GONE);
                    kituListLabel.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    kituRecyclerView.setVisibility(View.VISIBLE);
                    kituListLabel.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                }
                if (multiDoc) {
                    int expectedCount = 0;
                    // Inside a container the target is the active container's expectedUnitCount.
                    // At the root it is the document's expectedKiguCount. A value of 0 or less
                    // shows the label without a total.
                    if (capturedParentId != null && activeKitu != null) {
                        expectedCount = activeKitu.expectedUnitCount;
                    } else if (capturedParentId == null && currentDocument != null) {
                        expectedCount = currentDocument.expectedKiguCount;
                    }
                    if (expectedCount > 0) {
                        kituListLabel.setText(getString(R.string.multi_scanned_count_of, finalCount, expectedCount));
                    } else {
                        kituListLabel.setText(getString(R.string.multi_scanned_count, finalCount));
                    }
                }
                // Запрос к серверу для получения GTIN, статусов и названий
                if ((isKiguMode() || isSetMode()) && !kitusToShow.isEmpty()) {
                    checkContainerCodesOnServer(kitusToShow);
                }
            });
        }).start();
    }

    /**
     * Containers without a code are skipped, and no request is sent when none remain. Network and
     * request errors are swallowed, so the list keeps its local data.
     */
    private void checkContainerCodesOnServer(List<AggregationKitu> kitus) {
        List<String> codes = new ArrayList<>();
        for (AggregationKitu kitu : kitus) {
            if (kitu.code != null) codes.add(kitu.code);
        }
        if (codes.isEmpty()) return;

        try {
            initApiClient();
            boolean includeSetInfo = isSetMode() || isKiguMode();
            CheckCodesRequest request = new CheckCodesRequest(codes, null, includeSetInfo);
            ApiClient.getApiService().checkCodes(request).enqueue(new Callback<CheckCodesResponse>() {
                @Override
                public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> response) {
                    if (response.isSuccessful() && response.body() != null
                            && response.body().success && response.body().codes != null) {
                        for (CheckCodesResponse.CodeInfo info : response.body().codes) {
                            if (info.code != null) {
                                kituAdapter.updateItemInfo(info.code, info.productName,
                                        info.status, info.gtin);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                    // Ошибка сети игнорируется
                }
            });
        } catch (Exception e) {
            // Ошибка запроса игнорируется
        }
    }

    // Валидация состава наборов на сервере
    private void verifySetsWithServer() {
        // All set codes and their unit codes go into one request with set info. Each set is then
        // checked for its own status and type, unit statuses and types, and the GTIN composition.
        if (currentDocument == null) return;
        Toast.makeText(this, "Проверка наборов...", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            List<AggregationKitu> kitus = database.aggregationKituDao().getByDocument(currentDocument.id);
            if (kitus.isEmpty()) {
                runOnUiThread(() -> Toast.makeText(this, "Нет наборов для проверки", Toast.LENGTH_SHORT).show());
                return;
            }

            // Собираем все коды единиц и наборов
            List<String> allCodes = new ArrayList<>();
            Map<String, String> codeToKituId = new HashMap<>();
            Map<String, AggregationKitu> codeToKitu = new HashMap<>();
            Map<String, List<AggregationUnit>> unitsPerKitu = new HashMap<>();

            for (AggregationKitu kitu : kitus) {
                if (kitu.code != null) {
                    allCodes.add(kitu.code);
                    codeToKitu.put(kitu.code, kitu);
                }
                List<AggregationUnit> units = database.aggregationUnitDao().getByKitu(kitu.id);
                unitsPerKitu.put(kitu.id, units);
                for (AggregationUnit unit : units) {
                    if (unit.code != null) {
                        allCodes.add(unit.code);
                        codeToKituId.put(unit.code, kitu.id);
                    }
                }
            }

            if (allCodes.isEmpty()) {
                runOnUiThread(() -> Toast.makeText(this, "Нет кодов для проверки", Toast.LENGTH_SHORT).show());
                return;
            }

            // The request is enqueued from the main thread. Retrofit on Android delivers callbacks
            // on the main thread, which is why the Toasts, the adapter and the dialog are used
            // directly in them.
            runOnUiThread(() -> {
                initApiClient();
                CheckCodesRequest request = new CheckCodesRequest(allCodes, null, true);
                ApiClient.getApiService().checkCodes(request).enqueue(new Callback<CheckCodesResponse>() {
                    @Override
                    public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> response) {
                        if (!response.isSuccessful() || response.body() == null || !response.body().success || response.body().codes == null) {
                            Toast.makeText(AggregationActivity.this, "Ошибка проверки", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Собираем результаты проверки
                        Map<String, CheckCodesResponse.CodeInfo> serverCodes = new HashMap<>();
                        for (CheckCodesResponse.CodeInfo info : response.body().codes) {
                            if (info.code != null) serverCodes.put(info.code, info);
                        }

                        // Обновляем адаптер и сохраняем состав набора, если он ещё не сохранён
                        for (AggregationKitu kitu : kitus) {
                            if (kitu.code != null && serverCodes.containsKey(kitu.code)) {
                                CheckCodesResponse.CodeInfo info = serverCodes.get(kitu.code);
                                kituAdapter.updateItemInfo(kitu.code, info.productName,
                                        info.status, info.gtin);
                                // A composition from the server is stored only when the set has
                                // none locally, so an existing one is never overwritten. The
                                // in-memory kitu is changed first, so step 3 below already uses it
                                // in this pass. The database write runs on its own thread.
                                if (info.setGtins != null && !info.setGtins.isEmpty()
                                        && (kitu.setGtinsJson == null || kitu.setGtinsJson.isEmpty())) {
                                    kitu.setGtinsJson = serializeSetGtins(info.setGtins);
                                    new Thread(() -> database.aggregationKituDao().update(kitu)).start();
                                }
                            }
                        }

                        // Собираем ошибки для диалога
                        int totalKitus = kitus.size();
                        int okKitus = 0;
                        int errorKitus = 0;
                        List<String> errorDetails = new ArrayList<>();

                        for (AggregationKitu kitu : kitus) {
                            List<String> problems = new ArrayList<>();
                            String kituShort = kitu.getShortCode();

                            // 1. Проверка самого набора/кигу
                            CheckCodesResponse.CodeInfo kituInfo = kitu.code != null
                                    ? serverCodes.get(kitu.code) : null;

                            // A set passes with status APPLIED or EMITTED. A null status or a null
                            // package type is not reported.
                            if (kituInfo != null) {
                                if (kituInfo.status != null
                                        && !"APPLIED".equals(kituInfo.status)
                                        && !"EMITTED".equals(kituInfo.status)) {
                                    problems.add("Статус набора: " + formatCzStatus(kituInfo.status));
                                }
                                if (kituInfo.generalPackageType != null
                                        && !"SET".equals(kituInfo.generalPackageType)) {
                                    problems.add("Тип: " + formatPackageType(kituInfo.generalPackageType)
                                            + " (ожидался SET)");
                                }
                            }

                            // 2. Проверка единиц
                            List<AggregationUnit> units = unitsPerKitu.get(kitu.id);
                            if (units != null) {
                                List<CheckCodesResponse.SetGtinInfo> plannedGtins =
                                        parseSetGtinsJson(kitu.setGtinsJson);
                                String firstUnitStatus = null;

                                for (AggregationUnit unit : units) {
                                    CheckCodesResponse.CodeInfo unitInfo = unit.code != null
                                            ? serverCodes.get(unit.code) : null;
                                    if (unitInfo == null) continue;

                                    // Статус единицы
                                    if (unitInfo.status != null
                                            && !ALLOWED_SET_STATUSES.contains(unitInfo.status)) {
                                        // Codes longer than 20 characters are cut to 20 plus "..."
                                        // for the dialog.
                                        String shortC = unit.code.length() > 20
                                                ? unit.code.substring(0, 20) + "..." : unit.code;
                                        problems.add("Ед. " + shortC + ": статус "
                                                + formatCzStatus(unitInfo.status));
                                    }

                                    // Одинаковый статус всех единиц
                                    if (unitInfo.status != null
                                            && ALLOWED_SET_STATUSES.contains(unitInfo.status)) {
                                        if (firstUnitStatus == null) {
                                            firstUnitStatus = unitInfo.status;
                                        } else if (!firstUnitStatus.equals(unitInfo.status)) {
                                            problems.add("Разные статусы единиц: "
                                                    + formatCzStatus(firstUnitStatus)
                                                    + " и " + formatCzStatus(unitInfo.status));
                                        }
                                    }

                                    // Тип единицы
                                    if (unitInfo.generalPackageType != null
                                            && !"UNIT".equals(unitInfo.generalPackageType)
                                            && !"LEVEL1".equals(unitInfo.generalPackageType)) {
                                        problems.add("Ед. не является единицей: "
                                                + formatPackageType(unitInfo.generalPackageType));
                                    }
                                }

                                // 3. Проверка состава по GTIN
                                if (plannedGtins != null && !plannedGtins.isEmpty()) {
                                    Map<String, Integer> actualGtins = new HashMap<>();
                                    Set<String> plannedGtinSet = new HashSet<>();
                                    for (CheckCodesResponse.SetGtinInfo sg : plannedGtins) {
                                        plannedGtinSet.add(sg.gtin);
                                    }

                                    for (AggregationUnit unit : units) {
                                        String gtin = getGtinFromCode(unit.code);
                                        if (gtin != null) {
                                            Integer cnt = actualGtins.get(gtin);
                                            actualGtins.put(gtin, cnt != null ? cnt + 1 : 1);
                                            if (!plannedGtinSet.contains(gtin)) {
                                                // The problem is added once per unit, so two units
                                                // with the same foreign GTIN give two lines.
                                                problems.add("GTIN " + gtin + " не входит в набор");
                                            }
                                        }
                                    }

                                    for (CheckCodesResponse.SetGtinInfo sg : plannedGtins) {
                                        Integer actual = actualGtins.get(sg.gtin);
                                        int a = actual != null ? actual : 0;
                                        // Only surplus is reported. For example, planned 2 and
                                        // found 3 gives "3/2 (лишних: 1)". Missing units are not
                                        // listed.
                                        if (a > sg.quantity) {
                                            problems.add("GTIN " + sg.gtin
                                                    + ": " + a + "/" + sg.quantity
                                                    + " (лишних: " + (a - sg.quantity) + ")");
                                        }
                                    }
                                }
                            }

                            // Результат для этого набора
                            if (problems.isEmpty()) {
                                // A set counts as OK only when none of the three checks added a
                                // problem. Sets missing from the server answer also count as OK.
                                okKitus++;
                            } else {
                                errorKitus++;
                                errorDetails.add("▸ Набор " + kituShort + ":");
                                for (String p : problems) {
                                    errorDetails.add("  • " + p);
                                }
                            }
                        }

                        // Обновляем адаптер
                        refreshKituList();

                        // Показываем модальный диалог с результатами
                        StringBuilder msg = new StringBuilder();
                        msg.append("Проверено наборов: ").append(totalKitus);
                        msg.append("\nБез проблем: ").append(okKitus);
                        msg.append("\nС проблемами: ").append(errorKitus);
                        if (!errorDetails.isEmpty()) {
                            msg.append("\n\n");
                            for (String line : errorDetails) {
                                msg.append(line).append("\n");
                            }
                        }

                        new AlertDialog.Builder(AggregationActivity.this)
                                .setTitle("Результат проверки")
                                .setMessage(msg.toString())
                                .setPositiveButton("OK", null)
                                .show();
                    }

                    @Override
                    public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                        Toast.makeText(AggregationActivity.this,
                                "Ошибка соединения: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            });
        }).start();
    }

    private void checkUnitOnServer(String code) {
        try {
            initApiClient();
            // A single unit is checked without the set-info flag.
            CheckCodesRequest request = new CheckCodesRequest(Arrays.asList(code), null);
            ApiClient.getApiService().checkCodes(request).enqueue(new Callback<CheckCodesResponse>() {
                @Override
                public void onResponse(Call<CheckCodesResponse> call, Response<CheckCodesResponse> response) {
                    if (response.isSuccessful() && response.body() != null
                            && response.body().success && response.body().codes != null
                            && !response.body().codes.isEmpty()) {
                        // Only one code was sent, so the first entry is taken as its result.
                        CheckCodesResponse.CodeInfo info = response.body().codes.get(0);
                        unitsAdapter.updateItemInfo(code, info.productName,
                                info.status, info.gtin, info.shortCode,
                                resolvePackageType(info));
                        // Also update KITU list in multi mode
                        if (isMultiDoc()) {
                            kituAdapter.updateUnitInfo(code, info.productName,
                                    info.status, info.gtin, info.shortCode,
                                    resolvePackageType(info));
                        }
                        // Сохраняем информацию о единице
                        saveUnitProductInfo(code, info);
                    }
                }

                @Override
                public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                    Log.w("AggregationActivity", "check-codes offline for unit: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e("AggregationActivity", "check-codes exception", e);
        }
    }

}
