/*
 * Shows receiving items in a RecyclerView and supports a multi-select mode. A normal tap passes
 * the item to Listener. A long press turns selection mode on and toggles that item, and later taps
 * toggle items. Selection is stored as a set of item ids, so ids still present survive a setItems
 * reload. Every selection change rebinds all rows and reports the selected count to
 * SelectionModeListener. Box rows show a subtitle looked up by item id in the map given to
 * setItems, and other rows show a piece count.
 */
package com.ralbeto.receiving;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.ReceivingItem;
import com.ralbeto.utils.KizValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReceivingItemAdapter extends RecyclerView.Adapter<ReceivingItemAdapter.VH> {

    public interface Listener {
        void onItemClick(ReceivingItem item);
    }

    public interface SelectionModeListener {
        void onSelectionModeChanged(boolean enabled);
        void onSelectionCountChanged(int count);
    }

    /**
     * The adapter owns this list and refills it in place from setItems, so callers' lists are
     * copied and never kept.
     */
    private final List<ReceivingItem> items = new ArrayList<>();
    // Map: receiving item ID -> subtitle shown for boxes
    private final Map<String, String> boxSubtitles = new HashMap<>();
    private Listener listener;
    private SelectionModeListener selectionListener;

    /**
     * Keyed by item id rather than position, so selection stays correct when rows move between
     * reloads.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private boolean selectionMode = false;

    public void setListener(Listener l) {
        this.listener = l;
    }

    public void setSelectionModeListener(SelectionModeListener l) {
        this.selectionListener = l;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns early when nothing changes, so the listener is not notified twice. Turning the mode
     * off clears the selection, so the count reported just after is 0.
     */
    public void setSelectionMode(boolean enabled) {
        if (selectionMode == enabled) return;
        selectionMode = enabled;
        if (!enabled) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionModeChanged(enabled);
            selectionListener.onSelectionCountChanged(selectedIds.size());
        }
    }

    /**
     * Results follow the adapter's row order, not the order in which items were selected.
     */
    public List<ReceivingItem> getSelectedItems() {
        List<ReceivingItem> result = new ArrayList<>();
        for (ReceivingItem item : items) {
            if (selectedIds.contains(item.id)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Does not switch selectionMode on. If the mode is off, the ids are recorded but the
     * checkboxes stay hidden.
     */
    public void selectAll() {
        for (ReceivingItem item : items) {
            selectedIds.add(item.id);
        }
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(selectedIds.size());
        }
    }

    /**
     * A null list or map is treated as empty, and old subtitles are replaced rather than merged.
     */
    public void setItems(List<ReceivingItem> newItems, Map<String, String> newSubtitles) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        boxSubtitles.clear();
        if (newSubtitles != null) {
            boxSubtitles.putAll(newSubtitles);
        }

        // Keep only selected IDs that still exist
        if (!selectedIds.isEmpty()) {
            // Example: with {a, b} selected and new items [b, c], retainAll leaves {b}, and a
            // count of 1 is reported below.
            Set<String> existingIds = new HashSet<>();
            for (ReceivingItem item : items) {
                existingIds.add(item.id);
            }
            selectedIds.retainAll(existingIds);
        }

        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(selectedIds.size());
        }
    }

    /**
     * Caches the row's view lookups so binding does not search the layout again.
     */
    static class VH extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView iconText;
        final TextView barcodeText;
        final TextView subText;
        final TextView countText;

        VH(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.itemCheckBox);
            iconText = itemView.findViewById(R.id.iconText);
            barcodeText = itemView.findViewById(R.id.barcodeText);
            subText = itemView.findViewById(R.id.subText);
            countText = itemView.findViewById(R.id.countText);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_receiving, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        ReceivingItem item = items.get(position);

        h.barcodeText.setText(com.ralbeto.utils.KizValidator.forDisplay(item.barcode));

        // A box with no subtitle entry gets an empty subtitle that is still visible. The count
        // view is hidden so the row shows only icon, barcode and subtitle.
        if (item.isBox()) {
            h.iconText.setText("▢"); // box icon
            String subText = boxSubtitles.get(item.id);
            h.subText.setText(subText != null ? subText : "");
            h.subText.setVisibility(View.VISIBLE);
            h.countText.setText("");
            h.countText.setVisibility(View.GONE);
        } else {
            h.iconText.setText("");
            h.subText.setVisibility(View.GONE);
            // For example, a count of 5 is shown as "5 шт".
            h.countText.setText(item.count + " шт");
            h.countText.setVisibility(View.VISIBLE);
        }

        // Checkbox
        h.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // Views are recycled, so the checked state must be set on every bind or a reused row would
        // keep an old tick.
        h.checkBox.setChecked(selectedIds.contains(item.id));

        // The lambda captures the item bound at this moment. This holds because every data or
        // selection change calls notifyDataSetChanged, which rebinds each row.
        h.itemView.setOnClickListener(v -> {
            if (selectionMode) {
                toggleSelection(item);
            } else if (listener != null) {
                listener.onItemClick(item);
            }
        });

        // Returns true to consume the press so the click listener does not also fire. When
        // entering the mode, the listener sees a count of 0 and then 1 after the toggle.
        h.itemView.setOnLongClickListener(v -> {
            if (!selectionMode) {
                setSelectionMode(true);
            }
            toggleSelection(item);
            return true;
        });
    }

    private void toggleSelection(ReceivingItem item) {
        if (selectedIds.contains(item.id)) {
            selectedIds.remove(item.id);
        } else {
            selectedIds.add(item.id);
        }
        // Rebinds the whole list instead of one row, so checkbox states everywhere stay in sync
        // with selectedIds.
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(selectedIds.size());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
