package com.ralbeto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralbeto.database.AppDatabase;
import com.ralbeto.network.ApiClient;
import com.ralbeto.stubs.StubServer;
import com.ralbeto.utils.PreferencesHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The stand-in server started in-process and the app pointed at it through its own settings. */
public class StubEnv {

    public final StubServer server;
    public final Context context = RuntimeEnvironment.getApplication();
    public final PreferencesHelper prefs = new PreferencesHelper(context);
    public final AppDatabase db = AppDatabase.getInstance(context);

    public StubEnv() throws Exception {
        server = new StubServer();
        server.start(0);
        prefs.setServerUrl(server.baseUrl());
        prefs.setDeviceToken(server.issueDeviceToken("ТСД-тест"));
        prefs.setAuthorized(true);
        ApiClient.setBaseUrl(prefs.getServerUrl());
        ApiClient.setDeviceToken(prefs.getDeviceToken());
    }

    public void close() throws Exception {
        server.stop();
        // The database instance outlives the test.
        db.clearAllTables();
    }

    /** Runs the main looper until the condition holds (worker threads and HTTP calls finish on their own). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * The stand-in answers a request only while it holds its own lock. A test that holds
     * {@code synchronized (env.server)} keeps the requests in flight; this waits until one is.
     */
    public static void waitUntilARequestIsHeld() throws InterruptedException {
        long me = Thread.currentThread().getId();
        waitUntil(() -> Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
                .anyMatch(t -> t.getLockOwnerId() == me));
    }
}
