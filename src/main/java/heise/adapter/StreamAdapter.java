/*
 * Displays stream entries in a RecyclerView, each as a NewsEntryView built in code instead of
 * inflated. setEntries replaces the contents of one internal list and refreshes everything. Each
 * bind hands the entry to its view and installs click and long-click handlers. These forward the
 * entry to listeners, which may be set or replaced at any time.
 */
package heise.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;

import heise.model.json.StreamEntry;
import heise.view.NewsEntryView;

import java.util.List;

public class StreamAdapter extends RecyclerView.Adapter<StreamAdapter.ViewHolder> {
    /**
     * Final and filled in place, so setEntries copies the caller's items instead of keeping the
     * caller's list.
     */
    private final List<StreamEntry> entries = Lists.newArrayList();
    private OnStreamEntryClickListener onStreamEntryClickListener;
    private OnStreamEntryLongClickListener onStreamEntryLongClickListener;

    public interface OnStreamEntryClickListener {
        void onStreamEntryClick(StreamEntry entry);
    }

    public interface OnStreamEntryLongClickListener {
        void onStreamEntryLongClick(StreamEntry entry);
    }

    public void setEntries(List<StreamEntry> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NewsEntryView view = new NewsEntryView(parent.getContext());

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final StreamEntry entry = entries.get(position);

        holder.newsView.setStreamEntry(entry);
        holder.newsView.setOnClickListener(v -> {
            if (onStreamEntryClickListener != null) {
                onStreamEntryClickListener.onStreamEntryClick(entry);
            }
        });

        // Returns true only when a long-click listener handled the entry, which consumes the
        // event. With no listener set it returns false, so the press is not treated as handled.
        holder.newsView.setOnLongClickListener((View v) -> {
            if (onStreamEntryLongClickListener != null) {
                onStreamEntryLongClickListener.onStreamEntryLongClick(entry);
                return true;
            }

            return false;
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public void setOnStreamEntryClickListener(OnStreamEntryClickListener onStreamEntryClickListener) {
        this.onStreamEntryClickListener = onStreamEntryClickListener;
    }

    public void setOnStreamEntryLongClickListener(OnStreamEntryLongClickListener onStreamEntryLongClickListener) {
        this.onStreamEntryLongClickListener = onStreamEntryLongClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public NewsEntryView newsView;

        public ViewHolder(View itemView) {
            super(itemView);

            // The cast holds because onCreateViewHolder only ever creates NewsEntryView items.
            this.newsView = (NewsEntryView)itemView;
        }
    }
}
