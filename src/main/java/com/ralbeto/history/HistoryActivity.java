/*
 * Lists all stored collections, newest first, and reloads that list each time the screen resumes,
 * so a collection made in CollectionActivity appears on return. The list is read on a background
 * thread and handed to the adapter on the UI thread. There the empty message and the list swap
 * visibility.
 */
package com.ralbeto.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.collection.CollectionActivity;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.Collection;
import com.ralbeto.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * History of collections (sets): every stored collection through HistoryAdapter, and a button
 * that opens CollectionActivity on a new collection.
 */
public class HistoryActivity extends AppCompatActivity {

    private AppDatabase database;
    private HistoryAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the chosen locale before any view is inflated, so string
        // resources follow the app language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setTitle(getString(R.string.history_title));

        database = AppDatabase.getInstance(this);
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);

        // The adapter starts empty; onResume fills it.
        adapter = new HistoryAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Without a "collectionId" extra CollectionActivity creates a new collection.
        findViewById(R.id.createDocumentButton).setOnClickListener(v ->
                startActivity(new Intent(this, CollectionActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate also picks up changes made while the screen was
        // hidden.
        loadCollections();
    }

    private void loadCollections() {
        // The query runs off the UI thread, even though the database also allows main-thread
        // queries.
        new Thread(() -> {
            List<Collection> collections = database.collectionDao().getAllCollections();
            runOnUiThread(() -> {
                adapter.updateItems(collections);
                // Both visibilities come from the same isEmpty test, so exactly one of the empty
                // message and the list is shown.
                emptyText.setVisibility(collections.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(collections.isEmpty() ? View.GONE : View.VISIBLE);
            });
        }).start();
    }
}
