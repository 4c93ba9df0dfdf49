package com.ralbeto.aggregation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.KiguSize;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.KiguSizeSyncManager;
import com.ralbeto.network.models.CheckCodesRequest;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.scanner.CameraScanActivity;
import com.ralbeto.scanner.ClipboardScanHelper;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * KiGU Size Dictionary — справочник «GTIN → количество единиц в коробке/КИГУ».
 *
 * <p>Тут живут:
 * <ul>
 *   <li>Список всех «живых» локальных записей.</li>
 *   <li>Кнопки «Добавить сканом» (камера) и «+» (ручной ввод GTIN+count).</li>
 *   <li>Tap на запись — открыть редактирование.</li>
 *   <li>Удаление — кнопкой в диалоге редактирования (с подтверждением).</li>
 * </ul>
 */
public class KiguSizeDictionaryActivity extends AppCompatActivity {

    /**
     * This request code is matched in onActivityResult to pick out camera scan results, and in
     * onRequestPermissionsResult to launch the scan once the camera is allowed.
     */
    private static final int REQUEST_SCAN = 9001;

    /** Hardware-keyboard scanner integration. */
    private HardwareScannerHelper hwScanner;
    /** Clipboard-based scanner input, used only on TSD devices. */
    private ClipboardScanHelper clipboardScanner;
    private boolean isTsdDevice;

    private RecyclerView recyclerView;
    private TextView emptyText;
    private Button scanAddButton;
    private Button manualAddButton;

    private AppDatabase database;
    private KiguSizeSyncManager syncManager;
    private Adapter adapter;

