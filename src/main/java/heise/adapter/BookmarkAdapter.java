package heise.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.dao.DbBookmark;
import heise.model.json.Issue;
import heise.utils.BookmarkManager;
import heise.utils.NetworkStatus;
import heise.utils.Preferences;
import heise.view.EmptyRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the bookmarks held by the shared BookmarkManager, below one sync-status header row. An
 * adapter position maps to a bookmark index by subtracting the header count. Every edit changes
 * the manager first and is then announced to RecyclerView at the shifted position. In edit mode,
 * rows can be dragged to reorder or swiped to delete through an ItemTouchHelper. The helper only
 * acts after attachRecyclerViewToItemTouchHelper has been called. Deletions are reported to the
 * registered BookmarkListener, if any.
 */
public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements EmptyRecyclerView.RealItemCount {

    /**
     * Format of the last-sync time in the header: day, month and four-digit year, then hour and
     * minute in parentheses.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy (HH:mm)";

    /**
     * Number of rows above the bookmarks. Position 0 is the header, so position p shows bookmark p
     * - 1.
     */
    private static final int HEADER_COUNT = 1;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private BookmarkListener listener;
    private boolean editMode;

    private HeiseApplication application;
    private BookmarkManager bookmarkManager;
    private ItemTouchHelper itemTouchHelper;
    private SimpleDateFormat dateFormat;

    public BookmarkAdapter(Context context) {
        application = (HeiseApplication) context.getApplicationContext();
        bookmarkManager = BookmarkManager.getInstance(context);
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelperCallback());
        // The formatter is built once per adapter and set to the device's zone, so the stored
        // epoch milliseconds appear as local time.
        dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.GERMAN);
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderViewHolder(inflater.inflate(R.layout.item_bookmark_header, parent, false));
            case TYPE_ITEM:
                return new ItemViewHolder(inflater.inflate(R.layout.item_bookmark, parent, false));
            default:
                // getItemViewType only returns the two types above, so any other value indicates a
                // broken mapping.
                throw new IllegalStateException();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                bindHeaderViewHolder((HeaderViewHolder) holder, position);
                break;
            case TYPE_ITEM:
                bindItemViewHolder((ItemViewHolder) holder, position);
                break;
        }
    }

    /**
     * Picks one message in priority order. A running sync wins. A successful sync comes next,
     * showing its time, or an unknown-time text when the stored timestamp is 0. Otherwise the
     * first failure cause found is shown: no account, then missing token, then no connection, else
     * a generic failure.
     */
    private void bindHeaderViewHolder(HeaderViewHolder holder, int position) {
        Preferences preferences = Preferences.getInstance(application);

        if (bookmarkManager.isSyncRunning()) {
            holder.syncInfo.setText(R.string.bookmark_info_syncing);
        } else if (bookmarkManager.isSyncSuccess()) {
            long lastSync = preferences.getBookmarksLastSync();
            if (lastSync == 0) {
                holder.syncInfo.setText(R.string.bookmark_info_last_sync_unknown);
            } else {
                String dateString = dateFormat.format(lastSync);
                holder.syncInfo.setText(application.getString(R.string.bookmark_info_last_sync, dateString));
            }
        } else if (!preferences.hasAccount()) {
            holder.syncInfo.setText(R.string.bookmark_info_no_account);
        } else if (preferences.isBookmarkTokenMissing()) {
            holder.syncInfo.setText(R.string.bookmark_info_no_token);
        } else if (!NetworkStatus.hasDataConnection(application)) {
            holder.syncInfo.setText(R.string.bookmark_info_no_internet);
        } else {
            holder.syncInfo.setText(R.string.bookmark_info_failed);
        }
    }

    protected void bindItemViewHolder(ItemViewHolder holder, int position) {
        // Converts the adapter position to a manager index, e.g. position 3 becomes bookmark 2.
        int bookmarkIndex = position - getHeaderCount();
        DbBookmark bookmark = bookmarkManager.getBookmarkAt(bookmarkIndex);
        // The issue may not be available; the row then shows a fallback issue title instead.
        Issue issue = application.tryGetIssue(bookmark.getIssueId());

        holder.icon.setImageResource(editMode ? R.drawable.ic_bookmark_handle : R.drawable.ic_bookmark);
        // Type 0 is labelled HTML; any other value is labelled PDF.
        holder.type.setText(bookmark.getType() == 0 ? R.string.bookmark_type_html : R.string.bookmark_type_pdf);
        holder.issueTitle.setText(issue != null ? issue.getFailsafeLongTitle() : holder.issueTitle.getContext().getString(R.string.bookmark_fallback_issue_title));
        holder.title.setText(bookmark.getTitle());

        // The status icon is hidden only for bookmarks from the server with no pending status.
        // Every other bookmark shows either the syncing or the unsynced icon.
        if (bookmark.isFromServer() && bookmark.getStatus() == null) {
            holder.status.setVisibility(View.INVISIBLE);
        } else {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setImageResource(bookmarkManager.isSyncRunning() ? R.drawable.ic_sync : R.drawable.ic_unsynced);
        }

        setOrHide(holder.category, bookmark.getDetailedCategory());
        setOrHide(holder.subtitle, bookmark.getSubTitle());
        setOrHide(holder.comment, bookmark.getComment());

        // In edit mode, touching the type label starts a drag at once, without waiting for a long
        // press. Returning false leaves the touch event unconsumed.
        holder.type.setOnTouchListener((view, motionEvent) -> {
            if (editMode && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                itemTouchHelper.startDrag(holder);
            }
            return false;
        });

        // editMode is the field value at click time, not at bind time, so the listener sees the
        // current mode.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onBookmarkClick(bookmark, editMode);
            }
        });
    }

    /**
     * Null or empty text hides the view with GONE, so it takes no space in the row.
     */
    private void setOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Rebinds every row, so each icon switches between the drag handle and the plain bookmark
     * drawable.
     */
    public void setEditMode(boolean enabled) {
        editMode = enabled;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * The index must be fetched before deleting, while the id still maps to a position. The header
     * offset is then added for the removal notice.
     */
    public void deleteBookmark(DbBookmark bookmark) {
        int bookmarkIndex = bookmarkManager.getBookmarkIndex(bookmark.getId());
        DbBookmark deletedBookmark = bookmarkManager.deleteBookmark(bookmark.getId());
        notifyItemRemoved(bookmarkIndex + getHeaderCount());

        if (listener != null) {
            listener.onBookmarkDeleted(deletedBookmark);
        }
    }

    /**
     * The manager reports the index at which the last deleted bookmark went back in, and the row
     * is inserted there.
     */
    public void restoreDeletedBookmark() {
        int bookmarkIndex = bookmarkManager.restoreBookmark();
        notifyItemInserted(bookmarkIndex + getHeaderCount());
    }

    /**
     * Only the comment is written through. A return of -1 means the manager found no such
     * bookmark, and nothing is refreshed.
     */
    public void updateBookmark(DbBookmark bookmark) {
        int bookmarkIndex = bookmarkManager.updateBookmark(bookmark.getId(), bookmark.getComment());
        if (bookmarkIndex != -1) {
            notifyItemChanged(bookmarkIndex + getHeaderCount());
        }
    }

    public void attachRecyclerViewToItemTouchHelper(RecyclerView recyclerView) {
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // There is always at least one row, so the header shows even when no bookmarks exist.
        return getRealItemCount() + getHeaderCount();
    }

    /**
     * Counts bookmarks without the header. It reports 0 whenever the bookmark token is missing,
     * hiding all bookmarks even if the manager holds some.
     */
    @Override
    public int getRealItemCount() {
        Preferences preferences = Preferences.getInstance();
        return preferences.isBookmarkTokenMissing() ? 0 : bookmarkManager.getBookmarkCount();
    }

    public void setBookmarkListener(BookmarkListener listener) {
        this.listener = listener;
    }

    private int getHeaderCount() {
        return HEADER_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every later position is a bookmark.
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView syncInfo;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // The header layout's root view is itself the TextView, so it is cast directly without
            // a lookup.
            syncInfo = (TextView) itemView;
        }

    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.bookmark_icon) ImageView icon;
        @BindView(R.id.bookmark_type) TextView type;
        @BindView(R.id.bookmark_issue_title) TextView issueTitle;
        @BindView(R.id.bookmark_category) TextView category;
        @BindView(R.id.bookmark_title) TextView title;
        @BindView(R.id.bookmark_subtitle) TextView subtitle;
        @BindView(R.id.bookmark_comment) TextView comment;
        @BindView(R.id.bookmark_status) ImageView status;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields below through the generated binding class.
            ButterKnife.bind(this, itemView);
        }

    }

    public interface BookmarkListener {
        void onBookmarkClick(DbBookmark bookmark, boolean editMode);
        void onBookmarkDeleted(DbBookmark bookmark);
    }

    public class ItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

        public ItemTouchHelperCallback() {
            // Allows drags up and down and swipes left and right. Both are gated on edit mode by
            // the two overrides below.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return editMode;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return editMode;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // The header gets no movement flags, so it can never be dragged or swiped and stays at
            // position 0.
            if (viewHolder.getItemViewType() == TYPE_HEADER) {
                return 0;
            }
            int dragFlags = getDragDirs(recyclerView, viewHolder);
            int swipeFlags = getSwipeDirs(recyclerView, viewHolder);
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            int viewType = viewHolder.getItemViewType();
            int targetViewType = target.getItemViewType();

            // Drops onto the header are refused; only item rows swap.
            if (viewType != targetViewType) {
                return false;
            }

            int positionFrom = viewHolder.getAdapterPosition();
            int positionTo = target.getAdapterPosition();
            // Both positions drop the header offset, e.g. dragging position 2 onto 4 moves
            // bookmark 1 to index 3. The manager changes before the notification, so rows rebound
            // afterwards read the new order.
            int bookmarkIndexFrom = positionFrom - getHeaderCount();
            int bookmarkIndexTo = positionTo - getHeaderCount();

            bookmarkManager.moveBookmark(bookmarkIndexFrom, bookmarkIndexTo);
            notifyItemMoved(positionFrom, positionTo);

            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // Removes the bookmark by index from the manager, then removes the row at its
            // unshifted position.
            int position = viewHolder.getAdapterPosition();
            int bookmarkIndex = position - getHeaderCount();
            DbBookmark bookmark = bookmarkManager.deleteBookmarkAt(bookmarkIndex);
            notifyItemRemoved(position);

            if (listener != null) {
                listener.onBookmarkDeleted(bookmark);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState,
                                boolean isCurrentlyActive) {
            // Fade out the view as it is swiped out of the parent's bounds
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Opacity falls linearly with swipe distance: a shift of half the row width gives
                // 0.5, and a full width gives 0.
                float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationX(dX);
            } else {
                // Drags and idle states keep the default drawing.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

    }

}
