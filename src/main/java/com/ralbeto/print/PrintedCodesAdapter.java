/*
 * Backs a RecyclerView list of printed codes, newest first. addItem inserts at the top, and
 * updateItemInfo later fills in product details for a matching entry. onBindViewHolder renders
 * each row with its number, formatted code, status and colours. Three switch helpers map status
 * strings to localized labels, text colours and row backgrounds. The reprint button hands the
 * row's code and type back through OnReprintListener.
 */
package com.ralbeto.print;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.utils.KizValidator;

import java.util.ArrayList;
import java.util.List;

public class PrintedCodesAdapter extends RecyclerView.Adapter<PrintedCodesAdapter.ViewHolder> {

    /**
     * One printed code. code and type are fixed at creation, while success and the product fields
     * can be set or changed later.
     */
    public static class PrintedCode {
        public final String code;
        public final String type;
        public boolean success;
        public String productName;
        public String productStatus;
        public String statusLabel;
        public String gtin;

        public PrintedCode(String code, String type, boolean success) {
            this.code = code;
            this.type = type;
            this.success = success;
        }
    }

    /**
     * Index 0 holds the newest item.
     */
    private final List<PrintedCode> items = new ArrayList<>();
    /**
     * May be null, in which case reprint clicks do nothing.
     */
    private OnReprintListener reprintListener;

    public interface OnReprintListener {
        void onReprint(String code, String type);
    }

    public void setOnReprintListener(OnReprintListener l) {
        this.reprintListener = l;
    }

    public void addItem(PrintedCode item) {
        items.add(0, item); // Add at top (newest first)
        // Only the new top row is notified. Existing rows shift down one position while the list
        // grows by one, so their displayed numbers, size minus position, stay the same.
        notifyItemInserted(0);
    }

    /** Обновление информации о товаре по коду */
    public void updateItemInfo(String code, String productStatus, String productName, String gtin) {
        // Scans from the newest entry and fills the first one with this code whose productStatus
        // is still null, so repeated prints of one code are filled one per call, newest first. A
        // null productStatus leaves that entry open to be filled again, and statusLabel then keeps
        // its old value.
        for (int i = 0; i < items.size(); i++) {
            PrintedCode item = items.get(i);
            if (item.code.equals(code) && item.productStatus == null) {
                item.productStatus = productStatus;
                if (productStatus != null) {
                    item.statusLabel = productStatus;
                }
                item.productName = productName;
                item.gtin = gtin;
                notifyItemChanged(i);
                break;
            }
        }
    }

    public int getSuccessCount() {
        int count = 0;
        for (PrintedCode c : items) if (c.success) count++;
        return count;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_printed_code, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PrintedCode item = items.get(position);
        // Numbers count down from the top. With 3 items, the newest row at position 0 shows 3 and
        // the oldest shows 1.
        int num = items.size() - position;
        Context ctx = holder.itemView.getContext();

        holder.numberText.setText(String.valueOf(num));

        // Код (отформатированный)
        holder.codeText.setText(KizValidator.forDisplay(item.code));

        // Статус товара
        String statusText;
        // Each branch sets visibility and colour explicitly, because recycled holders keep the
        // values of the row they last showed. The order is a product status first, then a tick for
        // success, otherwise a cross.
        if (item.productStatus != null && !item.productStatus.isEmpty()) {
            holder.statusText.setVisibility(View.VISIBLE);
            statusText = formatStatus(ctx, item.productStatus);
            holder.statusText.setText(statusText);
            holder.statusText.setTextColor(getStatusColor(item.productStatus));
        } else if (item.success) {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("✓");
            holder.statusText.setTextColor(0xFF4CAF50);
        } else {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("✗");
            holder.statusText.setTextColor(0xFFF44336);
        }

        // Информация о товаре
        if (item.productName != null && !item.productName.isEmpty()) {
            holder.productInfoRow.setVisibility(View.VISIBLE);
            holder.productNameText.setText(item.productName);
            if (item.gtin != null && !item.gtin.isEmpty()) {
                holder.gtinText.setVisibility(View.VISIBLE);
                holder.gtinText.setText(item.gtin);
            } else {
                holder.gtinText.setVisibility(View.GONE);
            }
        } else {
            holder.productInfoRow.setVisibility(View.GONE);
        }

        // Цвет фона в зависимости от статуса
        holder.itemView.setBackgroundColor(getStatusBgColor(item.productStatus));

        // A new listener on every bind captures the current item, so a recycled button never
        // reprints an earlier row's code. The listener field is read at click time, not at bind
        // time.
        holder.reprintButton.setOnClickListener(v -> {
            if (reprintListener != null) {
                reprintListener.onReprint(item.code, item.type);
            }
        });
    }

