/*
 * Maps DbViewMode to the DB_VIEW_MODE table for greenDAO's AbstractDao, keyed by the issue id
 * string, which callers must set before inserting. The Integer mode lives in an INTEGER column: it
 * is bound with bindLong on write, widening to long, and read back with getInt. Properties,
 * createTable, bindValues and readEntity all share the column order 0, then 1.
 */
package heise.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DB_VIEW_MODE".
 */
public class DbViewModeDao extends AbstractDao<DbViewMode, String> {

    public static final String TABLENAME = "DB_VIEW_MODE";

    /**
     * Properties of entity DbViewMode.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property IssueId = new Property(0, String.class, "issueId", true, "ISSUE_ID");
        public final static Property ViewMode = new Property(1, Integer.class, "viewMode", false, "VIEW_MODE");
    }


    public DbViewModeDao(DaoConfig config) {
        super(config);
    }

    public DbViewModeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ISSUE_ID is TEXT PRIMARY KEY NOT NULL, so SQLite rejects a second row for one issue and
        // a row without an issue id.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_VIEW_MODE\" (" + //
                "\"ISSUE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: issueId
                "\"VIEW_MODE\" INTEGER);"); // 1: viewMode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table forgets the mode of every issue.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_VIEW_MODE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DbViewMode entity) {
        // Bindings are cleared first so that a null mode goes in as NULL, not as the mode bound
        // for the previous entity.
        stmt.clearBindings();

        String issueId = entity.getIssueId();
        if (issueId != null) {
            stmt.bindString(1, issueId);
        }

        Integer viewMode = entity.getViewMode();
        if (viewMode != null) {
            // The Integer auto-unboxes and widens to long here; SQLite keeps it as an integer, so
            // mode 1 is stored as 1.
            stmt.bindLong(2, viewMode);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbViewMode entity) {
        stmt.clearBindings();

        String issueId = entity.getIssueId();
        if (issueId != null) {
            stmt.bindString(1, issueId);
        }

        Integer viewMode = entity.getViewMode();
        if (viewMode != null) {
            stmt.bindLong(2, viewMode);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public DbViewMode readEntity(Cursor cursor, int offset) {
        DbViewMode entity = new DbViewMode( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // issueId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // viewMode
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbViewMode entity, int offset) {
        entity.setIssueId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setViewMode(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
     }

    @Override
    protected final String updateKeyAfterInsert(DbViewMode entity, long rowId) {
        // The key is the issue id already on the entity; the SQLite row id is ignored.
        return entity.getIssueId();
    }

    @Override
    public String getKey(DbViewMode entity) {
        if(entity != null) {
            return entity.getIssueId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DbViewMode entity) {
        return entity.getIssueId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
