package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationTombstone;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.KiguSize;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.CodesAdapter;
import com.ralbeto.utils.KizValidator;
import com.ralbeto.utils.PreferencesHelper;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Aggregation screen: a KITU code is scanned first (SCAN_KITU), then unit codes go into the active
 * KITU (SCAN_UNITS). Deletions are recorded as tombstones, and a document can be exported as a
 * one-code-per-line CSV.
 */
public class AggregationActivity extends AppCompatActivity {

    private enum Mode { SCAN_KITU, SCAN_UNITS }
    private Mode currentMode = Mode.SCAN_KITU;

    private boolean documentClosed = false;

    private AggregationDocument currentDocument;
    private AggregationKitu activeKitu;

    private CodesAdapter unitsAdapter;

    private AppDatabase database;
    private PreferencesHelper prefsHelper;
    /** Подавление звука успешного сканирования. */
    private boolean suppressSuccessFeedback = false;
    private TextView duplicateWarningText;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Ringtone duplicateErrorRingtone;
    private final Runnable hideDuplicateWarningRunnable = () -> {
        if (duplicateWarningText != null) duplicateWarningText.setVisibility(View.GONE);
    };

    /**
     * Возвращает null, если created может быть дочерним для parent, иначе — локализованное сообщение об ошибке.
     * Дочерний = СЛЕДУЮЩИЙ уровень иерархии.
     */
    private String childSsccLevelError(String createdSscc, AggregationKitu parent) {
        // With no parent, or a parent whose level is unknown, any SSCC is accepted. Only the
        // configured level order is enforced.
        if (parent == null) return null;
        int parentIdx = ssccLevelIndex(parent.code);
        if (parentIdx < 0) return null; // уровень не определён — подстраховка

        List<SsccLevel> levels = prefsHelper.getSsccLevels();
        int expectedIdx = parentIdx + 1;

        int createdIdx = ssccLevelIndex(createdSscc);
        // A child must sit exactly one level below its parent. With levels [0, 1, 2] and a parent
        // at 0, only a level-1 code passes.
        if (createdIdx == expectedIdx) return null;

        // The parent is already at the deepest level, so no SSCC may go inside it whatever its own
        // level is.
        if (expectedIdx >= levels.size()) {
            return getString(R.string.sscc_no_deeper_level, levels.get(parentIdx).name);
        }
        String expectedName = levels.get(expectedIdx).name;
        // The created code matches no configured level.
        if (createdIdx < 0)              return getString(R.string.sscc_expected_level, expectedName);
        // The created code is at the same level as the parent or above it, e.g. a level-0 code
        // inside a level-1 parent.
        if (createdIdx <= parentIdx)     return getString(R.string.sscc_cant_nest, levels.get(createdIdx).name, levels.get(parentIdx).name);
        // createdIdx > parentIdx на >1 ступеней
        return getString(R.string.sscc_expected_level, expectedName);
    }

    /** Возвращает null, если в parent можно добавлять КИЗ, иначе — сообщение об ошибке. */
    private String unitNotAllowedHereError(AggregationKitu parent) {
        if (parent == null) return null;
        int parentIdx = ssccLevelIndex(parent.code);
        // As with SSCC nesting, units are accepted when the parent or its level is unknown.
        if (parentIdx < 0) return null;
        List<SsccLevel> levels = prefsHelper.getSsccLevels();
        int nextIdx = parentIdx + 1;
        // Units are only allowed at the last level. With 3 levels, a parent at index 2 takes
        // units, and a parent at index 0 gets an error naming levels 0 and 1.
        if (nextIdx >= levels.size()) return null; // это последний уровень — КИЗ разрешены
        return getString(R.string.sscc_no_units_here, levels.get(parentIdx).name, levels.get(nextIdx).name);
    }

