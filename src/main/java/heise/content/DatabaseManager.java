/*
 * Holds the greenDAO session for the app database for the whole process and wraps four tables. The
 * tables store per-issue subscription tokens, per-issue view modes, existing asset ids and ordered
 * bookmarks. The first getInstance call opens the writable database through the inner helper,
 * which creates the tables on first use or runs the numbered migrations on upgrade. The DAOs taken
 * from that one session are then reused by every later call. Tokens and view modes are written
 * with insert-or-replace and read back by issue id.
 */
package heise.content;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import heise.content.migration.DatabaseMigration17;
import heise.content.migration.DatabaseMigration18;
import heise.dao.DaoMaster;
import heise.dao.DaoSession;
import heise.dao.DbBookmark;
import heise.dao.DbBookmarkDao;
import heise.dao.DbExistingAsset;
import heise.dao.DbExistingAssetDao;
import heise.dao.DbToken;
import heise.dao.DbTokenDao;
import heise.dao.DbViewMode;
import heise.dao.DbViewModeDao;
import heise.model.json.Issue;

import java.util.List;

import org.greenrobot.greendao.database.Database;

import timber.log.Timber;

public class DatabaseManager {

    private static DatabaseManager instance;

    private Context context;
    private DbTokenDao tokenDao;
    private DbViewModeDao viewModeDao;
    private DbExistingAssetDao existingAssetDao;
    private DbBookmarkDao bookmarkDao;

    /**
     * Only the first call needs a non-null context, and later calls ignore the argument. The
     * application context is kept so the singleton holds no activity.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            Preconditions.checkNotNull(context);
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseManager(Context context) {
        this.context = context;
        HeiseDbHelper helper = new HeiseDbHelper();
        // Opening the writable database is what runs onCreate or onUpgrade, on the calling thread.
        Database db = helper.getWritableDb();
        DaoSession daoSession = new DaoMaster(db).newSession();
        existingAssetDao = daoSession.getDbExistingAssetDao();
        tokenDao = daoSession.getDbTokenDao();
        bookmarkDao = daoSession.getDbBookmarkDao();
        viewModeDao = daoSession.getDbViewModeDao();
    }

    // tokens

    public void insertTokens(List<Issue> issues) {
        // Issues with an empty token are skipped, so a token already stored for them stays in
        // place rather than being cleared.
        List<DbToken> tokens = Lists.newArrayList();
        for (Issue issue : issues) {
            if (!TextUtils.isEmpty(issue.getAboToken())) {
                tokens.add(new DbToken(issue.getId(), issue.getAboToken()));
            }
        }
        tokenDao.insertOrReplaceInTx(tokens);
    }

    public String getToken(Issue issue) {
        DbToken dbToken = tokenDao.queryBuilder()
                .where(DbTokenDao.Properties.IssueId.eq(issue.getId()))
                .unique();
        // Returns null when no row matches; unique() throws if more than one row has this issue
        // id.
        return dbToken == null ? null : dbToken.getToken();
    }

    public boolean hasToken(Issue issue) {
        // An empty stored token counts the same as a missing one.
        return !TextUtils.isEmpty(getToken(issue));
    }

    // view mode

    public void setViewMode(Issue issue, Integer viewMode) {
        DbViewMode dbViewMode = new DbViewMode(issue.getId(), viewMode);
        viewModeDao.insertOrReplace(dbViewMode);
    }

    public Integer getViewMode(Issue issue) {
        DbViewMode dbViewMode = viewModeDao.queryBuilder()
                .where(DbViewModeDao.Properties.IssueId.eq(issue.getId()))
                .unique();
        return dbViewMode == null ? null : dbViewMode.getViewMode();
    }

    public boolean hasViewMode(Issue issue) {
        Integer mode = getViewMode(issue);
        return mode != null;
    }

    // assets

    public void insertAssetId(String id) {
        DbExistingAsset dbExistingAsset = new DbExistingAsset(id);
        existingAssetDao.insert(dbExistingAsset);
    }

    public boolean hasAssetIds() {
        long count = existingAssetDao.count();
        return count > 0;
    }

    public List<String> getAssetIds() {
        List<DbExistingAsset> assetList = existingAssetDao.queryBuilder().list();
        List<String> results = Lists.newArrayList();
        for (DbExistingAsset existingAsset : assetList) {
            results.add(existingAsset.getId());
        }
        return results;
    }

    public void deleteAssetIds() {
        existingAssetDao.deleteAll();
    }

    // bookmarks

    public List<DbBookmark> getBookmarks() {
        // Sorted by Order, and by Timestamp among bookmarks sharing the same Order.
        return bookmarkDao.queryBuilder()
                .orderAsc(DbBookmarkDao.Properties.Order, DbBookmarkDao.Properties.Timestamp)
                .list();

    }

    public void replaceBookmarks(List<DbBookmark> bookmarks) {
        // Clearing first makes the given list the complete bookmark set; an empty list leaves no
        // bookmarks.
        bookmarkDao.deleteAll();
        bookmarkDao.insertInTx(bookmarks);
    }

    public void deleteAllBookmarks() {
        bookmarkDao.deleteAll();
    }

    private class HeiseDbHelper extends DaoMaster.OpenHelper {

        public HeiseDbHelper() {
            // Reads the enclosing manager's context, which the constructor assigns before building
            // this helper.
            super(context, "hmapp-db", null);
        }

        @Override
        public void onCreate(Database db) {
            Timber.i("Creating tables for schema version %s", DaoMaster.SCHEMA_VERSION);
            // Passing false issues the create statements without IF NOT EXISTS.
            DaoMaster.createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Timber.i("Upgrading schema from version %d to %d", oldVersion, newVersion);

            // Migrations are cumulative and run in ascending order: upgrading from 16 runs both
            // steps, from 17 only the second, and from 18 or later neither.
            if (oldVersion < 17) {
                DatabaseMigration17.migrate(context, db);
            }
            if (oldVersion < 18) {
                DatabaseMigration18.migrate(db);
            }

        }

    }

}
