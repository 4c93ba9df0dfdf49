package com.ralbeto.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.stubs.StubPrinter;
import com.ralbeto.stubs.StubServer;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/** PrintActivity, started directly, printing scanned codes to the stand-in network printer from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private StubPrinter printer;
    private int printerPort;
    private Context context;
    private PreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start(0);
        printer = new StubPrinter(tmp.getRoot().toPath().resolve("printer.out"));
        printerPort = printer.start(0);
        context = RuntimeEnvironment.getApplication();
        prefs = new PreferencesHelper(context);
        prefs.setServerUrl(server.baseUrl());
        prefs.setDeviceToken(server.issueDeviceToken("ТСД-тест"));
        prefs.setPrinterConnectionType("network");
        prefs.setPrinterNetworkIp("127.0.0.1");
        prefs.setPrinterNetworkPort(printerPort);
    }

    @After
    public void tearDown() {
        printer.stop();
        server.stop();
    }

    private PrintActivity open() throws Exception {
        PrintActivity a = Robolectric.buildActivity(PrintActivity.class).setup().get();
        TextView status = a.findViewById(R.id.printerStatusText);
        waitFor(() -> ("127.0.0.1:" + printerPort).equals(status.getText().toString()));
        return a;
    }

    private void scan(String code) {
        context.sendBroadcast(new Intent("com.ralbeto.SCAN").putExtra("barcode_string", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The jobs the printer got, once it has n of them. */
    private String[] jobs(int n) throws Exception {
        waitFor(() -> {
            try { return printer.received().split("PRINT 1,1\r\n", -1).length > n; } catch (Exception e) { return false; }
        });
        return printer.received().split("(?<=PRINT 1,1\r\n)");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void scannedDataMatrixAndEan13ArePrintedWithTheLabelSettings() throws Exception {
        prefs.setPrintLabelWidth(43);
        prefs.setPrintLabelHeight(25);
        PrintActivity a = open();

        scan("0104601234567893215Abc12\u001D91EE06\u001D92" + "A".repeat(44));
        scan("4601234567890");

        String[] jobs = jobs(2);
        assertEquals(2, jobs.length);
        assertTrue(jobs[0], jobs[0].startsWith("SIZE 43 mm, 25 mm\r\nGAP 2 mm, 0 mm\r\nDIRECTION 1,0\r\nCLS\r\nBAR 10,10,6,6\r\n"));
        assertTrue(jobs[0], jobs[0].contains("TEXT 10,242,\"1\",0,1,1,\"0104601234567893215Abc12\"\r\n"));
        assertEquals("SIZE 43 mm, 25 mm\r\nGAP 2 mm, 0 mm\r\nDIRECTION 1,0\r\nCLS\r\n"
                + "BARCODE 10,10,\"EAN13\",80,1,0,2,4,\"4601234567890\"\r\nPRINT 1,1\r\n", jobs[1]);
        assertEquals("Напечатано: 2", ((TextView) a.findViewById(R.id.printCountText)).getText().toString());
    }

    @Test
    public void reprintFromARowPrintsTheSameLabelAgain() throws Exception {
        PrintActivity a = open();
        scan("4601234567890");
        jobs(1);

        RecyclerView rv = a.findViewById(R.id.printedCodesRecyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(0).findViewById(R.id.reprintButton).performClick();

        String[] jobs = jobs(2);
        assertEquals(jobs[0], jobs[1]);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
    }

    @Test
    public void statusCheckRefusesACodeWhoseStatusIsNotAllowed() throws Exception {
        prefs.setPrintCheckStatus(true);
        prefs.setPrintOnlyIfStatus(true);
        prefs.setPrintAllowedStatuses(Collections.singleton("INTRODUCED"));
        PrintActivity a = open();

        scan("010460123456789321EMIT000000001");   // EMITTED in the stand-in's catalogue
        scan("010460123456791621INTR000000001");   // INTRODUCED

        String[] jobs = jobs(1);
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.printedCodesRecyclerView)).getAdapter().getItemCount() == 2);
        assertEquals(1, jobs.length);
        assertTrue(jobs[0], jobs[0].contains("\"010460123456791621INTR000000001\""));
        assertEquals("Напечатано: 1", ((TextView) a.findViewById(R.id.printCountText)).getText().toString());
    }

    @Test
    public void networkTestLabelEndsItsBitmapBeforeTheNextCommand() throws Exception {
        PrintActivity a = open();

        shadowOf(a).clickMenuItem(R.id.action_test_print);

        String job = jobs(1)[0];
        assertTrue(job, job.contains("BITMAP 10,100,2,16,0," + "\u00FF".repeat(32) + "\r\nTEXT 40,105,"));
    }
}
