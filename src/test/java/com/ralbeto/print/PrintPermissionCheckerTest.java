/*
 * Checks that a remote refusal replaces a print permission already cached in PreferencesHelper.
 * The test points ApiClient at a running StubServer with a freshly issued device token, then calls
 * checkRemote. It pumps the main looper until the callback reports a result. It then expects
 * NO_PERMISSION both from the callback and from checkLocal, so the remote answer must also have
 * been written to local state.
 */
package com.ralbeto.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralbeto.network.ApiClient;
import com.ralbeto.stubs.StubServer;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The print licence gate against the stand-in server, which always refuses it. */
@RunWith(RobolectricTestRunner.class)
public class PrintPermissionCheckerTest {

    /**
     * Created with each test instance and stopped in tearDown after the test, so every test gets
     * its own server.
     */
    private final StubServer server = new StubServer();

    public PrintPermissionCheckerTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void serverRefusalOverridesACachedPermission() throws Exception {
        // Started before baseUrl is read or a token is issued, since both come from the running
        // server.
        server.start(0);
        Context context = RuntimeEnvironment.getApplication();
        PreferencesHelper prefs = new PreferencesHelper(context);
        // The cached grant is set to true so that the final checkLocal assertion can only pass if
        // the remote refusal overwrote it.
        prefs.setPrintPermission(true);
        ApiClient.setBaseUrl(server.baseUrl());
        ApiClient.setDeviceToken(server.issueDeviceToken("ТСД-тест"));
        PrintPermissionChecker checker = new PrintPermissionChecker(context);

        AtomicReference<PrintPermissionChecker.Result> result = new AtomicReference<>();
        checker.checkRemote((r, message) -> result.set(r));
        // Polls at most 500 times with 20 ms sleeps, about 10 seconds in all, idling the main
        // looper each round so a callback posted there gets delivered. If it never arrives, result
        // stays null and the first assertion fails.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(PrintPermissionChecker.Result.NO_PERMISSION, result.get());
        assertEquals(PrintPermissionChecker.Result.NO_PERMISSION, checker.checkLocal());
    }
}
