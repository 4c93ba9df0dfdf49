/*
 * Drives the SSCC level editor under Robolectric by typing into its rows, adding a level above
 * them and pressing save, then reads the result back through PreferencesHelper. A save with a
 * digit used twice is refused with a toast that names the digit. Once the digits differ, the
 * levels are stored top row first along with the control flag, and the activity finishes.
 */
package com.ralbeto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralbeto.R;
import com.ralbeto.aggregation.SsccLevel;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The SSCC level editor: rows in screen order, a digit at most once, saved with the control switch. */
@RunWith(RobolectricTestRunner.class)
public class SsccLevelsActivityTest {

    /**
     * Each row carries its three EditTexts in its view tag, in the order digit, name, expected
     * count, so cells are reached by index without looking into the row's layout.
     */
    private static void fill(LinearLayout row, String digit, String name, String count) {
        EditText[] cells = (EditText[]) row.getTag();
        cells[0].setText(digit);
        cells[1].setText(name);
        cells[2].setText(count);
    }

    @Test
    public void levelsAreSavedInScreenOrder() {
        SsccLevelsActivity activity = Robolectric.buildActivity(SsccLevelsActivity.class).setup().get();
        LinearLayout rows = activity.findViewById(R.id.rowsContainer);
        fill((LinearLayout) rows.getChildAt(0), "3", "Короб", "12");
        // The new level goes in at index 0, so the row filled with Короб and count 12 moves to
        // index 1, as the later assertion on levels.get(1) confirms.
        activity.findViewById(R.id.addTopLevelButton).performClick();
        fill((LinearLayout) rows.getChildAt(0), "3", "Паллета", "");
        ((CheckBox) activity.findViewById(R.id.levelControlEnabledCheck)).setChecked(true);

        activity.findViewById(R.id.saveLevelsButton).performClick();
        assertEquals(activity.getString(R.string.sscc_levels_duplicate_digit, "3"), ShadowToast.getTextOfLatestToast());

        fill((LinearLayout) rows.getChildAt(0), "4", "Паллета", "");
        activity.findViewById(R.id.saveLevelsButton).performClick();
        PreferencesHelper prefs = new PreferencesHelper(activity);
        List<SsccLevel> levels = prefs.getSsccLevels();
        assertEquals(2, levels.size());
        assertEquals("4", levels.get(0).digit);
        assertEquals("Паллета", levels.get(0).name);
        // The count cell of this row was left empty, and it is stored as 0.
        assertEquals(0, levels.get(0).expectedCount);
        assertEquals(12, levels.get(1).expectedCount);
        assertTrue(prefs.isSsccLevelControlEnabled());
        assertTrue(activity.isFinishing());
    }
}
