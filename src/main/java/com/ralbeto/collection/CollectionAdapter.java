/*
 * Shows ScannedItem rows in a RecyclerView. Each row gets its code through KizValidator.forDisplay
 * and its scan date as day.month.year hours:minutes:seconds. The adapter keeps its own list: the
 * constructor and updateItems copy the given items into it, and updateItems then redraws every
 * row. Taps on a row and on its delete button go to the listener with that row's item. The adapter
 * never removes anything itself, so after a delete the owner must call updateItems with the new
 * list.
 */
package com.ralbeto.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.utils.KizValidator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a collection (item_collection): the code, its scan time and a delete button.
 */
public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ScannedItem item);
        void onItemDelete(ScannedItem item);
    }

    /**
     * This is the adapter's own list, filled by copying, so later changes to the caller's list are
     * not seen until updateItems is called again.
     */
    private final List<ScannedItem> items = new ArrayList<>();
    private final OnItemClickListener listener;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

    public CollectionAdapter(List<ScannedItem> items, OnItemClickListener listener) {
        if (items != null) this.items.addAll(items);
        this.listener = listener;
    }

    public void updateItems(List<ScannedItem> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        // This redraws the whole list with no per-row animation, because any number of rows may
        // have changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ScannedItem item = items.get(position);
        holder.codeText.setText(KizValidator.forDisplay(item.code));
        // A null scanDate sets an empty string, so a recycled view never keeps the time of the row
        // it showed before.
        holder.timeText.setText(item.scanDate != null ? timeFormat.format(item.scanDate) : "");
        // Both click listeners are set again on every bind because holders are recycled. Each
        // lambda captures the item bound at this position.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
        holder.deleteButton.setOnClickListener(v -> listener.onItemDelete(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView codeText;
        final TextView timeText;
        final View deleteButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            codeText = itemView.findViewById(R.id.codeText);
            timeText = itemView.findViewById(R.id.timeText);
            deleteButton = itemView.findViewById(R.id.deleteButton);
        }
    }
}
