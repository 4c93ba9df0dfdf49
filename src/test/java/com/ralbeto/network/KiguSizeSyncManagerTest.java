package com.ralbeto.network;

import static org.junit.Assert.assertEquals;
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

/** Pull of the kigu size dictionary from the stand-in server from stubs/. */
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

    @Test
    public void sizeOnTheServerIsPulled() throws Exception {
        // A size another device put on the server.
        assertTrue(ApiClient.getApiService().upsertKiguSize(BOX_GTIN,
                new KiguSizeUpsertRequest(6, "Короб кроссовок")).execute().isSuccessful());

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        new KiguSizeSyncManager(context).sync((success, message) -> {
            ok.set(success);
            done.countDown();
        });
        done.await(30, TimeUnit.SECONDS);
        assertEquals(true, ok.get());
        KiguSize pulled = env.db.kiguSizeDao().getByGtinRaw(BOX_GTIN);
        assertEquals(6, pulled.unitCount);
        assertEquals("Короб кроссовок", pulled.productName);
    }
}
