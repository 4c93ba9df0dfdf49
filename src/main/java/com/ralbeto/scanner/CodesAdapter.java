/*
 * Shows scanned items newest first in a RecyclerView and numbers rows from the bottom, so the
 * oldest item is 1. A multi-select mode stores stable keys rather than positions, so a selection
 * survives inserts and removals; SelectionModeListener hears changes to the mode and to the count.
 * A separate set-check layer flags surplus items: markExtraInSet flags one, clearExtraMarks resets
 * all, and removeExtras drops the flagged ones. updateItemInfo changes items in place when product
 * data arrives and matches codes with or without a leading separator character. Every mutator
 * notifies RecyclerView, so all calls belong on the UI thread.
 */
package com.ralbeto.scanner;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.utils.KizValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RecyclerView Adapter для списка отсканированных кодов
 */
public class CodesAdapter extends RecyclerView.Adapter<CodesAdapter.ViewHolder> {

    /**
     * Index 0 is the newest item. setItems and addItems copy elements into this list, so the
     * caller's list is never held.
     */
    private final List<ScannedItem> items = new ArrayList<>();

    /**
     * Listener для клика по отсканированному коду (для просмотра информации)
     */
    public interface OnCodeClickListener {
        void onCodeClick(ScannedItem item);
    }

    /**
     * Listener для режима множественного выбора
     */
    public interface SelectionModeListener {
        void onSelectionModeChanged(boolean isSelectionMode);

        void onSelectionCountChanged(int count);
    }

    private OnCodeClickListener onCodeClickListener;
    private SelectionModeListener selectionModeListener;
    private boolean selectionMode = false;
    /**
     * Holds keys built by getSelectionKey. Two items without a positive id but with the same code
     * share one key, so they are selected and counted together.
     */
    private final Set<String> selectedKeys = new HashSet<>();

    public void setOnCodeClickListener(OnCodeClickListener listener) {
        this.onCodeClickListener = listener;
    }

    public void setSelectionModeListener(SelectionModeListener listener) {
        this.selectionModeListener = listener;
    }

