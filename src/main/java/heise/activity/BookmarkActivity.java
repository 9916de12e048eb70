/*
 * Shows the user's bookmarks in a swipe-to-refresh list, where a floating button toggles an edit
 * mode and a tap either opens a bookmark or opens its edit dialog. Syncing goes through the shared
 * BookmarkManager. It runs on pull-to-refresh and on every pause, and it first starts once the
 * application reports that it is initialized, either already in onCreate or later through the
 * OnAppInitialized event. The OnSyncFinished event then rebinds the list, stops the spinner and
 * re-enables the button. When started as an overlay, choosing a bookmark returns a result and
 * finishes instead of launching a content screen.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import de.heise.ct.magazin.R;

import heise.activity.derived.BookmarkHtmlContentActivity;
import heise.activity.derived.BookmarkPdfContentActivity;
import heise.adapter.BookmarkAdapter;
import heise.dao.DbBookmark;
import heise.dialog.BookmarkDialog;
import heise.utils.BookmarkManager;
import heise.utils.Event;
import heise.view.EmptyRecyclerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookmarkActivity extends OverlayActivity
        implements SwipeRefreshLayout.OnRefreshListener, BookmarkAdapter.BookmarkListener, BookmarkDialog.OnBookmarkDialogListener,
        View.OnClickListener {

    /**
     * Intent extra read in onCreate; when true, choosing a bookmark goes through
     * setResultAndFinish and the Up button acts like Back.
     */
    public static final String EXTRA_OVERLAY = "overlay";

    /**
     * Bundle key under which editMode is saved in onSaveInstanceState and restored in onCreate.
     */
    private static final String BUNDLE_EDIT_MODE = "editMode";

    @BindView(R.id.content) CoordinatorLayout content;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.bookmark_content) SwipeRefreshLayout refreshLayout;
    @BindView(R.id.bookmark_list) EmptyRecyclerView list;
    @BindView(R.id.bookmark_empty) TextView emptyView;
    @BindView(R.id.bookmark_mode_fab) FloatingActionButton editModeFab;

    @BindDimen(R.dimen.bookmark_spacing) int bookmarkSpacing;
    @BindDimen(R.dimen.bookmark_content_padding) int bookmarkContentPadding;

    private BookmarkManager bookmarkManager;
    private BookmarkAdapter adapter;
    /**
     * Mirrors the adapter's edit state; while true, a tap opens the edit dialog, pull-to-refresh
     * is off and onAppInitialized skips the sync.
     */
    private boolean editMode;
    private boolean isOverlay;

    public static Intent createIntent(Context context, boolean isOverlay) {
        Intent intent = new Intent(context, BookmarkActivity.class);
        intent.putExtra(EXTRA_OVERLAY, isOverlay);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookmarkManager = BookmarkManager.getInstance(this);
        setContentView(R.layout.activity_bookmark);
        ButterKnife.bind(this);
        initActionBar(toolbar);
        setActionBarTitle(R.string.bookmark_title);
        isOverlay = getIntent().getBooleanExtra(EXTRA_OVERLAY, false);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.primary_dark, R.color.primary, R.color.accent);
        editModeFab.setOnClickListener(this);
        adapter = new BookmarkAdapter(application);
        adapter.attachRecyclerViewToItemTouchHelper(list);
        adapter.setBookmarkListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // The decoration reads bookmarkSpacing and bookmarkContentPadding, so it must be added
        // after ButterKnife.bind has filled them.
        list.addItemDecoration(new SpacesItemDecoration());
        list.setEmptyView(emptyView);
        list.setAdapter(adapter);
        list.setLayoutManager(layoutManager);
        // Edit mode is restored before the initialization check below, so onAppInitialized sees
        // the restored value and does not start a sync while editing.
        if (savedInstanceState != null) {
            setEditMode(savedInstanceState.getBoolean(BUNDLE_EDIT_MODE, false));
        }
        // Covers initialization that finished before this point; otherwise the OnAppInitialized
        // handler calls onAppInitialized once initialization succeeds.
        if (application.isInitialized()) {
            onAppInitialized();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Syncs each time the activity pauses, whether or not edit mode is on.
        bookmarkManager.sync();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BUNDLE_EDIT_MODE, editMode);
        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(Event.OnAppInitialized args) {
        super.onEvent(args);
        if (args.isSuccess()) {
            onAppInitialized();
        }
    }

    /**
     * While editing, no sync is started and only the item at position 0 is rebound.
     */
    private void onAppInitialized() {
        if (!editMode) {
            startSync();
        } else {
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onClick(View v) {
        // don't change the edit mode while a sync is running.
        if (bookmarkManager.isSyncRunning()) {
            return;
        }
        setEditMode(!editMode);
    }

    @Override
    public void onBookmarkClick(DbBookmark bookmark, boolean isEditMode) {
        if (isEditMode) {
            showEditBookmarkDialog(bookmark);
        } else {
            startContentActivity(bookmark);
        }
    }

    private void startContentActivity(DbBookmark bookmark) {
        // type 0 is an html bookmark, anything else points to a pdf page
        if (bookmark.getType() == 0) {
            if (isOverlay) {
                // In overlay mode the caller gets the issue id plus the container id for html
                // bookmarks, or the page number for pdf ones.
                setResultAndFinish(bookmark.getIssueId(), bookmark.getContainerId());
            } else {
                startActivity(BookmarkHtmlContentActivity.createIntent(this, bookmark.getIssueId(), bookmark.getContainerId()));
            }
        } else {
            if (isOverlay) {
                // The pdf page is stored as a string; a non-numeric value makes Integer.parseInt
                // throw NumberFormatException here and on the line below.
                setResultAndFinish(bookmark.getIssueId(), Integer.parseInt(bookmark.getPdfPage()));
            } else {
                startActivity(BookmarkPdfContentActivity.createIntent(this, bookmark.getIssueId(), Integer.parseInt(bookmark.getPdfPage())));
            }
        }
    }

    private void showEditBookmarkDialog(DbBookmark bookmark) {
        FragmentManager fm = getSupportFragmentManager();
        // Only the bookmark id is passed; the dialog reports back through onBookmarkChange or
        // onBookmarkDelete.
        BookmarkDialog.newInstance(bookmark.getId()).show(fm, "bookmark_dialog");
    }

    @Override
    public void onBookmarkChange(DbBookmark bookmark) {
        adapter.updateBookmark(bookmark);
    }

    @Override
    public void onBookmarkDelete(DbBookmark bookmark) {
        adapter.deleteBookmark(bookmark);
    }

    @Override
    public void onBookmarkDeleted(DbBookmark bookmark) {
        // The undo action asks the adapter to restore the bookmark it removed last; it is offered
        // only while the long snackbar is shown.
        Snackbar
            .make(content, R.string.bookmark_text_deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.bookmark_snackbar_undo,
                    v -> adapter.restoreDeletedBookmark())
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isOverlay) {
                onBackPressed();
            } else {
                // Up goes to the declared parent, and CLEAR_TOP reuses an existing parent instance
                // instead of stacking a new one; with no parent nothing happens, but the event is
                // still consumed.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    NavUtils.navigateUpTo(this, upIntent);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        startSync();
    }

    /**
     * The edit button stays disabled until OnSyncFinished, so the mode can't flip mid-sync;
     * onClick also checks isSyncRunning.
     */
    private void startSync() {
        editModeFab.setEnabled(false);
        bookmarkManager.sync();
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnSyncFinished args) {
        // A successful sync with changes or a failed sync rebinds every item, while a successful
        // sync without changes rebinds only position 0.
        if (args.isSuccess()) {
            if (args.isModified()) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemChanged(0);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
        refreshLayout.setRefreshing(false);
        editModeFab.setEnabled(true);
    }

    /**
     * Keeps editMode, the refresh gesture, the adapter and the button icon in step: editing
     * disables pull-to-refresh and shows the done icon, otherwise the edit icon.
     */
    private void setEditMode(boolean editModeValue) {
        this.editMode = editModeValue;
        refreshLayout.setEnabled(!editModeValue);
        adapter.setEditMode(editModeValue);
        editModeFab.setImageResource(editModeValue ? R.drawable.ic_done : R.drawable.ic_edit);
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Item 0 gets only bottom spacing, and every other item gets spacing above and below
            // plus content padding at the sides. With 8px spacing and 16px padding, item 0 gets
            // left 0, top 0, right 0, bottom 8, and item 3 gets 16, 8, 16, 8.
            outRect.top = (parent.getChildLayoutPosition(view) == 0) ? 0 : bookmarkSpacing;
            outRect.bottom = bookmarkSpacing;
            outRect.left = (parent.getChildLayoutPosition(view) == 0) ? 0 : bookmarkContentPadding;
            outRect.right = (parent.getChildLayoutPosition(view) == 0) ? 0 : bookmarkContentPadding;

        }
    }
}
