/*
 * Shows the announcements stored in the local database as a list, starting a sync when the screen
 * is created. The list is reloaded after that sync reports back, on every resume, and shortly
 * after "mark all read". reload reads the database on a background thread, then replaces the
 * shared items list on the UI thread and switches between the list and the empty-state text.
 * Tapping a row opens a dialog with the body made clickable through LinkifiedText. If that
 * announcement is unread, it is also marked read through the sync manager and in memory, so its
 * row updates at once.
 */
package com.ralbeto.announcements;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbeto.R;
import com.ralbeto.database.Announcement;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.network.AnnouncementsSyncManager;
import com.ralbeto.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementsActivity extends AppCompatActivity {

    /**
     * Shared by reload and the adapter: the adapter indexes straight into it, so it is changed
     * only on the UI thread, and each change is followed by a notify call.
     */
    private final List<Announcement> items = new ArrayList<>();
    private AppDatabase database;
    private AnnouncementsSyncManager syncManager;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private Adapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-wrapped context is passed to super, so resources and strings on this screen
        // resolve in the locale LocaleHelper picks.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcements);
        setTitle(getString(R.string.announcements_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.announcementsRecyclerView);
        emptyText = findViewById(R.id.emptyText);

        database = AppDatabase.getInstance(this);
        syncManager = new AnnouncementsSyncManager(this);

        adapter = new Adapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The ok/msg result is ignored, so the list is reloaded from the database whether or not
        // the sync succeeded; runOnUiThread keeps reload's UI-thread part ordered with other UI
        // work.
        syncManager.sync((ok, msg) -> runOnUiThread(this::reload));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first display comes from local data
        // before the sync has finished.
        reload();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id 1 here is the id that onOptionsItemSelected checks, so the two must match.
        menu.add(0, 1, 0, getString(R.string.announcements_mark_all_read))
                .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == 1) {
            syncManager.markAllRead();
            // The reload is scheduled 100 ms after markAllRead instead of waiting for a completion
            // signal, so it shows whatever the database holds at that moment.
            recyclerView.postDelayed(this::reload, 100);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reload() {
        new Thread(() -> {
            List<Announcement> list = database.announcementDao().getAll();
            runOnUiThread(() -> {
                // Clearing and refilling in one UI-thread runnable, then notifying, keeps the
                // adapter from ever counting or binding a half-filled list.
                items.clear();
                items.addAll(list);
                adapter.notifyDataSetChanged();
                boolean empty = items.isEmpty();
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    private void showDetail(Announcement a) {
        if (a == null) return;
        // A null title becomes ""; an "important" or "critical" severity prefixes the localized
        // label, e.g. "<label> — Title", while any other or null severity leaves the title as is.
        String title = a.title != null ? a.title : "";
        if ("important".equals(a.severity)) {
            title = getString(R.string.announcement_severity_important) + " — " + title;
        } else if ("critical".equals(a.severity)) {
            title = getString(R.string.announcement_severity_critical) + " — " + title;
        }

        View body = LayoutInflater.from(this).inflate(R.layout.dialog_announcement_body, null);
        TextView bodyTv = body.findViewById(R.id.announcementBody);
        LinkifiedText.apply(bodyTv, a.body);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(body)
                .setPositiveButton(R.string.announcement_close, null)
                .show();

        // Only unread items (readAt 0) are marked; setting readAt locally hides the row's dot
        // without a reload, and if the object is no longer found in items (indexOf gives -1) no
        // row is refreshed.
        if (a.readAt == 0L) {
            syncManager.markRead(a.id);
            a.readAt = System.currentTimeMillis();
            int idx = items.indexOf(a);
            if (idx >= 0) adapter.notifyItemChanged(idx);
        }
    }

    /**
     * Returns the part before the first 'T', e.g. "abcTdef" gives "abc"; null or empty gives "",
     * and a string with no 'T' or one starting with 'T' comes back unchanged.
     */
    private static String formatShortDate(String iso) {
        if (TextUtils.isEmpty(iso)) return "";
        int t = iso.indexOf('T');
        if (t > 0) return iso.substring(0, t);
        return iso;
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        class VH extends RecyclerView.ViewHolder {
            View unreadDot;
            TextView severityIcon, titleText, dateText, bodyPreview;

            VH(View v) {
                super(v);
                unreadDot = v.findViewById(R.id.unreadDot);
                severityIcon = v.findViewById(R.id.severityIcon);
                titleText = v.findViewById(R.id.titleText);
                dateText = v.findViewById(R.id.dateText);
                bodyPreview = v.findViewById(R.id.bodyPreview);
            }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_announcement, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            Announcement a = items.get(position);
            holder.titleText.setText(a.title != null ? a.title : "");
            String preview = a.body != null ? a.body : "";
            holder.bodyPreview.setText(preview);
            holder.dateText.setText(formatShortDate(a.publishedAt));

            // INVISIBLE rather than GONE keeps the dot's space, so rows line up whether read or
            // not.
            boolean unread = a.readAt == 0;
            holder.unreadDot.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);

            // Every branch sets the icon's visibility because holders are recycled; without the
            // GONE branch, a plain row could keep a previous row's glyph.
            if ("critical".equals(a.severity)) {
                holder.severityIcon.setVisibility(View.VISIBLE);
                holder.severityIcon.setText("\u26A0");
                holder.severityIcon.setTextColor(0xFFD32F2F);
            } else if ("important".equals(a.severity)) {
                holder.severityIcon.setVisibility(View.VISIBLE);
                holder.severityIcon.setText("\u26A1");
                holder.severityIcon.setTextColor(0xFFF57C00);
            } else {
                holder.severityIcon.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind and captures this position's announcement, so
            // a recycled row never opens the item it showed before.
            holder.itemView.setOnClickListener(v -> showDetail(a));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
