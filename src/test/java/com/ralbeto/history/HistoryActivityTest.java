/*
 * Checks HistoryActivity in two states. With no collections it shows emptyText. After one
 * collection is inserted, a freshly built activity lists it in recyclerView and hides emptyText.
 * Pressing createDocumentButton must start CollectionActivity, which is checked through the next
 * started intent's component.
 */
package com.ralbeto.history;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.StubEnv;
import com.ralbeto.collection.CollectionActivity;
import com.ralbeto.database.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private StubEnv env;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
    }

    @After
    public void tearDown() throws Exception {
        env.close();
    }

    @Test
    public void listsTheCollectionsAndCreatesANewOne() throws Exception {
        // Relies on the database starting with no collections.
        HistoryActivity empty = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitUntil(() -> empty.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE);

        Collection set = new Collection();
        set.name = "Набор 1";
        set.type = "set";
        env.db.collectionDao().insert(set);
        // A new activity is built after the insert, so the test does not depend on the first one
        // refreshing.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, history.findViewById(R.id.emptyText).getVisibility());

        history.findViewById(R.id.createDocumentButton).performClick();
        // Only the target class is checked; no extras are inspected.
        assertEquals(CollectionActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }
}
