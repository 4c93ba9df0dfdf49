package com.ralbeto.aggregation;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.CodesAdapter;
import com.ralbeto.utils.KizValidator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Экран агрегации: документ → контейнер (КИТУ/КИГУ/Набор) → юниты.
 */
public class AggregationActivity extends AppCompatActivity {

    private enum Mode {SCAN_KITU, SCAN_UNITS}

    private AppDatabase database;

    private TextView modeText;
    private TextView currentKituText;
    private TextView emptyText;
    private TextView directUnitsRow;
    private TextView kiguFullProgressText;  // «Полный: N/T» для контейнера с expectedUnitCount>0
    private TextView paletteProgressText;   // «Палет (полных): X/Y» из doc.expectedKiguCount
    private Button refreshUnitsStatusButton;
    private Button closeKituButton;
    private TextView unitCountText;
    private LinearLayout kituListContainer;
    private LinearLayout unitsListContainer;
    private LinearLayout bottomActionsRow;

    private RecyclerView unitsRecyclerView;
    private TextView emptyUnitsText;
    private Button syncButton;
    private Button closeDocumentButton;

    private CodesAdapter unitsAdapter;

    private Mode currentMode = Mode.SCAN_KITU;
    private AggregationDocument currentDocument;
    private AggregationKitu activeKitu;
    /** Состав набора для SET-режима (expected vs scanned). */
    private List<CheckCodesResponse.SetGtinInfo> activeSetGtins;
    /**
     * Stack of open container ids, with the current container on top (push and peek), so the root
     * sits at the bottom. An empty stack means the screen is at the document root.
     */
    private final ArrayDeque<String> kituStack = new ArrayDeque<>();

    /** Помечает активный контейнер завершённым и снимает флаг synced у документа. */
    private void completeCurrentKitu() {
        // Without an active container there is nothing to complete.
        if (activeKitu == null) return;
        activeKitu.status = "completed";
        // The container and document id are captured before the thread starts. The background
        // write then uses these values even if the fields are reassigned meanwhile.
        final AggregationKitu a = activeKitu;
        final String docId = currentDocument != null ? currentDocument.id : null;
        new Thread(() -> {
            database.aggregationKituDao().update(a);
            if (docId != null) {
                AggregationDocument doc = database.aggregationDocumentDao().getById(docId);
                // Completing a container changes the document, so a synced document is marked
                // unsynced again. An unsynced document is left as is.
                if (doc != null && doc.synced) {
                    doc.synced = false;
                    database.aggregationDocumentDao().update(doc);
                }
            }
        }).start();
    }

    /** Текущий doc — режим КИГУ. */
    private boolean isKiguMode() {
        return currentDocument != null && currentDocument.isKigu();
    }

    /** Текущий doc — режим Набор. */
    private boolean isSetMode() {
        return currentDocument != null && currentDocument.isSet();
    }

    /** Возвращает kitu/kigu/set string в зависимости от режима документа. */
    private String containerStr(int kituResId, int kiguResId, int setResId) {
        // Set mode is checked before KIGU mode. Anything that is neither falls back to the KITU
        // resource.
        if (isSetMode()) return getString(setResId);
        return isKiguMode() ? getString(kiguResId) : getString(kituResId);
    }

    /** containerStr с format args. */
    private String containerStr(int kituResId, int kiguResId, int setResId, Object... args) {
        if (isSetMode()) return getString(setResId, args);
        return isKiguMode() ? getString(kiguResId, args) : getString(kituResId, args);
    }

    /**
     * The KIGU resource is also passed for set mode, so set documents get the KIGU text.
     */
    private String kiguStr(int kituResId, int kiguResId) {
        return containerStr(kituResId, kiguResId, kiguResId);
    }

    private String kiguStr(int kituResId, int kiguResId, Object... args) {
        return containerStr(kituResId, kiguResId, kiguResId, args);
    }

