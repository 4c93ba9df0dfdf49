package com.ralbeto.aggregation;

import android.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.scanner.ClipboardScanHelper;
import com.ralbeto.scanner.CodesAdapter;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.utils.PreferencesHelper;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AggregationActivity extends AppCompatActivity {

    // ── Views ────────────────────────────────────────────────────────────────
    private LinearLayout cameraControlsLayout;
    private Button closeKituButton;
    private Button closeDocumentButton;
    private Button refreshUnitsStatusButton;
    private Button syncButton;
    private TextView closedBanner;

    // ── Data ─────────────────────────────────────────────────────────────────
    private AppDatabase database;
    private AggregationDocument currentDocument;
    private AggregationKitu activeKitu;
    private CodesAdapter unitsAdapter;
    private KituAdapter kituAdapter;
    private PreferencesHelper prefsHelper;
    private HardwareScannerHelper hwScanner;
    private ClipboardScanHelper clipboardScanner;

    // ── State ────────────────────────────────────────────────────────────────
    private boolean documentClosed = false;
    // Ids of the nested containers that are currently open
    private final ArrayDeque<String> kituStack = new ArrayDeque<>();

    // ── Refresh unit statuses ────────────────────────────────────────────────

    private void refreshAllUnitStatuses() {
        if (activeKitu == null || unitsAdapter.getItemCount() == 0) {
            Toast.makeText(this, getString(R.string.no_codes_to_check), Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until a callback runs, so a second check cannot start while one is pending.
        // Both onResponse and onFailure restore the button, and any new exit path has to do the
        // same.
        refreshUnitsStatusButton.setEnabled(false);
        refreshUnitsStatusButton.setText(getString(R.string.refreshing_statuses));

        new Thread(() -> {
            // The request is built from the units stored for the active container, not from the
            // adapter's items.
            List<AggregationUnit> units = database.aggregationUnitDao().getByKitu(activeKitu.id);
            List<String> codes = new ArrayList<>();
            for (AggregationUnit u : units) codes.add(u.code);
            // The request is issued from the main thread. Retrofit on Android also delivers these
            // callbacks there, so they can change views directly.
            runOnUiThread(() -> {
                initApiClient();
                com.ralbeto.network.models.CheckCodesRequest req =
                        new com.ralbeto.network.models.CheckCodesRequest(codes, null);
                com.ralbeto.network.ApiClient.getApiService().checkCodes(req)
                        .enqueue(new Callback<com.ralbeto.network.models.CheckCodesResponse>() {
                            @Override
                            public void onResponse(
                                    Call<com.ralbeto.network.models.CheckCodesResponse> call,
                                    Response<com.ralbeto.network.models.CheckCodesResponse> response) {
                                // Restored before the body is checked, so the button comes back
                                // even on a server error.
                                refreshUnitsStatusButton.setEnabled(true);
                                refreshUnitsStatusButton.setText(getString(R.string.refresh_status));
                                if (response.isSuccessful() && response.body() != null
                                        && response.body().success && response.body().codes != null) {
                                    // Counts only response entries that carry a code. For example,
                                    // 10 codes sent and 8 returned with a code gives the values 8
                                    // and 10 for the message.
                                    int updated = 0;
                                    for (com.ralbeto.network.models.CheckCodesResponse.CodeInfo info
                                            : response.body().codes) {
                                        if (info.code != null) {
                                            unitsAdapter.updateItemInfo(info.code,
                                                    info.productName, info.status, info.gtin, info.shortCode,
                                                    resolvePackageType(info));
                                            // Propagate to kitu adapter in multi-doc mode
                                            if (isMultiDoc()) {
                                                kituAdapter.updateUnitInfo(info.code, info.productName,
                                                        info.status, info.gtin, info.shortCode,
                                                        resolvePackageType(info));
                                            }
                                            // The database is updated only for codes the server
                                            // returned. Units missing from the response keep their
                                            // earlier product data both on screen and in storage.
                                            saveUnitProductInfo(info.code, info);
                                            updated++;
                                        }
                                    }
                                    Toast.makeText(AggregationActivity.this,
                                            getString(R.string.updated_codes_count, updated, codes.size()),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(AggregationActivity.this,
                                            getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<com.ralbeto.network.models.CheckCodesResponse> call,
                                                  Throwable t) {
                                refreshUnitsStatusButton.setEnabled(true);
                                refreshUnitsStatusButton.setText(getString(R.string.refresh_status));
                                Toast.makeText(AggregationActivity.this,
                                        getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
                            }
                        });
            });
        }).start();
    }

    private void saveUnitProductInfo(String code,
                                      com.ralbeto.network.models.CheckCodesResponse.CodeInfo info) {
        // Runs on its own thread because it touches the database. Each code gets a separate
        // thread, so writes for different codes can finish in any order.
        new Thread(() -> {
            AggregationUnit unit = database.aggregationUnitDao()
                    .findByCode(currentDocument.id, code);
            // A code not stored as given is looked up again with each of two prefixes in turn, and
            // the first match wins. A null or empty code skips both fallbacks.
            if (unit == null && code != null && !code.isEmpty()) {
                unit = database.aggregationUnitDao().findByCode(currentDocument.id, "è" + code);
            }
            if (unit == null && code != null && !code.isEmpty()) {
                unit = database.aggregationUnitDao().findByCode(currentDocument.id, "\u001D" + code);
            }
            if (unit != null) {
                unit.productName = info.productName;
                unit.productStatus = info.status;
                unit.gtin = info.gtin;
                unit.shortCode = info.shortCode;
                unit.packageType = resolvePackageType(info);
                database.aggregationUnitDao().update(unit);
            }
        }).start();
    }

    private void updateCloseButtonVisibility() {
        if (documentClosed || currentDocument == null) {
            closeDocumentButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            return;
        }
        // Multi mode: no document close while a nested container is open
        if (isMultiDoc() && !kituStack.isEmpty()) {
            closeDocumentButton.setVisibility(View.GONE);
            return;
        }
        new Thread(() -> {
            int kitusInDoc = database.aggregationDocumentDao().getKitusCount(currentDocument.id);
            runOnUiThread(() -> {
                // The close button is shown only if the document holds at least one container.
                closeDocumentButton.setVisibility(kitusInDoc > 0 ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    private void updateCloseKituButton() {
        // With no active container, the one on top of the open-container stack is used.
        AggregationKitu kitu = activeKitu != null ? activeKitu : currentStackKitu();
        // Only the exact status "completed" switches the button to reopen. Any other value,
        // including null, counts as in progress.
        if (kitu != null && "completed".equals(kitu.status)) {
            // Container is currently closed → offer re-open action
            closeKituButton.setText(getString(R.string.container_reopen));
            final AggregationKitu k = kitu;
            closeKituButton.setOnClickListener(v -> reopenContainer(k));
        } else {
            // Container is in-progress → offer close action
            int resId;
            // In multi-doc mode the label follows the container's own type, and an unknown type
            // falls back to close_kitu. Otherwise the label follows the document's mode.
            if (isMultiDoc() && kitu != null && kitu.aggregationType != null) {
                resId = "kigu".equals(kitu.aggregationType) ? R.string.close_kigu
                        : "set".equals(kitu.aggregationType) ? R.string.close_set
                        : R.string.close_kitu;
            } else {
                resId = isSetMode() ? R.string.close_set : isKiguMode() ? R.string.close_kigu : R.string.close_kitu;
            }
            closeKituButton.setText(getString(resId));
            closeKituButton.setOnClickListener(v -> handleEndBarcode());
        }
    }

    private void reopenContainer(AggregationKitu kitu) {
        if (kitu == null || kitu.id == null) return;
        new Thread(() -> {
            try {
                // Re-reads the row so the update writes the current stored state, not the possibly
                // stale copy that was passed in.
                AggregationKitu fresh = database.aggregationKituDao().getById(kitu.id);
                // If the container is gone, this returns silently, with no toast and no list
                // refresh.
                if (fresh == null) return;
                fresh.status = "in-progress";
                database.aggregationKituDao().update(fresh);
                runOnUiThread(() -> {
                    // Keep the in-memory active container in sync with the database
                    if (activeKitu != null && kitu.id.equals(activeKitu.id))
                        activeKitu.status = "in-progress";
                    Toast.makeText(this, R.string.container_reopened, Toast.LENGTH_SHORT).show();
                    playSuccess();
                    updateCloseKituButton();
                    refreshKituList();
                });
            } catch (Exception e) {
                Log.e("AggregationActivity", "reopenContainer failed", e);
            }
        }).start();
    }

    private void setDocumentClosedUI() {
        documentClosed = true;
        closedBanner.setVisibility(View.VISIBLE);
        closeDocumentButton.setVisibility(View.GONE);
        syncButton.setVisibility(View.GONE);
        closeKituButton.setVisibility(View.GONE);
        if (cameraControlsLayout != null) cameraControlsLayout.setVisibility(View.GONE);
        // Scanning input is switched off here and switched back on in setDocumentOpenUI. The two
        // calls have to stay paired.
        hwScanner.unregister();
        if (clipboardScanner != null) clipboardScanner.stop();
        invalidateOptionsMenu();
    }

    private void setDocumentOpenUI() {
        documentClosed = false;
        closedBanner.setVisibility(View.GONE);
        syncButton.setVisibility(View.VISIBLE);
        // documentClosed must already be false here, or this call would hide the close and sync
        // buttons again.
        updateCloseButtonVisibility();
        updateCameraControlsVisibility();
        hwScanner.register();
        if (clipboardScanner != null) clipboardScanner.start();
        invalidateOptionsMenu();
        Toast.makeText(this, getString(R.string.document_reopened_msg), Toast.LENGTH_SHORT).show();
    }

    private void refreshDocumentStatusFromDb() {
        if (currentDocument == null) return;
        final String docId = currentDocument.id;
        new Thread(() -> {
            AggregationDocument fresh = database.aggregationDocumentDao().getById(docId);
            if (fresh == null) return;
            // Any status other than "open", including null, counts as closed.
            boolean isClosed = !"open".equals(fresh.status);
            runOnUiThread(() -> {
                // Drops the result if a different document became current while the query ran.
                if (currentDocument == null || !docId.equals(currentDocument.id)) return;
                currentDocument.status = fresh.status;
                // Only an actual change of state calls the UI setters. Repeated refreshes
                // therefore don't register the scanner twice or show the reopen toast again.
                if (isClosed && !documentClosed) setDocumentClosedUI();
                else if (!isClosed && documentClosed) setDocumentOpenUI();
            });
        }).start();
    }


    private void showRenameDocumentDialog() {
        if (currentDocument == null) {
            Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setText(currentDocument.name != null ? currentDocument.name : "");
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.rename_document_title))
                .setView(input)
                .setPositiveButton(getString(R.string.save_button), (dialog, which) -> {
                    // A blank name only shows a hint. The dialog still closes and the name is
                    // unchanged.
                    String newName = input.getText().toString().trim();
                    if (newName.isEmpty()) {
                        Toast.makeText(this, getString(R.string.enter_document_name), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    renameCurrentDocumentLocally(newName);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void renameCurrentDocumentLocally(String newName) {
        if (currentDocument == null) return;
        new Thread(() -> {
            try {
                AggregationDocument doc = database.aggregationDocumentDao()
                        .getById(currentDocument.id);
                if (doc == null) {
                    runOnUiThread(() -> Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show());
                    return;
                }
                doc.name = newName;
                // The local rename comes first. The server is asked only after it succeeds, and a
                // server failure is only logged, so the local name stays.
                database.aggregationDocumentDao().update(doc);
                currentDocument.name = newName;
                // Also stored in preferences, so the saved last-document entry carries the new
                // name.
                prefsHelper.setLastAggregationDocument(currentDocument.id, newName);
                runOnUiThread(() -> {
                    setTitle(newName);
                    Toast.makeText(this, getString(R.string.document_renamed), Toast.LENGTH_SHORT).show();
                    // Sent once and not retried.
                    renameDocumentOnServer(currentDocument.id, newName, "aggregation");
                });
            } catch (Exception e) {
                Log.e("AggregationActivity", "renameCurrentDocumentLocally failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.rename_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void renameDocumentOnServer(String documentId, String newName, String type) {
        try {
            initApiClient();
            com.ralbeto.network.models.RenameDocumentRequest request =
                    new com.ralbeto.network.models.RenameDocumentRequest(documentId, newName, type);
            com.ralbeto.network.ApiClient.getApiService().renameDocument(request)
                    .enqueue(new Callback<com.ralbeto.network.models.RenameDocumentResponse>() {
                        @Override
                        public void onResponse(Call<com.ralbeto.network.models.RenameDocumentResponse> call,
                                               Response<com.ralbeto.network.models.RenameDocumentResponse> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().success) {
                                Log.w("AggregationActivity", "Document renamed on server OK");
                            } else {
                                Log.w("AggregationActivity", "Document rename on server failed: " + response.code());
                            }
                        }
                        @Override
                        public void onFailure(Call<com.ralbeto.network.models.RenameDocumentResponse> call, Throwable t) {
                            Log.w("AggregationActivity", "Document rename request failed (offline?): " + t.getMessage());
                        }
                    });
        } catch (Exception e) {
            Log.e("AggregationActivity", "renameDocumentOnServer exception", e);
        }
    }


    private void confirmClearDocument() {
        if (documentClosed) {
            Toast.makeText(this, getString(R.string.document_closed_short), Toast.LENGTH_SHORT).show();
            return;
        }
        if (currentDocument == null) {
            Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            int kituCount = database.aggregationDocumentDao()
                    .getKitusCount(currentDocument.id);
            // An empty document gets a toast instead of the confirmation dialog.
            if (kituCount == 0) {
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.document_empty), Toast.LENGTH_SHORT).show());
                return;
            }
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.clear_document_title))
                    .setMessage(containerStr(
                            R.string.clear_document_agg_message,
                            R.string.clear_document_agg_kigu_message,
                            R.string.clear_document_agg_set_message))
                    .setPositiveButton(getString(R.string.clear_button), (dialog, which) -> clearDocument())
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show());
        }).start();
    }

    private void clearDocument() {
        if (currentDocument == null) return;
        new Thread(() -> {
            try {
                // Units are removed before their containers. If the second delete throws, the
                // containers remain but their units are already gone.
                database.aggregationUnitDao().deleteByDocument(currentDocument.id);
                database.aggregationKituDao().deleteByDocument(currentDocument.id);
                activeKitu = null;
                runOnUiThread(() -> {
                    switchToKituMode();
                    Toast.makeText(this, getString(R.string.document_cleared), Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                Log.e("AggregationActivity", "clearDocument failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.clear_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void confirmDeleteSelectedKitus() {
        List<KituAdapter.KituItem> selected = kituAdapter.getSelectedItems();
        if (selected.isEmpty()) return;

        // In multi mode each selected container counts itself plus everything below it. For
        // example, one unit plus one container whose descendants are {2, 5} gives 3 containers and
        // 6 units.
        if (isMultiDoc()) {
            // Count descendants in background for cascade warning
            new Thread(() -> {
                int totalKitus = 0;
                int totalUnits = 0;
                for (KituAdapter.KituItem item : selected) {
                    // A selected unit counts once, with no descendants.
                    if (item.isUnit()) {
                        totalUnits += 1;
                    } else if (item.kitu != null) {
                        totalKitus += 1;
                        int[] counts = countDescendants(item.kitu.id);
                        totalKitus += counts[0];
                        totalUnits += counts[1];
                    }
                }
                final int finalK = totalKitus;
                final int finalU = totalUnits;
                runOnUiThread(() -> {
                    new AlertDialog.Builder(this)
                            .setTitle(containerStr(
                                    R.string.delete_selected_kitu_title,
                                    R.string.delete_selected_kigu_title,
                                    R.string.delete_selected_set_title))
                            .setMessage(getString(R.string.multi_cascade_delete_confirm, finalK, finalU))
                            .setPositiveButton(getString(R.string.delete_button),
                                    (d, w) -> deleteSelectedKitus(selected))
                            .setNegativeButton(getString(R.string.cancel), null)
                            .show();
                });
            }).start();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(containerStr(
                        R.string.delete_selected_kitu_title,
                        R.string.delete_selected_kigu_title,
                        R.string.delete_selected_set_title))
                .setMessage(containerStr(
                        R.string.kitu_to_delete_message,
                        R.string.kigu_to_delete_message,
                        R.string.set_to_delete_message,
                        selected.size()))
                .setPositiveButton(getString(R.string.delete_button), (d, w) -> deleteSelectedKitus(selected))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void deleteSelectedKitus(List<KituAdapter.KituItem> items) {
        new Thread(() -> {
            try {
                int deletedKitus = 0;
                int deletedUnits = 0;
                for (KituAdapter.KituItem item : items) {
                    // Items that are units without a directUnit, or containers without a kitu, are
                    // skipped and left out of both counts.
                    if (item.isUnit() && item.directUnit != null) {
                        softDeleteUnit(item.directUnit);
                        deletedUnits++;
                    } else if (item.kitu != null) {
                        softDeleteKitu(item.kitu);
                        deletedKitus++;
                    }
                }
                final int k = deletedKitus;
                final int u = deletedUnits;
                runOnUiThread(() -> {
                    kituAdapter.setSelectionMode(false);
                    refreshKituList();
                    String msg;
                    // Containers only uses the localized count string. Units only or a mix uses a
                    // combined message.
                    if (u == 0) {
                        msg = containerStr(R.string.kitu_deleted_count, R.string.kigu_deleted_count, R.string.set_deleted_count, k);
                    } else if (k == 0) {
                        msg = "Удалено единиц: " + u;
                    } else {
                        msg = "Удалено: упаковок — " + k + ", единиц — " + u;
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                Log.e("AggregationActivity", "deleteSelectedKitus failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.delete_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void confirmDeleteKituUnits() {
        if (activeKitu == null || documentClosed) return;
        new Thread(() -> {
            // The count is read fresh, so an empty container gets a toast instead of a dialog.
            int count = database.aggregationUnitDao().getCountByKitu(activeKitu.id);
            if (count == 0) {
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.no_units_to_delete), Toast.LENGTH_SHORT).show());
                return;
            }
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.delete_all_units_title))
                    .setMessage(containerStr(
                            R.string.units_to_delete_from_kitu,
                            R.string.units_to_delete_from_kigu,
                            R.string.units_to_delete_from_set, count, activeKitu.getShortCode()))
                    .setPositiveButton(getString(R.string.delete_button), (d, w) -> deleteAllKituUnits())
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show());
        }).start();
    }

    private void deleteAllKituUnits() {
        if (activeKitu == null) return;
        // The ids are captured before the thread starts, so later changes to activeKitu or
        // currentDocument can't redirect the delete. docId may be null.
        final String kituId = activeKitu.id;
        final String docId = currentDocument != null ? currentDocument.id : null;
        new Thread(() -> {
            try {
                softDeleteUnitsByKitu(kituId, docId);
                runOnUiThread(() -> {
                    loadUnitsForActiveKitu();
                    Toast.makeText(this, getString(R.string.units_deleted), Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                Log.e("AggregationActivity", "deleteAllKituUnits failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.delete_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }


    private void confirmDeleteSelectedUnits() {
        List<ScannedItem> selected = unitsAdapter.getSelectedItems();
        if (selected.isEmpty()) return;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_selected_units_title))
                .setMessage(getString(R.string.units_to_delete_count, selected.size()))
                .setPositiveButton(getString(R.string.delete_button), (d, w) -> deleteSelectedUnits(selected))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void deleteSelectedUnits(List<ScannedItem> items) {
        new Thread(() -> {
            try {
                for (ScannedItem item : items) {
                    AggregationUnit unit = database.aggregationUnitDao()
                            .findByCode(currentDocument.id, item.code);
                    // Codes with no stored unit in the current document are skipped.
                    if (unit != null) softDeleteUnit(unit);
                }
                runOnUiThread(() -> {
                    unitsAdapter.setSelectionMode(false);
                    loadUnitsForActiveKitu();
                    Toast.makeText(this,
                            getString(R.string.units_deleted_count, items.size()),
                            Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                Log.e("AggregationActivity", "deleteSelectedUnits failed", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.delete_error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void confirmDeleteCurrentDocument() {
        // An id made only of whitespace is treated the same as a missing one.
        if (currentDocument == null
                || currentDocument.id == null
                || currentDocument.id.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.document_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        // Nothing is deleted unless the positive button is pressed.
        new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_document_from_tsd_title))
                .setMessage(getString(R.string.delete_document_from_tsd_message))
                .setPositiveButton(getString(R.string.delete_button), (dialog, which) -> deleteCurrentDocumentLocally())
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

}
