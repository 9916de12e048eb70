/*
 * Keeps bookmarks in memory as an ordered active list plus a list of deleted bookmarks the server
 * still has to learn about. Both are loaded from the database and written back with a single
 * replace. Edits mark the data as changed. sync either uploads both lists or fetches the server
 * copy through the content manager. The replies arrive as EventBus events on the main thread,
 * which commit, reload and post OnSyncFinished. A single slot keeps the most recent deletion for
 * undo.
 */
package heise.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import heise.content.ContentManager;
import heise.content.DatabaseManager;
import heise.dao.DbBookmark;
import heise.model.json.Bookmark;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class BookmarkManager {

	private static BookmarkManager instance;

	/**
	 * The context is checked and used only on the first call; later calls return the existing
	 * instance whatever they pass.
	 */
	public static synchronized BookmarkManager getInstance(Context context) {
		if(instance == null) {
			Preconditions.checkNotNull(context);
			instance = new BookmarkManager(context.getApplicationContext());
		}

		return instance;
	}

	private DatabaseManager databaseManager;
	private Preferences preferences;
	private EventBus eventBus;
	private List<DbBookmark> activeBookmarks;
	private List<DbBookmark> deletedBookmarks;
	private boolean haveBookmarksChanged;
	private long lastSync;
	private DbBookmark deletedBookmark;
	private int deletedBookmarkIndex;
	private boolean isSyncRunning;
	private boolean isSyncSuccess;

	private BookmarkManager(Context context) {
		this.databaseManager = DatabaseManager.getInstance(context);
		this.preferences = Preferences.getInstance(context);
		this.eventBus = EventBus.getDefault();
		this.eventBus.register(this);
		this.activeBookmarks = new ArrayList<>();
		this.deletedBookmarks = new ArrayList<>();
		checkoutFromDatabase();
	}

	public void checkoutFromDatabase() {
		activeBookmarks.clear();
		deletedBookmarks.clear();
		haveBookmarksChanged = preferences.haveBookmarksChanged();
		lastSync = preferences.getBookmarksLastSync();

		for(DbBookmark bookmark : databaseManager.getBookmarks()) {
			String bookmarkStatus = bookmark.getStatus();
			// Any other status, including null and "changed", counts as active.
			if(!TextUtils.isEmpty(bookmarkStatus) && bookmarkStatus.equals("deleted")) {
				deletedBookmarks.add(bookmark);
			} else {
				activeBookmarks.add(bookmark);
			}
		}
	}

	private void commitToDatabase() {
		List<DbBookmark> bookmarks = new ArrayList<>(activeBookmarks.size() + deletedBookmarks.size());
		for (int i = 0; i < activeBookmarks.size(); i++) {
			DbBookmark bookmark = activeBookmarks.get(i);
			// Order is rewritten from list position, 0 to n-1, so the stored order follows the
			// active list. Deleted entries keep their old order.
			bookmark.setOrder((long) i);
		}
		bookmarks.addAll(activeBookmarks);
		bookmarks.addAll(deletedBookmarks);
		commitToDatabase(bookmarks);
	}

	private void commitToDatabase(List<DbBookmark> bookmarks) {
		databaseManager.replaceBookmarks(bookmarks);
		// This overload persists the current changed flag and last sync time, so callers must set
		// those fields before calling it.
		preferences.setBookmarksChanged(haveBookmarksChanged);
		preferences.setBookmarksLastSync(lastSync);
	}

	public int getBookmarkCount() {
		return activeBookmarks.size();
	}

	public DbBookmark getBookmark(final long id) {
		// Guava's find throws NoSuchElementException when no active bookmark has this id.
		return Iterables.find(activeBookmarks, (input) -> input.getId().equals(id));
	}

	public DbBookmark getBookmarkAt(int index) {
		return activeBookmarks.get(index);
	}

	public int getBookmarkIndex(final long id) {
		return Iterables.indexOf(activeBookmarks, (input) -> input.getId().equals(id));
	}

	public DbBookmark deleteBookmark(long id) {
		// An unknown id gives index -1, and remove(-1) then throws IndexOutOfBoundsException.
		return deleteBookmarkAt(getBookmarkIndex(id));
	}

	public DbBookmark deleteBookmarkAt(int index) {
		// Only the latest deletion is kept for restoreBookmark; a second delete replaces it. A
		// bookmark the server does not know is simply dropped.
		deletedBookmark = activeBookmarks.remove(index);
		deletedBookmarkIndex = index;
		haveBookmarksChanged = true;

		// Mark for sync only, if backend knows about the bookmark
		if(deletedBookmark.isFromServer()) {
			deletedBookmark.setStatus("deleted");
			deletedBookmark.setTimestamp(System.currentTimeMillis());
			deletedBookmarks.add(deletedBookmark);
		}

		return deletedBookmark;
	}

	public int restoreBookmark() {
		if(deletedBookmark == null) {
			return -1;
		}

		// Example: deleting index 2 of [A,B,C,D] and then restoring puts C back at 2. A local-only
		// bookmark comes back with no status, and removing it from the deleted list is then a
		// no-op. A second restore returns -1 because the slot is cleared.
		deletedBookmark.setStatus(deletedBookmark.isFromServer() ? "changed" : null);
		deletedBookmark.setTimestamp(System.currentTimeMillis());
		activeBookmarks.add(deletedBookmarkIndex, deletedBookmark);
		deletedBookmarks.remove(deletedBookmark);
		deletedBookmark = null;
		return deletedBookmarkIndex;
	}

	public void addBookmark(DbBookmark bookmark) {
		activeBookmarks.add(0, bookmark);
		haveBookmarksChanged = true;
	}

	public void moveBookmark(int fromPosition, int toPosition) {
		// Swaps rather than shifts: moving 0 to 2 in [A,B,C] gives [C,B,A], not [B,C,A].
		Collections.swap(activeBookmarks, fromPosition, toPosition);
		haveBookmarksChanged = true;
	}

	public int updateBookmark(long bookmarkId, String newComment) {
		int index = getBookmarkIndex(bookmarkId);
		if(index != -1) {
			DbBookmark bookmark = activeBookmarks.get(index);
			bookmark.setComment(newComment);
			bookmark.setStatus(bookmark.isFromServer() ? "changed" : null);
			bookmark.setTimestamp(System.currentTimeMillis());
			haveBookmarksChanged = true;
		}

		return index;
	}

	public void resetBookmarks() {
		activeBookmarks.clear();
		deletedBookmarks.clear();

		// blop them all
		databaseManager.deleteAllBookmarks();

		// and reset the preferences
		this.haveBookmarksChanged = false;
		preferences.setBookmarksChanged(false);
		this.lastSync = 0;
		preferences.setBookmarksLastSync(0);
	}

	public void migrateBookmarks() {
		// Pending deletions are dropped and every active bookmark loses its server id and status.
		// Everything is then flagged as changed and written out.
		deletedBookmarks.clear();

		for(int i = 0; i < activeBookmarks.size(); i++) {
			DbBookmark bookmark = activeBookmarks.get(i);
			bookmark.setServerId(null);
			bookmark.setStatus(null);
			bookmark.setTimestamp(System.currentTimeMillis());
			Timber.d("Migrated bookmark: %s", bookmark);
		}

		haveBookmarksChanged = true;
		commitToDatabase();
	}

	public boolean isSyncRunning() {
		return isSyncRunning;
	}

	public boolean isSyncSuccess() {
		return isSyncSuccess;
	}

	public void sync() {
		isSyncRunning = true;
		ContentManager contentManager = ContentManager.getInstance(null);
		// The token request is asynchronous. Without an account the method carries on and ends in
		// the local-only branch below.
		if(preferences.isBookmarkTokenMissing()) {
			contentManager.getBookmarkToken();
			// With an account the sync goes on in onEvent(OnBookmarkTokenReceived).
			if(preferences.hasAccount()) {
				return;
			}
		}

		if(!preferences.hasAccount() || preferences.isBookmarkTokenConflicted() || preferences.isBookmarkTokenMissing()) {
			// Without an account or a usable token, the local state is only saved and the sync is
			// reported as failed.
			commitToDatabase();
			postOnSyncFinished(false, false);
		} else {
			if(haveBookmarksChanged) {
				// Deleted entries are sent along so the server can apply the deletions. With no
				// local changes, only the server copy is fetched.
				List<DbBookmark> bookmarkList = new ArrayList<>(activeBookmarks.size() + deletedBookmarks.size());
				bookmarkList.addAll(activeBookmarks);
				bookmarkList.addAll(deletedBookmarks);
				contentManager.syncBookmarks(convertToJson(bookmarkList));
			} else {
				contentManager.getBookmarks();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Event.OnBookmarksSynced event) {
		if(event.isSuccess()) {
			// The flag and time are set first because commitToDatabase(list) persists them. The
			// reload then rebuilds both lists from the server bookmarks just written.
			haveBookmarksChanged = false;
			lastSync = System.currentTimeMillis();
			commitToDatabase(convertFromJson(event.getValue()));
			checkoutFromDatabase();
			postOnSyncFinished(true, true);
		} else if(event.getAPIStatus().getCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			lastSync = System.currentTimeMillis();
			preferences.setBookmarksLastSync(lastSync);
			postOnSyncFinished(true, false);
		} else {
			// bummer, we really tried
			commitToDatabase();
			// The changed flag stays set, so the next sync uploads again.
			postOnSyncFinished(false, false);
		}
	}

	/**
	 * Stores the token before BasicActivity checks it for a conflict (higher priority), and lets a
	 * sync waiting for it go on; without a token that sync fails.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
	public void onEvent(Event.OnBookmarkTokenReceived event) {
		if(event.isSuccess()) {
			preferences.setBookmarkToken(event.getValue());
		}

		// Token replies that arrive when no sync is waiting are only stored.
		if(isSyncRunning) {
			if(preferences.isBookmarkTokenMissing()) {
				commitToDatabase();
				postOnSyncFinished(false, false);
			} else {
				// With the token now stored, this second run passes the token check and goes on to
				// upload or fetch.
				sync();
			}
		}
	}

	private void postOnSyncFinished(boolean success, boolean changed) {
		isSyncRunning = false;
		isSyncSuccess = success;
		eventBus.post(new Event.OnSyncFinished(success, changed));
	}

	private List<Bookmark> convertToJson(List<DbBookmark> input) {
		return Lists.newArrayList(Iterables.transform(input, new Function<DbBookmark, Bookmark>() {
			@Nullable
			@Override
			public Bookmark apply(@Nullable DbBookmark input) {
				// Sends the server id rather than the local id, with the millisecond timestamp
				// formatted as ISO 8601. Category, keyword, title and subtitle are not sent.
				return new Bookmark(input.getServerId(),
						input.getStatus(),
						input.getIssueId(),
						input.getComment(),
						ISO8601Utils.format(new Date(input.getTimestamp())),
						input.getContainerId(),
						input.getPdfPage());
			}
		}));
	}

	private List<DbBookmark> convertFromJson(List<Bookmark> input) {
		// Each item takes two consecutive counter values for its first two fields: the first
		// bookmark gets 0 and 1, the second gets 2 and 3.
		final AtomicLong idCounter = new AtomicLong(0L);
		return Lists.newArrayList(Iterables.transform(input, new Function<Bookmark, DbBookmark>() {
			@Nullable
			@Override
			public DbBookmark apply(@Nullable Bookmark input) {
				Date date;
				try {
					date = ISO8601Utils.parse(input.getTimestamp(), new ParsePosition(0));
				} catch (ParseException ex) {
					// A server timestamp that cannot be parsed falls back to the current time.
					date = new Date();
				}
				return new DbBookmark(
						idCounter.getAndIncrement(),
						idCounter.getAndIncrement(),
						input.getId(),
						input.getStatus(),
						input.getIssueId(),
						input.getComment(),
						input.getCategory(),
						input.getKeyword(),
						input.getTitle(),
						input.getSubTitle(),
						date.getTime(),
						input.getContainerId(),
						input.getPdfPage());
			}
		}));
	}
}
