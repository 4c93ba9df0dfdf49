package com.ralbeto.print;

import static com.ralbeto.StubEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.StubEnv;
import com.ralbeto.stubs.StubPrinter;
import com.ralbeto.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** PrintActivity, started directly, printing scanned codes to the stand-in network printer from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private StubEnv env;
    private StubPrinter printer;
    private int printerPort;
    private Context context;
    private PreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        env = new StubEnv();
        // The printer's output goes to a file in the rule's temporary folder, which JUnit removes
        // after each test.
        printer = new StubPrinter(tmp.getRoot().toPath().resolve("printer.out"));
        printerPort = printer.start(0);
        context = env.context;
        prefs = env.prefs;
        prefs.setPrinterConnectionType("network");
        prefs.setPrinterNetworkIp("127.0.0.1");
        prefs.setPrinterNetworkPort(printerPort);
    }

    @After
    public void tearDown() throws Exception {
        printer.stop();
        env.close();
    }

    private PrintActivity open() throws Exception {
        PrintActivity a = Robolectric.buildActivity(PrintActivity.class).setup().get();
        TextView status = a.findViewById(R.id.printerStatusText);
        // The status showing the configured address and port is taken as the screen being ready to
        // print.
        waitUntil(() -> ("127.0.0.1:" + printerPort).equals(status.getText().toString()));
        return a;
    }

    private void scan(String code) {
        context.sendBroadcast(new Intent("com.ralbeto.SCAN").putExtra("barcode_string", code));
        // Idling the main looper lets the registered receiver handle the broadcast before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The jobs the printer got, once it has n of them. */
    private String[] jobs(int n) throws Exception {
        waitUntil(() -> {
            // With limit -1 the trailing piece is kept, so n PRINT 1,1 lines give n+1 pieces; for
            // example, two jobs split into three pieces, so more than n pieces means at least n
            // jobs. An exception while reading counts as not ready.
            try { return printer.received().split("PRINT 1,1\r\n", -1).length > n; } catch (Exception e) { return false; }
        });
        // The lookbehind split keeps each PRINT 1,1 line at the end of its own job. String.split
        // drops the trailing empty string, so two jobs give a length of 2.
        return printer.received().split("(?<=PRINT 1,1\r\n)");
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
        // The first job must begin with the 43 by 25 mm size from the preferences followed by the
        // BAR line; the EAN-13 job is compared in full.
        assertTrue(jobs[0], jobs[0].startsWith("SIZE 43 mm, 25 mm\r\nGAP 2 mm, 0 mm\r\nDIRECTION 1,0\r\nCLS\r\nBAR 10,10,6,6\r\n"));
        assertTrue(jobs[0], jobs[0].contains("TEXT 10,242,\"1\",0,1,1,\"0104601234567893215Abc12\"\r\n"));
        assertEquals("SIZE 43 mm, 25 mm\r\nGAP 2 mm, 0 mm\r\nDIRECTION 1,0\r\nCLS\r\n"
                + "BARCODE 10,10,\"EAN13\",80,1,0,2,4,\"4601234567890\"\r\nPRINT 1,1\r\n", jobs[1]);
        // Each printed label adds one to the count shown.
        assertEquals("Напечатано: 2", ((TextView) a.findViewById(R.id.printCountText)).getText().toString());
    }

    @Test
    public void reprintFromARowPrintsTheSameLabelAgain() throws Exception {
        PrintActivity a = open();
        scan("4601234567890");
        jobs(1);

        RecyclerView rv = a.findViewById(R.id.printedCodesRecyclerView);
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        // The list is measured and laid out by hand at 480 by 800 so that child 0 exists and its
        // reprint button can be clicked.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(0).findViewById(R.id.reprintButton).performClick();

        String[] jobs = jobs(2);
        // The reprint must match the first job exactly, and it also adds a second row to the list.
        assertEquals(jobs[0], jobs[1]);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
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
        // Both scans end up in the list, but only one job reaches the printer.
        waitUntil(() -> ((RecyclerView) a.findViewById(R.id.printedCodesRecyclerView)).getAdapter().getItemCount() == 2);
        assertEquals(1, jobs.length);
        assertTrue(jobs[0], jobs[0].contains("\"010460123456791621INTR000000001\""));
        assertEquals("Напечатано: 1", ((TextView) a.findViewById(R.id.printCountText)).getText().toString());
    }

    @Test
    public void networkTestLabelEndsItsBitmapBeforeTheNextCommand() throws Exception {
        PrintActivity a = open();

        shadowOf(a).clickMenuItem(R.id.action_test_print);

        String job = jobs(1)[0];
        // Requires the 32 bitmap data bytes to be followed immediately by CRLF and the next TEXT
        // command.
        assertTrue(job, job.contains("BITMAP 10,100,2,16,0," + "\u00FF".repeat(32) + "\r\nTEXT 40,105,"));
    }
}
