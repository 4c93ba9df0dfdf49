package com.ralbeto.aggregation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralbeto.network.ApiClient;
import com.ralbeto.stubs.StubServer;
import com.ralbeto.utils.PreferencesHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** Pairs the app with the stand-in server from stubs/ and waits for worker threads and server calls. */
final class StandInSetup {

    private StandInSetup() {}

    static PreferencesHelper pair(Context context, StubServer server) throws Exception {
        mainThreadCallbacks();
        PreferencesHelper prefs = new PreferencesHelper(context);
        prefs.setServerUrl(server.baseUrl());
        prefs.setDeviceToken(server.issueDeviceToken("ТСД-тест"));
        prefs.setAuthorized(true);
        prefs.setSoundEnabled(false);
        prefs.setVibrationEnabled(false);
        ApiClient.setBaseUrl(prefs.getServerUrl());
        ApiClient.setDeviceToken(prefs.getDeviceToken());
        return prefs;
    }

    /**
     * On a device Retrofit calls back on the main thread; on a plain JVM it finds no Android and
     * calls back on OkHttp's threads, where the screens' toasts and views would fail. Point its
     * default callback executor at the main looper, as on a device.
     */
    private static void mainThreadCallbacks() throws Exception {
        Handler main = new Handler(Looper.getMainLooper());
        setCallbackExecutor((Executor) main::post);
    }

    /** Gives Retrofit its JVM default back, for the tests that wait on other threads. */
    static void unpair() throws Exception {
        setCallbackExecutor(null);
        ApiClient.setBaseUrl(null);
    }

    private static void setCallbackExecutor(Executor executor) throws Exception {
        Field f = Class.forName("retrofit2.Platform").getDeclaredField("callbackExecutor");
        Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) uf.get(null);
        unsafe.putObjectVolatile(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), executor);
    }

    /** Runs the main looper until the condition holds; worker threads and the server run meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 20 s");
            Thread.sleep(20);
        }
    }
}