    /** Человеческое название типа упаковки (вместо сырых LEVEL1/LEVEL2/SET/UNIT). */
    private String formatPackageType(String code) {
        // A null code gives "неизвестно". Codes not listed are shown as they are.
        if (code == null) return "неизвестно";
        switch (code) {
            case "LEVEL1": return "Уровень 1";
            case "LEVEL2": return "Уровень 2";
            case "LEVEL3": return "Уровень 3";
            case "SET":    return "Набор";
            case "UNIT":   return "Единица";
            case "BUNDLE": return "Комплект";
            case "GROUP":  return "Групповая";
            default:       return code;
        }
    }

    /** Переключает экран в режим сканирования контейнеров. */
    private void switchToKituMode() {
        // A Throwable is attached only to log the caller's stack trace. Nothing is thrown.
        Log.w("AggregationActivity", "switchToKituMode called stack=" + kituStack.size(),
                new Throwable("stacktrace"));
        currentMode = Mode.SCAN_KITU;
        if (isMultiDoc()) {
            if (kituStack.isEmpty()) {
                // пустой корень
                modeText.setText(R.string.scan_root_kitu);
                emptyText.setText(R.string.multi_empty_root_v2);
            } else {
                // внутри дерева: «Собираем …» вместо «Сканируйте …»
                applyMultiHeaderForCurrentNode();
                emptyText.setText(R.string.multi_empty_inside_kitu);
            }
            currentKituText.setVisibility(View.VISIBLE);
            currentKituText.setText(buildBreadcrumbs());
        } else {
            // динамические строки под режим
            modeText.setText(containerStr(R.string.scan_kitu_prompt, R.string.scan_kigu_prompt, R.string.scan_set_prompt));
            emptyText.setText(containerStr(R.string.empty_kitu, R.string.empty_kigu, R.string.empty_set));
            currentKituText.setVisibility(View.GONE);
        }
        unitCountText.setVisibility(View.GONE);
        kituListContainer.setVisibility(View.VISIBLE);
        unitsListContainer.setVisibility(View.GONE);
        refreshKituList();
        refreshDirectUnitsRow();
        updateCloseButtonVisibility();
        invalidateOptionsMenu();
        refreshUnitProgressUi();
        if (isMultiDoc()) {
            if (kituStack.isEmpty()) {
                bottomActionsRow.setVisibility(View.GONE);
            } else {
                // «Закрыть КИТУ» — кнопка внутри открытой палеты; состояние зависит от её статуса.
                bottomActionsRow.setVisibility(View.VISIBLE);
                // Inside the tree in container mode, only the close or reopen button is offered.
                refreshUnitsStatusButton.setVisibility(View.GONE);
                closeKituButton.setVisibility(View.VISIBLE);
                updateCloseKituButtonForStackTop();
            }
        } else {
            bottomActionsRow.setVisibility(View.GONE);
        }
    }

    /**
     * «Закрыть КИТУ» зависит от статуса текущей (верхней) открытой палеты: если она уже
     * «Завершена» (completed) — вместо закрытия показываем «Переоткрыть контейнер».
     * Асинхронно читаем статус из БД.
     */
    private void updateCloseKituButtonForStackTop() {
        if (kituStack.isEmpty()) return;
        // The top id is read on the UI thread before the thread starts. Later stack changes then
        // do not affect which container is looked up.
        final String topId = kituStack.peek();
        new Thread(() -> {
            AggregationKitu stackTop = null;
            try { stackTop = database.aggregationKituDao().getById(topId); } catch (Exception ignored) {}
            final AggregationKitu top = stackTop;
            runOnUiThread(() -> {
                // If the row is missing or the read failed, the button keeps its previous text and
                // listener.
                if (top == null) return;
                if ("completed".equals(top.status)) {
                    closeKituButton.setText(getString(R.string.container_reopen));
                    closeKituButton.setOnClickListener(v -> reopenContainer(top));
                } else {
                    int rl = "kigu".equals(top.aggregationType) ? R.string.close_kigu
                            : "set".equals(top.aggregationType) ? R.string.close_set
                                    : R.string.close_kitu;
                    closeKituButton.setText(getString(rl));
                    // activeKitu is set to the stack top first, so handleEndBarcode runs against
                    // this container and not an earlier active one.
                    closeKituButton.setOnClickListener(v -> { activeKitu = top; handleEndBarcode(); });
                }
            });
        }).start();
    }

