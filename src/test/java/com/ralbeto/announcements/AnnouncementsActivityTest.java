/*
 * Drives the announcements screen under Robolectric against the data StubEnv serves. The test
 * waits for the list to show two rows, then opens the first by clicking its row and checks that
 * the dialog body carries two URLSpan links. It then selects menu item 1 and expects the
 * database's unread count to fall to zero. The helpers read state straight from the RecyclerView's
 * current child views, so each check after a change polls until the DAO count and the row's unread
 * dot agree.
 */
package com.ralbeto.announcements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.StubEnv;
import com.ralbeto.database.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Announcements from the stand-in server: opening one marks it read, the menu marks all read. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsActivityTest {

    private StubEnv env;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
    }

    @After
    public void tearDown() throws Exception {
        env.close();
    }

    /**
     * Polls up to 1000 times, each round giving the main looper 50 ms of simulated time and
     * sleeping 20 ms of real time so background work can finish. The closing assert fails the test
     * if the condition never held, after about 20 s of wall time.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Also lets the list's layout passes and item animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Searches only the child views that are currently laid out, not the adapter's data, so a row
     * that is not attached is reported as missing with an AssertionError naming the title.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (title.contentEquals(((TextView) v.findViewById(R.id.titleText)).getText())) return v;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * A row counts as unread only while its unreadDot is VISIBLE; both GONE and INVISIBLE read as
     * false.
     */
    private static boolean unread(RecyclerView list, String title) {
        return row(list, title).findViewById(R.id.unreadDot).getVisibility() == View.VISIBLE;
    }

    @Test
    public void openingMarksReadAndMenuMarksAllRead() throws Exception {
        AnnouncementsActivity activity = Robolectric.buildActivity(AnnouncementsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.announcementsRecyclerView);
        AppDatabase db = env.db;
        // The lookups below need the list to have settled at exactly two attached rows first.
        waitFor(() -> list.getChildCount() == 2);
        View welcome = row(list, "Добро пожаловать");
        assertTrue(unread(list, "Добро пожаловать"));

        welcome.performClick();
        TextView body = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.announcementBody);
        // The Markdown link and the plain e-mail address are both clickable.
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals(2, links.length);
        // Opening marks only the clicked announcement, so one stays unread. Both the DAO count and
        // the dot are polled because the database write and the list refresh can land at different
        // times.
        waitFor(() -> db.announcementDao().getUnreadCount() == 1 && !unread(list, "Добро пожаловать"));

        // Calls the options handler directly with item id 1, then waits for the other title's dot
        // to go and the count to reach zero.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        waitFor(() -> db.announcementDao().getUnreadCount() == 0 && !unread(list, "Плановые работы"));
    }
}
