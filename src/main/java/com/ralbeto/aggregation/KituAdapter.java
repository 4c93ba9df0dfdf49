/*
 * Shows a mixed list of aggregation containers and standalone code units in one RecyclerView, and
 * picks each row's layout by whether its KituItem holds a unit or a container. Callers supply rows
 * through setItems and mark one container as active. They later patch product data into matching
 * rows with updateItemInfo and updateUnitInfo, which redraw only the changed row. A long press
 * enters a selection mode in which taps toggle rows; chosen rows are kept by id in two sets, one
 * per row kind, and reported through SelectionModeListener. Outside selection mode, a tap on a
 * container is passed to OnKituClickListener.
 */
package com.ralbeto.aggregation;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.AggregationKitu;
import com.ralbeto.database.AggregationUnit;
import com.ralbeto.utils.KizValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KituAdapter extends RecyclerView.Adapter<KituAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and used by onCreateViewHolder to pick the
     * layout; a ViewHolder built for one type has only that layout's views set.
     */
    private static final int VT_KITU = 0;
    private static final int VT_UNIT = 1;

    /**
     * Rows in display order; adapter positions index into this list, which is refilled only
     * through setItems, though updateItemInfo and updateUnitInfo change rows in place.
     */
    private final List<KituItem> items = new ArrayList<>();

    /**
     * Id of the container drawn with the highlighted background; it is compared against each
     * container's id during binding, so null highlights none.
     */
    private String activeKituId;
    private OnKituClickListener listener;
    /**
     * Read only during binding; the setter does not notify, so a change shows on rows the next
     * time they are bound.
     */
    private boolean showFullCode = false;

    /** Режим выделения */
    private boolean selectionMode = false;
    /**
     * Selections are kept by id rather than by position, so setItems does not clear them and a row
     * with a known id shows as checked again after a reload; only leaving selection mode empties
     * them.
     */
    private final Set<String> selectedKituIds = new HashSet<>();
    private final Set<String> selectedUnitIds = new HashSet<>();

    public interface OnKituClickListener {
        void onKituClick(AggregationKitu kitu);
    }

    public interface SelectionModeListener {
        void onSelectionModeChanged(boolean active);
        void onSelectionCountChanged(int count);
    }

    private SelectionModeListener selectionModeListener;

    public void setOnKituClickListener(OnKituClickListener listener) { this.listener = listener; }
    public void setShowFullCode(boolean show) { this.showFullCode = show; }
    public void setSelectionModeListener(SelectionModeListener l) { this.selectionModeListener = l; }

    public boolean isSelectionMode() { return selectionMode; }

    /**
     * Redraws every row so checkboxes appear or hide, then tells the listener the new mode and
     * count; leaving the mode clears both id sets first, so the reported count is then 0.
     */
    public void setSelectionMode(boolean active) {
        this.selectionMode = active;
        if (!active) {
            selectedKituIds.clear();
            selectedUnitIds.clear();
        }
        notifyDataSetChanged();
        if (selectionModeListener != null) {
            selectionModeListener.onSelectionModeChanged(active);
            selectionModeListener.onSelectionCountChanged(totalSelected());
        }
    }

    /**
     * Counts ids, not rows: an id stays counted while it is in a set, whatever the current list
     * holds.
     */
    private int totalSelected() {
        return selectedKituIds.size() + selectedUnitIds.size();
    }

    /**
     * Flips the selection state of the row at position, which is -1 when a holder has no adapter
     * position; out-of-range values are ignored. Unit rows toggle in the unit set and container
     * rows in the container set, then only that row is redrawn and the new total is reported.
     */
    public void toggleSelection(int position) {
        if (position < 0 || position >= items.size()) return;
        KituItem item = items.get(position);
        if (item.isUnit()) {
            String id = item.directUnit.id;
            if (selectedUnitIds.contains(id)) selectedUnitIds.remove(id);
            else selectedUnitIds.add(id);
        } else {
            // A non-unit row without a container has no id to select.
            if (item.kitu == null) return;
            String id = item.kitu.id;
            if (selectedKituIds.contains(id)) selectedKituIds.remove(id);
            else selectedKituIds.add(id);
        }
        notifyItemChanged(position);
        if (selectionModeListener != null) {
            selectionModeListener.onSelectionCountChanged(totalSelected());
        }
    }

    /**
     * Adds every row's id to its set and never removes any, so repeated calls leave the same
     * result; it does not switch selection mode on by itself.
     */
    public void selectAll() {
        for (KituItem item : items) {
            if (item.isUnit()) {
                if (item.directUnit != null) selectedUnitIds.add(item.directUnit.id);
            } else {
                if (item.kitu != null) selectedKituIds.add(item.kitu.id);
            }
        }
        notifyDataSetChanged();
        if (selectionModeListener != null) {
            selectionModeListener.onSelectionCountChanged(totalSelected());
        }
    }

    /**
     * Возвращает выделенные элементы (KituItem).
     */
    public List<KituItem> getSelectedItems() {
        // Walks the current list rather than the id sets, so the result keeps display order and
        // leaves out selected ids that have no row in the list.
        List<KituItem> result = new ArrayList<>();
        for (KituItem item : items) {
            if (item.isUnit()) {
                if (item.directUnit != null && selectedUnitIds.contains(item.directUnit.id)) {
                    result.add(item);
                }
            } else {
                if (item.kitu != null && selectedKituIds.contains(item.kitu.id)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Copies the given rows into the adapter's own list, so later changes to the list passed in do
     * not reach it; selection sets and the active id are left as they were.
     */
    public void setItems(List<KituItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setActiveKituId(String kituId) {
        this.activeKituId = kituId;
        notifyDataSetChanged();
    }

    // ==================== Единый адаптер: КИТУ + единицы ====================

    @Override
    public int getItemViewType(int position) {
        // isUnit is true only for rows with a unit and no container; every other row is drawn as a
        // container.
        return items.get(position).isUnit() ? VT_UNIT : VT_KITU;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts use the ids checkBox and typeIcon, so the boolean tells ViewHolder which
        // set of fields to fill from the inflated view.
        if (viewType == VT_UNIT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_code, parent, false);
            return new ViewHolder(view, true);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_kitu, parent, false);
            return new ViewHolder(view, false);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        KituItem item = items.get(position);
        boolean unit = item.isUnit();

        if (unit) {
            holder.bindUnit(item);

            // Чекбокс для единиц
            boolean checked = item.directUnit != null
                    && selectedUnitIds.contains(item.directUnit.id);
            holder.unitCheckBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.unitCheckBox.setChecked(checked);

            // Holders are recycled, so listeners and checkbox state are set again on every bind,
            // and the position is read from the holder at click time because the bound position
            // can be stale after inserts or moves.
            holder.itemView.setOnClickListener(v -> {
                if (selectionMode) {
                    toggleSelection(holder.getAdapterPosition());
                }
            });
            // On a unit row a long press always toggles that row and enters selection mode first
            // when needed; the position is read before setSelectionMode, which redraws all rows.
            holder.itemView.setOnLongClickListener(v -> {
                int pressed = holder.getAdapterPosition();
                if (!selectionMode) {
                    setSelectionMode(true);
                }
                toggleSelection(pressed);
                return true;
            });
        } else {
            // Non-unit rows must carry a container with a non-null id here; the row is highlighted
            // when that id equals activeKituId.
            holder.bind(item, item.kitu.id.equals(activeKituId), showFullCode);

            // Чекбокс для КИТУ
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(selectedKituIds.contains(item.kitu.id));

            holder.itemView.setOnClickListener(v -> {
                if (selectionMode) {
                    toggleSelection(holder.getAdapterPosition());
                } else {
                    if (listener != null) listener.onKituClick(item.kitu);
                }
            });
            // On a container row a long press acts only outside selection mode, where it enters
            // the mode and selects the pressed row; inside the mode it is consumed without
            // toggling.
            holder.itemView.setOnLongClickListener(v -> {
                if (!selectionMode) {
                    int pressed = holder.getAdapterPosition();
                    setSelectionMode(true);
                    toggleSelection(pressed);
                }
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Обновляет информацию о товаре для КИТУ по коду.
     */
    public void updateItemInfo(String kituCode, String productName, String productStatus, String gtin) {
        // Patches only the first container whose code equals kituCode; name, status and GTIN are
        // all overwritten, even with null, and when both name and status are null the product line
        // is hidden on the next bind.
        for (int i = 0; i < items.size(); i++) {
            KituItem item = items.get(i);
            if (!item.isUnit() && item.kitu != null
                    && kituCode != null && kituCode.equals(item.kitu.code)) {
                item.productName = productName;
                item.productStatus = productStatus;
                item.gtin = gtin;
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Обновляет информацию о товаре для КИ по коду DataMatrix.
     * Поиск сначала по точному совпадению, затем по коду без FNC1-префикса.
     */
    public void updateUnitInfo(String unitCode, String productName, String productStatus, String gtin,
                               String shortCode, String packageType) {
        // Codes match either exactly or after one leading separator character is removed from each
        // side, so a stored code of GS followed by "ABC" matches a query of "ABC", and the reverse
        // also holds.
        if (unitCode == null) return;
        String needle = stripLeadingFnc1(unitCode);
        for (int i = 0; i < items.size(); i++) {
            KituItem item = items.get(i);
            if (item.isUnit() && item.directUnit != null) {
                String u = item.directUnit.code;
                if (u == null) continue;
                if (u.equals(unitCode) || stripLeadingFnc1(u).equals(needle)) {
                    // Name, status and GTIN are always replaced, while shortCode and packageType
                    // keep their old values when the new value is null; only the first matching
                    // unit is updated.
                    item.directUnit.productName = productName;
                    item.directUnit.productStatus = productStatus;
                    item.directUnit.gtin = gtin;
                    if (shortCode != null) {
                        item.directUnit.shortCode = shortCode;
                    }
                    if (packageType != null) {
                        item.directUnit.packageType = packageType;
                    }
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Removes at most one leading character, and only when it is one of the two values checked;
     * null and empty strings come back unchanged, so callers must still handle null.
     */
    private static String stripLeadingFnc1(String s) {
        if (s == null || s.isEmpty()) return s;
        char c = s.charAt(0);
        if (c == 0x1D || c == 0x00E8) {
            return s.substring(1);
        }
        return s;
    }

    /**
     * One list row: either a container with its unit count, or, when built by unit, a standalone
     * unit with the container left null. The product fields, the error flag and the expected and
     * child counts are public and mutable so they can be filled after construction, as
     * updateItemInfo does.
     */
    public static class KituItem {
        public final AggregationKitu kitu;
        public final int unitsCount;
        public AggregationUnit directUnit;
        public String productName;
        public String productStatus;
        public String gtin;
        public boolean hasError;
        public String errorText;
        public int expectedUnits;
        public int childContainerCount;

        public KituItem(AggregationKitu kitu, int unitsCount) {
            this.kitu = kitu;
            this.unitsCount = unitsCount;
        }

        /**
         * Builds a unit row with kitu null and unitsCount 0; a null unit gives a row that isUnit
         * reports as not a unit.
         */
        public static KituItem unit(AggregationUnit unit) {
            KituItem item = new KituItem(null, 0);
            item.directUnit = unit;
            return item;
        }

        public boolean isUnit() {
            return directUnit != null && kitu == null;
        }
    }

    /**
     * Serves both layouts; the constructor fills only the fields of the inflated layout and sets
     * the rest to null, so bind must be called only on container holders and bindUnit only on unit
     * holders, as onBindViewHolder does by view type.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        // ── КИТУ (item_kitu) ──
        final CheckBox checkBox;
        final TextView typeIconKitu;
        final View statusIndicator;
        final TextView codeText;
        final TextView statusText;
        final TextView unitsCountText;
        final TextView productInfoText;

        // ── КИ (item_code) ──
        final CheckBox unitCheckBox;
        final TextView unitTypeIcon;
        final TextView unitIndexText;
        final TextView unitInvalidIcon;
        final TextView unitCodeText;
        final TextView unitStatusText;
        final LinearLayout unitProductInfoRow;
        final TextView unitProductName;
        final TextView unitGtinText;

        ViewHolder(View itemView, boolean isUnit) {
            super(itemView);
            if (isUnit) {
                // item_code.xml
                checkBox = null;
                statusIndicator = null;
                codeText = null;
                statusText = null;
                unitsCountText = null;
                productInfoText = null;
                typeIconKitu = null;

                unitCheckBox = itemView.findViewById(R.id.checkBox);
                unitTypeIcon = itemView.findViewById(R.id.typeIcon);
                unitIndexText = itemView.findViewById(R.id.codeIndex);
                unitInvalidIcon = itemView.findViewById(R.id.invalidIcon);
                unitCodeText = itemView.findViewById(R.id.codeText);
                unitStatusText = itemView.findViewById(R.id.codeStatus);
                unitProductInfoRow = itemView.findViewById(R.id.productInfoRow);
                unitProductName = itemView.findViewById(R.id.productName);
                unitGtinText = itemView.findViewById(R.id.productGtin);
            } else {
                // item_kitu.xml
                checkBox = itemView.findViewById(R.id.checkBox);
                statusIndicator = itemView.findViewById(R.id.statusIndicator);
                codeText = itemView.findViewById(R.id.kituCode);
                statusText = itemView.findViewById(R.id.kituStatus);
                unitsCountText = itemView.findViewById(R.id.kituUnitsCount);
                productInfoText = itemView.findViewById(R.id.kituProductInfo);
                typeIconKitu = itemView.findViewById(R.id.typeIcon);

                unitCheckBox = null;
                unitTypeIcon = null;
                unitIndexText = null;
                unitInvalidIcon = null;
                unitCodeText = null;
                unitStatusText = null;
                unitProductInfoRow = null;
                unitProductName = null;
                unitGtinText = null;
            }
        }

        // ── Привязка единицы ──
        void bindUnit(KituItem item) {
            // The unit must be non-null, because its fields are read directly below.
            AggregationUnit unit = item.directUnit;

            // Иконка типа код
            unitTypeIcon.setText("📃");
            unitTypeIcon.setVisibility(View.VISIBLE);

            // Индекс не показывается
            unitIndexText.setText("");

            // Отображаемый код
            unitCodeText.setText(getDisplayCode(unit));

            // Индикатор невалидного кода
            unitInvalidIcon.setVisibility(unit.kizInvalid ? View.VISIBLE : View.GONE);

            // Информация о товаре
            String name = unit.productName;
            String gtin = unit.gtin;
            // The product row appears only with a non-empty name, and the GTIN inside it is shown
            // only when non-empty, so a GTIN without a name is never shown.
            if (name != null && !name.isEmpty()) {
                unitProductInfoRow.setVisibility(View.VISIBLE);
                unitProductName.setText(name);
                if (gtin != null && !gtin.isEmpty()) {
                    unitGtinText.setVisibility(View.VISIBLE);
                    unitGtinText.setText(gtin);
                } else {
                    unitGtinText.setVisibility(View.GONE);
                }
            } else {
                unitProductInfoRow.setVisibility(View.GONE);
            }

            // Статус (если есть)
            String status = unit.productStatus;
            // There are three cases. A known status is shown translated and coloured. No status
            // together with a null name shows the placeholder "...", as for a unit not yet looked
            // up. Any other case hides the line; for example, status null and name "" leave both
            // the status and the product row hidden.
            if (status != null && !status.isEmpty()) {
                unitStatusText.setVisibility(View.VISIBLE);
                unitStatusText.setText(formatStatus(status));
                unitStatusText.setTextColor(getStatusColor(status));
            } else if (name == null) {
                unitStatusText.setVisibility(View.VISIBLE);
                unitStatusText.setText("...");
                unitStatusText.setTextColor(0xFF9E9E9E);
            } else {
                unitStatusText.setVisibility(View.GONE);
            }

            // Фон карточки — цвет по статусу
            itemView.setBackgroundColor(getStatusBackgroundColor(status));
        }

        /** Возвращает короткий (сокращённый) код для отображения */
        private String getDisplayCode(AggregationUnit unit) {
            // Prefers a non-blank shortCode, returned untrimmed; otherwise it formats the full
            // code through KizValidator.forDisplay, passing a null code as an empty string.
            if (unit == null) return "";
            if (unit.shortCode != null && !unit.shortCode.trim().isEmpty()) {
                return unit.shortCode;
            }
            String raw = unit.code != null ? unit.code : "";
            return KizValidator.forDisplay(raw);
        }

        // ── Привязка КИТУ ──
        void bind(KituItem item, boolean isActive, boolean showFullCode) {
            // Иконка типа по aggregation_type
            if (typeIconKitu != null) {
                // Any type other than the two named ones, including null, gets the default box
                // icon.
                String type = item.kitu.aggregationType;
                String icon;
                if ("kigu".equals(type)) {
                    icon = "📁";                   // папка для КИГУ
                } else if ("set".equals(type)) {
                    icon = "🧰";                   // ящик для набора
                } else {
                    icon = "📦";                   // коробка по умолчанию
                }
                typeIconKitu.setText(icon);
            }

            String fullCode = item.kitu.code;
            if (showFullCode && fullCode != null) {
                // Показываем код до первого GS
                String display = KizValidator.forDisplay(fullCode);
                // 29 is the ASCII group separator, and only the part before the first one is
                // shown: a formatted "ABC<GS>XYZ" shows "ABC". The search runs on the output of
                // forDisplay, so it cuts only when that output still holds a separator.
                int gsIdx = display.indexOf(29);
                if (gsIdx >= 0) {
                    display = display.substring(0, gsIdx);
                }
                codeText.setText(display);
            } else {
                // Короткий код
                codeText.setText(item.kitu.getShortCode());
            }
            unitsCountText.setText(String.valueOf(item.unitsCount));

            int color;
            String statusLabel;
            // An error flag takes priority over completion: a completed container with hasError
            // set shows the error text, or the fallback label when errorText is null.
            boolean isCompleted = item.kitu.isCompleted();

            if (item.hasError) {
                statusLabel = item.errorText != null ? item.errorText : "Ошибка";
                color = 0xFFF44336;
            } else if (isCompleted) {
                statusLabel = itemView.getContext().getString(R.string.kitu_status_completed);
                color = 0xFF4CAF50;
            } else {
                statusLabel = itemView.getContext().getString(R.string.kitu_status_assembly);
                color = 0xFFFFC107;
            }

            // A new oval is built on each bind so each row's dot gets its own colour instead of
            // sharing one mutable drawable.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            statusIndicator.setBackground(dot);

            // expectedUnits takes priority over childContainerCount. For example, 3 units with 10
            // expected gives "label · 3/10 ед.", and with no expectation but 2 child containers
            // and 15 units it gives "label · 2 агр · 15 ед."; otherwise the kitu_status_format
            // resource receives the label and the count.
            if (item.expectedUnits > 0) {
                statusText.setText(statusLabel + " · " + item.unitsCount + "/" + item.expectedUnits + " ед.");
            } else if (item.childContainerCount > 0) {
                statusText.setText(statusLabel + " · " + item.childContainerCount
                        + " агр · " + item.unitsCount + " ед.");
            } else {
                statusText.setText(itemView.getContext().getString(R.string.kitu_status_format, statusLabel, item.unitsCount));
            }
            statusText.setTextColor(color);

            // Shown only when name or status is set; the parts join with " · " in the order
            // status, name, GTIN, so status "INTRODUCED" with GTIN "123" and no name gives the
            // translated status, then " · 123". A GTIN on its own keeps the line hidden.
            if (item.productName != null || item.productStatus != null) {
                productInfoText.setVisibility(View.VISIBLE);
                StringBuilder info = new StringBuilder();
                if (item.productStatus != null) {
                    info.append(formatStatus(item.productStatus));
                }
                if (item.productName != null) {
                    if (info.length() > 0) info.append(" · ");
                    info.append(item.productName);
                }
                if (item.gtin != null) {
                    if (info.length() > 0) info.append(" · ");
                    info.append(item.gtin);
                }
                productInfoText.setText(info.toString());
            } else {
                productInfoText.setVisibility(View.GONE);
            }

            // Both branches set a colour so a recycled holder loses any earlier highlight.
            if (isActive) {
                itemView.setBackgroundColor(0xFFE3F2FD);
            } else {
                itemView.setBackgroundColor(0x00000000);
            }
        }

        /**
         * Maps the five known status codes to string resources; any other code is shown as it is.
         */
        private String formatStatus(String status) {
            if (status == null) return "";
            Context ctx = itemView.getContext();
            switch (status) {
                case "EMITTED": return ctx.getString(R.string.status_emitted);
                case "INTRODUCED": return ctx.getString(R.string.status_introduced);
                case "RETIRED": return ctx.getString(R.string.status_retired);
                case "WRITTEN_OFF": return ctx.getString(R.string.status_written_off);
                case "APPLIED": return ctx.getString(R.string.status_applied);
                default: return status;
            }
        }

        /**
         * Text colour for a unit's status; null and unknown codes share the fallback colour used
         * by the "..." placeholder.
         */
        private int getStatusColor(String status) {
            if (status == null) return 0xFF9E9E9E;
            switch (status) {
                case "EMITTED": return 0xFFFF9800;
                case "INTRODUCED": return 0xFF4CAF50;
                case "RETIRED": return 0xFFF44336;
                case "WRITTEN_OFF": return 0xFFF44336;
                case "APPLIED": return 0xFF2196F3;
                default: return 0xFF9E9E9E;
            }
        }

        /**
         * Возвращает фоновый цвет карточки по статусу товара КИ.
         */
        private int getStatusBackgroundColor(String status) {
            if (status == null) return 0xFFFFFFFF;  // белый — не проверен
            // Trimmed and uppercased so both API codes and Russian labels match regardless of case
            // or stray spaces; for example, " introduced " becomes "INTRODUCED". Anything
            // unmatched falls through to the white default.
            String s = status.trim().toUpperCase();

            // Зелёный — в обороте
            if ("INTRODUCED".equals(s) || "В ОБОРОТЕ".equals(s)) {
                return 0xFFEFF9EF;
            }
            // Светло-красный — эмитирован / выведен / списан
            if ("EMITTED".equals(s) || "RETIRED".equals(s) || "WRITTEN_OFF".equals(s)
                    || "ЭМИТИРОВАН".equals(s)
                    || "ВЫВЕДЕН".equals(s)
                    || "СПИСАН".equals(s)) {
                return 0xFFFFF1F1;
            }
            // Янтарный — нанесён
            if ("APPLIED".equals(s) || "НАНЕСЁН".equals(s)
                    || "НАНЕСЕН".equals(s)
                    || "НАНЕНЕН".equals(s)) {
                return 0xFFFFFBEA;
            }
            return 0xFFFFFFFF;  // белый — по умолчанию

        }
    }
}