    @SuppressWarnings("unused")
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Включить/выключить режим выбора
     */
    public void setSelectionMode(boolean enabled) {
        // Turning the mode off clears the selection. The full rebind then shows or hides the
        // checkbox on every row, and the listener hears the mode before the count.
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
     * Выбрать/снять выбор
     */
    public void toggleSelection(int position) {
        // Out-of-range positions, such as the -1 that getAdapterPosition returns for a holder
        // without a position, are ignored without notifying anyone.
        if (position >= 0 && position < items.size()) {
            ScannedItem item = items.get(position);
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
    }

    /**
     * Выбрать все
     */
    public void selectAll() {
        // Adds to the keys already held, so the count reported equals the number of distinct keys,
        // not the number of rows.
        for (int i = 0; i < items.size(); i++) {
            selectedKeys.add(getSelectionKey(items.get(i), i));
        }
        notifyDataSetChanged();
        if (selectionModeListener != null) {
            selectionModeListener.onSelectionCountChanged(selectedKeys.size());
        }
    }

    /**
     * Получить выбранные элементы
     */
    public List<ScannedItem> getSelectedItems() {
        // Walks the list in order, so the result is newest first. Every row whose key is held is
        // included, even when several rows share a key.
        List<ScannedItem> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ScannedItem item = items.get(i);
            if (selectedKeys.contains(getSelectionKey(item, i))) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * A null list simply empties the adapter.
     */
    public void setItems(List<ScannedItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void addItem(ScannedItem item) {
        // Numbers count from the bottom, so no other row needs a rebind. For example, with 3 items
        // the top row shows 3; after the insert it sits at position 1 of 4 and still shows 4 - 1 =
        // 3.
        items.add(0, item); // Добавляем в начало (новые сверху)
        notifyItemInserted(0);
    }

    public void addItems(List<ScannedItem> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        // The batch keeps its own order at the top, so newItems.get(0) becomes row 0.
        items.addAll(0, newItems);
        notifyDataSetChanged();
    }

    /**
     * Удаляет элемент по содержимому кода (первое совпадение в текущем списке).
     */
    public boolean removeItemByCode(String code) {
        if (code == null) {
            return false;
        }
        // Scans from the top, so the newest matching row is removed. For example, removing
        // position 2 of 5 renumbers rows 0 and 1 from 5 and 4 to 4 and 3.
        for (int i = 0; i < items.size(); i++) {
            if (code.equals(items.get(i).code)) {
                items.remove(i);
                notifyItemRemoved(i);
                // The rows above it now count one lower from the bottom.
                notifyItemRangeChanged(0, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Matches rows by key rather than by object identity, so a copy of an item with the same id or
     * code also removes its row.
     */
    public void removeItems(List<ScannedItem> selectedItems) {
        Set<String> selectedItemKeys = new HashSet<>();
        for (ScannedItem selectedItem : selectedItems) {
            selectedItemKeys.add(getSelectionKey(selectedItem, -1));
        }
        // Iterating backward keeps the indices still to be visited valid as rows are removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (selectedItemKeys.contains(getSelectionKey(items.get(i), i))) {
                items.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Помечает код из набора как лишний
     */
    public void markExtraInSet(String kizCode, String reasonMessage) {
        // Flags only the first match, which is the newest; a null kizCode flags nothing.
        for (int i = 0; i < items.size(); i++) {
            if (kizCode != null && kizCode.equals(items.get(i).code)) {
                items.get(i).isExtraInSet = true;
                items.get(i).extraReason = reasonMessage;
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Убирает метки лишнего со всех элементов (при сбросе)
     */
    public void clearExtraMarks() {
        // Notifies only the rows that were flagged, so unflagged rows are not rebound.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isExtraInSet) {
                items.get(i).isExtraInSet = false;
                items.get(i).extraReason = null;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Возвращает список лишних элементов, помеченных в режиме набора
     */
    public List<ScannedItem> getExtraItems() {
        List<ScannedItem> extras = new ArrayList<>();
        for (ScannedItem item : items) {
            if (item.isExtraInSet) {
                extras.add(item);
            }
        }
        return extras;
    }

    /**
     * Проверяет есть ли лишние после проверки
     */
    public boolean hasExtras() {
        for (ScannedItem item : items) {
            if (item.isExtraInSet) {
                return true;
            }
        }
        return false;
    }

    /**
     * Удаляет все помеченные лишние коды
     */
    public void removeExtras() {
        // Iterates backward for the same reason as removeItems, then rebinds everything, because
        // the numbers of the remaining rows may all shift.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isExtraInSet) {
                items.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Удаляет одну запись по содержимому кода (для расформирования набора)
     */
    public void removeByCode(String code) {
        // Unlike removeItemByCode, this scans from the bottom, so the oldest matching row is
        // removed. The range change renumbers the rows above it.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (code != null && code.equals(items.get(i).code)) {
                items.remove(i);
                notifyItemRemoved(i);
                notifyItemRangeChanged(0, i);
                break;
            }
        }
    }

    /**
     * Обновляет информацию о продукте для кода
     * 
     * @param code          Код идентификации
     * @param productName   Наименование продукта
     * @param productStatus Статус продукта
     * @param gtin          GTIN
     */
    public void updateItemInfo(String code, String productName, String productStatus, String gtin) {
        // Passing null for the short code and the package type leaves those fields unchanged.
        updateItemInfo(code, productName, productStatus, gtin, null, null);
    }

    /**
     * Обновляет информацию о продукте и короткий код для кода
     * 
     * @param code          Код идентификации
     * @param productName   Наименование продукта
     * @param productStatus Статус продукта
     * @param gtin          GTIN
     * @param shortCode     Короткий код (опционально)
     * @param packageType   Тип упаковки (опционально)
     */
    public void updateItemInfo(String code, String productName, String productStatus, String gtin,
            String shortCode, String packageType) {
        // The incoming code and each stored code lose a leading separator before comparison, so a
        // code scanned with the marker matches one stored without it, and the other way round.
        // Only the first match is updated. Name, status and GTIN are overwritten even when null.
        String normalizedCode = stripLeadingFnc1(code);
        for (int i = 0; i < items.size(); i++) {
            ScannedItem item = items.get(i);
            // Match by exact code or FNC1-normalized code
            if (item.code != null && (item.code.equals(code) ||
                    stripLeadingFnc1(item.code).equals(normalizedCode))) {
                item.productName = productName;
                item.productStatus = productStatus;
                item.gtin = gtin;
                if (shortCode != null) {
                    item.shortCode = shortCode;
                }
                if (packageType != null) {
                    item.packageType = packageType;
                }
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes at most one leading character, and only when it is one of the two markers. Null and
     * empty strings are returned unchanged.
     */
    private static String stripLeadingFnc1(String value) {
        if (value == null || value.isEmpty())
            return value;
        char first = value.charAt(0);
        if (first == '\u001D' || first == '\u00E8') {
            return value.substring(1);
        }
        return value;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_code, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ScannedItem item = items.get(position);
        // The displayed number is size minus position: with 10 items the top row shows 10 and the
        // bottom row shows 1.
        holder.bind(item, items.size() - position);

        // Показываем/скрываем чекбокс
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // Views are recycled, so the checked state must be set again on every bind from the stored
        // keys.
        holder.checkBox.setChecked(selectedKeys.contains(getSelectionKey(item, position)));

        // Обработчик клика
        holder.itemView.setOnClickListener(v -> {
            if (selectionMode) {
                toggleSelection(holder.getAdapterPosition());
            } else if (onCodeClickListener != null) {
                onCodeClickListener.onCodeClick(item);
            }
        });

        // Обработчик долгого нажатия - включает режим выбора
        holder.itemView.setOnLongClickListener(v -> {
            // The position is read before setSelectionMode, because its full data-set change can
            // leave the holder without an adapter position until the next layout. Returning true
            // consumes the long press, so no click follows it.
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
     * Key precedence is a positive database id, then a non-empty code, then the position. An id of
     * 0 or less counts as not yet saved.
     */
    private String getSelectionKey(ScannedItem item, int position) {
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
     * Looks up every child view once, so bind only sets values on them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView indexText;
        final TextView codeText;
        final TextView statusText;
        final TextView invalidIcon;
        final CheckBox checkBox;
        // Product info views
        final LinearLayout productInfoRow;
        final TextView productNameText;
        final TextView gtinText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            indexText = itemView.findViewById(R.id.codeIndex);
            codeText = itemView.findViewById(R.id.codeText);
            statusText = itemView.findViewById(R.id.codeStatus);
            invalidIcon = itemView.findViewById(R.id.invalidIcon);
            // Product info
            productInfoRow = itemView.findViewById(R.id.productInfoRow);
            productNameText = itemView.findViewById(R.id.productName);
            gtinText = itemView.findViewById(R.id.productGtin);
        }

        /**
         * The order of steps matters: the extra-mark block runs last, so it overrides the status
         * badge and the background set earlier.
         */
        void bind(ScannedItem item, int number) {
            indexText.setText(String.valueOf(number));
            // Показываем короткий код если есть, иначе полный код в формате для отображения
            String displayCode = getDisplayCode(item);
            codeText.setText(displayCode);

            // Показываем значок, если код невалиден
            invalidIcon.setVisibility(item.kizInvalid ? View.VISIBLE : View.GONE);

            // Отображаем информацию о продукте
            if (item.productName != null && !item.productName.isEmpty()) {
                // Показываем info row с наименованием и GTIN
                productInfoRow.setVisibility(View.VISIBLE);
                productNameText.setText(item.productName);

                if (item.gtin != null && !item.gtin.isEmpty()) {
                    gtinText.setVisibility(View.VISIBLE);
                    gtinText.setText(item.gtin);
                } else {
                    gtinText.setVisibility(View.GONE);
                }
            } else {
                // Скрываем info row
                productInfoRow.setVisibility(View.GONE);
            }

            // Показываем статус отдельно как цветной бейдж
            if (item.productStatus != null && !item.productStatus.isEmpty()) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(formatStatus(item.productStatus));
                statusText.setTextColor(getStatusColor(item.productStatus));
            } else if (item.productName == null) {
                // Показываем "..." пока грузится
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("...");
                statusText.setTextColor(0xFF9E9E9E);
            } else {
                statusText.setVisibility(View.GONE);
            }

            // Подсвечиваем лишние коды в режиме набора
            if (item.isExtraInSet) {
                itemView.setBackgroundColor(0xFFFFCDD2); // Красноватый фон
                statusText.setVisibility(View.VISIBLE);
                String reason = item.extraReason != null ? item.extraReason : "ЛИШНИЙ";
                statusText.setText("⚠ " + reason);
                statusText.setTextColor(0xFFF44336); // Красный текст
            } else {
                // Фон в зависимости от статуса
                itemView.setBackgroundColor(getStatusBackgroundColor(item.productStatus));
            }
        }

        /**
         * Возвращает код для отображения: короткий если есть, иначе полный в формате для отображения
         */
        private String getDisplayCode(ScannedItem item) {
            // A short code made only of whitespace is ignored, and the full code is formatted
            // instead.
            if (item == null)
                return "";
            // Проверяем короткий код
            if (item.shortCode != null && !item.shortCode.trim().isEmpty()) {
                return item.shortCode;
            }
            // Fallback: форматируем полный код через KizValidator
            return KizValidator.forDisplay(item.code != null ? item.code : "");
        }

        /**
         * Форматирует статус для отображения
         */
        private String formatStatus(String status) {
            if (status == null)
                return "";

            Context context = itemView.getContext();

            // Statuses without a mapped string are shown as the raw value.
            return switch (status) {
                case "EMITTED" -> context.getString(R.string.status_emitted);
                case "INTRODUCED" -> context.getString(R.string.status_introduced);
                case "INTRODUCED_RETURNED" -> context.getString(R.string.status_introduced_returned);
                case "APPLIED" -> context.getString(R.string.status_applied);
                case "APPLIED_NOT_PAID" -> context.getString(R.string.status_applied_not_paid);
                case "RETIRED" -> context.getString(R.string.status_retired);
                case "WITHDRAWN" -> context.getString(R.string.status_withdrawn);
                case "DISAGGREGATION" -> context.getString(R.string.status_disaggregation);
                case "DISAGGREGATED" -> context.getString(R.string.status_disaggregated);
                case "EXPIRY" -> context.getString(R.string.status_expiry);
                case "OWN_USE_EXCISE" -> context.getString(R.string.status_own_use_excise);
                case "PRODUCT_RECALL" -> context.getString(R.string.status_product_recall);
                case "CONFISCATION" -> context.getString(R.string.status_confiscation);
                case "DEFECT" -> context.getString(R.string.status_defect);
                case "LIQUIDATION" -> context.getString(R.string.status_liquidation);
                case "COMPLAINTS" -> context.getString(R.string.status_complaints);
                case "WRITTEN_OFF" -> context.getString(R.string.status_written_off);
                case "DESTRUCTION" -> context.getString(R.string.status_destruction);
                case "PRODUCT_TESTING" -> context.getString(R.string.status_product_testing);
                case "DEMO_SAMPLES" -> context.getString(R.string.status_demo_samples);
                case "QA_SAMPLES" -> context.getString(R.string.status_qa_samples);
                case "DAMAGE_LOSS" -> context.getString(R.string.status_damage_loss);
                case "OTHER" -> context.getString(R.string.status_other);
                default -> status;
            };
        }

        /**
         * Возвращает цвет статуса
         */
        private int getStatusColor(String status) {
            // Only five statuses get their own color, and RETIRED and WRITTEN_OFF share one;
            // everything else falls to the default.
            if (status == null)
                return 0xFF9E9E9E;
            switch (status) {
                case "EMITTED":
                    return 0xFFFF9800; // Оранжевый
                case "INTRODUCED":
                    return 0xFF4CAF50; // Зеленый
                case "APPLIED":
                    return 0xFF2196F3; // Синий
                case "RETIRED":
                    return 0xFFF44336; // Красный
                case "WRITTEN_OFF":
                    return 0xFFF44336; // Красный
                default:
                    return 0xFF9E9E9E;
            }
        }

        /**
         * Возвращает цвет фона в зависимости от статуса
         */
        private int getStatusBackgroundColor(String status) {
            // The status is trimmed and uppercased, so lower-case or padded values match both the
            // English and the Cyrillic forms. Statuses outside the three groups, and null, give
            // white.
            if (status == null)
                return Color.WHITE;
            String normalizedStatus = status.trim().toUpperCase();
            // Статусы с красноватым фоном (эмитирован/выведен/списан)
            if ("EMITTED".equals(normalizedStatus)
                    || "RETIRED".equals(normalizedStatus)
                    || "WRITTEN_OFF".equals(normalizedStatus)
                    || "ЭМИТИРОВАН".equals(normalizedStatus) // кириллица
                    || "ВЫВЕДЕН".equals(normalizedStatus)
                    || "СПИСАН".equals(normalizedStatus)) {
                return 0xFFFFF1F1;
            }
            // Статусы с желтоватым фоном (нанесен)
            if ("APPLIED".equals(normalizedStatus)
                    || "НАНЕСЁН".equals(normalizedStatus)
                    || "НАНЕСЕН".equals(normalizedStatus)
                    || "НАНЕНЕН".equals(normalizedStatus)) {
                return 0xFFFFFBEA;
            }
            // Статус "в обороте" - светло-зелёный фон
            if ("INTRODUCED".equals(normalizedStatus)
                    || "В ОБОРОТЕ".equals(normalizedStatus)) {
                return 0xFFEFF9EF; // Светло-зелёный
            }
            return Color.WHITE;
        }
    }
}
