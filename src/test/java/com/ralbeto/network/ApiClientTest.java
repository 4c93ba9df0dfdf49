/*
 * Checks two behaviours of ApiClient. The first test sends getDeviceInfo with a device token the
 * StubServer never issued: the 401 response must fire a registered AuthLostListener, turn
 * authorization off and blank the stored device token. The second test collects java.util.logging
 * output from the OkHttpClient logger during a successful call and requires that a text from the
 * response body does not appear in it.
 */
package com.ralbeto.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralbeto.StubEnv;
import com.ralbeto.stubs.StubServer;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void a401LogsTheDeviceOut() throws Exception {
        StubServer server = new StubServer();
        server.start(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            PreferencesHelper prefs = new PreferencesHelper(context);
            prefs.setAuthorized(true);
            prefs.setDeviceToken("token-the-server-forgot");
            AtomicBoolean lost = new AtomicBoolean();
            ApiClient.AuthLostListener listener = () -> lost.set(true);
            // ApiClient keeps its listeners statically, so this one is removed right after the
            // request so it does not stay registered beyond this test.
            ApiClient.addAuthLostListener(listener);
            ApiClient.init(context);
            ApiClient.setBaseUrl(server.baseUrl());
            // The token is sent exactly as stored in preferences, so the server rejects it.
            ApiClient.setDeviceToken(prefs.getDeviceToken());

            int code = ApiClient.getApiService().getDeviceInfo().execute().code();
            ApiClient.removeAuthLostListener(listener);

            assertEquals(401, code);
            assertTrue(lost.get());
            assertFalse(prefs.isAuthorized());
            // The cleared token is read back as an empty string.
            assertEquals("", prefs.getDeviceToken());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aReleaseBuildLogsNoBodies() throws Exception {
        StubEnv env = new StubEnv();
        StringBuilder logged = new StringBuilder();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { logged.append(r.getMessage()).append('\n'); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // The handler collects every message published to the logger named after OkHttpClient.
        Logger okhttp = Logger.getLogger(OkHttpClient.class.getName());
        okhttp.addHandler(handler);
        try {
            assertTrue(ApiClient.getApiService().getDeviceInfo().execute().isSuccessful());
            // The collected log is the assert message, so a failure shows what was written.
            assertFalse(logged.toString(), logged.toString().contains("ТСД-тест"));
        } finally {
            // The handler is removed in finally so it is detached even when an assert fails.
            okhttp.removeHandler(handler);
            env.close();
        }
    }
}