    private boolean isUnit(String code) {
        if (code == null) return false;

        // Отбрасываем ведущий символ GS (0x1D) или 'è'
        String full = code;
        // Only one leading GS or 'è' is stripped. A second prefix character stays and makes the
        // prefix checks below fail.
        if (!full.isEmpty()) {
            char c0 = full.charAt(0);
            if (c0 == (char)29 || c0 == '\u00E8') {
                full = full.substring(1);
            }
        }

        // Length is counted after stripping. An "01" code of 27 characters is not a unit, and
        // neither is an "AAAA" code of 24.
        if (full.startsWith("AAAA") && full.length() >= 25) return true;
        // КиЗ
        return full.startsWith("01") && full.length() >= 28;
    }

    // ===== Звуки/вибро =====
    private void playSuccess() {
        // The flag mutes only this tone. Success has no vibration in any case.
        if (suppressSuccessFeedback) return;
        if (prefsHelper.isSoundEnabled()) {
            try {
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            } catch (Exception ignored) {}
        }
    }

    private void playError() {
        if (prefsHelper.isSoundEnabled()) {
            try {
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                tg.startTone(ToneGenerator.TONE_PROP_NACK, 200);
            } catch (Exception ignored) {}
        }
        if (prefsHelper.isVibrationEnabled()) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(200);
        }
    }

    /** Сигнал: КИТУ автоматически закрыт. */
    private void playKituAutoClosed() {
        if (prefsHelper.isSoundEnabled()) {
            try {
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                // Uses a raw tone constant with a longer 600 ms tone and 400 ms vibration, so it
                // can be told apart from success and error.
                tg.startTone(41, 600);
            } catch (Exception ignored) {}
        }
        if (prefsHelper.isVibrationEnabled()) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(400);
        }
    }

    /** Пропикать что вся агрегация (документ) закрыта — двойной сигнал. */
    private void playDocumentAutoClosed() {
        if (prefsHelper.isSoundEnabled()) {
            try {
                // Через поток MUSIC, двойной бип
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                tg.startTone(ToneGenerator.TONE_PROP_ACK, 250);
                // Повтор через 320 мс
                uiHandler.postDelayed(() -> {
                    try { tg.startTone(ToneGenerator.TONE_PROP_ACK, 250); } catch (Exception ignored) {}
                }, 320);
            } catch (Exception ignored) {}
        }
        if (prefsHelper.isVibrationEnabled()) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The pattern starts at once: 200 ms on, 100 ms off, 200 ms on. A repeat index
                    // of -1 plays it once.
                    v.vibrate(VibrationEffect.createWaveform(new long[]{0, 200, 100, 200}, -1));
                } else {
                    // Before API 26 the long[] overload takes the same pattern.
                    v.vibrate(new long[]{0, 200, 100, 200}, -1);
                }
            }
        }
    }

    /** Отличительный двойной-короткий ошибочный сигнал для случая «не тот код для этого режима».
     *  Отличается от штатного одного NACK: два коротких гудка + лёгкая вибрация. */
    private void playWrongScanFeedback() {
        if (prefsHelper.isSoundEnabled()) {
            try {
                // STREAM_ALARM follows alarm volume rather than media volume, unlike the
                // MUSIC-stream signals.
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                tg.startTone(ToneGenerator.TONE_PROP_NACK, 180);
                // The first NACK lasts 180 ms and the second starts at 220 ms, so there is a 40 ms
                // gap.
                uiHandler.postDelayed(() -> {
                    try { tg.startTone(ToneGenerator.TONE_PROP_NACK, 180); } catch (Exception ignored) {}
                }, 220);
            } catch (Exception ignored) {}
        }
        if (prefsHelper.isVibrationEnabled()) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // 100 ms on, 80 ms off, 100 ms on, played once.
                v.vibrate(new long[]{0, 100, 80, 100}, -1);
            }
        }
    }

    /** Hex-дамп кода. Обрезает до 80 символов. */
    private static String dumpKizCode(String s) {
        if (s == null) return "<null>";
        StringBuilder hex = new StringBuilder();
        StringBuilder ascii = new StringBuilder();
        // Only the first 80 characters are dumped, but len reports the full length.
        int max = Math.min(s.length(), 80);
        for (int i = 0; i < max; i++) {
            char c = s.charAt(i);
            // Only the low byte of each char is shown: 'è' shows as E8, while a Cyrillic U+0410
            // shows as 10.
            hex.append(String.format("%02X ", (int) c & 0xFF));
            // Control and non-ASCII characters appear as '.', so GS shows as 1D in hex and '.' in
            // ascii.
            ascii.append(c < 32 || c >= 127 ? '.' : c);
        }
        return "len=" + s.length() + " hex=" + hex + "ascii=" + ascii;
    }

    /**
     * Поиск ожидаемого количества КИЗ в коробе по GTIN из кода.
     * Возвращает 0 — если в БД нет записи на этот GTIN или GTIN не извлечён.
     */
    private int lookupExpectedUnitCountForKigu(String kitid) {
        if (kitid == null) return 0;
        String gtin = KizValidator.extractGtin(kitid);
        if (gtin == null) return 0;
        try {
            KiguSize kigu = database.kiguSizeDao().getByGtinAlive(gtin);
            // A result of 0 is returned alike for a missing GTIN, no record, a query error, or a
            // stored count of 0.
            return kigu != null ? kigu.unitCount : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private void showUnitDetailsDialog(ScannedItem item) {
        // Details are shown only in unit mode, where the list holds units.
        if (item == null || currentMode != Mode.SCAN_UNITS) return;

        String code = getString(R.string.code_label, KizValidator.forDisplay(nonNull(item.code)));
        String status = getString(R.string.status_label_detail, formatStatus(item.productStatus));
        String product = getString(R.string.product_label, nonNull(item.productName));
        String gtin = getString(R.string.gtin_label, nonNull(item.gtin));
        String shortCode = getString(R.string.short_code_label, nonNull(item.shortCode));
        String packageType = getString(R.string.package_type_label, nonNull(item.packageType));

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.code_info_title))
                .setMessage(code + "\n\n" + status + "\n"
                        + product + "\n"
                        + gtin + "\n"
                        + shortCode + "\n"
                        + packageType + "\n")
                .setPositiveButton(getString(R.string.close), null);

        // Delete is offered only while the document is open.
        if (!documentClosed) {
            b.setNegativeButton(getString(R.string.delete_button), (d, w) -> confirmDeleteUnit(item));
        }
        b.show();
    }

    private void confirmDeleteUnit(ScannedItem item) {
        // The document may close while the dialog is open, so the state is checked again on the
        // button press.
        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_delete_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        if (item == null || item.code == null || item.code.trim().isEmpty()) return;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_code_title))
                .setMessage(containerStr(R.string.delete_code_from_kitu_message, R.string.delete_code_from_kigu_message, R.string.delete_code_from_set_message, item.code))
                .setPositiveButton(getString(R.string.delete_button), (d, w) -> deleteUnitFromActiveKitu(item.code))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void deleteUnitFromActiveKitu(String code) {
        if (documentClosed) {
            runOnUiThread(() -> Toast.makeText(this, getString(R.string.document_closed_delete_unavailable), Toast.LENGTH_SHORT).show());
            return;
        }
        if (activeKitu == null || currentDocument == null) return;
        new Thread(() -> {
            // The unit is looked up by document and code. A code that is not found does nothing
            // and shows no message.
            AggregationUnit unit = database.aggregationUnitDao().findByCode(currentDocument.id, code);
            if (unit == null) return;
            // Units of other KITUs are never deleted from here, even with the same code in the
            // document.
            if (!activeKitu.id.equals(unit.kituId)) return;
            softDeleteUnit(unit);

            // The count is read back from the database after deletion rather than decremented
            // locally.
            int unitsCount = database.aggregationUnitDao().getCountByKitu(activeKitu.id);
            runOnUiThread(() -> {
                unitsAdapter.removeItemByCode(code);
                updateUnitCount(unitsCount);
                updateUnitsListVisibility();
                Toast.makeText(this, getString(R.string.code_deleted), Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private String formatStatus(String backendStatus) {
        // Null or blank becomes "-". Other values are matched exactly and case-sensitively, and
        // unknown or padded values are shown raw.
        if (backendStatus == null || backendStatus.trim().isEmpty()) return "-";
        switch (backendStatus) {
            case "EMITTED":        return getString(R.string.status_emitted);
            case "INTRODUCED":     return getString(R.string.status_introduced);
            case "INTRODUCED_RETURNED": return getString(R.string.status_introduced_returned);
            case "WRITTEN_OFF":    return getString(R.string.status_written_off);
            case "RETIRED":        return getString(R.string.status_retired);
            case "WITHDRAWN":      return getString(R.string.status_withdrawn);
            case "APPLIED":        return getString(R.string.status_applied);
            case "APPLIED_NOT_PAID": return getString(R.string.status_applied_not_paid);
            case "DISAGGREGATION": return getString(R.string.status_disaggregation);
            case "DISAGGREGATED":  return getString(R.string.status_disaggregated);
            case "PRODUCT_RECALL": return getString(R.string.status_product_recall);
            case "DESTRUCTION":    return getString(R.string.status_destruction);
            case "LIQUIDATION":    return getString(R.string.status_liquidation);
            case "CONFISCATION":   return getString(R.string.status_confiscation);
            case "EXPIRY":         return getString(R.string.status_expiry);
            case "DEFECT":         return getString(R.string.status_defect);
            case "DAMAGE_LOSS":    return getString(R.string.status_damage_loss);
            case "COMPLAINTS":     return getString(R.string.status_complaints);
            case "PRODUCT_TESTING":return getString(R.string.status_product_testing);
            case "DEMO_SAMPLES":   return getString(R.string.status_demo_samples);
            case "QA_SAMPLES":     return getString(R.string.status_qa_samples);
            case "OWN_USE_EXCISE": return getString(R.string.status_own_use_excise);
            case "OTHER":          return getString(R.string.status_other);
            default:               return backendStatus;
        }
    }

    private String nonNull(String s) {
        // Non-blank values are returned untrimmed.
        return (s == null || s.trim().isEmpty()) ? "-" : s;
    }

    /** Берём непустой из packageType и generalPackageType (в этом порядке). */
    private String resolvePackageType(CheckCodesResponse.CodeInfo info) {
        if (info == null) return null;
        if (info.packageType != null && !info.packageType.trim().isEmpty()) return info.packageType;
        if (info.generalPackageType != null && !info.generalPackageType.trim().isEmpty()) return info.generalPackageType;
        // Unlike nonNull, this returns null when both fields are blank.
        return null;
    }

    private void showDuplicateWarning(String code) {
        if (duplicateWarningText == null) return;
        duplicateWarningText.setText(code);
        duplicateWarningText.setVisibility(View.VISIBLE);
        // Cancelling the pending hide first means a repeat duplicate within 2 s restarts the 2 s
        // timer instead of being hidden early.
        uiHandler.removeCallbacks(hideDuplicateWarningRunnable);
        uiHandler.postDelayed(hideDuplicateWarningRunnable, 2000);
    }

    private void playDuplicateErrorFeedback() {
        if (prefsHelper.isSoundEnabled()) {
            boolean played = false;
            try {
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                tg.startTone(ToneGenerator.TONE_PROP_NACK, 280);
                played = true;
            } catch (Exception e) {
                Log.w("AggregationActivity", "ToneGenerator duplicate error", e);
            }

            // The ringtone is a fallback used only when the tone generator threw.
            if (!played) {
                try {
                    // The ringtone is created once and reused on later duplicates. Alarm URI
                    // first, then notification.
                    if (duplicateErrorRingtone == null) {
                        Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        if (u != null) duplicateErrorRingtone = RingtoneManager.getRingtone(this, u);
                    }
                    if (duplicateErrorRingtone != null) {
                        duplicateErrorRingtone.play();
                        // The ringtone is cut off after 500 ms so it stays a short signal.
                        uiHandler.postDelayed(() -> {
                            try {
                                if (duplicateErrorRingtone != null && duplicateErrorRingtone.isPlaying()) {
                                    duplicateErrorRingtone.stop();
                                }
                            } catch (Exception ignored) {}
                        }, 500);
                    }
                } catch (Exception e) {
                    Log.w("AggregationActivity", "Ringtone duplicate fallback error", e);
                }
            }
        }
        if (prefsHelper.isVibrationEnabled()) {
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) v.vibrate(220);
            } catch (Exception ignored) {}
        }
    }

    private void softDeleteUnit(AggregationUnit unit) {
        if (unit == null) return;
        // The tombstone keeps id, type and document, so the removal stays recorded once the row is
        // deleted.
        AggregationTombstone t = new AggregationTombstone();
        t.entityId = unit.id;
        t.type = "unit";
        t.documentId = unit.documentId;
        t.createdAt = System.currentTimeMillis();
        database.aggregationTombstoneDao().insert(t);
        database.aggregationUnitDao().delete(unit);
    }

    private void softDeleteKitu(AggregationKitu kitu) {
        if (kitu == null) return;
        // Удаляем сам кит и все вложенные: паллеты/короба и их КИЗ тоже попадают в tombstone.
        // Сначала собираем все kitu в дереве (обход в глубину), потом удаляем с листьев.
        java.util.Deque<AggregationKitu> stack = new ArrayDeque<>();
        List<AggregationKitu> order = new ArrayList<>();
        stack.push(kitu);
        while (!stack.isEmpty()) {
            // Each KITU is added before its children are pushed, so in this list every parent
            // comes before all its descendants.
            AggregationKitu cur = stack.pop();
            order.add(cur);
            try {
                List<AggregationKitu> children = database.aggregationKituDao().getChildren(cur.id);
                if (children != null) for (AggregationKitu c : children) stack.push(c);
            } catch (Exception ignored) {}
        }
        // теперь удаляем с листьев
        Collections.reverse(order);
        for (AggregationKitu k : order) {
            // tombstone для всех КИЗ этого кита
            List<AggregationUnit> units = database.aggregationUnitDao().getByKitu(k.id);
            for (AggregationUnit u : units) {
                AggregationTombstone tu = new AggregationTombstone();
                tu.entityId = u.id;
                tu.type = "unit";
                // A unit without a document takes its KITU's document.
                tu.documentId = u.documentId != null ? u.documentId : k.documentId;
                tu.createdAt = System.currentTimeMillis();
                database.aggregationTombstoneDao().insert(tu);
            }
            database.aggregationUnitDao().deleteByKitu(k.id);
            AggregationTombstone tk = new AggregationTombstone();
            tk.entityId = k.id;
            tk.type = "kitu";
            tk.documentId = k.documentId;
            tk.createdAt = System.currentTimeMillis();
            database.aggregationTombstoneDao().insert(tk);
            database.aggregationKituDao().delete(k);
        }
    }

    /** Возвращает {число вложенных КИТУ, число КИЗ во всём поддереве}. */
    private int[] countDescendants(String rootKituId) {
        java.util.Deque<String> st = new ArrayDeque<>();
        st.push(rootKituId);
        // The root is not counted as a descendant, but its own units are. Example: a root with 2
        // children holding 3 units each gives {2, 6}.
        int descendants = 0;
        int units = 0;
        while (!st.isEmpty()) {
            String id = st.pop();
            try {
                units += database.aggregationUnitDao().getCountByKitu(id);
                List<AggregationKitu> children = database.aggregationKituDao().getChildren(id);
                if (children != null) {
                    for (AggregationKitu c : children) {
                        descendants++;
                        st.push(c.id);
                    }
                }
            } catch (Exception ignored) {}
        }
        return new int[]{descendants, units};
    }

    // ==================== SAVE CSV ====================

    /**
     * Сохраняет таблицу в CSV через SAF-пикер (документ создаётся в выбранной
     * пользователем папке).
     */
    private void saveCsvToFile() {
        if (currentDocument == null) {
            Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            // The count is read off the main thread. It counts KITUs, so a document with no KITUs
            // has nothing to save.
            final int totalCount = database.aggregationDocumentDao().getKitusCount(currentDocument.id);
            runOnUiThread(() -> {
                if (totalCount == 0) {
                    Toast.makeText(this, getString(R.string.no_codes_to_save), Toast.LENGTH_SHORT).show();
                    return;
                }
                String docName = currentDocument.name != null ? currentDocument.name : "aggregation";
                // Latin and Cyrillic letters, digits, '_' and '-' are kept, and anything else
                // becomes '_'. ё and Ё lie outside а-я, so they are listed separately. For
                // example, "Док 1/2" becomes "Док_1_2".
                String safeName = docName.replaceAll("[^a-zA-Zа-яА-Я0-9ёЁ_\\-]", "_");
                // Underscores separate the time parts, so the name contains no colons.
                String ts = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss", Locale.getDefault()).format(new Date());
                String fileName = safeName + "_" + ts + ".csv";
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/csv");
                    intent.putExtra(Intent.EXTRA_TITLE, fileName);
                    // The picker's result comes back to onActivityResult with request code 2004.
                    startActivityForResult(intent, 2004);
                } catch (Exception e) {
                    Log.e("AggregationActivity", "No SAF picker available", e);
                    Toast.makeText(this, getString(R.string.csv_save_error), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /** Записывает CSV (каждый КИТУ, за ним его КИЗ, по одному коду в строке) в выбранный через SAF URI. */
    private void writeCsvToUri(Uri uri) {
        if (currentDocument == null) return;
        // The id is captured before the thread starts, so the export covers this document even if
        // currentDocument changes.
        final String docId = currentDocument.id;
        new Thread(() -> {
            OutputStream os = null;
            try {
                List<AggregationKitu> kits = database.aggregationKituDao().getByDocument(docId);
                os = getContentResolver().openOutputStream(uri);
                if (os == null) throw new Exception("Cannot open output stream");
                StringBuilder sb = new StringBuilder();
                int saved = 0;
                for (AggregationKitu kit : kits) {
                    String kitToken = sanitizeLine(kit.code);
                    // A KITU with an empty code is skipped together with all its units.
                    if (kitToken.isEmpty()) continue;
                    sb.append(kitToken).append('\n'); saved++;
                    for (AggregationUnit u : database.aggregationUnitDao().getByKitu(kit.id)) {
                        String t = sanitizeLine(u.code);
                        if (t.isEmpty()) continue;
                        sb.append(t).append('\n'); saved++;
                    }
                }
                // The whole file is built in memory and written once as UTF-8. The reported count
                // is the number of lines written.
                os.write(sb.toString().getBytes("UTF-8"));
                os.flush();
                final int count = saved;
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.csv_saved, count), Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                Log.e("AggregationActivity", "CSV save error", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.csv_save_error), Toast.LENGTH_SHORT).show());
            } finally {
                // The stream is closed on both success and failure.
                if (os != null) try { os.close(); } catch (Exception ignored) {}
            }
        }).start();
    }

    /** Удаляет CR/LF из строки, чтобы гарантировать «один токен = одна строка». */
    private static String sanitizeLine(String s) {
        if (s == null) return "";
        // CR and LF are removed, not replaced, so a split code joins back into one line.
        return s.replace("\r", "").replace("\n", "");
    }

    // ===== Soft-delete для КИЗ (удаляет + пишет tombstone) =====

    private void softDeleteUnitsByKitu(String kituId, String docId) {
        if (kituId == null) return;
        List<AggregationUnit> units = database.aggregationUnitDao().getByKitu(kituId);
        for (AggregationUnit u : units) {
            AggregationTombstone t = new AggregationTombstone();
            t.entityId = u.id;
            t.type = "unit";
            // A unit without a document takes docId.
            t.documentId = u.documentId != null ? u.documentId : docId;
            t.createdAt = System.currentTimeMillis();
            database.aggregationTombstoneDao().insert(t);
        }
        database.aggregationUnitDao().deleteByKitu(kituId);
    }

    /** Горячие клавиши: цифры 0, 1, 2, 7, 8, 9. */
    private boolean isHotkeyCode(int kc) {
        // Only top-row digit keys match. Numpad digits have different key codes.
        return kc == KeyEvent.KEYCODE_0
                || kc == KeyEvent.KEYCODE_1
                || kc == KeyEvent.KEYCODE_2
                || kc == KeyEvent.KEYCODE_7
                || kc == KeyEvent.KEYCODE_8
                || kc == KeyEvent.KEYCODE_9;
    }

    private boolean looksLikeContainer(String code) {
        return false;
    }
}
