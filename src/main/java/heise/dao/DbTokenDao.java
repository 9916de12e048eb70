/*
 * Maps DbToken to the two-column DB_TOKEN table for greenDAO's AbstractDao, keyed by the issue id
 * string. The key is natural rather than assigned, so callers set issueId before inserting, and
 * SQLite's row id is ignored after an insert. Ordinals 0 and 1 must match across Properties,
 * createTable, bind indexes 1 and 2, and the cursor offsets.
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
 * DAO for table "DB_TOKEN".
 */
public class DbTokenDao extends AbstractDao<DbToken, String> {

    public static final String TABLENAME = "DB_TOKEN";

    /**
     * Properties of entity DbToken.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property IssueId = new Property(0, String.class, "issueId", true, "ISSUE_ID");
        public final static Property Token = new Property(1, String.class, "token", false, "TOKEN");
    }


    public DbTokenDao(DaoConfig config) {
        super(config);
    }

    public DbTokenDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ISSUE_ID is TEXT PRIMARY KEY NOT NULL, so a second token for the same issue makes a
        // plain insert fail with a constraint error; TOKEN has no constraint and may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_TOKEN\" (" + //
                "\"ISSUE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: issueId
                "\"TOKEN\" TEXT);"); // 1: token
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table discards every stored token.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_TOKEN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DbToken entity) {
        // Bindings are cleared first so that a null token is stored as NULL rather than the value
        // left from the previous entity.
        stmt.clearBindings();

        String issueId = entity.getIssueId();
        if (issueId != null) {
            stmt.bindString(1, issueId);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(2, token);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbToken entity) {
        // Same bindings for the raw SQLiteStatement path; keep both overloads identical.
        stmt.clearBindings();

        String issueId = entity.getIssueId();
        if (issueId != null) {
            stmt.bindString(1, issueId);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(2, token);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public DbToken readEntity(Cursor cursor, int offset) {
        // A NULL token column reads back as a null token, not as an empty string.
        DbToken entity = new DbToken( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // issueId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // token
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbToken entity, int offset) {
        entity.setIssueId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setToken(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }

    @Override
    protected final String updateKeyAfterInsert(DbToken entity, long rowId) {
        // Returns the existing issue id, because rowId has no meaning for a text key.
        return entity.getIssueId();
    }

    @Override
    public String getKey(DbToken entity) {
        if(entity != null) {
            // A null entity and an entity without an issue id both yield null.
            return entity.getIssueId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DbToken entity) {
        return entity.getIssueId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
