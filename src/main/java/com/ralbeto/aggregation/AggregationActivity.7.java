package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.CodesAdapter;
import com.ralbeto.utils.KizValidator;
import com.ralbeto.utils.PreferencesHelper;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Основная активность агрегации
 */
public class AggregationActivity extends AppCompatActivity {
    /**
     * Set to true only by the automatic cascade close, after the closed container's parent has
     * been restored or cleared.
     */
    private boolean awaitingNextKigu = false;

    // Database
    private AppDatabase database;
    private PreferencesHelper prefsHelper;

    // Current document
    private AggregationDocument currentDocument;
    private boolean documentClosed = false;

    private CodesAdapter unitsAdapter;

    private AggregationKitu activeKitu;
    private List<CheckCodesResponse.SetGtinInfo> activeSetGtins;
    /**
     * Ids of open nested containers in multi-doc mode, with the innermost at the top. A closed
     * container is popped only if it is at the top, and the new top becomes the active container
     * again.
     */
    private final ArrayDeque<String> kituStack = new ArrayDeque<>();
    private String activeSetUnitStatus = null;

    /**
     * Valida las unidades del set activo contra su composicion (GTIN + cantidad):
     * marca las sobrantes y las que no pertenecen al set y, si no es silent,
     * ofrece eliminarlas (y cerrar si closeOnSuccess).
     */
    private void validateSetUnitsInternal(boolean closeOnSuccess, boolean silent) {
        if (activeKitu == null) {
            flog("validateSetUnits: skipped, activeKitu is null");
            return;
        }
        // Without set composition there is nothing to check against, so a close request goes ahead
        // unvalidated.
        if (activeSetGtins == null || activeSetGtins.isEmpty()) {
            flog("validateSetUnits: skipped, activeSetGtins is null/empty (set data not yet loaded?)");
            if (closeOnSuccess) runOnUiThread(this::finishCloseKitu);
            return;
        }
        // The id and a copy of the GTIN list are taken on the UI thread, so the background check
        // uses one snapshot even if the active set changes meanwhile.
        final String kituId = activeKitu.id;
        final List<CheckCodesResponse.SetGtinInfo> setGtins = new ArrayList<>(activeSetGtins);
        new Thread(() -> {
            List<AggregationUnit> units = database.aggregationUnitDao().getByKitu(kituId);
            List<String> problems = new ArrayList<>();
            List<String> extraCodes = new ArrayList<>();
            flog("validateSetUnits: kituId=" + kituId + " units=" + units.size() + " closeOnSuccess=" + closeOnSuccess
                    + " setGtins=" + setGtins.size());
            Map<String, Integer> countByGtin = new HashMap<>();
            Map<String, List<AggregationUnit>> unitsByGtin = new HashMap<>();
            for (AggregationUnit unit : units) {
                String gtin = getGtinFromCode(unit.code);
                // Units whose GTIN can't be read are grouped as "unknown". That group is never
                // reported as outside the set.
                if (gtin == null) gtin = "unknown";
                flog("validateSet unit: code="
                        + (unit.code != null ? unit.code.substring(0, Math.min(30, unit.code.length())) : "null")
                        + " gtin=" + gtin);
                Integer count = countByGtin.get(gtin);
                countByGtin.put(gtin, count != null ? count + 1 : 1);
                List<AggregationUnit> group = unitsByGtin.get(gtin);
                if (group == null) {
                    group = new ArrayList<>();
                    unitsByGtin.put(gtin, group);
                }
                group.add(unit);
            }
            Set<String> setGtinCodes = new HashSet<>();
            for (CheckCodesResponse.SetGtinInfo info : setGtins) {
                setGtinCodes.add(info.gtin);
                Integer count = countByGtin.get(info.gtin);
                int actual = count != null ? count : 0;
                flog("validateSet check: gtin=" + info.gtin + " expected=" + info.quantity + " actual=" + actual);
                // Only surplus counts as a problem. A GTIN with fewer units than expected, or
                // none, passes this check.
                if (actual > info.quantity) {
                    problems.add("GTIN " + info.gtin + ": " + actual + "/" + info.quantity
                            + " (лишних: " + (actual - info.quantity) + ")");
                    List<AggregationUnit> group = unitsByGtin.get(info.gtin);
                    if (group != null) {
                        // Todo lo que excede la cantidad esperada se marca como sobrante
                        for (int i = info.quantity; i < group.size(); i++) {
                            extraCodes.add(group.get(i).code);
                        }
                    }
                }
            }
            flog("validateSet result: problems=" + problems.size() + " extraCodes=" + extraCodes.size());
            for (String extra : extraCodes) {
                flog("  extra: " + extra.substring(0, Math.min(30, extra.length())));
            }
            // GTIN que no forman parte del set (excepto los no reconocidos)
            for (Map.Entry<String, List<AggregationUnit>> entry : unitsByGtin.entrySet()) {
                if (!setGtinCodes.contains(entry.getKey()) && !"unknown".equals(entry.getKey())) {
                    problems.add("GTIN " + entry.getKey() + " не входит в набор ("
                            + entry.getValue().size() + " шт.)");
                    for (AggregationUnit unit : entry.getValue()) {
                        extraCodes.add(unit.code);
                    }
                }
            }
            runOnUiThread(() -> {
                // Marks are rebuilt from scratch on each run, so units removed or fixed since the
                // last check lose their label.
                unitsAdapter.clearExtraMarks();
                for (String extraCode : extraCodes) {
                    String extraGtin = getGtinFromCode(extraCode);
                    // A code whose GTIN can't be read gets the "Лишний" label, not "Не в наборе".
                    boolean notInSet = extraGtin != null && !setGtinCodes.contains(extraGtin);
                    unitsAdapter.markExtraInSet(extraCode, notInSet ? "Не в наборе" : "Лишний");
                }
                invalidateOptionsMenu();
                // A silent run only refreshes the marks. It never shows a dialog or closes the
                // set, even when closeOnSuccess is set.
                if (silent) return;
                if (problems.isEmpty()) {
                    if (closeOnSuccess) finishCloseKitu();
                    return;
                }
                StringBuilder message = new StringBuilder("Обнаружены проблемы:\n\n");
                for (String problem : problems) {
                    message.append("• ").append(problem).append("\n");
                }
                message.append("\nЛишних единиц: ").append(extraCodes.size());
                if (closeOnSuccess) {
                    message.append("\n\nУдалить лишние и закрыть?");
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("Проблемы в наборе")
                            .setMessage(message.toString())
                            .setPositiveButton("Удалить лишние (1)", (d, w) -> removeExtraUnitsAndClose(extraCodes))
                            .setNeutralButton("Закрыть как есть (2)", (d, w) -> finishCloseKitu())
                            .setNegativeButton("Отмена (8)", null)
                            .create();
                    // Atajos de teclado: 1 = eliminar y cerrar, 2 = cerrar tal cual, 8 = cancelar
                    dialog.setOnKeyListener((d, keyCode, event) -> {
                        // Only key-down is handled, so one press runs its action once and the
                        // matching key-up is not taken as a second press.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                        if (keyCode == KeyEvent.KEYCODE_1) {
                            dialog.dismiss();
                            removeExtraUnitsAndClose(extraCodes);
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_2) {
                            dialog.dismiss();
                            finishCloseKitu();
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_8) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    });
                    dialog.show();
                } else {
                    message.append("\n\nУдалить лишние?");
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("Проблемы в наборе")
                            .setMessage(message.toString())
                            .setPositiveButton("Удалить лишние (1)", (d, w) -> removeExtraUnitsOnly(extraCodes))
                            .setNegativeButton("Оставить (2)", null)
                            .create();
                    // Atajos de teclado: 1 = eliminar, 2 = dejar
                    dialog.setOnKeyListener((d, keyCode, event) -> {
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                        if (keyCode == KeyEvent.KEYCODE_1) {
                            dialog.dismiss();
                            removeExtraUnitsOnly(extraCodes);
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_2) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    });
                    dialog.show();
                    playError();
                }
            });
        }).start();
    }

    private void removeExtraUnitsAndClose(List<String> extraCodes) {
        new Thread(() -> {
            for (String code : extraCodes) {
                // The lookup is scoped to the current document. A code that is already gone is
                // skipped.
                AggregationUnit unit = database.aggregationUnitDao().findByCode(currentDocument.id, code);
                if (unit != null) softDeleteUnit(unit);
            }
            int newCount = 0;
            // The new count is read on the worker thread. If the query fails, the count shown is
            // 0.
            if (activeKitu != null) try { newCount = database.aggregationUnitDao().getCountByKitu(activeKitu.id); } catch (Exception ignored) {}
            final int fc = newCount;
            runOnUiThread(() -> {
                unitsAdapter.removeExtras();
                updateUnitCount(fc);
                updateUnitsListVisibility();
                finishCloseKitu();
            });
        }).start();
    }

    private void removeExtraUnitsOnly(List<String> extraCodes) {
        new Thread(() -> {
            for (String code : extraCodes) {
                AggregationUnit unit = database.aggregationUnitDao().findByCode(currentDocument.id, code);
                if (unit != null) softDeleteUnit(unit);
            }
            int newCount = 0;
            if (activeKitu != null) try { newCount = database.aggregationUnitDao().getCountByKitu(activeKitu.id); } catch (Exception ignored) {}
            final int fc = newCount;
            runOnUiThread(() -> {
                unitsAdapter.removeExtras();
                updateUnitCount(fc);
                updateUnitsListVisibility();
                Toast.makeText(this, "Удалено " + extraCodes.size() + " лишних", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private void finishCloseKitu() {
        // Fuera del modo set: no se cierra mientras falten unidades respecto a expectedUnitCount.
        if (!isSetMode() && activeKitu != null && activeKitu.expectedUnitCount > 0) {
            try {
                int actualCount = database.aggregationUnitDao().getCountByKitu(activeKitu.id);
                if (actualCount < activeKitu.expectedUnitCount) {
                    Toast.makeText(this,
                            getString(R.string.kigu_blocked_close, actualCount, activeKitu.expectedUnitCount),
                            Toast.LENGTH_LONG).show();
                    playError();
                    return;
                }
            } catch (Exception ignored) {}
        }

        // Multi-doc: comparar el conteo de hijos con el esperado del nivel SSCC;
        // si no coincide se muestra advertencia y no se cierra.
        if (isMultiDoc() && activeKitu != null) {
            // The container is captured so a later change to activeKitu can't change which one is
            // checked.
            final AggregationKitu closingKitu = activeKitu;
            new Thread(() -> {
                int levels = ssccLevelIndex(closingKitu.code);
                java.util.List<SsccLevel> constLevels = prefsHelper.getSsccLevels();
                // The container's own expected count wins. The SSCC level's configured count is
                // used only with level control on and a valid level index. A result of 0 means no
                // check.
                int expected = closingKitu.expectedUnitCount > 0 ? closingKitu.expectedUnitCount
                        : ((levelControlActive() && levels >= 0 && levels < constLevels.size())
                                ? constLevels.get(levels).expectedCount : 0);
                if (expected <= 0) { runOnUiThread(this::doFinishCloseKitu); return; }
                int actual;
                try {
                    actual = database.aggregationKituDao().getChildCount(closingKitu.id);
                    // Child containers are counted first. Unit count is used only when there are
                    // no children, so mixed contents count children only.
                    if (actual <= 0) actual = database.aggregationUnitDao().getCountByKitu(closingKitu.id);
                } catch (Exception ignored) { runOnUiThread(this::doFinishCloseKitu); return; }
                // The match must be exact, so over-filling also blocks. Example: expected 10 with
                // 12 children shows the mismatch warning and leaves the container open.
                if (actual == expected) { runOnUiThread(this::doFinishCloseKitu); return; }
                String levelName = (levels >= 0 && levels < constLevels.size())
                        ? constLevels.get(levels).name : closingKitu.getShortCode();
                if (levelName == null) levelName = "";
                final String finalName = levelName;
                final int finalActual = actual;
                final int finalExpected = expected;
                runOnUiThread(() -> {
                    showDuplicateWarning(getString(R.string.sscc_level_count_mismatch,
                            finalName, finalActual, finalExpected));
                    playError();
                });
            }).start();
            return;
        }
        doFinishCloseKitu();
    }

    private void doFinishCloseKitu() {
        // The container is marked complete before the stack is touched, so the cascade and
        // document checks below already see it as done.
        completeCurrentKitu();
        // Quitar el kitu cerrado de la cima del stack
        boolean wasInStack = false;
        if (isMultiDoc() && !kituStack.isEmpty() && activeKitu != null && activeKitu.id.equals(kituStack.peek())) {
            kituStack.pop();
            wasInStack = true;
        }
        activeKitu = null;
        activeSetUnitStatus = null;
        // Restore parent kitu as active
        if (wasInStack && isMultiDoc() && !kituStack.isEmpty()) {
            String parentId = kituStack.peek();
            try {
                AggregationKitu parent = database.aggregationKituDao().getById(parentId);
                if (parent != null) activeKitu = parent;
            } catch (Exception ignored) {}
        }
        switchToKituMode();
        playSuccess();
        Toast.makeText(this, containerStr(R.string.kitu_completed, R.string.kigu_completed, R.string.set_completed), Toast.LENGTH_SHORT).show();
        // The cascade runs against the restored parent, which is now activeKitu.
        maybeCascadeAutoCloseToParent();
        autoCloseDocumentIfFull();
    }

    /**
     * Cascada de auto-close: si el kitu activo (el padre tras cerrar un hijo)
     * alcanzo su expectedUnitCount, cerrarlo automaticamente.
     * Early-return si setting apagado o doc no-multi.
     */
    private void maybeCascadeAutoCloseToParent() {
        if (!prefsHelper.isAutoCloseAggregatesEnabled()) return;
        if (!isMultiDoc()) return;

        final AggregationKitu closed = this.activeKitu;
        // Runs against whichever container is active now, normally the parent restored after a
        // child closed. With no active container, or no expected count, the cascade stops.
        if (closed == null || closed.expectedUnitCount <= 0) return;
        final String closedId = closed.id;
        final int fullCount = closed.expectedUnitCount;
        String levName = ssccLevelName(closed.code);
        final String levLabel = (levName == null || levName.isEmpty())
                ? closed.getShortCode() : levName;
        new Thread(() -> {
            boolean isFullNow;
            try {
                int count = database.aggregationKituDao().getChildCount(closedId);
                // Fullness here is child containers reaching or passing the expected count. Units
                // are not counted.
                isFullNow = (count >= fullCount);
            } catch (Exception ignored) { return; }
            if (isFullNow) {
                runOnUiThread(() -> {
                    Toast.makeText(this,
                            getString(R.string.container_full_prompt_next, levLabel),
                            Toast.LENGTH_SHORT).show();
                    playKituAutoClosed();
                    finishCloseKituAuto();
                });
            }
        }).start();
    }

    /** Variante del cierre para el cascade automatico: sin sonido de exito ni toast, queda esperando el siguiente KIGU */
    private void finishCloseKituAuto() {
        completeCurrentKitu();
        boolean wasInStack = false;
        if (isMultiDoc() && !kituStack.isEmpty() && activeKitu != null && activeKitu.id.equals(kituStack.peek())) {
            kituStack.pop();
            wasInStack = true;
        }
        activeKitu = null;
        activeSetUnitStatus = null;
        if (wasInStack && isMultiDoc() && !kituStack.isEmpty()) {
            String parentId = kituStack.peek();
            try {
                AggregationKitu parent = database.aggregationKituDao().getById(parentId);
                if (parent != null) activeKitu = parent;
            } catch (Exception ignored) {}
        }
        switchToKituMode();
        // No success sound or toast here. The flag tells the rest of the activity a new top-level
        // container is expected next.
        awaitingNextKigu = true;
        refreshUnitProgressUi();
        // Seguir cascade recursivamente si el parent tambien quedo full
        maybeCascadeAutoCloseToParent();
        autoCloseDocumentIfFull();
    }

    /**
     * Auto-cierre documental: si autoCloseAggregates ON y el numero de
     * contenedores raiz completados alcanza expectedKiguCount, marcar el
     * documento como cerrado.
     */
    private void autoCloseDocumentIfFull() {
        if (currentDocument == null) return;
        if (!prefsHelper.isAutoCloseAggregatesEnabled()) return;
        int expected = currentDocument.expectedKiguCount;
        if (expected <= 0) return;
        // The guard keeps the sound and toast from repeating once the document has been closed in
        // this activity.
        if (documentClosed) return;

        // Count roots completados: multiDoc usa getRoots, singleDoc usa getByDocument.
        final boolean multiDoc = isMultiDoc();
        new Thread(() -> {
            int completed = 0;
            try {
                // Multi-doc counts only root containers, while single-doc counts every container
                // in the document. Example: expected 5 with 5 completed roots closes the document.
                java.util.List<AggregationKitu> roots = multiDoc
                        ? database.aggregationKituDao().getRoots(currentDocument.id)
                        : database.aggregationKituDao().getByDocument(currentDocument.id);
                if (roots != null) {
                    for (AggregationKitu k : roots) {
                        if (k != null && k.isCompleted()) completed++;
                    }
                }
            } catch (Exception ignored) {}
            if (completed < expected) return;

            runOnUiThread(() -> {
                documentClosed = true;
                playDocumentAutoClosed();
                Toast.makeText(this,
                        containerStr(R.string.palette_auto_closed_kitu,
                                     R.string.palette_auto_closed,
                                     R.string.palette_auto_closed_set),
                        Toast.LENGTH_LONG).show();
                refreshUnitProgressUi();
                invalidateOptionsMenu();
                // Actualizar status en BD asíncronamente (best-effort)
                if (currentDocument != null) {
                    // The in-memory status changes at once. If the database write fails, only this
                    // screen treats the document as closed.
                    currentDocument.status = "closed";
                    new Thread(() -> {
                        try { database.aggregationDocumentDao().update(currentDocument); }
                        catch (Exception ignored) {}
                    }).start();
                }
            });
        }).start();
    }

    private void removeExtraUnits() {
        // Only units already marked as extras by set validation are offered for removal.
        if (!isSetMode() || unitsAdapter == null || !unitsAdapter.hasExtras()) return;

        List<ScannedItem> extras = unitsAdapter.getExtraItems();
        List<String> codes = new ArrayList<>();
        for (ScannedItem e : extras) {
            // Marked items without a code can't be looked up, so they are left out of the count
            // shown.
            if (e.code != null) {
                codes.add(e.code);
            }
        }

        if (codes.isEmpty()) return;

        new AlertDialog.Builder(this)
                .setTitle("Удалить лишние единицы?")
                .setMessage("Будет удалено: " + codes.size() + " ед.")
                .setPositiveButton("Удалить", (d, w) -> {
                    new Thread(() -> {
                        for (String code : codes) {
                            AggregationUnit unit = database.aggregationUnitDao().findByCode(currentDocument.id, code);
                            if (unit != null) softDeleteUnit(unit);
                        }
                        runOnUiThread(() -> {
                            unitsAdapter.removeExtras();
                            int uc = 0;
                            if (activeKitu != null) { try { uc = database.aggregationUnitDao().getCountByKitu(activeKitu.id); } catch (Exception ig) {} }
                            updateUnitCount(uc);
                            updateUnitsListVisibility();
                            invalidateOptionsMenu();
                            Toast.makeText(this, "Удалено: " + codes.size(), Toast.LENGTH_SHORT).show();
                        });
                    }).start();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Describe el kitu padre de una unit duplicada (no del dup en sí):
     * shortCode del padre si existe en DB; si no, sufijo del código de la unit.
     */
    private String describeDupKitu(AggregationUnit dup) {
        if (dup == null) return "?";
        try {
            if (dup.kituId != null && !dup.kituId.isEmpty()) {
                AggregationKitu parent = database.aggregationKituDao().getById(dup.kituId);
                if (parent != null) {
                    String label = parent.getShortCode();
                    if (label != null && !label.isEmpty()) return label;
                }
            }
        } catch (Exception ignored) {}
        // Fallback diagnóstico: el dup apunta a un kituId que no existe en DB.
        Log.w("AggregationActivity", "describeDupKitu: parent kitu not found for unit id=" + dup.id
                + " kituId=" + dup.kituId + " — fallback to unit code suffix");
        if (dup.code != null) {
            String visible = KizValidator.forDisplay(dup.code);
            // Cortar en el separador GS (0x1D)
            int sep = visible.indexOf(29);
            if (sep >= 0) visible = visible.substring(0, sep);
            // Mostrar últimos 8 chars con ellipsis al inicio
            return visible.length() > 8 ? "..." + visible.substring(visible.length() - 8) : visible;
        }
        return "?";
    }
}
