/*
 * Shows a list of Collection records in a RecyclerView, one row per record with its name, a type
 * label, its creation time and its sync status. The constructor or updateItems supplies the list
 * and getItemCount sizes the view from it. onCreateViewHolder inflates a row and caches its four
 * TextViews in a ViewHolder, and onBindViewHolder fills those views for each position.
 */
package com.ralbeto.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.Collection;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private List<Collection> collections;
    private Context context;
    /**
     * Formats as day.month.four-digit year with a 24-hour clock in the device locale. One instance
     * serves every bind, which works because RecyclerView binds on the main thread and
     * SimpleDateFormat is not thread-safe.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

    public HistoryAdapter(Context context, List<Collection> collections) {
        this.context = context;
        this.collections = collections;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Collection collection = collections.get(position);

        holder.nameText.setText(collection.name);
        // Only the exact, case-sensitive value "set" gets the set label, and every other type,
        // including an empty one, shows the kitu label. type must not be null, because equals is
        // called on it.
        holder.typeText.setText(collection.type.equals("set") ?
                context.getString(R.string.history_type_set) :
                context.getString(R.string.history_type_kitu));

        holder.dateText.setText(dateFormat.format(collection.createdDate));

        if (collection.synced) {
            holder.statusText.setText(context.getString(R.string.synced));
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.success));
        } else {
            holder.statusText.setText(context.getString(R.string.pending));
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.warning));
        }
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }

    public void updateItems(List<Collection> newCollections) {
        this.collections = newCollections;
        // Rebinds every row, because RecyclerView is not told which items changed. The new list is
        // kept by reference and is not copied.
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views so that findViewById runs once per inflated row rather than on every
     * bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView typeText;
        TextView dateText;
        TextView statusText;

        ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.nameText);
            typeText = itemView.findViewById(R.id.typeText);
            dateText = itemView.findViewById(R.id.dateText);
            statusText = itemView.findViewById(R.id.statusText);
        }
    }
}
