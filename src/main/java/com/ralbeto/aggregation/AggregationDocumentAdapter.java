/*
 * Shows aggregation documents as rows in a RecyclerView and keeps one highlighted row for keypad
 * and D-pad use. The hosting screen fills the list through setDocuments with DocItem entries that
 * already carry both counters. It then moves the highlight with moveSelection and opens documents
 * through confirmSelection or selectByIndex, while taps do the same through a row click handler.
 * Each of these opening paths ends in the single OnDocumentClickListener, so nothing opens until a
 * listener is set. selectedPosition is the shared state: the adapter methods change it and notify
 * the old and new rows, and onBindViewHolder reads it to paint the highlighted background.
 */
package com.ralbeto.aggregation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.AggregationDocument;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Адаптер списка документов агрегации.
 *
 * D-pad: selectedPosition отслеживает текущий выбор.
 * ENTER: confirmSelection() открывает документ.
 * selectByIndex(index) сразу открывает документ по порядковому номеру.
 */
public class AggregationDocumentAdapter extends RecyclerView.Adapter<AggregationDocumentAdapter.ViewHolder> {

    /**
     * Receives the id and name of the document to open; it is the only way the adapter hands a
     * choice back to its host.
     */
    public interface OnDocumentClickListener {
        void onDocumentClick(String docId, String docName);
    }

    /**
     * One row's data: the document plus kitus and units counters worked out by the caller, which
     * bind shows as they are.
     */
    public static class DocItem {
        public final AggregationDocument doc;
        public final int kitusCount;
        public final int unitsCount;
        public DocItem(AggregationDocument doc, int kitusCount, int unitsCount) {
            this.doc = doc; this.kitusCount = kitusCount; this.unitsCount = unitsCount;
        }
    }

    /**
     * The adapter's own row list; setDocuments replaces its content instead of keeping the
     * caller's list object.
     */
    private final List<DocItem> items = new ArrayList<>();
    private OnDocumentClickListener listener;

    // D-pad: текущая подсвеченная строка
    private int selectedPosition = -1;

