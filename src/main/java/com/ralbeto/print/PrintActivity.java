/*
 * Takes codes from the hardware scanner, from the clipboard scanner on scanner-terminal devices,
 * or from the camera, and prints each one as a barcode. The printer is chosen by connType: USB,
 * network or Bluetooth. Every connect, disconnect, test print and print job runs on printExecutor,
 * one at a time, in the order queued. Results return to the UI thread through runOnUiThread to
 * update the status line, the printed-codes list and toasts. Before a fresh scan is printed, its
 * status can be fetched from the server and compared with the allowed statuses in preferences.
 * Print settings and the saved printer live in PreferencesHelper and are pushed to all three
 * helpers.
 */
package com.ralbeto.print;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.CheckCodesRequest;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.CameraScanActivity;
import com.ralbeto.scanner.ClipboardScanHelper;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.utils.KizValidator;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * Печать этикеток: отсканированный код печатается на подключённом принтере (USB, сеть или
 * Bluetooth) командами TSPL. Задания идут по одному через единственный фоновый поток.
 */
public class PrintActivity extends AppCompatActivity implements UsbPrinterHelper.PrinterConnectionListener {

    /**
     * These request codes tell apart the camera permission, single and batch camera scans, and the
     * Bluetooth permission in the result callbacks.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 5001;
    private static final int REQUEST_CAMERA_SCAN = 5002;
    private static final int REQUEST_CAMERA_BATCH_SCAN = 5003;
    private static final int REQUEST_BT_PERMISSION = 5004;

    /** Статусы, из которых выбираются разрешённые для печати, и их подписи. */
    private static final String[] STATUSES = {"INTRODUCED", "INTRODUCED_RETURNED", "DISAGGREGATED",
            "DISAGGREGATION", "RETIRED", "EXPIRY", "WITHDRAWN", "APPLIED", "APPLIED_NOT_PAID", "EMITTED",
            "WRITTEN_OFF", "PRODUCT_RECALL", "COMPLAINTS", "QA_SAMPLES", "DEFECT"};
    /**
     * Same order and length as STATUSES: entry i is the label shown for STATUSES[i] in
     * showStatusCheckDialog.
     */
    private static final int[] STATUS_LABELS = {R.string.status_introduced, R.string.status_introduced_returned,
            R.string.status_disaggregated, R.string.status_disaggregation, R.string.status_retired,
            R.string.status_expiry, R.string.status_withdrawn, R.string.status_applied,
            R.string.status_applied_not_paid, R.string.status_emitted, R.string.status_written_off,
            R.string.status_product_recall, R.string.status_complaints, R.string.status_qa_samples,
            R.string.status_defect};

    private PreferencesHelper prefs;
    /**
     * One settings object is shared by all three helpers; applySettings refills it from
     * preferences and hands it to each helper.
     */
    private final UsbPrinterHelper.PrintSettings settings = new UsbPrinterHelper.PrintSettings();
    private UsbPrinterHelper usbHelper;
    private final NetworkPrinterHelper netHelper = new NetworkPrinterHelper();
    private final BluetoothPrinterHelper btHelper = new BluetoothPrinterHelper();
    /**
     * Selects the helper for status, printing and test prints: "network" and "bluetooth" pick
     * their own helpers, and any other string is treated as USB.
     */
    private String connType;
    /**
     * Device name reported by the USB helper through onConnected, shown in the status line.
     */
    private String usbName;
    /**
     * A single worker thread means print jobs, connects and disconnects never overlap, and each
     * waits for everything queued before it.
     */
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();

    private ImageView printerStatusDot;
    private TextView printerStatusText;
    private TextView printCountText;
    private TextView emptyPrintText;
    private PrintedCodesAdapter adapter;

    private HardwareScannerHelper hwScanner;
    private ClipboardScanHelper clipboardScanner;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        setTitle(R.string.print_title);
        // The logger is set up first, so log calls from the printer helpers created below reach
        // the file.
        FileLogger.init(this);

        prefs = new PreferencesHelper(this);
        connType = prefs.getPrinterConnectionType();
        // The listener and receiver are registered before reconnectSavedPrinter runs, so events
        // from the first USB connect attempt reach this activity.
        usbHelper = new UsbPrinterHelper(this);
        usbHelper.setConnectionListener(this);
        usbHelper.registerReceiver();
        applySettings();

