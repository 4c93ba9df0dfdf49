/*
 * Builds a search dialog in code and hands the chosen criteria to a callback. The text field and
 * both date buttons start from the current criteria. A two-element array holds the from and to
 * bounds: presets and date pickers write it, and a refresh runnable shows it on the buttons. Find
 * builds new criteria from the text and the array, Reset sends the shared empty criteria, and
 * Cancel sends nothing.
 */
package com.ralbeto.search;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbeto.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Search dialog of the document lists, built in code: a text (name or code), a creation-date
 * range from presets or date pickers. "Find" hands the new criteria to the listener, "Reset"
 * hands the empty criteria.
 */
public final class DocumentSearchDialog {

    public interface OnSearchListener {
        void onSearch(DocumentSearchCriteria criteria);
    }

    private DocumentSearchDialog() {}

    public static void show(Context context, DocumentSearchCriteria current, OnSearchListener listener) {
        // 16 dp converted to pixels. At density 2.0 this gives 32 px on the sides and 16 px at the
        // top.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, 0);

        EditText textInput = new EditText(context);
        textInput.setInputType(InputType.TYPE_CLASS_TEXT);
        textInput.setSingleLine(true);
        textInput.setHint(R.string.document_search_hint);
        textInput.setText(current.text);
        layout.addView(textInput);

        TextView dateLabel = new TextView(context);
        dateLabel.setText(R.string.document_search_date);
        layout.addView(dateLabel);

        // [0] = from (start of day), [1] = to (end of day); 0 = open.
        long[] range = {current.fromMillis, current.toMillis};
        // Both buttons are created before the refresh runnable, which captures them. They are
        // added to the layout only after the preset row, so the presets appear above them.
        Button fromButton = new Button(context);
        Button toButton = new Button(context);
        // Reads the array each time it runs, so every writer of range calls it after changing a
        // bound.
        Runnable refresh = () -> {
            fromButton.setText(dateLabel(context, R.string.document_search_from, range[0]));
            toButton.setText(dateLabel(context, R.string.document_search_to, range[1]));
        };

        LinearLayout presets = new LinearLayout(context);
        int[] presetTitles = {R.string.preset_today, R.string.preset_7days, R.string.preset_30days, R.string.preset_all};
        // Days counted back including today. Preset 1 gives offset 0, the start of today. Preset 7
        // gives offset -6, the start of the day six days back, so today is one of the seven.
        // Preset 0 opens the from bound.
        int[] presetDays = {1, 7, 30, 0};
        for (int i = 0; i < presetTitles.length; i++) {
            int days = presetDays[i];
            Button preset = new Button(context);
            preset.setText(presetTitles[i]);
            preset.setOnClickListener(v -> {
                range[0] = days == 0 ? 0 : dayBound(System.currentTimeMillis(), 1 - days, false);
                // Every preset also clears the to bound, so a preset range always runs up to now.
                range[1] = 0;
                refresh.run();
            });
            presets.addView(preset, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        layout.addView(presets);

        // A picked from date snaps to the start of that day. A picked to date snaps to its last
        // millisecond, so the inclusive check in dateMatches covers the whole chosen day.
        fromButton.setOnClickListener(v -> pickDate(context, range[0], millis -> {
            range[0] = dayBound(millis, 0, false);
            refresh.run();
        }));
        toButton.setOnClickListener(v -> pickDate(context, range[1], millis -> {
            range[1] = dayBound(millis, 0, true);
            refresh.run();
        }));
        layout.addView(fromButton);
        layout.addView(toButton);
        // Sets the initial labels from the current criteria before the dialog is shown.
        refresh.run();

        new AlertDialog.Builder(context)
                .setTitle(R.string.document_search_title)
                .setView(layout)
                .setPositiveButton(R.string.document_search_find, (d, w) -> listener.onSearch(
                        new DocumentSearchCriteria(textInput.getText().toString(), range[0], range[1])))
                .setNeutralButton(R.string.document_search_reset, (d, w) -> listener.onSearch(DocumentSearchCriteria.empty()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private interface DatePicked {
        void onPicked(long millis);
    }

    /**
     * A bound of 0 opens the picker on today. The picker's month is zero-based like Calendar's, so
     * it is passed through unchanged.
     */
    private static void pickDate(Context context, long initial, DatePicked picked) {
        Calendar c = Calendar.getInstance();
        if (initial != 0) c.setTimeInMillis(initial);
        new DatePickerDialog(context, (view, year, month, day) -> {
            Calendar chosen = Calendar.getInstance();
            // Clearing drops the time fields, so the result is local midnight of the picked day;
            // the callers then apply dayBound.
            chosen.clear();
            chosen.set(year, month, day);
            picked.onPicked(chosen.getTimeInMillis());
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Start (or, with endOfDay, last millisecond) of the day that lies dayOffset days from millis. */
    static long dayBound(long millis, int dayOffset, boolean endOfDay) {
        // For 15:30 on the 10th with offset 0 and endOfDay set: the time goes to 00:00 on the
        // 10th, then 00:00 on the 11th, minus 1 ms gives 23:59:59.999 on the 10th. Adding a
        // calendar day rather than a fixed 24 hours keeps this right on days that are 23 or 25
        // hours long.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (endOfDay) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            return c.getTimeInMillis() - 1;
        }
        return c.getTimeInMillis();
    }

    private static String dateLabel(Context context, int labelRes, long millis) {
        // A bound of 0 shows the "any" text, matching the open bound of the criteria.
        String value = millis == 0 ? context.getString(R.string.document_search_any)
                : new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(millis));
        return context.getString(labelRes) + ": " + value;
    }
}
