/*
 * Shows the scanned items of one stored collection, lets the user delete a single item or clear
 * them all after a confirmation, and opens the scanner for the same collection. It also sends the
 * collection to the server. Which collection is used comes from saved state, then the launching
 * intent, and otherwise a freshly created one. The list is re-queried on a background thread on
 * every resume and after every delete or clear, and the send and clear buttons follow whether that
 * query returned any items. Database and network work goes through CollectionManager.
 */
package com.ralbeto.collection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.scanner.ScannerActivity;
import com.ralbeto.utils.LocaleHelper;

import java.util.List;

public class CollectionActivity extends AppCompatActivity {

    /**
     * Every query, scan and send on this screen is keyed by this id. After onCreate it holds
     * either the passed-in id or the one returned by createCollection.
     */
    private long collectionId;
    private CollectionManager collectionManager;
    private AppDatabase database;

    private RecyclerView recyclerView;
    private TextView itemsCountText;
    private Button scanButton;
    private Button sendButton;
    private Button clearButton;

    private CollectionAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        collectionManager = new CollectionManager(this);
        database = AppDatabase.getInstance(this);

        // 0 means no collection was passed in. In that case a new one is created and its id is
        // used for everything below. A recreated screen keeps the collection it created.
        collectionId = savedInstanceState != null
                ? savedInstanceState.getLong("collectionId")
                : getIntent().getLongExtra("collectionId", 0);

        // The type defaults to "set" when the intent carries no "type" extra. The name is the
        // localized set label followed by the current time in milliseconds.
        if (collectionId == 0) {
            String type = getIntent().getStringExtra("type");
            if (type == null) type = "set";
            String name = getString(R.string.history_type_set) + " " + System.currentTimeMillis();
            collectionId = collectionManager.createCollection(name, type);
        }

        recyclerView = findViewById(R.id.recyclerView);
        itemsCountText = findViewById(R.id.itemsCountText);
        scanButton = findViewById(R.id.scanButton);
        sendButton = findViewById(R.id.sendButton);
        clearButton = findViewById(R.id.clearButton);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Starts with no items; the first loadItems call from onResume fills it. Tapping an item
        // does nothing; only the delete action reacts.
        adapter = new CollectionAdapter(null, new CollectionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ScannedItem item) {
                // Редактирование не требуется
            }

            @Override
            public void onItemDelete(ScannedItem item) {
                showDeleteDialog(item);
            }
        });
        recyclerView.setAdapter(adapter);

        // The scanner receives the same collectionId, so what it records shows up here once this
        // screen resumes and onResume reloads the list.
        scanButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("collectionId", collectionId);
            startActivity(intent);
        });

        sendButton.setOnClickListener(v -> sendCollection());
        clearButton.setOnClickListener(v -> showClearDialog());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id stops a recreated screen from reading the intent extra again. When that
        // extra was 0, reading it again would insert a second collection.
        outState.putLong("collectionId", collectionId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key 8 closes the screen, as in the other activities.
        if (keyCode == KeyEvent.KEYCODE_8) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume is what picks up items added in ScannerActivity.
        loadItems();
    }

    /**
     * The query runs off the main thread, and the adapter and buttons are only touched inside
     * runOnUiThread. An empty result, for example 0 items, shows a count of 0 and disables both
     * send and clear.
     */
    private void loadItems() {
        new Thread(() -> {
            List<ScannedItem> items = collectionManager.getCollectionItems(collectionId);
            runOnUiThread(() -> {
                adapter.updateItems(items);
                itemsCountText.setText(getString(R.string.items_count, items.size()));
                sendButton.setEnabled(!items.isEmpty());
                clearButton.setEnabled(!items.isEmpty());
            });
        }).start();
    }

    private void showDeleteDialog(ScannedItem item) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.remove_item))
                .setMessage(item.code)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    // The item is removed first and the list is then re-queried, so the count and
                    // the button states reflect the deletion.
                    collectionManager.deleteItem(item);
                    loadItems();
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void showClearDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.clear_collection))
                .setMessage(getString(R.string.clear_collection))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    collectionManager.clearCollection(collectionId);
                    loadItems();
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Disabling the button blocks a second send while one is pending. Both callbacks re-enable it,
     * including the early errors that CollectionManager reports before any request is made.
     */
    private void sendCollection() {
        sendButton.setEnabled(false);
        collectionManager.sendCollectionToServer(collectionId, new CollectionManager.SendCallback() {
            @Override
            public void onSuccess() {
                // The callback may arrive on a thread other than the UI thread, so the Toast and
                // the button change are posted to the UI thread.
                runOnUiThread(() -> {
                    Toast.makeText(CollectionActivity.this,
                            getString(R.string.collection_sent),
                            Toast.LENGTH_SHORT).show();
                    sendButton.setEnabled(true);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Toast.makeText(CollectionActivity.this,
                            error,
                            Toast.LENGTH_LONG).show();
                    sendButton.setEnabled(true);
                });
            }
        });
    }
}
