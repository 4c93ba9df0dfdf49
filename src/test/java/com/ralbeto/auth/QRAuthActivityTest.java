package com.ralbeto.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbeto.R;
import com.ralbeto.stubs.StubServer;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The QR screen: a pasted pairing payload is submitted and verified by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class QRAuthActivityTest {

    private StubServer server;
    private QRAuthActivity activity;
    private TextView status;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start(0);
        activity = Robolectric.buildActivity(QRAuthActivity.class).setup().get();
        status = activity.findViewById(R.id.statusText);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void submit(String payload) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.qrInput)).setText(payload);
        activity.findViewById(R.id.submitQrButton).performClick();
        String sending = activity.getString(R.string.sending_to_server_auth);
        for (int i = 0; i < 1000 && sending.contentEquals(status.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void pastedPayloadLinksTheDevice() throws Exception {
        submit(server.pairingPayload());

        assertEquals(activity.getString(R.string.device_linked), status.getText().toString());
        assertTrue(activity.isFinishing());
        PreferencesHelper prefs = new PreferencesHelper(activity);
        assertTrue(prefs.isAuthorized());
        assertFalse(prefs.getDeviceToken().isEmpty());
    }

    @Test
    public void payloadWithoutTokenShowsTheError() throws Exception {
        submit("{\"serverUrl\":\"" + server.baseUrl() + "\",\"userId\":\"" + server.userId() + "\"}");

        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Неверный формат QR кода"));
        assertFalse(activity.isFinishing());
        assertFalse(new PreferencesHelper(activity).isAuthorized());
    }
}