    private final List<KiguSize> items = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes this activity's resources follow the locale chosen in
        // the app.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kigu_size_dictionary);
        setTitle(getString(R.string.kigu_sizes_title));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.kiguSizesRecyclerView);
        emptyText = findViewById(R.id.emptyText);
        scanAddButton = findViewById(R.id.scanAddButton);
        manualAddButton = findViewById(R.id.manualAddButton);

        database = AppDatabase.getInstance(this);
        syncManager = new KiguSizeSyncManager(this);
        adapter = new Adapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        scanAddButton.setOnClickListener(v -> launchScan());
        manualAddButton.setOnClickListener(v -> showEditDialog(null));

        // TSD devices have a built-in scanner, so the camera scan button is hidden.
        isTsdDevice = HardwareScannerHelper.isLikelyTsdDevice(this);
        if (isTsdDevice) {
            scanAddButton.setVisibility(View.GONE);
        }

        // Hardware-keyboard scanner.
        hwScanner = new HardwareScannerHelper(this, code -> {
            // Empty reads are dropped before switching to the UI thread.
            if (code == null || code.isEmpty()) return;
            // Make sure we're processing on the UI thread.
            runOnUiThread(() -> handleScannedCode(code));
        });

        if (isTsdDevice) {
            // Clipboard input exists only on TSD devices; elsewhere clipboardScanner stays null
            // and the lifecycle calls skip it.
            clipboardScanner = new ClipboardScanHelper(this, code -> {
                if (code == null || code.isEmpty()) return;
                runOnUiThread(() -> handleScannedCode(code));
            });
        }

        // Background refresh from server.
        syncManager.sync((ok, error) -> runOnUiThread(this::reloadFromDb));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads on every resume, so returning from the camera or after a save shows
        // current rows. Scanner input is attached only while this screen is in the foreground.
        reloadFromDb();
        if (hwScanner != null) hwScanner.register();
        if (clipboardScanner != null) clipboardScanner.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hwScanner != null) hwScanner.unregister();
        if (clipboardScanner != null) clipboardScanner.stop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /* ── Data loading ─────────────────────────────────────────────── */

    private void reloadFromDb() {
        // The DAO query runs on a plain background thread. The list swap and view updates happen
        // back on the UI thread, the only place items is mutated.
        new Thread(() -> {
            List<KiguSize> all = database.kiguSizeDao().getAllAlive();
            runOnUiThread(() -> {
                items.clear();
                items.addAll(all);
                adapter.notifyDataSetChanged();
                boolean empty = items.isEmpty();
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    /* ── Scan ─────────────────────────────────────────────────────── */

    private void launchScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_SCAN);
            return;
        }
        Intent intent = new Intent(this, CameraScanActivity.class);
        intent.putExtra("qrOnly", false);
        intent.putExtra("prompt", getString(R.string.kigu_sizes_add_scan));
        startActivityForResult(intent, REQUEST_SCAN);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(req, permissions, grantResults);
        if (req == REQUEST_SCAN && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchScan();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled or data-less results are ignored, and a null scanResult is dropped inside
        // handleScannedCode.
        if (req == REQUEST_SCAN && res == RESULT_OK && data != null) {
            String value = data.getStringExtra("scanResult");
            handleScannedCode(value);
        }
    }

    /**
     * Extracts a 14-digit GTIN from the scanned code, falling back to the raw digits
     * (13 digits get a leading '0'). Returns null if no valid GTIN is found.
     */
    private static String extractOrNormalizeGtin(String code) {
        if (code == null) return null;
        // The result of KizValidator is preferred. Digit stripping is only a fallback when it
        // finds nothing, so separators and AI brackets in a plain barcode are ignored.
        String gtin = com.ralbeto.utils.KizValidator.extractGtin(code);
        if (gtin == null) {
            // Try plain 13-digit → prepend '0', or 14-digit raw.
            String digits = code.replaceAll("[^0-9]", "");
            if (digits.length() == 13) gtin = "0" + digits;
            else if (digits.length() == 14) gtin = digits;
        }
        // This final check also covers extractGtin's output, so only exactly 14 digits are ever
        // returned.
        if (gtin == null || !gtin.matches("\\d{14}")) return null;
        return gtin;
    }

    /** Dump first 60 chars of code as hex+ascii for debugging the scanner output. */
    private static String dumpCode(String code) {
        if (code == null) return "<null>";
        StringBuilder sb = new StringBuilder();
        sb.append("len=").append(code.length()).append(" hex=");
        // At most 60 chars are dumped to keep log lines bounded, and the hex part shows only the
        // low byte of each char.
        int limit = Math.min(code.length(), 60);
        for (int i = 0; i < limit; i++) {
            sb.append(String.format("%02X ", code.charAt(i) & 0xFF));
        }
        sb.append("ascii=");
        for (int i = 0; i < limit; i++) {
            char c = code.charAt(i);
            // Control characters, such as the GS separator used in GS1 codes, and anything
            // non-ASCII print as '.'.
            sb.append(c >= 32 && c < 127 ? c : '.');
        }
        return sb.toString();
    }

    /** Last code we routed to the dialog — for dedup across scanner read bursts. */
    private String lastHandledCode;
    /**
     * The dedup state is read and written only on the UI thread, where every call to
     * handleScannedCode runs.
     */
    private long lastHandledAt;
    private static final long SCAN_DEDUP_MS = 1500L;

    /**
     * @param code scanner-decoded value (may contain GS1 Application Identifiers).
     */
    private void handleScannedCode(String code) {
        if (code == null || code.isEmpty()) return;

        // Dedup: hardware scanner often delivers multiple identical KEYDOWN/KEYUP
        // bursts, and the same code may also arrive via clipboard polling. Suppress
        // identical codes inside a 1.5s window so we don't spam the user with dialogs.
        long now = System.currentTimeMillis();
        // A repeat of the last code within SCAN_DEDUP_MS is dropped, while any different code
        // passes and restarts the window. The timestamp moves only on accepted scans, so a steady
        // stream of one code still gets through about once every 1.5 s.
        if (code.equals(lastHandledCode) && now - lastHandledAt < SCAN_DEDUP_MS) return;
        lastHandledCode = code;
        lastHandledAt = now;

        // While the edit-dialog is open, route the scan into the GTIN field of
        // that dialog instead of treating it as a new scan. This is the "пока
        // мы тут — добавляем ещё" флоу: user types count + scans GTIN, repeat.
        if (editDialog != null && editDialog.isShowing()) {
            // The field is null when the open dialog edits a record that already has a count. A
            // scan then neither fills anything nor opens a second dialog; it is simply swallowed
            // by the return below.
            if (currentDialogGtinField != null) {
                String gtin = extractOrNormalizeGtin(code);
                android.util.Log.w("KiguSizeDict",
                        "scan-into-dialog: code=" + dumpCode(code) + " gtin=" + gtin);
                if (gtin != null) {
                    final EditText gtinField = currentDialogGtinField;
                    // The field is captured in a local, so the queued update still targets this
                    // dialog's field even if the tracked field changes before it runs.
                    gtinField.post(() -> {
                        gtinField.setText(gtin);
                        gtinField.setSelection(gtin.length());
                    });
                }
            }
            return;
        }

        // This is the same extraction and fallback as extractOrNormalizeGtin, repeated here so
        // each step can be logged.
        String gtin = com.ralbeto.utils.KizValidator.extractGtin(code);
        android.util.Log.w("KiguSizeDict", "scan: code=" + dumpCode(code) + " extractGtin=" + gtin);
        if (gtin == null) {
            String digits = code.replaceAll("[^0-9]", "");
            if (digits.length() == 13) gtin = "0" + digits;
            else if (digits.length() == 14) gtin = digits;
            android.util.Log.w("KiguSizeDict", "  fallback: digits.len=" + digits.length() + " gtin=" + gtin);
        }
        if (gtin == null || !gtin.matches("\\d{14}")) {
            android.util.Log.w("KiguSizeDict", "  REJECTED — invalid gtin");
            Toast.makeText(this, R.string.kigu_size_invalid_gtin, Toast.LENGTH_SHORT).show();
            return;
        }

        // Look up local — if exists, open for edit; else create new with this GTIN.
        final String foundGtin = gtin;
        // This is a template for a new entry that carries only the scanned GTIN. The raw code goes
        // along with it so the server can look up a product name.
        KiguSize template = new KiguSize();
        template.gtin = foundGtin;
        new Thread(() -> {
            KiguSize local = database.kiguSizeDao().getByGtinAlive(foundGtin);
            runOnUiThread(() -> {
                // Skip if a dialog is already open — protects against the second half
                // of a duplicate scan bypassing the lastHandledCode dedup window
                // (e.g. first read at t=0, second read at t=1.6s).
                if (editDialog != null && editDialog.isShowing()) return;
                // An alive local record opens for editing. Otherwise the template opens with the
                // raw code, which triggers the name lookup.
                if (local != null) showEditDialog(local);
                else showEditDialog(template, code);
            });
        }).start();
    }

    /* ── Edit dialog ──────────────────────────────────────────────── */

    private AlertDialog editDialog;
    /** The GTIN EditText of the *current* open dialog (null when no dialog). */
    private EditText currentDialogGtinField;

    /**
     * Opens the edit dialog without a product-name lookup.
     * @param existing existing local record (null for new)
     */
    private void showEditDialog(KiguSize existing) {
        showEditDialog(existing, null);
    }

    /**
     * @param existing existing local record (null for new)
     * @param scannedCodeForLookup if non-null and the entry is new, the code is checked on the server for product name resolution
     */
    private void showEditDialog(KiguSize existing, String scannedCodeForLookup) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_kigu_size_edit, null);
        EditText editGtin = view.findViewById(R.id.editGtin);
        EditText editCount = view.findViewById(R.id.editCount);
        EditText editProduct = view.findViewById(R.id.editProduct);
        TextView statusText = view.findViewById(R.id.statusText);

        // New-entry mode: no record yet or a record without a unit count.
        // In that mode scans are routed into the GTIN field.
        boolean newEntryMode = existing == null || existing.unitCount == 0;
        // The GTIN is editable only while unitCount is 0. A record with a count keeps the GTIN it
        // was opened with when saved.
        if (existing != null) {
            editGtin.setText(existing.gtin != null ? existing.gtin : "");
            editGtin.setEnabled(existing.unitCount == 0);  // allow editing GTIN only for new entries
            if (existing.unitCount > 0) editCount.setText(String.valueOf(existing.unitCount));
            if (existing.productName != null) editProduct.setText(existing.productName);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(R.string.kigu_size_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.kigu_size_save, null)   // override below to suppress auto-dismiss
                .setNegativeButton(android.R.string.cancel, null);
        if (existing != null && existing.unitCount > 0) {
            b.setNeutralButton(R.string.kigu_size_delete, null);
        }
        final AlertDialog dialog = b.create();

        // Track the currently-open dialog + its GTIN field so global scans can
        // route into the dialog instead of opening a second one.
        editDialog = dialog;
        // Scans are routed into the GTIN field only in new-entry mode. For a stored record the
        // field stays null, so handleScannedCode drops scans while that dialog is open.
        currentDialogGtinField = newEntryMode ? editGtin : null;
        dialog.setOnDismissListener(d -> {
            // Clear the tracking only if it still points at this dialog. A newer dialog may
            // already have replaced it before this one's dismiss callback runs.
            if (editDialog == d) {
                editDialog = null;
                currentDialogGtinField = null;
            }
        });

        // show() must come before getButton(), because the buttons exist only once the dialog is
        // shown. Replacing the listener afterwards keeps the dialog open when validation fails.
        dialog.show();

        // Save: validate then close. Keep dialog open for errors.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String gtin = editGtin.getText().toString().trim();
            String countStr = editCount.getText().toString().trim();
            String product = editProduct.getText().toString().trim();
            // This applies the same normalization as scanned input: 13 digits get a leading '0',
            // e.g. 1234567890123 -> 01234567890123.
            if (gtin.matches("\\d{13}")) gtin = "0" + gtin;
            if (!gtin.matches("\\d{14}")) {
                Toast.makeText(this, R.string.kigu_size_invalid_gtin, Toast.LENGTH_SHORT).show();
                return;
            }
            int count = 0;
            // An empty, non-numeric or overflowing count makes parseInt throw, which leaves count
            // at 0. The check below rejects that, together with negative values.
            try { count = Integer.parseInt(countStr); } catch (Exception ignored) {}
            if (count <= 0) {
                Toast.makeText(this, R.string.kigu_size_invalid_count, Toast.LENGTH_SHORT).show();
                return;
            }
            saveEntry(gtin, count, product.isEmpty() ? null : product);
            dialog.dismiss();
        });

        // Delete: on Neutral button (only visible for existing).
        if (existing != null && existing.unitCount > 0) {
            // The edit dialog closes at once. Deletion happens only if the confirmation dialog is
            // accepted.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                confirmDelete(existing.gtin);
                dialog.dismiss();
            });
        }

        // If caller wants a name-lookup, fetch and populate.
        if (scannedCodeForLookup != null && newEntryMode) {
            // The lookup runs only for new entries opened from a scan; manual '+' and row taps
            // pass no code.
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.kigu_size_resolving);
            try {
                CheckCodesRequest req = new CheckCodesRequest(
                        Arrays.asList(scannedCodeForLookup), null);
                ApiClient.getApiService().checkCodes(req)
                        .enqueue(new Callback<CheckCodesResponse>() {
                            @Override
                            public void onResponse(Call<CheckCodesResponse> call,
                                                   Response<CheckCodesResponse> response) {
                                String name = null;
                                if (response.isSuccessful() && response.body() != null
                                        && response.body().success
                                        && response.body().codes != null
                                        && !response.body().codes.isEmpty()) {
                                    // Only the first returned entry is read, since the request
                                    // carries a single code.
                                    name = response.body().codes.get(0).productName;
                                }
                                if (!TextUtils.isEmpty(name)) {
                                    final String finalName = name;
                                    runOnUiThread(() -> {
                                        // A name the user typed before the response arrived is
                                        // kept, and only the status line is updated.
                                        if (TextUtils.isEmpty(editProduct.getText()))
                                            editProduct.setText(finalName);
                                        statusText.setText(getString(R.string.kigu_size_resolved_name, finalName));
                                    });
                                } else {
                                    runOnUiThread(() -> statusText.setText(R.string.kigu_size_resolve_failed));
                                }
                            }

                            @Override
                            public void onFailure(Call<CheckCodesResponse> call, Throwable t) {
                                runOnUiThread(() -> statusText.setText(R.string.kigu_size_resolve_failed));
                            }
                        });
            } catch (Exception ignored) {
                // This is reached only if building or enqueuing the call throws. Network and HTTP
                // failures arrive through the callback instead.
                statusText.setText(R.string.kigu_size_resolve_failed);
            }
        }
    }

    private void confirmDelete(String gtin) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.kigu_size_confirm_delete, gtin))
                .setPositiveButton(R.string.kigu_size_delete,
                        (di, w) -> syncManager.deleteLocal(gtin, this::reloadFromDb, null))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void saveEntry(String gtin, int count, String product) {
        // The entry is stored through syncManager, and the list is refreshed once it completes.
        syncManager.upsertLocal(gtin, count, product, this::reloadFromDb, null);
    }

    /* ── RecyclerView adapter ─────────────────────────────────────── */

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_kigu_size, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int position) {
            // The click handler captures the record as bound, so a tap edits the state from the
            // last reload.
            KiguSize k = items.get(position);
            h.gtinText.setText(k.gtin);
            h.countText.setText(getString(R.string.kigu_size_count_format, k.unitCount));
            if (TextUtils.isEmpty(k.productName)) {
                h.productText.setVisibility(View.GONE);
            } else {
                h.productText.setText(k.productName);
                h.productText.setVisibility(View.VISIBLE);
            }
            h.itemView.setOnClickListener(v -> showEditDialog(k));
        }

        @Override
        public int getItemCount() { return items.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView gtinText, productText, countText;
            VH(View v) {
                super(v);
                gtinText = v.findViewById(R.id.gtinText);
                productText = v.findViewById(R.id.productText);
                countText = v.findViewById(R.id.countText);
            }
        }
    }
}
