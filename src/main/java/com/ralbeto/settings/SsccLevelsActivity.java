package com.ralbeto.settings;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralbeto.R;
import com.ralbeto.aggregation.SsccLevel;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings screen — editable list of levels in the aggregation hierarchy.
 *
 * Each level = a single digit (0..9), a free-form name, and an optional
 * expected item count, e.g.:
 *
 *   3 → «Короб» / 4 → «Паллета» / 0 → «Зал».
 *
 * Rows are saved in their on-screen order. One button inserts a new row at
 * the top of the list, another appends one at the end; move-up / move-down
 * arrows let the user reposition rows.
 */
public class SsccLevelsActivity extends AppCompatActivity {

    private PreferencesHelper prefsHelper;
    private LinearLayout rowsContainer;
    private CheckBox levelControlCheck;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity is created so that every getString and layout
        // in this screen resolves in the chosen locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sscc_levels);
        setTitle(getString(R.string.sscc_levels_title));

        prefsHelper = new PreferencesHelper(this);
        rowsContainer = findViewById(R.id.rowsContainer);
        levelControlCheck = findViewById(R.id.levelControlEnabledCheck);

        levelControlCheck.setChecked(prefsHelper.isSsccLevelControlEnabled());

        List<SsccLevel> existing = prefsHelper.getSsccLevels();
        // With nothing saved, one blank row is shown. save() skips a row whose three fields are
        // all blank, so an untouched blank row saves an empty list.
        if (existing.isEmpty()) {
            // Pre-populate an empty row so first-time users see what to fill.
            addRow("", "", false);
        } else {
            // Appending at the current child count keeps rows in the saved order, which is the
            // order save() writes them back.
            for (SsccLevel lv : existing) addRowAt(rowsContainer.getChildCount(),
                    lv.digit, lv.name, lv.expectedCount, false);
        }