    public void setOnDocumentClickListener(OnDocumentClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all rows and keeps the highlight index while it still fits. With row 3 highlighted
     * and a new list of 5 rows, it stays on 3; with a new list of 2 rows, it moves to 0; an empty
     * or null list clears it to -1.
     */
    public void setDocuments(List<DocItem> docs) {
        items.clear();
        if (docs != null) items.addAll(docs);
        // Если прежний выбор вне нового списка — переводим его на первую строку
        if (items.isEmpty()) {
            selectedPosition = -1;
        } else if (selectedPosition < 0 || selectedPosition >= items.size()) {
            selectedPosition = 0;
        }
        // A full refresh is used because both the rows and the highlight may have changed.
        notifyDataSetChanged();
    }

    // ------------------------------------------------------------------
    // D-pad публичный API (вызывается из Activity)
    // ------------------------------------------------------------------

    /**
     * Открыть документ по порядковому номеру в списке.
     */
    public boolean selectByIndex(int index) {
        // An out-of-range index returns false so the caller can pass the key on. For example, key
        // 4 maps to index 2, which fails when only two rows exist. The highlight is not moved
        // here.
        if (index < 0 || index >= items.size()) return false;
        if (listener == null) return false;
        DocItem item = items.get(index);
        // Сразу открываем документ
        listener.onDocumentClick(item.doc.id, item.doc.name);
        return true;
    }

    /**
     * Переместить выделение на delta строк (delta = -1 вверх, +1 вниз).
     * Вызывается из Activity при нажатии стрелок.
     */
    public void moveSelection(int delta) {
        if (items.isEmpty()) return;
        // Clamps instead of wrapping. With 4 rows, +1 from row 3 stays at 3. From no highlight
        // (-1), a delta of -1 gives -2, which is clamped to 0, so the first arrow press of either
        // direction selects the first row.
        int next = selectedPosition + delta;
        if (next < 0) next = 0;
        if (next >= items.size()) next = items.size() - 1;
        int old = selectedPosition;
        selectedPosition = next;
        // Both rows are rebound so the old one loses its background and the new one gains it; the
        // old row is skipped when there was no highlight.
        if (old >= 0) notifyItemChanged(old);
        notifyItemChanged(selectedPosition);
    }

    /**
     * Подтвердить текущий выбор (Enter) — открыть документ.
     */
    public boolean confirmSelection() {
        // Returns false when there is no highlight or no listener, letting the activity fall back
        // to default Enter handling.
        if (selectedPosition < 0 || selectedPosition >= items.size()) return false;
        if (listener == null) return false;
        DocItem item = items.get(selectedPosition);
        listener.onDocumentClick(item.doc.id, item.doc.name);
        return true;
    }

    /** Текущий выбранный документ, или null. */
    public DocItem getSelectedItem() {
        return (selectedPosition >= 0 && selectedPosition < items.size())
            ? items.get(selectedPosition) : null;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    // ------------------------------------------------------------------
    // RecyclerView.Adapter
    // ------------------------------------------------------------------

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_aggregation_document, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DocItem item = items.get(position);
        // Rows are rebound on notifyItemChanged, so this comparison is what makes the highlight
        // follow selectedPosition.
        boolean isSelected = (position == selectedPosition);

        // Передаём позицию для отображения номера горячей клавиши (pos+2 → цифра 2..9)
        holder.bind(item, position, isSelected);

        // The click takes the holder's current position for the highlight, then opens the document
        // captured when this row was bound.
        holder.itemView.setOnClickListener(v -> {
            // Клик тоже обновляет выбор
            int old = selectedPosition;
            selectedPosition = holder.getAdapterPosition();
            if (old >= 0) notifyItemChanged(old);
            notifyItemChanged(selectedPosition);
            if (listener != null) {
                listener.onDocumentClick(item.doc.id, item.doc.name);
            }
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    // ------------------------------------------------------------------
    // ViewHolder
    // ------------------------------------------------------------------

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView kitusCountText;
        final TextView unitsCountText;
        final TextView dateText;
        final TextView statusText;

        /**
         * One formatter is shared by all holders, using the default locale read when the class is
         * loaded.
         */
        private static final SimpleDateFormat DATE_FORMAT =
                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        // Цвета по состоянию
        private static final int COLOR_OPEN_TEXT   = 0xFF4CAF50; // зелёный для открытых
        private static final int COLOR_CLOSED_TEXT = 0xFFF44336; // красный для закрытых
        private static final int COLOR_NAME_OPEN   = 0xFF212121;
        private static final int COLOR_NAME_CLOSED = 0xFF9E9E9E;
        private static final int ITEM_SELECTED_BG  = 0xFFE3F2FD; // светло-голубой фон выбранной строки
        private static final int ITEM_DEFAULT_BG   = 0x00000000; // прозрачный

        ViewHolder(View itemView) {
            super(itemView);
            nameText        = itemView.findViewById(R.id.documentName);
            kitusCountText  = itemView.findViewById(R.id.documentKitusCount);
            unitsCountText  = itemView.findViewById(R.id.documentUnitsCount);
            dateText        = itemView.findViewById(R.id.documentDate);
            statusText      = itemView.findViewById(R.id.documentStatus);
        }

        void bind(DocItem item, int adapterPosition, boolean isSelected) {
            // Цифровой хинт — клавиша, открывающая строку: 2-6 для строк 0-4, 9 для строки 5
            // (1 = «новый документ», 7 и 8 заняты)
            String shortcutHint = adapterPosition < 5 ? (adapterPosition + 2) + ". " : adapterPosition == 5 ? "9. " : "";
            int labelResId;
            String typeLabel;

            // The order of checks matters: a set document is tagged as a set even if isKigu would
            // also hold, and anything neither set nor KIGU gets the KITU tag and label.
            if (item.doc.isSet()) {
                labelResId = R.string.set_label;
                typeLabel = "[Набор] ";
            } else if (item.doc.isKigu()) {
                labelResId = R.string.kigu_label;
                typeLabel = "[КИГУ] ";
            } else {
                labelResId = R.string.kitu_label;
                typeLabel = "[КИТУ] ";
            }

            // The name line is the hint, then the type tag, then the name. For example, row 1
            // holding a set document starts with "3. " followed by the set tag. Rows from index 6
            // on get no hint because no key opens them.
            nameText.setText(shortcutHint + typeLabel + item.doc.name);

            // Счётчики с локализованными метками
            kitusCountText.setText(itemView.getContext().getString(labelResId, item.kitusCount));
            // The first counter's label resource follows the type chosen above and is formatted
            // with kitusCount; the units counter uses one label for every type.
            unitsCountText.setText(itemView.getContext().getString(R.string.units_label, item.unitsCount));

            // createdAt is passed to Date, so it is read as milliseconds since the epoch.
            dateText.setText(DATE_FORMAT.format(new Date(item.doc.createdAt)));

            // Closed documents get a grey name and red status text, so they stand apart from open
            // ones.
            if (item.doc.isOpen()) {
                statusText.setText(itemView.getContext().getString(R.string.status_open));
                statusText.setTextColor(COLOR_OPEN_TEXT);
                nameText.setTextColor(COLOR_NAME_OPEN);
            } else {
                statusText.setText(itemView.getContext().getString(R.string.status_closed));
                statusText.setTextColor(COLOR_CLOSED_TEXT);
                nameText.setTextColor(COLOR_NAME_CLOSED);
            }

            // Выбранная строка — подсвеченный фон, остальные сбрасываем
            if (isSelected) {
                // Both branches set a colour because holders are recycled; without the reset, a
                // reused row would keep the highlight of the row it showed before.
                itemView.setBackgroundColor(ITEM_SELECTED_BG);
            } else {
                itemView.setBackgroundColor(ITEM_DEFAULT_BG);
            }
        }
    }
}
