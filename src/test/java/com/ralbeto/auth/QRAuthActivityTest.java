/*
 * Exercises QRAuthActivity by typing or injecting a pairing payload, pressing the submit button
 * and waiting until statusText no longer shows the sending message. Each test then reads the
 * status text, whether the activity is finishing, and what StubEnv's preferences hold. setUp
 * clears the preferences before building the activity, so every test starts unpaired. The retry
 * test first delivers a scan result while there is no active network, then restores the network
 * and resubmits.
 */
package com.ralbeto.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbeto.R;
import com.ralbeto.StubEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The QR screen: a pasted pairing payload is submitted and verified by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class QRAuthActivityTest {

    private StubEnv env;
    private QRAuthActivity activity;
    private TextView status;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        // Clearing has to happen before the activity is built, so that it starts with no saved
        // authorization or tokens.
        env.prefs.clear();
        activity = Robolectric.buildActivity(QRAuthActivity.class).setup().get();
        status = activity.findViewById(R.id.statusText);
    }

    @After
    public void tearDown() throws Exception {
        env.close();
    }

    private void submit(String payload) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.qrInput)).setText(payload);
        pressSubmit();
    }

    /**
     * The status leaving the sending text is the only completion signal used. If the status was
     * never set to that text, the condition is already true when the wait begins.
     */
    private void pressSubmit() throws InterruptedException {
        activity.findViewById(R.id.submitQrButton).performClick();
        String sending = activity.getString(R.string.sending_to_server_auth);
        StubEnv.waitUntil(() -> !sending.contentEquals(status.getText()));
    }

    @Test
    public void pastedPayloadLinksTheDevice() throws Exception {
        submit(env.server.pairingPayload());

        assertEquals(activity.getString(R.string.device_linked), status.getText().toString());
        assertTrue(activity.isFinishing());
        assertTrue(env.prefs.isAuthorized());
        assertFalse(env.prefs.getDeviceToken().isEmpty());
    }

    @Test
    public void payloadWithoutTokenShowsTheError() throws Exception {
        // A JSON payload with serverUrl and userId but no token field, which must fail with the
        // format error and leave the screen open.
        submit("{\"serverUrl\":\"" + env.server.baseUrl() + "\",\"userId\":\"" + env.server.userId() + "\"}");

        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Неверный формат QR кода"));
        assertFalse(activity.isFinishing());
        assertFalse(env.prefs.isAuthorized());
    }

    @Test
    public void retryAfterAFailedScanSendsTheScanNotItsBase64() throws Exception {
        // Keeps the real network info so it can be put back after the offline attempt.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Delivers the scan as an activity result, with request code 3002 and a scanResult extra,
        // while no network is active. The device must stay unpaired.
        activity.onActivityResult(3002, Activity.RESULT_OK,
                new Intent().putExtra("scanResult", env.server.pairingPayload()));
        assertFalse(env.prefs.isAuthorized());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Resubmits without typing anything, so linking succeeds only if the failed scan left its
        // payload in a form the retry can send.
        pressSubmit();
        assertEquals(activity.getString(R.string.device_linked), status.getText().toString());
    }
}
