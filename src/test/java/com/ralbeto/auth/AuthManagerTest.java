/*
 * Pairs a device through AuthManager.parseAndSaveQR against a StubServer and checks what is left
 * in PreferencesHelper afterwards. setUp starts the server and initialises ApiClient with the
 * application context before each test. The pair helper turns the asynchronous AuthCallback into a
 * return value by idling the main looper until onSuccess or onError has stored a result.
 */
package com.ralbeto.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralbeto.network.ApiClient;
import com.ralbeto.stubs.StubServer;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Pairing through AuthManager against the stand-in server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start(0);
        context = RuntimeEnvironment.getApplication();
        ApiClient.init(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** "ok" on success, else the error text the QR screen shows. */
    private String pair(String qr) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        AuthManager.parseAndSaveQR(context, qr, new AuthManager.AuthCallback() {
            @Override public void onSuccess() { result.set("ok"); }
            @Override public void onError(String error) { result.set(error); }
        });
        // Gives up after 1000 rounds of idling plus a 20 ms sleep, about 20 s, and then returns
        // null if neither callback ran.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    @Test
    public void qrTheServerDidNotIssueIsRefusedWithItsMessage() throws Exception {
        // A URL QR with token and userId query parameters, where the token value "forged" was
        // never issued by the server.
        String qr = server.baseUrl() + "?token=forged&userId=" + server.userId();

        String error = pair(qr);

        // The error is passed as the assert message so a mismatch shows the actual text.
        assertTrue(error, error.startsWith("QR-код недействителен"));
        PreferencesHelper prefs = new PreferencesHelper(context);
        assertFalse(prefs.isAuthorized());
        // Even though the server refused the token, the one from the QR is stored, while
        // authorization stays off and no device token is saved.
        assertEquals("forged", prefs.getAuthToken());
        assertEquals("", prefs.getDeviceToken());
    }
}
