package com.ralbeto.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralbeto.StubEnv;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.KiguSize;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Push and pull of the kigu size dictionary against the stand-in server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class KiguSizeSyncManagerTest {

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

    private boolean await(java.util.function.Consumer<KiguSizeSyncManager.SyncListener> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        call.accept((success, message) -> {
            ok.set(success);
            done.countDown();
        });
        done.await(30, TimeUnit.SECONDS);
        return Boolean.TRUE.equals(ok.get());
    }

    @Test
    public void localSizeGoesToTheServerAndComesBack() throws Exception {
        KiguSizeSyncManager sync = new KiguSizeSyncManager(context);
        AppDatabase db = AppDatabase.getInstance(context);

        assertEquals(true, await(l -> sync.upsertLocal(BOX_GTIN, 6, "Короб кроссовок", null, l)));
        assertFalse(db.kiguSizeDao().getByGtinRaw(BOX_GTIN).dirty);

        // A device without the row gets it back from the server.
        db.kiguSizeDao().deleteByGtin(BOX_GTIN);
        assertEquals(true, await(sync::sync));
        KiguSize pulled = db.kiguSizeDao().getByGtinRaw(BOX_GTIN);
        assertEquals(6, pulled.unitCount);
        assertEquals("Короб кроссовок", pulled.productName);

        // A local delete removes it on the server, so the next pull does not bring it back.
        assertEquals(true, await(l -> sync.deleteLocal(BOX_GTIN, null, l)));
        assertEquals(true, await(sync::sync));
        assertNull(db.kiguSizeDao().getByGtinRaw(BOX_GTIN));
    }
}