        // Index 0 puts the new row above all others. Only rows added by a button take focus; rows
        // built in onCreate do not.
        findViewById(R.id.addTopLevelButton).setOnClickListener(v -> addRowAt(0, "", "", 0, true));
        findViewById(R.id.addLevelButton).setOnClickListener(v ->
                addRowAt(rowsContainer.getChildCount(), "", "", 0, true));
        findViewById(R.id.saveLevelsButton).setOnClickListener(v -> save());
    }

    /** Append a row at the end (used for the initial empty row). */
    private void addRow(String digit, String name, boolean focus) {
        addRowAt(rowsContainer.getChildCount(), digit, name, 0, focus);
    }

    /**
     * Insert a new editing row.
     *
     * Layout (vertical):
     *   ┌───────────────────────────────────────────────────────┐
     *   │ [digit] [name............] [↑][↓][✕]                   │
     *   │ [count label] [count.................]                 │
     *   └───────────────────────────────────────────────────────┘
     *
     * The first row holds the digit/name/control buttons; the second row
     * is a sub-row with the expected-count field.
     *
     * The whole row's [LinearLayout] also stashes references to the
     * digit/name/count EditTexts in its tag so {@link #save} can read the
     * current values without depending on view IDs that wouldn't be unique
     * for dynamically created rows.
     */
    private void addRowAt(int index, String digit, String name, int expectedCount,
                          boolean requestFocus) {
        LinearLayout rowWrap = new LinearLayout(this);
        rowWrap.setOrientation(LinearLayout.VERTICAL);
        rowWrap.setPadding(dp(4), dp(6), dp(4), dp(6));

        // ── Top row: digit + name + ↑ ↓ ✕ ────────────────────────────────
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        EditText digitEdit = new EditText(this);
        digitEdit.setLayoutParams(new LinearLayout.LayoutParams(dp(48),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        digitEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        digitEdit.setHint(R.string.sscc_levels_digit_hint);
        digitEdit.setGravity(Gravity.CENTER);
        digitEdit.setTextSize(16f);
        // Single-character filter so the user can only key one digit.
        digitEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1) });
        if (digit != null) digitEdit.setText(digit);
        topRow.addView(digitEdit);

        EditText nameEdit = new EditText(this);
        LinearLayout.LayoutParams lpn = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lpn.setMarginStart(dp(6));
        nameEdit.setLayoutParams(lpn);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEdit.setHint(R.string.sscc_levels_name_hint);
        nameEdit.setTextSize(16f);
        if (name != null) nameEdit.setText(name);
        topRow.addView(nameEdit);

        Button btnUp = makeIconButton("▲", v -> moveRow(rowWrap, -1));
        Button btnDown = makeIconButton("▼", v -> moveRow(rowWrap, +1));
        // Deleting removes the whole row wrapper. save() reads only the rows still in the
        // container, so a deleted row is simply absent from the result.
        Button btnDel = makeIconButton("✕", v -> rowsContainer.removeView(rowWrap));
        topRow.addView(btnUp);
        topRow.addView(btnDown);
        topRow.addView(btnDel);

        rowWrap.addView(topRow);

        // ── Sub-row: count label + count input ─────────────────
        LinearLayout countRow = new LinearLayout(this);
        countRow.setOrientation(LinearLayout.HORIZONTAL);
        countRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpCount = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCount.topMargin = dp(2);
        countRow.setLayoutParams(lpCount);
        TextView countLbl = new TextView(this);
        countLbl.setText(R.string.sscc_levels_count_label);
        countLbl.setTextSize(13f);
        countLbl.setTextColor(0xFF757575);
        countRow.addView(countLbl);

        EditText countEdit = new EditText(this);
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(dp(72),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpc.setMarginStart(dp(8));
        countEdit.setLayoutParams(lpc);
        countEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        countEdit.setHint(R.string.sscc_levels_count_hint);
        countEdit.setGravity(Gravity.CENTER);
        countEdit.setTextSize(15f);
        // A count of zero or less leaves the field empty and shows the hint. save() turns an empty
        // field back into 0, so zero and "not set" are the same value.
        if (expectedCount > 0) countEdit.setText(String.valueOf(expectedCount));
        countRow.addView(countEdit);

        rowWrap.addView(countRow);

        // Stash row references for later collection in save().
        rowWrap.setTag(new EditText[]{ digitEdit, nameEdit, countEdit });

        // Clamps the index to the range 0 to the child count. Inserting a view at an index outside
        // that range throws.
        int safeIndex = (index < 0) ? 0 : index;
        if (safeIndex > rowsContainer.getChildCount()) safeIndex = rowsContainer.getChildCount();
        rowsContainer.addView(rowWrap, safeIndex);

        if (requestFocus) {
            digitEdit.requestFocus();
            // Posted so it runs after layout. Before layout the width and height are 0, and the
            // rectangle would not cover the field.
            digitEdit.post(() -> digitEdit.requestRectangleOnScreen(
                    new Rect(0, 0, digitEdit.getWidth(), digitEdit.getHeight()), true));
        }
    }

    private Button makeIconButton(String label, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(13f);
        b.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dp(2));
        b.setLayoutParams(lp);
        b.setOnClickListener(onClick);
        return b;
    }

    private void moveRow(LinearLayout row, int delta) {
        int idx = rowsContainer.indexOfChild(row);
        // A row that has already been deleted is no longer a child. Its stale arrow clicks do
        // nothing.
        if (idx < 0) return;
        int target = idx + delta;
        // Moving the first row up, or the last row down, does nothing. After removal the target is
        // still a valid index, so row 2 moved down by one lands at index 3.
        if (target < 0 || target >= rowsContainer.getChildCount()) return;
        rowsContainer.removeView(row);
        rowsContainer.addView(row, target);
    }

    private void save() {
        List<SsccLevel> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < rowsContainer.getChildCount(); i++) {
            View child = rowsContainer.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            Object tag = child.getTag();
            // Only rows built by addRowAt carry the three-field tag. Any other child is ignored.
            if (!(tag instanceof EditText[])) continue;
            EditText[] cells = (EditText[]) tag;
            EditText digit = cells[0], name = cells[1], count = cells[2];

            String d = digit.getText().toString().trim();
            String n = name.getText().toString().trim();
            String c = count.getText().toString().trim();

            // All three empty → user left a blank row → skip silently.
            // Anything partial → validation alert below.
            if (d.isEmpty() && n.isEmpty() && c.isEmpty()) continue;

            // The whole string must be exactly one digit. This also rejects a row where the name
            // or count is filled in but the digit is left empty.
            if (!d.matches("\\d")) {
                Toast.makeText(this, R.string.sscc_levels_invalid_digit, Toast.LENGTH_LONG).show();
                return;
            }
            // The first invalid or duplicate row aborts the save. Nothing is stored, and the
            // screen stays open for correction.
            if (seen.contains(d)) {
                Toast.makeText(this,
                        getString(R.string.sscc_levels_duplicate_digit, d),
                        Toast.LENGTH_LONG).show();
                return;
            }
            seen.add(d);
            // An empty name is replaced by a default text built from the digit.
            if (n.isEmpty()) n = getString(R.string.sscc_levels_default_name, d);

            int cnt = 0;
            if (!c.isEmpty()) {
                // The field accepts only digits, so the parse fails only on values too large for
                // an int. Such values are stored as 0.
                try { cnt = Integer.parseInt(c); } catch (NumberFormatException ignored) {}
            }
            out.add(new SsccLevel(d, n, cnt));
        }
        prefsHelper.setSsccLevels(out);
        // The checkbox state is stored only when the level list passes validation.
        prefsHelper.setSsccLevelControlEnabled(levelControlCheck.isChecked());
        Toast.makeText(this, R.string.sscc_levels_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    private int dp(int v) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to whole pixels. At density 1.5, dp(4) gives 6 px and dp(6) gives 9 px.
        return Math.round(v * density);
    }
}