    /**
     * Listed statuses map to string resources, and any other value is shown as received.
     */
    private String formatStatus(Context ctx, String status) {
        if (status == null) return "";
        switch (status) {
            case "INTRODUCED": return ctx.getString(R.string.status_introduced);
            case "INTRODUCED_RETURNED": return ctx.getString(R.string.status_introduced_returned);
            case "DISAGGREGATED": return ctx.getString(R.string.status_disaggregated);
            case "DISAGGREGATION": return ctx.getString(R.string.status_disaggregation);
            case "RETIRED": return ctx.getString(R.string.status_retired);
            case "EXPIRY": return ctx.getString(R.string.status_expiry);
            case "WITHDRAWN": return ctx.getString(R.string.status_withdrawn);
            case "APPLIED": return ctx.getString(R.string.status_applied);
            case "APPLIED_NOT_PAID": return ctx.getString(R.string.status_applied_not_paid);
            case "EMITTED": return ctx.getString(R.string.status_emitted);
            case "WRITTEN_OFF": return ctx.getString(R.string.status_written_off);
            case "PRODUCT_RECALL": return ctx.getString(R.string.status_product_recall);
            case "COMPLAINTS": return ctx.getString(R.string.status_complaints);
            case "QA_SAMPLES": return ctx.getString(R.string.status_qa_samples);
            case "DEFECT": return ctx.getString(R.string.status_defect);
            default: return status;
        }
    }

    /**
     * Static and package-private, so it can be called without an adapter instance from this
     * package. Null and unlisted statuses share the fallback colour, and WRITTEN_OFF and RETIRED
     * share one colour.
     */
    static int getStatusColor(String status) {
        if (status == null) return 0xFF9E9E9E;
        switch (status) {
            case "INTRODUCED":
                return 0xFF4CAF50;
            case "EMITTED":
                return 0xFFFF9800;
            case "WRITTEN_OFF":
            case "RETIRED":
                return 0xFFF44336;
            case "APPLIED":
                return 0xFF2196F3;
            default:
                return 0xFF9E9E9E;
        }
    }

    /**
     * Background counterpart of getStatusColor for the same statuses, with one fallback shared by
     * null and unlisted values.
     */
    private int getStatusBgColor(String status) {
        if (status == null) return 0xFFFFFFFF;
        switch (status) {
            case "INTRODUCED":
                return 0xFFEFF9EF;
            case "EMITTED":
                return 0xFFFFF3E0;
            case "WRITTEN_OFF":
            case "RETIRED":
                return 0xFFFFF1F1;
            case "APPLIED":
                return 0xFFFFFBEA;
            default:
                return 0xFFFFFFFF;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once per holder, so each bind only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView numberText;
        final TextView codeText;
        final TextView statusText;
        final LinearLayout productInfoRow;
        final TextView productNameText;
        final TextView gtinText;
        final Button reprintButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.printedCodeNumber);
            codeText = itemView.findViewById(R.id.printedCodeText);
            statusText = itemView.findViewById(R.id.printedCodeStatus);
            productInfoRow = itemView.findViewById(R.id.productInfoRow);
            productNameText = itemView.findViewById(R.id.printedCodeProductName);
            gtinText = itemView.findViewById(R.id.printedCodeGtin);
            reprintButton = itemView.findViewById(R.id.reprintButton);
        }
    }
}