        printerStatusDot = findViewById(R.id.printerStatusDot);
        printerStatusText = findViewById(R.id.printerStatusText);
        printCountText = findViewById(R.id.printCountText);
        emptyPrintText = findViewById(R.id.emptyPrintText);
        RecyclerView recyclerView = findViewById(R.id.printedCodesRecyclerView);
        adapter = new PrintedCodesAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Перепечать идёт без повторной проверки статуса.
        adapter.setOnReprintListener((code, type) -> printCode(code, type, false));

        findViewById(R.id.scanAndPrintButton).setOnClickListener(v -> startCameraScan());
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        // Scanner callbacks may arrive off the UI thread, hence runOnUiThread. fromCamera is
        // false, so the KIZ validation can apply.
        hwScanner = new HardwareScannerHelper(this, code -> runOnUiThread(() -> processScannedCode(code, false)));
        // The clipboard scanner is created only on devices that look like scanner terminals.
        // Elsewhere it stays null, which is why onResume and onPause check it.
        if (HardwareScannerHelper.isLikelyTsdDevice(this)) {
            clipboardScanner = new ClipboardScanHelper(this, code -> runOnUiThread(() -> processScannedCode(code, false)));
        }

        updatePrintCount();
        updatePrinterStatus();
        reconnectSavedPrinter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanners listen only while the screen is in front; onPause undoes both.
        hwScanner.register();
        if (clipboardScanner != null) clipboardScanner.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hwScanner.unregister();
        if (clipboardScanner != null) clipboardScanner.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        usbHelper.unregisterReceiver();
        // Отключение идёт после уже поставленных заданий печати.
        printExecutor.execute(() -> {
            usbHelper.disconnect();
            netHelper.disconnect();
            btHelper.disconnect();
        });
        // shutdown lets the queued jobs, the disconnect task included, finish, and then ends the
        // worker thread.
        printExecutor.shutdown();
    }

    // ---------------------------------------------------------------- printer

    private void applySettings() {
        // Copies every print preference into the shared settings object; the three helpers receive
        // the same object.
        settings.labelWidth = prefs.getPrintLabelWidth();
        settings.labelHeight = prefs.getPrintLabelHeight();
        settings.gap = prefs.getPrintGap();
        settings.offsetX = prefs.getPrintOffsetX();
        settings.offsetY = prefs.getPrintOffsetY();
        settings.barcodeHeight = prefs.getPrintBarcodeHeight();
        settings.barcodeWidth = prefs.getPrintBarcodeWidth();
        settings.dmatrixScale = prefs.getPrintDmatrixScale();
        settings.showText = prefs.getPrintShowText();
        usbHelper.setSettings(settings);
        netHelper.setSettings(settings);
        btHelper.setSettings(settings);
    }

    private boolean isPrinterConnected() {
        switch (connType) {
            case "network": return netHelper.isConnected();
            case "bluetooth": return btHelper.isConnected();
            default: return usbHelper.isConnected();
        }
    }

    /**
     * Returns the chosen helper's result, picked by connType at the moment the job runs.
     */
    private boolean printOn(String code, String type) {
        switch (connType) {
            case "network": return netHelper.printBarcode(code, type);
            case "bluetooth": return btHelper.printBarcode(code, type);
            default: return usbHelper.printBarcode(code, type);
        }
    }

    /**
     * Shows a red dot with "not connected", or a green dot with the network address, the Bluetooth
     * device name or the USB device name, depending on connType.
     */
    private void updatePrinterStatus() {
        boolean connected = isPrinterConnected();
        printerStatusDot.setImageResource(connected ? R.drawable.status_dot_green : R.drawable.status_dot_red);
        if (!connected) {
            printerStatusText.setText(R.string.printer_not_connected);
        } else if ("network".equals(connType)) {
            printerStatusText.setText(netHelper.getPrinterAddress());
        } else if ("bluetooth".equals(connType)) {
            printerStatusText.setText(btHelper.getDeviceName());
        } else {
            printerStatusText.setText(usbName);
        }
    }

    /**
     * Called once from onCreate, this reconnects silently (showErrors false) to the printer saved
     * for the current connType. Network needs a saved IP; Bluetooth needs a saved address and the
     * connect permission.
     */
    private void reconnectSavedPrinter() {
        if ("network".equals(connType) && !prefs.getPrinterNetworkIp().isEmpty()) {
            connectNetwork(prefs.getPrinterNetworkIp(), prefs.getPrinterNetworkPort(), false);
        } else if ("bluetooth".equals(connType) && !prefs.getPrinterBluetoothAddress().isEmpty()
                && hasBluetoothPermission()) {
            connectBluetooth(prefs.getPrinterBluetoothAddress(), prefs.getPrinterBluetoothName(), false);
        } else if ("usb".equals(connType)) {
            // Без найденного принтера USB молчит: сообщение только при подключении из меню.
            UsbDevice device = usbHelper.findPrinter();
            if (device != null) usbHelper.connect(device);
        }
    }

    /**
     * All three disconnects run on the print thread after any queued jobs, then the status line is
     * refreshed. connType is left unchanged.
     */
    private void disconnectAll() {
        printExecutor.execute(() -> {
            usbHelper.disconnect();
            netHelper.disconnect();
            btHelper.disconnect();
            runOnUiThread(this::updatePrinterStatus);
        });
    }

    /**
     * The connect runs on the print thread, and only a successful one saves the type, IP and port,
     * so a failed attempt keeps the previously saved printer. Errors are toasted only when
     * showErrors is set, but the status is refreshed either way.
     */
    private void connectNetwork(String ip, int port, boolean showErrors) {
        printExecutor.execute(() -> {
            try {
                netHelper.connect(ip, port);
                runOnUiThread(() -> {
                    // connType and the preferences are changed on the UI thread, where the rest of
                    // the activity reads them.
                    connType = "network";
                    prefs.setPrinterConnectionType("network");
                    prefs.setPrinterNetworkIp(ip);
                    prefs.setPrinterNetworkPort(port);
                    updatePrinterStatus();
                });
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    if (showErrors) Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    updatePrinterStatus();
                });
            }
        });
    }

    /**
     * Same flow as connectNetwork, for a bonded device address; the name is saved only so the
     * status line can show it.
     */
    private void connectBluetooth(String address, String name, boolean showErrors) {
        printExecutor.execute(() -> {
            try {
                btHelper.connect(address);
                runOnUiThread(() -> {
                    connType = "bluetooth";
                    prefs.setPrinterConnectionType("bluetooth");
                    prefs.setPrinterBluetoothAddress(address);
                    prefs.setPrinterBluetoothName(name);
                    updatePrinterStatus();
                });
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    if (showErrors) Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    updatePrinterStatus();
                });
            }
        });
    }

    /**
     * USB helper callback: any USB connection switches connType to "usb" and saves it, whatever
     * type was active before.
     */
    @Override
    public void onConnected(String deviceName) {
        usbName = deviceName;
        connType = "usb";
        prefs.setPrinterConnectionType("usb");
        updatePrinterStatus();
    }

    @Override
    public void onDisconnected() {
        updatePrinterStatus();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        updatePrinterStatus();
    }

    /**
     * No action is taken here when the USB helper asks for device permission.
     */
    @Override
    public void onPermissionRequired(UsbDevice device) {
    }

    // ---------------------------------------------------------------- scanning and printing

    private void processScannedCode(String raw, boolean fromCamera) {
        // Camera codes skip the KIZ check. Hardware and clipboard codes are checked only when KIZ
        // validation is on in preferences; an invalid one is dropped with a toast.
        String code = raw.trim();
        // trim() strips a leading GS (FNC1); the KIZ check gets it back.
        if (!fromCamera && prefs.isKizValidationEnabled()
                && !KizValidator.isValidOrNotKiz((raw.startsWith("\u001D") ? "\u001D" : "") + code, true)) {
            Toast.makeText(this, getString(R.string.print_skip_invalid_kiz), Toast.LENGTH_SHORT).show();
            return;
        }
        // Ведущий 0xE8 (FNC1) не входит в данные кода: с ним DataMatrix не строится.
        if (code.startsWith("\u00E8")) code = code.substring(1);
        // A code that was only whitespace, or only the 0xE8 prefix, is dropped without a message.
        if (code.isEmpty()) return;
        // checkStatus is true here, so a fresh scan may be checked against the server; reprints
        // never are.
        printCode(code, detectType(code), true);
    }

    /**
     * Picks the barcode type from the code's shape, and the first match wins. A code that looks
     * like KIZ, contains GS, or is longer than 30 characters gets DataMatrix. Otherwise exactly
     * 13, 8 or 12 digits give EAN-13, EAN-8 or UPC-A, and anything else gives Code128. For
     * example, any 31-character string becomes DataMatrix whatever its content, and a 13-digit
     * string that KizValidator does not take for KIZ becomes EAN-13.
     */
    static String detectType(String code) {
        if (KizValidator.looksLikeKiz(code) || code.indexOf('\u001D') >= 0 || code.length() > 30) {
            return "DataMatrix";
        }
        if (code.matches("\\d{13}")) return "EAN-13";
        if (code.matches("\\d{8}")) return "EAN-8";
        if (code.matches("\\d{12}")) return "UPC-A";
        return "Code128";
    }

    /**
     * The whole job runs on the print thread: an optional status lookup, the refusal decision,
     * then printing. The outcome is added to the list and shown in a toast on the UI thread.
     */
    private void printCode(String code, String type, boolean checkStatus) {
        printExecutor.execute(() -> {
            // The lookup runs only when the caller asks for it and the "check status" preference
            // is on.
            boolean check = checkStatus && prefs.getPrintCheckStatus();
            CheckCodesResponse.CodeInfo info = check ? fetchCodeInfo(code) : null;
            String status = info != null ? info.status : null;
            // A refusal needs the check to have run and "print only if status" to be on. Then a
            // missing status (the lookup failed or the server did not know the code) or a status
            // outside the allowed set blocks printing. With the check on but the restriction off,
            // the status is fetched only to show it in the list.
            boolean refused = check && prefs.getPrintOnlyIfStatus()
                    && (status == null || !prefs.getPrintAllowedStatuses().contains(status));
            // Short-circuit: a refused code never reaches the printer, and ok stays false.
            boolean ok = !refused && printOn(code, type);
            // Read after the attempt, so the message can tell a print error on a connected printer
            // apart from a missing printer.
            boolean connected = isPrinterConnected();
            runOnUiThread(() -> {
                // Every attempt gets a row with its ok flag, refused and failed ones included;
                // only successful rows count toward the printed total.
                adapter.addItem(new PrintedCodesAdapter.PrintedCode(code, type, ok));
                // Runs after addItem so the row already exists; the row is matched by code.
                if (info != null) adapter.updateItemInfo(code, info.status, info.productName, info.gtin);
                updatePrintCount();
                // Message order: the refusal reason first, then "sent", then "print error" if the
                // printer is still connected, otherwise "not connected".
                String msg = refused ? (status == null ? getString(R.string.not_found_on_server)
                        : "Статус «" + status + "» не разрешён для печати")
                        : getString(ok ? R.string.sent_to_print
                                : connected ? R.string.print_error : R.string.printer_not_connected);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            });
        });
    }

    /** Статус кода с сервера (tsd/check-codes); null при ошибке. Вызывается в фоновом потоке. */
    private CheckCodesResponse.CodeInfo fetchCodeInfo(String code) {
        // Runs synchronously on the print thread. The base URL and device token are set only when
        // non-empty; otherwise whatever ApiClient already holds is used.
        try {
            if (!prefs.getServerUrl().isEmpty()) ApiClient.setBaseUrl(prefs.getServerUrl());
            if (!prefs.getDeviceToken().isEmpty()) ApiClient.setDeviceToken(prefs.getDeviceToken());
            Response<CheckCodesResponse> response = ApiClient.getApiService()
                    .checkCodes(new CheckCodesRequest(Arrays.asList(code), null)).execute();
            CheckCodesResponse body = response.body();
            if (response.isSuccessful() && body != null && body.success
                    && body.codes != null && !body.codes.isEmpty()) {
                // Only the first entry is used, since the request carried a single code. An
                // unsuccessful reply, success false or an empty list yields null, and so does any
                // exception, after it is logged.
                return body.codes.get(0);
            }
        } catch (Exception e) {
            FileLogger.error("check-codes failed", e);
        }
        return null;
    }

    private void updatePrintCount() {
        // The count covers successful prints only, while the empty message follows the total
        // number of rows.
        printCountText.setText("Напечатано: " + adapter.getSuccessCount());
        emptyPrintText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Camera scanning must be enabled in preferences. Without the camera permission it asks for
     * it, and onRequestPermissionsResult launches the scanner once it is granted.
     */
    private void startCameraScan() {
        if (!prefs.isCameraScanningEnabled()) {
            Toast.makeText(this, getString(R.string.camera_scan_disabled), Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
            return;
        }
        launchCameraScanner();
    }

    /**
     * Batch mode is read from preferences at launch. The request code tells onActivityResult
     * whether to read a single "scanResult" or the "batchResults" array.
     */
    private void launchCameraScanner() {
        Intent intent = new Intent(this, CameraScanActivity.class);
        intent.putExtra("qrOnly", false);
        intent.putExtra("prompt", getString(R.string.scan_code_prompt_short));
        if (prefs.isCameraBatchMode()) {
            intent.putExtra("batchMode", true);
            startActivityForResult(intent, REQUEST_CAMERA_BATCH_SCAN);
        } else {
            startActivityForResult(intent, REQUEST_CAMERA_SCAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_CAMERA_SCAN) {
            String code = data.getStringExtra("scanResult");
            // fromCamera is true, so camera codes bypass the KIZ validation.
            if (code != null && !code.trim().isEmpty()) processScannedCode(code, true);
        } else if (requestCode == REQUEST_CAMERA_BATCH_SCAN) {
            String[] codes = data.getStringArrayExtra("batchResults");
            if (codes == null) return;
            // Batch codes are queued one by one, so they print in scan order on the single print
            // thread; blank entries are skipped.
            for (String c : codes) {
                if (c != null && !c.trim().isEmpty()) processScannedCode(c, true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request does nothing. Checking grantResults[0] is enough because
        // each request asks for one permission.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == REQUEST_CAMERA_PERMISSION) launchCameraScanner();
        else if (requestCode == REQUEST_BT_PERMISSION) showBluetoothDevices();
    }

    // ---------------------------------------------------------------- menu and dialogs

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_print_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_printer_connect) {
            showConnectDialog();
        } else if (id == R.id.action_test_print) {
            // The test print is queued behind any pending jobs, and every false result, whatever
            // its cause, is reported as "not connected".
            printExecutor.execute(() -> {
                boolean ok;
                switch (connType) {
                    case "network": ok = netHelper.printTest(); break;
                    case "bluetooth": ok = btHelper.printTest(); break;
                    default: ok = usbHelper.printTest();
                }
                runOnUiThread(() -> Toast.makeText(this, getString(ok ? R.string.sent_to_print
                        : R.string.printer_not_connected), Toast.LENGTH_SHORT).show());
            });
        } else if (id == R.id.action_print_settings) {
            showSettingsDialog();
        } else if (id == R.id.action_status_check) {
            showStatusCheckDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showConnectDialog() {
        // The click handler relies on this order: 0 is USB, 1 network, 2 Bluetooth, and 3, present
        // only while connected, is disconnect.
        List<String> items = new ArrayList<>(Arrays.asList("USB", "Сеть (IP:порт)", "Bluetooth"));
        boolean connected = isPrinterConnected();
        if (connected) items.add(getString(R.string.disconnect_printer));
        new AlertDialog.Builder(this)
                .setTitle(R.string.connect_printer)
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    if (which == 0) {
                        // The USB connect is started on the UI thread rather than the print
                        // executor; its outcome arrives through the listener callbacks.
                        usbHelper.connect(usbHelper.findPrinter());
                    } else if (which == 1) {
                        showNetworkDialog();
                    } else if (which == 2) {
                        if (hasBluetoothPermission()) {
                            showBluetoothDevices();
                        } else {
                            // Once the permission is granted, onRequestPermissionsResult opens the
                            // device list.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BT_PERMISSION);
                        }
                    } else {
                        disconnectAll();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showNetworkDialog() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("192.168.1.100:9100");
        if (!prefs.getPrinterNetworkIp().isEmpty()) {
            input.setText(prefs.getPrinterNetworkIp() + ":" + prefs.getPrinterNetworkPort());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.connect_printer)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String text = input.getText().toString().trim();
                    // The text is split at the last colon: "host:6101" gives ip "host" and port
                    // 6101. With no colon, a colon in first position, or a non-numeric port such
                    // as "host:abc", the port stays 9100.
                    int colon = text.lastIndexOf(':');
                    String ip = colon > 0 ? text.substring(0, colon) : text;
                    int port = 9100;
                    try {
                        if (colon > 0) port = Integer.parseInt(text.substring(colon + 1));
                    } catch (NumberFormatException ignored) {}
                    // An empty host is ignored without a message.
                    if (!ip.isEmpty()) connectNetwork(ip, port, true);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Below Build.VERSION_CODES.S, BLUETOOTH_CONNECT is not a runtime permission, so it counts as
     * granted.
     */
    private boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lists only bonded devices, each as name and address on two lines; picking one connects with
     * errors shown. No discovery of new devices happens here.
     */
    private void showBluetoothDevices() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null) {
            Toast.makeText(this, "Bluetooth не поддерживается", Toast.LENGTH_SHORT).show();
            return;
        }
        // The set is copied into a list so that index which from the dialog points to the same
        // device as names[which].
        List<BluetoothDevice> devices = new ArrayList<>(bt.getBondedDevices());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.connect_printer)
                .setItems(names, (d, which) -> connectBluetooth(devices.get(which).getAddress(),
                        devices.get(which).getName(), true))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showSettingsDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_print_settings, null);
        // ids and values are parallel arrays: values[i] holds the current setting for field
        // ids[i], and the OK handler writes them back in the same order.
        int[] ids = {R.id.labelWidthInput, R.id.labelHeightInput, R.id.labelGapInput, R.id.offsetXInput,
                R.id.offsetYInput, R.id.barcodeHeightInput, R.id.barcodeWidthInput, R.id.dmatrixScaleInput};
        int[] values = {settings.labelWidth, settings.labelHeight, settings.gap, settings.offsetX,
                settings.offsetY, settings.barcodeHeight, settings.barcodeWidth, settings.dmatrixScale};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) view.findViewById(ids[i])).setText(String.valueOf(values[i]));
        }
        CheckBox showText = view.findViewById(R.id.showTextCheckbox);
        showText.setChecked(settings.showText);
        new AlertDialog.Builder(this)
                .setTitle("Настройки печати")
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Пустое или неверное поле оставляет прежнее значение.
                    for (int i = 0; i < ids.length; i++) {
                        try {
                            // values already holds the current settings, so a field that fails to
                            // parse leaves its old number in the array written to prefs.
                            values[i] = Integer.parseInt(((EditText) view.findViewById(ids[i])).getText().toString().trim());
                        } catch (NumberFormatException ignored) {}
                    }
                    prefs.setPrintLabelWidth(values[0]);
                    prefs.setPrintLabelHeight(values[1]);
                    prefs.setPrintGap(values[2]);
                    prefs.setPrintOffsetX(values[3]);
                    prefs.setPrintOffsetY(values[4]);
                    prefs.setPrintBarcodeHeight(values[5]);
                    prefs.setPrintBarcodeWidth(values[6]);
                    prefs.setPrintDmatrixScale(values[7]);
                    prefs.setPrintShowText(showText.isChecked());
                    // Reloads settings from prefs and pushes them to all helpers, so the next
                    // print uses the new layout.
                    applySettings();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showStatusCheckDialog() {
        // Первые две строки — переключатели, дальше — разрешённые статусы.
        String[] items = new String[STATUSES.length + 2];
        // The dialog callback updates checked as the user taps, and OK reads it back. Cancel
        // discards the taps, since prefs are not touched.
        boolean[] checked = new boolean[items.length];
        items[0] = "Проверять статус кода перед печатью";
        items[1] = "Печатать только с отмеченными статусами";
        checked[0] = prefs.getPrintCheckStatus();
        checked[1] = prefs.getPrintOnlyIfStatus();
        Set<String> allowed = prefs.getPrintAllowedStatuses();
        for (int i = 0; i < STATUSES.length; i++) {
            items[i + 2] = getString(STATUS_LABELS[i]);
            // The index is offset by 2 for the two switch rows, so item i+2 corresponds to
            // STATUSES[i].
            checked[i + 2] = allowed.contains(STATUSES[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle("Проверка статуса")
                .setMultiChoiceItems(items, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    Set<String> chosen = new HashSet<>();
                    // Only the status rows feed the allowed set; rows 0 and 1 go to their own
                    // preferences.
                    for (int i = 0; i < STATUSES.length; i++) if (checked[i + 2]) chosen.add(STATUSES[i]);
                    prefs.setPrintCheckStatus(checked[0]);
                    prefs.setPrintOnlyIfStatus(checked[1]);
                    prefs.setPrintAllowedStatuses(chosen);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
