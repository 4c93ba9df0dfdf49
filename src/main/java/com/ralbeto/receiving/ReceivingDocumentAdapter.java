package com.ralbeto.receiving;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.ReceivingDocument;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Строки списка документов приёмки: тап открывает, долгое нажатие переименовывает, корзина удаляет. */
public class ReceivingDocumentAdapter extends RecyclerView.Adapter<ReceivingDocumentAdapter.VH> {

    public interface Listener {
        void onOpen(ReceivingDocument doc);
        void onRename(ReceivingDocument doc);
        void onDelete(ReceivingDocument doc);
    }

    public static class Row {
        final ReceivingDocument doc;
        final String subtitle;

        public Row(ReceivingDocument doc, String subtitle) {
            this.doc = doc;
            this.subtitle = subtitle;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    private Listener listener;

    public void setListener(Listener l) {
        this.listener = l;
    }

    public void setRows(List<Row> newRows) {
        rows.clear();
        rows.addAll(newRows);
        notifyDataSetChanged();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView subText;
        final TextView dateText;
        final View deleteButton;

        VH(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.nameText);
            subText = itemView.findViewById(R.id.subText);
            dateText = itemView.findViewById(R.id.dateText);
            deleteButton = itemView.findViewById(R.id.deleteButton);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_receiving_document, parent, false));
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        Row row = rows.get(position);
        h.nameText.setText(row.doc.name);
        h.subText.setText(row.subtitle);
        h.dateText.setText(dateFormat.format(new Date(row.doc.createdAt)));
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onOpen(row.doc); });
        h.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onRename(row.doc);
            return true;
        });
        h.deleteButton.setOnClickListener(v -> { if (listener != null) listener.onDelete(row.doc); });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
