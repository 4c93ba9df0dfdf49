/*
 * Backs a RecyclerView list of LocalDocument rows and tracks one highlighted row, so that taps and
 * key presses can both open a document. The owning screen pushes a new list with setDocuments,
 * moves the highlight with moveSelection, and opens a document with selectByIndex or
 * confirmSelection. Every open path, including a tap, ends in the same OnDocumentClickListener
 * callback with the document's id and name. selectedPosition is shared by the key methods and the
 * tap handler, and each change redraws only the old and new rows through notifyItemChanged.
 */
package com.ralbeto.documents;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.LocalDocument;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> {

    /**
     * The adapter keeps its own list; setDocuments copies the caller's elements into it instead of
     * keeping the caller's list.
     */
    private final List<LocalDocument> items = new ArrayList<>();
    private OnDocumentClickListener listener;
    /**
     * Index of the highlighted row; it is NO_POSITION at start and whenever the list is empty.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public interface OnDocumentClickListener {
        void onDocumentClick(long documentId, String documentName);
    }

    public void setOnDocumentClickListener(OnDocumentClickListener listener) {
        this.listener = listener;
    }

    public void setDocuments(List<LocalDocument> documents) {
        items.clear();
        if (documents != null) items.addAll(documents);
        // A highlight that is still in range survives a reload; otherwise it resets to the first
        // row. For example, a highlight on row 4 with a new list of 3 items becomes 0, not 2.
        if (items.isEmpty()) {
            selectedPosition = RecyclerView.NO_POSITION;
        } else if (selectedPosition < 0 || selectedPosition >= items.size()) {
            selectedPosition = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Opens the row at pos without moving the highlight. It returns false when pos is out of range
     * or no listener is set, so the caller can go on to other key handling.
     */
    public boolean selectByIndex(int pos) {
        if (pos >= 0 && pos < items.size() && listener != null) {
            LocalDocument doc = items.get(pos);
            listener.onDocumentClick(doc.id, doc.name);
            return true;
        }
        return false;
    }

    /**
     * Clamps to the list ends: from row 0, a delta of -1 stays at 0, and from the last row, +1
     * stays on the last row.
     */
    public void moveSelection(int delta) {
        if (items.isEmpty()) return;
        int next = selectedPosition + delta;
        if (next < 0) next = 0;
        if (next >= items.size()) next = items.size() - 1;
        int prev = selectedPosition;
        selectedPosition = next;
        // The old row is redrawn only if it was a real index, so NO_POSITION is never passed to
        // notifyItemChanged.
        if (prev >= 0) notifyItemChanged(prev);
        notifyItemChanged(selectedPosition);
    }

    /**
     * Returns false when nothing is highlighted or no listener is set, and the key is then left
     * unhandled.
     */
    public boolean confirmSelection() {
        if (selectedPosition >= 0 && selectedPosition < items.size() && listener != null) {
            LocalDocument doc = items.get(selectedPosition);
            listener.onDocumentClick(doc.id, doc.name);
            return true;
        }
        return false;
    }

    public int getSelectedPosition() { return selectedPosition; }

    /**
     * Returns null when no row is highlighted.
     */
    public LocalDocument getSelectedDocument() {
        if (selectedPosition >= 0 && selectedPosition < items.size()) return items.get(selectedPosition);
        return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LocalDocument doc = items.get(position);
        holder.bind(doc, position, position == selectedPosition);
        // A new click handler is set on every bind. A tap moves the highlight to the tapped row,
        // redraws the old and new rows, and then opens the document.
        holder.itemView.setOnClickListener(v -> {
            // A row that is being removed has no position; its tap is ignored.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            int prev = selectedPosition;
            selectedPosition = holder.getAdapterPosition();
            if (prev >= 0) notifyItemChanged(prev);
            notifyItemChanged(selectedPosition);
            if (listener != null) {
                listener.onDocumentClick(doc.id, doc.name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView codesCountText;
        final TextView dateText;
        final TextView sourceText;
        final TextView statusText;

        /**
         * One formatter is shared by all holders and shows dates as day.month.year hours:minutes.
         */
        private static final SimpleDateFormat DATE_FORMAT =
                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.documentName);
            codesCountText = itemView.findViewById(R.id.documentCodesCount);
            dateText = itemView.findViewById(R.id.documentDate);
            sourceText = itemView.findViewById(R.id.documentSource);
            statusText = itemView.findViewById(R.id.documentStatus);
        }

        /**
         * Every view is set on both sides of each branch, so a recycled holder never keeps text,
         * colours or visibility from the row it showed before.
         */
        void bind(LocalDocument doc, int index, boolean selected) {
            // The prefix is the key that opens the row: rows 0 to 4 get "2. " to "6. ", row 5 gets
            // "9. " (7 and 8 have other uses). Rows from index 6 on get no prefix.
            String numbered = index < 5 ? (index + 2) + ". " : index == 5 ? "9. " : "";
            nameText.setText(numbered + doc.name);

            // Codes count
            String countText;
            // Documents not yet synced use a different count string with the same number.
            if (!doc.synced) {
                countText = itemView.getContext().getString(R.string.codes_count_not_synced, doc.codesCount);
            } else {
                countText = itemView.getContext().getString(R.string.codes_count_label, doc.codesCount);
            }
            codesCountText.setText(countText);

            // Date
            if (doc.createdAt != null) {
                dateText.setText(DATE_FORMAT.format(doc.createdAt));
            } else {
                dateText.setText("");
            }

            // Source device
            if (doc.sourceDeviceName != null) {
                sourceText.setVisibility(View.VISIBLE);
                sourceText.setText(itemView.getContext().getString(R.string.from_device, doc.sourceDeviceName));
            } else {
                sourceText.setVisibility(View.GONE);
            }

            // Closed status
            if (doc.isClosed()) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(itemView.getContext().getString(R.string.status_closed));
                statusText.setTextColor(0xFFF44336); // red
                nameText.setTextColor(0xFF9E9E9E); // gray for closed
            } else {
                // The status line is visible in both states; only its text and colours change.
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(itemView.getContext().getString(R.string.status_open));
                statusText.setTextColor(0xFF4CAF50); // green
                nameText.setTextColor(0xFF212121); // normal text (dark)
            }

            // Selection highlight
            itemView.setBackgroundColor(selected ? 0xFFE3F2FD : 0x00000000);
        }
    }
}
