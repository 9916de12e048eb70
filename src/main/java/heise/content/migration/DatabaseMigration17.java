/*
 * Moves stored data from the old table layout into the greenDAO tables. It first creates all
 * greenDAO tables, then copies rows from BOOKMARK into DB_BOOKMARK and from BOUGHT_ISSUE into
 * DB_TOKEN. Last, it drops the old tables. The copy steps must run before dropDeprecatedTables,
 * because that step removes the tables they read.
 */
package heise.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.heise.ct.magazin.R;

import heise.dao.DaoMaster;
import heise.dao.DbBookmark;
import heise.dao.DbToken;
import heise.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class DatabaseMigration17 {
    /**
     * With false, greenDAO's table creation omits IF NOT EXISTS, so this step expects none of the
     * new tables to exist yet.
     */
    public static void migrate(Context context, Database db) {
        // Create new tables
        DaoMaster.createAllTables(db, false);
        migrateBookmarks(context, db);
        migrateTokens(db);
        // Delete deprecated tables
        dropDeprecatedTables(db);
    }

    /**
     * Returns early when there are no old bookmarks, so the bookmarks-changed flag is set only
     * after at least one row was read and copied; the finally block closes the cursor on that
     * early return as well.
     */
    private static void migrateBookmarks(Context context, Database db) {
        List<DbBookmark> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + DeprecatedBookmarks.TABLENAME, null);
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            // A do-while is safe here because the count check above guarantees at least one row.
            cursor.moveToFirst();
            do {
                DbBookmark bookmark = createBookmarkFromCursor(context, cursor);
                if (bookmark != null) {
                    result.add(bookmark);
                }
            } while (cursor.moveToNext());

            insertBookmarksToDatabase(db, result);

            // Set flag that bookmarks have been relocated
            Preferences.getInstance().setBookmarksChanged(true);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An old row with the interactive column equal to 1 becomes a container bookmark, and any
     * other value becomes a PDF-page bookmark. An empty title is replaced by the fallback string.
     * Rows that fail isValid return null and are skipped.
     */
    private static DbBookmark createBookmarkFromCursor(Context context, Cursor cursor) {
        DbBookmark result = new DbBookmark();
        boolean htmlBookmark = cursor.getInt(cursor.getColumnIndex(DeprecatedBookmarks.COLUMN_HTML_BOOKMARK)) == 1;
        result.setIssueId(cursor.getString(cursor.getColumnIndex(DeprecatedBookmarks.COLUMN_ISSUE_ID)));
        String articleTitle = cursor.getString(cursor.getColumnIndex(DeprecatedBookmarks.COLUMN_ARTICLE_TITLES));
        result.setTitle(TextUtils.isEmpty(articleTitle) ? context.getString(R.string.bookmark_fallback_title) : articleTitle);
        result.setComment(cursor.getString(cursor.getColumnIndex(DeprecatedBookmarks.COLUMN_COMMENT)));
        if (htmlBookmark) {
            result.setContainerId(cursor.getString(cursor.getColumnIndex(DeprecatedBookmarks.COLUMN_CONTAINER_ID)));
        } else {
            result.setPdfPage(cursor.getString(cursor.getColumnIndex(DeprecatedBookmarks.COLUMN_PAGE)));
        }
        return result.isValid() ? result : null;
    }

    /**
     * Walks the list backwards, so rows read as A, B, C are inserted as C with 0, B with 1 and A
     * with 2 in the second column. The positional VALUES list relies on DB_BOOKMARK having exactly
     * these thirteen columns in this order, and each row gets the current time.
     */
    private static void insertBookmarksToDatabase(Database db, List<DbBookmark> result) {
        for (int i = 0; i < result.size(); i++) {
            DbBookmark bookmark = result.get(result.size() - 1 - i);
            db.execSQL("INSERT INTO DB_BOOKMARK VALUES ( " +
                    "null, " +
                    "?, " +
                    "null, " +
                    "null, " +
                    "?, " +
                    "?, " +
                    "null, " +
                    "null, " +
                    "?, " +
                    "null, " +
                    "?, " +
                    "?, " +
                    "?)",
                    new Object[] {
                            i,
                            bookmark.getIssueId(),
                            bookmark.getComment(),
                            bookmark.getTitle(),
                            System.currentTimeMillis(),
                            bookmark.getContainerId(),
                            bookmark.getPdfPage()
                    });
        }
    }

    /**
     * Unlike bookmarks, every token row is copied without validation and no preference flag is
     * set.
     */
    private static void migrateTokens(Database db) {
        List<DbToken> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + DeprecatedTokens.TABLENAME, null);
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }

            cursor.moveToFirst();
            do {
                DbToken token = createTokenFromCursor(cursor);
                result.add(token);
            } while (cursor.moveToNext());

            insertTokensToDatabase(db, result);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static DbToken createTokenFromCursor(Cursor cursor) {
        DbToken result = new DbToken();
        result.setIssueId(cursor.getString(cursor.getColumnIndex(DeprecatedTokens.COLUMN_ISSUE_ID)));
        result.setToken(cursor.getString(cursor.getColumnIndex(DeprecatedTokens.COLUMN_ISSUE_TOKEN)));
        return result;
    }

    /**
     * Positional insert that relies on DB_TOKEN having exactly two columns, issue id then token.
     */
    private static void insertTokensToDatabase(Database db, List<DbToken> result) {
        for (int i = 0; i < result.size(); i++) {
            DbToken token = result.get(i);
            db.execSQL("INSERT INTO DB_TOKEN VALUES (?, ?)", new Object[] {token.getIssueId(), token.getToken()});
        }
    }

    /**
     * IF EXISTS lets the migration run on databases where some of these tables were never created.
     */
    private static void dropDeprecatedTables(Database db) {
        String[] tables = {
                "AUDIO_STATE",
                "BOOKMARK",
                "BOUGHT_ISSUE",
                "ISSUE_BACKGROUND_DL_CANCELLED_STATE",
                "ISSUE_DOWNLOAD_TASK_COUNT",
                "ISSUE_READING_STATE",
                "RSS_MESSAGE_DELETED_FLAG",
                "RSS_MESSAGE_FLAG",
                "PENDING_AUTO_BACKGROUND_ISSUE_DOWNLOAD_TASK"
        };
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
    }

    /**
     * Column names of the old bookmark table read by migrateBookmarks.
     */
    public static class DeprecatedBookmarks {
        public static final String TABLENAME = "BOOKMARK";
        public static final String COLUMN_ISSUE_ID = "BOOKMARK_ISSUE_ID";
        public static final String COLUMN_ARTICLE_TITLES = "BOOKMARK_ARTICLE_TITLES";
        public static final String COLUMN_HTML_BOOKMARK = "BOOKMARK_INTERACTIVE";
        public static final String COLUMN_COMMENT = "BOOKMARK_COMMENT";
        public static final String COLUMN_CONTAINER_ID = "BOOKMARK_CONTAINER_ID";
        public static final String COLUMN_PAGE = "BOOKMARK_PAGE";
    }

    /**
     * Column names of the old purchased-issue table read by migrateTokens.
     */
    public static class DeprecatedTokens {
        public static final String TABLENAME = "BOUGHT_ISSUE";
        public static final String COLUMN_ISSUE_ID = "ISSUE_ID";
        public static final String COLUMN_ISSUE_TOKEN = "ISSUE_TOKEN";
    }
}
