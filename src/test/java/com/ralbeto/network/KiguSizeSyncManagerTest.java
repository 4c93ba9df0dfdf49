/*
 * Tests KiguSizeSyncManager's two-way sync of sizes keyed by GTIN against the StubServer. The pull
 * test writes a size through the API as another device would, runs sync, and checks the row the
 * kiguSizeDao then holds. The push test uses duringPush to make a second local edit while the
 * first edit's push is held at the server. It then checks that the row keeps the later edit and
 * stays dirty.
 */
package com.ralbeto.network;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralbeto.StubEnv;
import com.ralbeto.database.KiguSize;
import com.ralbeto.network.models.KiguSizeUpsertRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Push and pull of the kigu size dictionary with the stand-in server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class KiguSizeSyncManagerTest {

    /**
     * Used as the size key on both the server and the local database.
     */
    private static final String BOX_GTIN = "04601234567909";

    private StubEnv env;
    private Context context;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        context = env.context;
    }

    @After
    public void tearDown() throws Exception {
        env.close();
    }

    @Test
    public void sizeOnTheServerIsPulled() throws Exception {
        // A size another device put on the server.
        assertTrue(ApiClient.getApiService().upsertKiguSize(BOX_GTIN,
                new KiguSizeUpsertRequest(6, "Короб кроссовок")).execute().isSuccessful());

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // sync reports once through its listener, and the latch turns that report into a blocking
        // wait.
        new KiguSizeSyncManager(context).sync((success, message) -> {
            ok.set(success);
            done.countDown();
        });
        // The await result is ignored: on timeout ok stays null and the next assert fails.
        done.await(30, TimeUnit.SECONDS);
        // Compared as an object because ok may still be null.
        assertEquals(true, ok.get());
        KiguSize pulled = env.db.kiguSizeDao().getByGtinRaw(BOX_GTIN);
        assertEquals(6, pulled.unitCount);
        assertEquals("Короб кроссовок", pulled.productName);
    }

    @Test
    public void sizeSavedAgainWhileItsPushIsOnTheWayIsKept() throws Exception {
        KiguSizeSyncManager sizes = new KiguSizeSyncManager(context);
        duringPush(done -> sizes.upsertLocal(BOX_GTIN, 6, "Короб", null, done),
                done -> sizes.upsertLocal(BOX_GTIN, 8, "Короб", null, done));
        KiguSize row = env.db.kiguSizeDao().getByGtinRaw(BOX_GTIN);
        assertEquals(8, row.unitCount);
        // dirty must stay set so the 8 is pushed later; the first push finishing must not clear
        // it.
        assertTrue(row.dirty);

        // The same race with a delete first: the later upsert must undo the deletion.
        duringPush(done -> sizes.deleteLocal(BOX_GTIN, null, done),
                done -> sizes.upsertLocal(BOX_GTIN, 10, "Короб", null, done));
        row = env.db.kiguSizeDao().getByGtinRaw(BOX_GTIN);
        assertEquals(10, row.unitCount);
        assertFalse(row.deleted);
        assertTrue(row.dirty);
    }

    /** Starts first; while its push is held at the stand-in, second edits (its own sync is refused). */
    private void duringPush(Consumer<KiguSizeSyncManager.SyncListener> first,
                            Consumer<KiguSizeSyncManager.SyncListener> second) throws Exception {
        // Counts down once for each of the two edits' listener calls.
        CountDownLatch done = new CountDownLatch(2);
        KiguSizeSyncManager.SyncListener listener = (success, message) -> done.countDown();
        synchronized (env.server) {
            first.accept(listener);
            StubEnv.waitUntilARequestIsHeld();
            second.accept(listener);
            // One callback has to arrive while the first push is still held, which is the second
            // edit finishing. Leaving the block releases the held push, which supplies the other
            // count.
            waitUntil(() -> done.getCount() == 1);
        }
        // Fails if the held push has not reported within 30 s.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }
}
