/*
 * Shows scanned codes as RecyclerView rows, each coloured by its verification result and, once
 * known, extended with product details. A long press turns on a selection mode that shows
 * checkboxes. Selected rows are tracked as string keys built by getSelectionKey (id first, then
 * code, then position) rather than as item references, and each selection change reports the new
 * count to the SelectionModeListener. New codes are inserted at the top. updateItemInfo later
 * fills the product fields by matching codes with or without a leading 0x1D or 0xE8 character.
 */
package com.ralbeto.verification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.utils.KizValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VerificationCodesAdapter extends RecyclerView.Adapter<VerificationCodesAdapter.ViewHolder> {

    /**
     * Mutable row model. The product fields start null and are filled in place by updateItemInfo,
     * and bind shows the product row as soon as any one of them is non-null.
     */
    public static class CodeItem {
        public long id;
        public String code;
        /**
         * Any value other than these three, null included, makes bind show an empty status on a
         * transparent background.
         */
        public String resultType; // "matched", "not_found", "duplicate"
        // 🔥 Информация о товаре
        public String productName;
        public String productStatus;  // INTRODUCED, APPLIED, etc.
        public String gtin;

        /**
         * An id of 0 or below is not used for selection keys, so such items are keyed by their
         * code instead.
         */
        public CodeItem(long id, String code, String resultType) {
            this.id = id;
            this.code = code;
            this.resultType = resultType;
        }
        
        public CodeItem(String code, String resultType) {
            this(0, code, resultType);
        }
    }
    
    /**
     * onSelectionModeChanged is fired only from setSelectionMode. onSelectionCountChanged is fired
     * from setSelectionMode, toggleSelection and selectAll.
     */
    public interface SelectionModeListener {
        void onSelectionModeChanged(boolean enabled);
        void onSelectionCountChanged(int count);
    }

    private final List<CodeItem> items = new ArrayList<>();
    
    // 🔥 Режим выделения
    private boolean selectionMode = false;
    /**
     * Holds keys, not items, so setItems and addItem leave it untouched, and a key stays selected
     * if a row with the same id or code appears again.
     */
    private final Set<String> selectedKeys = new HashSet<>();
    private SelectionModeListener selectionModeListener;
    
    public void setSelectionModeListener(SelectionModeListener listener) {
        this.selectionModeListener = listener;
    }
    
    public boolean isSelectionMode() {
        return selectionMode;
    }
    
    /**
     * Turning the mode off clears the keys, so the next session starts empty and the count
     * reported right after is 0. A full refresh is needed because the checkbox visibility of every
     * row changes.
     */
    public void setSelectionMode(boolean enabled) {
        this.selectionMode = enabled;
        if (!enabled) {
            selectedKeys.clear();
        }
        notifyDataSetChanged();
        
        if (selectionModeListener != null) {
            selectionModeListener.onSelectionModeChanged(enabled);
            selectionModeListener.onSelectionCountChanged(selectedKeys.size());
        }
    }
    
    /**
     * Out-of-range positions are ignored, including the -1 that getAdapterPosition returns for a
     * row without a position. Only the touched row is rebound.
     */
    public void toggleSelection(int position) {
        if (position < 0 || position >= items.size()) return;
        
        CodeItem item = items.get(position);
        String key = getSelectionKey(item, position);
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key);
        } else {
            selectedKeys.add(key);
        }
        notifyItemChanged(position);

        if (selectionModeListener != null) {
            selectionModeListener.onSelectionCountChanged(selectedKeys.size());
        }
    }
    
    /**
     * Only adds keys, so calling it twice changes nothing. It does not turn selection mode on, so
     * checkboxes stay hidden unless the mode is already on.
     */
    public void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            selectedKeys.add(getSelectionKey(items.get(i), i));
        }
        notifyDataSetChanged();
        
        if (selectionModeListener != null) {
            selectionModeListener.onSelectionCountChanged(selectedKeys.size());
        }
    }
    
    /**
     * Walks the list in display order and recomputes each row's key, so the result comes out
     * newest first, like the list itself.
     */
    public List<CodeItem> getSelectedItems() {
        List<CodeItem> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            CodeItem item = items.get(i);
            if (selectedKeys.contains(getSelectionKey(item, i))) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Copies the references into the adapter's own list. A null argument leaves the list empty.
     */
    public void setItems(List<CodeItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public List<CodeItem> getItems() {
        return items;
    }

    /**
     * Newest code goes on top, which shifts every existing position by one. As in addItems, a full
     * refresh moves the shown 1-based numbers of the older rows down too.
     */
    public void addItem(CodeItem item) {
        items.add(0, item);
        notifyDataSetChanged();
    }
    
    /**
     * addAll at index 0 keeps the batch order at the top: adding [A, B] to [C] gives [A, B, C].
     */
    public void addItems(List<CodeItem> newItems) {
        if (newItems == null || newItems.isEmpty()) return;
        items.addAll(0, newItems);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView codeIndex;
        final TextView codeText;
        final TextView codeStatus;
        final TextView invalidIcon;
        final View productInfoRow;
        final TextView productStatusText;
        final TextView productNameText;
        final TextView productGtinText;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            codeIndex = itemView.findViewById(R.id.codeIndex);
            codeText = itemView.findViewById(R.id.codeText);
            codeStatus = itemView.findViewById(R.id.codeStatus);
            invalidIcon = itemView.findViewById(R.id.invalidIcon);
            productInfoRow = itemView.findViewById(R.id.productInfoRow);
            productStatusText = itemView.findViewById(R.id.productStatus);
            productNameText = itemView.findViewById(R.id.productName);
            productGtinText = itemView.findViewById(R.id.productGtin);
        }

        /**
         * Numbers rows from 1, so position 0 shows "1".
         */
        void bind(CodeItem item, int position) {
            codeIndex.setText(String.valueOf(position + 1));
            codeText.setText(KizValidator.forDisplay(item.code));

            // Невалидные коды помечаются значком
            boolean valid = KizValidator.isValidOrNotKiz(item.code);
            invalidIcon.setVisibility(valid ? View.GONE : View.VISIBLE);

            // Основной статус
            if ("matched".equals(item.resultType)) {
                // Status text comes from resources. Colours are ARGB literals, and the row
                // background is a paler tint of the status colour.
                codeStatus.setText(itemView.getContext().getString(R.string.matched_status));
                codeStatus.setTextColor(0xFF4CAF50);
                itemView.setBackgroundColor(0xFFE8F5E9);

            } else if ("not_found".equals(item.resultType)) {
                codeStatus.setText(itemView.getContext().getString(R.string.not_in_doc_status));
                codeStatus.setTextColor(0xFFF44336);
                itemView.setBackgroundColor(0xFFFFEBEE);

            } else if ("duplicate".equals(item.resultType)) {
                codeStatus.setText(itemView.getContext().getString(R.string.duplicate_status));
                codeStatus.setTextColor(0xFFFF9800);
                itemView.setBackgroundColor(0xFFFFF3E0);

            } else {
                // Clearing the background matters because recycled holders may still carry a
                // colour from an earlier row.
                codeStatus.setText("");
                itemView.setBackgroundColor(0x00000000);
            }

            // Информация о товаре
            boolean hasInfo = item.productName != null || item.productStatus != null || item.gtin != null;
            // An empty string still counts as info for showing the row, but an empty status hides
            // only the status text.
            if (hasInfo) {
                productInfoRow.setVisibility(View.VISIBLE);
                if (item.productStatus != null && !item.productStatus.isEmpty()) {
                    productStatusText.setVisibility(View.VISIBLE);
                    productStatusText.setText(formatStatus(item.productStatus));
                    productStatusText.setTextColor(statusColor(item.productStatus));
                } else {
                    productStatusText.setVisibility(View.GONE);
                }
                productNameText.setText(item.productName != null ? item.productName : "");
                productGtinText.setText(item.gtin != null ? item.gtin : "");
            } else {
                productInfoRow.setVisibility(View.GONE);
            }
        }

        /**
         * Known statuses map to localised strings. Any other value is shown as it is.
         */
        private String formatStatus(String status) {
            if (status == null) return "";
            Context ctx = itemView.getContext();
            switch (status) {
                case "INTRODUCED": return ctx.getString(R.string.status_introduced);
                case "EMITTED":    return ctx.getString(R.string.status_emitted);
                case "APPLIED":    return ctx.getString(R.string.status_applied);
                case "WITHDRAWN":  return ctx.getString(R.string.status_withdrawn);
                case "RETIRED":    return ctx.getString(R.string.status_retired);
                case "WRITTEN_OFF": return ctx.getString(R.string.status_written_off);
                default:           return status;
            }
        }

        /**
         * WITHDRAWN has no case of its own, so it falls to the same grey as unknown statuses.
         */
        private int statusColor(String status) {
            if (status == null) return 0xFF757575;
            switch (status) {
                case "INTRODUCED": return 0xFF4CAF50; // зелёный
                case "APPLIED":    return 0xFF2196F3; // синий
                case "EMITTED":    return 0xFFFF9800; // оранжевый
                case "RETIRED":
                case "WRITTEN_OFF": return 0xFFF44336; // красный
                default:           return 0xFF757575;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_verification_code, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CodeItem item = items.get(position);
        holder.bind(item, position);
        
        // 🔥 Показываем/скрываем чекбокс в зависимости от режима
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The checkbox is set on every bind, so a recycled holder never keeps an old row's checked
        // state.
        holder.checkBox.setChecked(selectedKeys.contains(getSelectionKey(item, position)));
        
        // Клик для выделения
        holder.itemView.setOnClickListener(v -> {
            if (selectionMode) {
                toggleSelection(holder.getAdapterPosition());
            }
        });
        
        // Long click для входа в режим выделения
        holder.itemView.setOnLongClickListener(v -> {
            // Entering the mode and then toggling makes the pressed row the first selection.
            // Returning true consumes the long press, so the click listener does not toggle it a
            // second time. In selection mode a long press does nothing.
            // The position is read first: notifyDataSetChanged in setSelectionMode makes
            // getAdapterPosition return NO_POSITION until the next layout.
            if (!selectionMode) {
                int pressed = holder.getAdapterPosition();
                setSelectionMode(true);
                toggleSelection(pressed);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Examples: id 42 gives "id:42"; id 0 with code "ABC" gives "code:ABC"; id 0 with an empty
     * code at position 3 gives "pos:3". The prefixes keep an id and a code with the same text
     * apart.
     */
    private String getSelectionKey(CodeItem item, int position) {
        if (item == null) {
            return "pos:" + position;
        }
        if (item.id > 0) {
            return "id:" + item.id;
        }
        if (item.code != null && !item.code.isEmpty()) {
            return "code:" + item.code;
        }
        return "pos:" + position;
    }

    /**
     * Обновить информацию о товаре для кода
     */
    public void updateItemInfo(String code, String productName, String productStatus, String gtin) {
        // A row matches if its code is exactly equal, or equal once both sides lose one leading
        // 0x1D or 0xE8 character. Only the first match is updated. If nothing matches, nothing
        // changes.
        String normalizedCode = stripLeadingFnc1(code);
        for (int i = 0; i < items.size(); i++) {
            CodeItem item = items.get(i);
            if (item.code != null && (item.code.equals(code) || stripLeadingFnc1(item.code).equals(normalizedCode))) {
                item.productName = productName;
                item.productStatus = productStatus;
                item.gtin = gtin;
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes at most one leading character. Null or empty input is returned unchanged.
     */
    private static String stripLeadingFnc1(String code) {
        if (code == null || code.isEmpty()) return code;
        char first = code.charAt(0);
        if (first == 0x1D || first == 0xE8) {
            return code.substring(1);
        }
        return code;
    }
}
