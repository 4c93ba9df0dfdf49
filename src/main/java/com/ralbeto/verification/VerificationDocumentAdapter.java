/*
 * Lists verification documents with progress counts, creation date, source device and a status
 * label, and keeps one highlighted row for keyboard navigation. selectedPosition is shared by
 * moveSelection, confirmSelection, row clicks and setDocuments, and setDocuments keeps it in
 * range, or at -1 when the list is empty. A document is opened by a click, confirmSelection or
 * selectByIndex, and each of these passes its id and name to the OnDocumentClickListener.
 */
package com.ralbeto.verification;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.VerificationDocument;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VerificationDocumentAdapter extends RecyclerView.Adapter<VerificationDocumentAdapter.ViewHolder> {
    
    /**
     * The counts are supplied by the caller. bind compares matchedCodes with totalCodes to decide
     * whether the document is complete.
     */
    public static class DocItem {
        public VerificationDocument document;
        public int totalCodes;
        public int matchedCodes;
        public int notFoundCodes;
        
        public DocItem(VerificationDocument doc, int total, int matched, int notFound) {
            this.document = doc;
            this.totalCodes = total;
            this.matchedCodes = matched;
            this.notFoundCodes = notFound;
        }
    }
    
    public interface OnDocumentClickListener {
        void onDocumentClick(long documentId, String documentName);
    }
    
    private final List<DocItem> items = new ArrayList<>();
    private OnDocumentClickListener listener;
    
    // Выбранный документ (keyboard navigation)
    private int selectedPosition = -1;
    
    public void setOnDocumentClickListener(OnDocumentClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * A still-valid index is kept even if a different document now sits there. If the old index is
     * 4 and the new list has 3 items, the highlight moves to 0.
     */
    public void setDocuments(List<DocItem> documents) {
        items.clear();
        if (documents != null) {
            items.addAll(documents);
        }
        // 🔥 Корректируем выбор при обновлении списка
        if (items.isEmpty()) {
            selectedPosition = -1;
        } else if (selectedPosition < 0 || selectedPosition >= items.size()) {
            // Если выбор невалидный - выбираем первый документ
            selectedPosition = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Выбрать документ по индексу.
     * Вызывает колбэк onDocumentClick, как и клик по строке.
     *
     * @return true если документ существует и колбэк вызван
     */
    public boolean selectByIndex(int index) {
        // Does not move the highlight. With no listener it returns false even for a valid index.
        if (index >= 0 && index < items.size() && listener != null) {
            DocItem doc = items.get(index);
            listener.onDocumentClick(doc.document.id, doc.document.name);
            return true;
        }
        return false;
    }
    
    /**
     * Переместить выделение вниз/вверх
     * @param direction 1 = вниз, -1 = вверх
     */
    public void moveSelection(int direction) {
        if (items.isEmpty()) return;
        
        // Clamped to the list: from -1, both 1 and -1 land on 0, and at the last row 1 stays put.
        int newPosition = selectedPosition + direction;
        
        // Проверяем границы
        if (newPosition < 0) newPosition = 0;
        if (newPosition >= items.size()) newPosition = items.size() - 1;
        
        int oldPosition = selectedPosition;
        selectedPosition = newPosition;
        
        // Обновляем UI
        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition);
        }
        notifyItemChanged(selectedPosition);
    }
    
    /**
     * Подтвердить выбор (открыть документ)
     * @return true если документ выбран
     */
    public boolean confirmSelection() {
        // Returns false when nothing is highlighted or no listener is set.
        if (selectedPosition >= 0 && selectedPosition < items.size() && listener != null) {
            DocItem doc = items.get(selectedPosition);
            listener.onDocumentClick(doc.document.id, doc.document.name);
            return true;
        }
        return false;
    }
    
    /**
     * Получить позицию выбранного документа
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView progressText;
        final TextView dateText;
        final TextView sourceText;
        final TextView statusText;
        
        ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.documentName);
            progressText = itemView.findViewById(R.id.documentProgress);
            dateText = itemView.findViewById(R.id.documentDate);
            sourceText = itemView.findViewById(R.id.documentSource);
            statusText = itemView.findViewById(R.id.documentStatus);
        }
        
        /**
         * One static formatter is shared by all holders. Its locale is the default at class load
         * time.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        
        void bind(DocItem item, int position, boolean isSelected) {
            // The prefix is the key that opens the row, as in the sibling lists: positions 0 to 4
            // show "2. " to "6. ", position 5 shows "9. ". From position 6 on there is no prefix.
            String prefix = "";
            // Example: position 2 gives "4. ".
            if (position < 5) {
                prefix = (position + 2) + ". ";
            } else if (position == 5) {
                prefix = "9. ";
            }
            nameText.setText(prefix + item.document.name);
            
            // Прогресс
            String progress;
            // The three-number format is used only when some codes were not found. Otherwise the
            // two-number format is used.
            if (item.notFoundCodes > 0) {
                progress = itemView.getContext().getString(
                        R.string.verified_progress_extra,
                        item.matchedCodes, item.totalCodes, item.notFoundCodes);
            } else {
                progress = itemView.getContext().getString(
                        R.string.verified_progress,
                        item.matchedCodes, item.totalCodes);
            }
            progressText.setText(progress);
            
            // Дата создания
            if (item.document.createdAt != null) {
                dateText.setText(DATE_FORMAT.format(item.document.createdAt));
            } else {
                dateText.setText("");
            }
            
            // Устройство-источник
            if (item.document.sourceDeviceName != null) {
                sourceText.setVisibility(View.VISIBLE);
                sourceText.setText(itemView.getContext().getString(R.string.from_device, item.document.sourceDeviceName));
            } else {
                sourceText.setVisibility(View.GONE);
            }
            
            // Статус документа
            if (item.matchedCodes >= item.totalCodes && item.totalCodes > 0) {
                // 🔥 Полная проверка (все коды сосканированы)
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(itemView.getContext().getString(R.string.verification_complete_status));
                statusText.setTextColor(0xFF4CAF50); // Зелёный
                nameText.setTextColor(0xFF212121);
            } else if (item.document.isClosed()) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(itemView.getContext().getString(R.string.status_closed));
                statusText.setTextColor(0xFFF44336); // Красный
                nameText.setTextColor(0xFF9E9E9E);
            } else {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(itemView.getContext().getString(R.string.status_in_progress));
                statusText.setTextColor(0xFF2196F3); // Синий для "В работе"
                nameText.setTextColor(0xFF212121);
            }
            
            // 🔥 Выделение выбранного документа
            if (isSelected) {
                itemView.setBackgroundColor(0xFFE3F2FD); // Светло-голубой
            } else {
                // Reset explicitly so a recycled holder loses an earlier highlight.
                itemView.setBackgroundColor(0x00000000); // Прозрачный
            }
        }
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_verification_document, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DocItem item = items.get(position);
        holder.bind(item, position, position == selectedPosition);
        
        // The highlight moves even when no listener is set. The callback uses the item captured at
        // bind time.
        holder.itemView.setOnClickListener(v -> {
            int oldPosition = selectedPosition;
            selectedPosition = holder.getAdapterPosition();
            
            // Обновляем старый и новый выбор
            if (oldPosition >= 0) {
                notifyItemChanged(oldPosition);
            }
            notifyItemChanged(selectedPosition);
            
            if (listener != null) {
                listener.onDocumentClick(item.document.id, item.document.name);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
}