    /**
     * Заголовок экрана в multi-режиме для палеты, в которой идёт сборка: «Собираем …».
     * Для КИТУ — префикс + код одной строкой, для КИГУ/набора — название товара
     * (productName), под ним мелким серым — код для идентификации.
     */
    private void applyMultiHeaderForCurrentNode() {
        if (modeText == null || kituStack.isEmpty()) return;
        final String topId = kituStack.peek();
        new Thread(() -> {
            AggregationKitu node = null;
            try { node = database.aggregationKituDao().getById(topId); } catch (Exception ignored) {}
            final AggregationKitu nodeFinal = node;
            runOnUiThread(() -> {
                // If the node cannot be read, a generic "scan in container" prompt is shown
                // instead of the name.
                if (nodeFinal == null) {
                    modeText.setText(R.string.multi_scan_in_kitu);
                    return;
                }
                String prefix = getString(R.string.multi_collecting_prefix);
                String code = nodeFinal.code != null ? nodeFinal.code : "";
                String shortCode = KizValidator.forDisplay(code);
                // обрезаем по разделителю GS
                int gs = shortCode.indexOf(0x1D);
                if (gs >= 0) shortCode = shortCode.substring(0, gs);
                if ("kitu".equals(nodeFinal.aggregationType)) {
                    // КИТУ — одна строка: префикс + код
                    modeText.setText(prefix + " " + shortCode);
                } else {
                    // КИГУ/Набор — основное «что это» = короткое название товара
                    String main = prefix + " "
                            + (nodeFinal.productName != null && !nodeFinal.productName.isEmpty()
                                    ? nodeFinal.productName : shortCode);
                    // The two-line layout is used only when both a product name and a code exist.
                    // Otherwise a single line is shown, with the name, or the code if there is no
                    // name.
                    if (nodeFinal.productName != null && !nodeFinal.productName.isEmpty() && !shortCode.isEmpty()) {
                        // код — мелко серым, под названием
                        String styled = main + "\n" + shortCode;
                        SpannableStringBuilder ssb = new SpannableStringBuilder(main);
                        int start = ssb.length();
                        // This appends "\n" plus the code. The spans start at the newline, so only
                        // the second line is drawn smaller (0.75) and grey.
                        ssb.append(styled.substring(main.length()));
                        ssb.setSpan(new RelativeSizeSpan(0.75f), start, ssb.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(0xFF757575), start, ssb.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        modeText.setText(ssb);
                    } else {
                        modeText.setText(main);
                    }
                }
            });
        }).start();
    }

    /** Прячет строку прямых юнитов, если она есть в layout. */
    private void refreshDirectUnitsRow() {
        if (directUnitsRow != null) {
            // The row is always hidden here and is never shown by this method.
            directUnitsRow.setVisibility(View.GONE);
        }
    }

    /**
     * Breadcrumb + уровень вложенности: «Уровень N · КИГУ … → КИТУ …».
     * Уровень берётся из размера стека открытых контейнеров.
     */
    private String buildBreadcrumbs() {
        if (kituStack.isEmpty()) return getString(R.string.scan_root_kitu);
        // Порядок: корень → ... → верхний. stack-порядок обратный (top first).
        List<String> ids = new ArrayList<>(kituStack);
        Collections.reverse(ids);
        StringBuilder sb = new StringBuilder();
        // The level number is the stack size. It includes containers whose row could not be loaded
        // below.
        sb.append(getString(R.string.multi_level_prefix, ids.size())).append(" · ");
        for (int i = 0; i < ids.size(); i++) {
            try {
                AggregationKitu c = database.aggregationKituDao().getById(ids.get(i));
                // Missing or unreadable rows are skipped. The label is then built from the rows
                // that did load.
                if (c == null) continue;
                if (i > 0) sb.append(" → ");
                sb.append(typeLabel(c.aggregationType)).append(' ').append(c.getShortCode());
            } catch (Exception ignored) {}
        }
        return sb.toString();
    }

    /**
     * Null or unknown types are labelled as КИТУ.
     */
    private static String typeLabel(String type) {
        if ("kigu".equals(type)) return "КИГУ";
        if ("set".equals(type)) return "Набор";
        return "КИТУ";
    }

    private void switchToUnitsMode() {
        Log.w("AggregationActivity", "switchToUnitsMode called, activeKitu=" +
                (activeKitu != null ? activeKitu.id : "NULL"), new Throwable("stacktrace"));
        currentMode = Mode.SCAN_UNITS;
        // многоуровневый режим — палета видна как «Собираем …»; иначе — «Сканируйте КИЗ».
        if (isMultiDoc()) {
            applyMultiHeaderForCurrentNode();
        } else {
            modeText.setText(getString(R.string.scan_units_prompt));
        }
        currentKituText.setVisibility(View.VISIBLE);
        // в multi-режиме — breadcrumbs, в одноуровневых документах — «КИТУ N».
        String shortCode = activeKitu != null ? KizValidator.forDisplay(activeKitu.code) : "?";
        if (isMultiDoc()) {
            currentKituText.setText(buildBreadcrumbs());
        } else {
            currentKituText.setText(containerStr(R.string.kitu_prefix, R.string.kigu_prefix, R.string.set_prefix, shortCode));
        }
        unitCountText.setVisibility(View.VISIBLE);
        kituListContainer.setVisibility(View.GONE);
        unitsListContainer.setVisibility(View.VISIBLE);
        // «Синхр.» / «Закрыть doc» внутри открытого контейнера скрываются.
        syncButton.setVisibility(View.GONE);
        closeDocumentButton.setVisibility(View.GONE);
        bottomActionsRow.setVisibility(View.VISIBLE);
        refreshUnitsStatusButton.setVisibility(View.VISIBLE);
        closeKituButton.setVisibility(View.VISIBLE);
        loadUnitsForActiveKitu();
        invalidateOptionsMenu();
        refreshUnitProgressUi();
        updateCloseKituButton();
    }

    private void loadUnitsForActiveKitu() {
        if (activeKitu == null) return;
        new Thread(() -> {
            List<AggregationUnit> units =
                    database.aggregationUnitDao().getByKitu(activeKitu.id);
            int count = units.size();
            List<ScannedItem> items = new ArrayList<>();
            for (AggregationUnit u : units) {
                items.add(unitToScannedItem(u));
            }
            runOnUiThread(() -> {
                unitsAdapter.setItems(items);
                updateUnitCount(count);
                updateUnitsListVisibility();
                // SET-режим: при повторном открытии молча помечаем лишние позиции набора.
                if (isSetMode() && activeSetGtins != null && !activeSetGtins.isEmpty() && count > 0) {
                    markExtrasInSetSilent();
                }
            });
        }).start();
    }

    private void updateUnitsListVisibility() {
        // The empty-state text and the list are toggled based on the adapter's current item count.
        if (unitsAdapter.getItemCount() == 0) {
            unitsRecyclerView.setVisibility(View.GONE);
            emptyUnitsText.setVisibility(View.VISIBLE);
        } else {
            unitsRecyclerView.setVisibility(View.VISIBLE);
            emptyUnitsText.setVisibility(View.GONE);
        }
    }

    private void refreshUnitProgressUi() {
        // ── Прогресс заполнения активного контейнера ──
        if (kiguFullProgressText != null) {
            if (activeKitu != null && activeKitu.expectedUnitCount > 0) {
                // The id and expected count are copied before the thread so the result matches the
                // container that was active at the call.
                String kituId = activeKitu.id;
                int expected = activeKitu.expectedUnitCount;
                new Thread(() -> {
                    int n = 0;
                    // A failed count shows as 0.
                    try { n = database.aggregationUnitDao().getCountByKitu(kituId); } catch (Exception ignored) {}
                    final int cnt = n;
                    runOnUiThread(() -> {
                        kiguFullProgressText.setText(getString(R.string.kigu_full_progress, cnt, expected));
                        kiguFullProgressText.setVisibility(View.VISIBLE);
                    });
                }).start();
            } else {
                kiguFullProgressText.setVisibility(View.GONE);
            }
        }
        // ── Прогресс палет документа ──
        if (paletteProgressText != null) {
            // The document progress line is shown only when the document has an expected count
            // above zero.
            if (currentDocument != null && currentDocument.expectedKiguCount > 0) {
                String docId = currentDocument.id;
                int expectedPal = currentDocument.expectedKiguCount;
                boolean multi = isMultiDoc();
                new Thread(() -> {
                    int totalActive = 0;
                    try {
                        // multi → считаем completed палеты только корневого уровня; в плоском —
                        // completed палеты doc'а.
                        List<AggregationKitu> level = multi
                                ? database.aggregationKituDao().getRoots(docId)
                                : database.aggregationKituDao().getByDocument(docId);
                        if (level != null) {
                            for (AggregationKitu k : level) {
                                if (k != null && k.isCompleted()) totalActive++;
                            }
                        }
                    } catch (Exception ignored) {}
                    final int totalActiveFinal = totalActive;
                    runOnUiThread(() -> {
                        // The label is chosen when the result arrives, using the document mode at
                        // that moment.
                        int label = isSetMode() ? R.string.palette_progress_set
                                : isKiguMode() ? R.string.palette_progress
                                : R.string.palette_progress_kitu;
                        paletteProgressText.setText(getString(label, totalActiveFinal, expectedPal));
                        paletteProgressText.setVisibility(View.VISIBLE);
                    });
                }).start();
            } else {
                paletteProgressText.setVisibility(View.GONE);
            }
        }
    }

    private ScannedItem unitToScannedItem(AggregationUnit u) {
        ScannedItem item = new ScannedItem();
        item.code = u.code;
        item.productName = u.productName;
        item.productStatus = u.productStatus;
        item.gtin = u.gtin;
        item.shortCode = u.shortCode;
        item.packageType = u.packageType;
        item.kizInvalid = u.kizInvalid;
        return item;
    }

    /**
     * Показывает счётчик юнитов для KITU/KIGU/SET.
     * Для SET — «Единиц: N/M» + цвет по состоянию набора.
     */
    private void updateUnitCount(int count) {
        // Without an active container, the ЧЗ suffix is omitted.
        int czN = activeKitu != null ? activeKitu.czChildCount : 0;
        // «(в ЧЗ: N)» — число дочерних в ЧЗ
        String czSuffix = czN > 0 ? " (в ЧЗ: " + czN + ")" : "";

        if (isSetMode() && activeSetGtins != null && !activeSetGtins.isEmpty()) {
            int expected = 0;
            // The expected total is the sum of quantities over all set GTINs. For example,
            // quantities 2 and 3 give 5: a count of 4 shows orange, 5 green and 6 red.
            for (CheckCodesResponse.SetGtinInfo sg : activeSetGtins) expected += sg.quantity;
            unitCountText.setText("Единиц: " + count + "/" + expected + czSuffix);
            // цвет — визуальный индикатор состояния набора
            if (count < expected) {
                unitCountText.setTextColor(0xFFFF9800);   // orange — недобор
            } else if (count == expected) {
                unitCountText.setTextColor(0xFF4CAF50);   // green — набор собран
            } else {
                unitCountText.setTextColor(0xFFF44336);   // red — переполнение
            }
            // Returning here keeps the set colour from being reset to grey below.
            return;
        }
        unitCountText.setText(getString(R.string.units_label, count) + czSuffix);
        unitCountText.setTextColor(0xFF757575);   // default grey
    }

    /** Обходит дерево контейнеров от корня (стек) и суммирует количество юнитов. */
    private int countUnitsRecursive(String rootId) {
        if (rootId == null) return 0;
        int total = 0;
        ArrayDeque<String> stack = new ArrayDeque<>();
        stack.push(rootId);
        while (!stack.isEmpty()) {
            String curId = stack.pop();
            try {
                total += database.aggregationUnitDao().getCountByKitu(curId);
                List<AggregationKitu> children = database.aggregationKituDao().getChildren(curId);
                if (children != null) {
                    for (AggregationKitu ch : children) {
                        if (ch != null && ch.id != null) stack.push(ch.id);
                    }
                }
            } catch (Exception ignored) {}
        }
        return total;
    }

}
