/*
 * Maps DbBookmark objects to and from the DB_BOOKMARK SQLite table for greenDAO's AbstractDao,
 * which supplies the insert, update, query and delete logic and calls these hooks. Four places
 * share the column positions and must agree: the ordinals in Properties, the column list in
 * createTable, the 1-based bind indexes in bindValues and the cursor offsets in readEntity.
 * createTable has to run before anything touches the table, and dropTable discards every bookmark.
 * The _id column is the long key; nulls pass through in both directions, so an unset field is
 * stored as NULL and read back as null.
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
 * DAO for table "DB_BOOKMARK".
 */
public class DbBookmarkDao extends AbstractDao<DbBookmark, Long> {

    /**
     * Matches the quoted table name used literally in createTable and dropTable; renaming one
     * means renaming all of them.
     */
    public static final String TABLENAME = "DB_BOOKMARK";

    /**
     * Properties of entity DbBookmark.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the cursor column ordinal and the last is the SQL column name; the
         * true flag marks the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The column is named ORDER, an SQL keyword, so every SQL string that names it has to
         * quote it, as createTable does.
         */
        public final static Property Order = new Property(1, Long.class, "order", false, "ORDER");
        public final static Property ServerId = new Property(2, String.class, "serverId", false, "SERVER_ID");
        public final static Property Status = new Property(3, String.class, "status", false, "STATUS");
        public final static Property IssueId = new Property(4, String.class, "issueId", false, "ISSUE_ID");
        public final static Property Comment = new Property(5, String.class, "comment", false, "COMMENT");
        public final static Property Category = new Property(6, String.class, "category", false, "CATEGORY");
        public final static Property Keyword = new Property(7, String.class, "keyword", false, "KEYWORD");
        public final static Property Title = new Property(8, String.class, "title", false, "TITLE");
        public final static Property SubTitle = new Property(9, String.class, "subTitle", false, "SUB_TITLE");
        public final static Property Timestamp = new Property(10, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property ContainerId = new Property(11, String.class, "containerId", false, "CONTAINER_ID");
        public final static Property PdfPage = new Property(12, String.class, "pdfPage", false, "PDF_PAGE");
    }


    public DbBookmarkDao(DaoConfig config) {
        // Both constructors only pass the config on to AbstractDao; the second also passes the
        // DaoSession that owns this DAO.
        super(config);
    }

    public DbBookmarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists, so it
        // can run on every schema setup; with false an existing table makes execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every identifier is double-quoted, which keeps ORDER usable as a column name; _id is
        // INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns a fresh, never-reused id when the
        // bound id is NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_BOOKMARK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORDER\" INTEGER," + // 1: order
                "\"SERVER_ID\" TEXT," + // 2: serverId
                "\"STATUS\" TEXT," + // 3: status
                "\"ISSUE_ID\" TEXT," + // 4: issueId
                "\"COMMENT\" TEXT," + // 5: comment
                "\"CATEGORY\" TEXT," + // 6: category
                "\"KEYWORD\" TEXT," + // 7: keyword
                "\"TITLE\" TEXT," + // 8: title
                "\"SUB_TITLE\" TEXT," + // 9: subTitle
                "\"TIMESTAMP\" INTEGER," + // 10: timestamp
                "\"CONTAINER_ID\" TEXT," + // 11: containerId
                "\"PDF_PAGE\" TEXT);"); // 12: pdfPage
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws; either way all stored bookmarks
        // are lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_BOOKMARK\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DbBookmark entity) {
        // Clearing comes first because the statement is reused across entities: without it, a null
        // field would keep the previous bookmark's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, so the column with ordinal n binds at n+1; a null id stays
            // unbound, is inserted as NULL, and AUTOINCREMENT picks the key.
            stmt.bindLong(1, id);
        }

        Long order = entity.getOrder();
        if (order != null) {
            stmt.bindLong(2, order);
        }

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(3, serverId);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }

        String issueId = entity.getIssueId();
        if (issueId != null) {
            stmt.bindString(5, issueId);
        }

        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(6, comment);
        }

        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(7, category);
        }

        String keyword = entity.getKeyword();
        if (keyword != null) {
            stmt.bindString(8, keyword);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(9, title);
        }

        String subTitle = entity.getSubTitle();
        if (subTitle != null) {
            stmt.bindString(10, subTitle);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(11, timestamp);
        }

        String containerId = entity.getContainerId();
        if (containerId != null) {
            stmt.bindString(12, containerId);
        }

        String pdfPage = entity.getPdfPage();
        if (pdfPage != null) {
            stmt.bindString(13, pdfPage);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbBookmark entity) {
        // Same binding as the DatabaseStatement overload, for paths that pass a raw Android
        // SQLiteStatement; any column change must be made in both overloads.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long order = entity.getOrder();
        if (order != null) {
            stmt.bindLong(2, order);
        }

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(3, serverId);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }

        String issueId = entity.getIssueId();
        if (issueId != null) {
            stmt.bindString(5, issueId);
        }

        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(6, comment);
        }

        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(7, category);
        }

        String keyword = entity.getKeyword();
        if (keyword != null) {
            stmt.bindString(8, keyword);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(9, title);
        }

        String subTitle = entity.getSubTitle();
        if (subTitle != null) {
            stmt.bindString(10, subTitle);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(11, timestamp);
        }

        String containerId = entity.getContainerId();
        if (containerId != null) {
            stmt.bindString(12, containerId);
        }

        String pdfPage = entity.getPdfPage();
        if (pdfPage != null) {
            stmt.bindString(13, pdfPage);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0, so a cursor whose entity columns start later,
        // for example after joined columns, still works.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DbBookmark readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order, which equals the column ordinals; each column is
        // checked with isNull first because getLong on a NULL column does not return null.
        DbBookmark entity = new DbBookmark( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // order
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // serverId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // status
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // issueId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // comment
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // category
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // keyword
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // title
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // subTitle
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timestamp
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // containerId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // pdfPage
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbBookmark entity, int offset) {
        // Fills an existing instance instead of creating one, so callers holding that object see
        // the row's current values; every field is overwritten, with null where the column is
        // NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrder(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setServerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIssueId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setComment(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCategory(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setKeyword(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTitle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSubTitle(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTimestamp(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setContainerId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPdfPage(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }

    @Override
    protected final Long updateKeyAfterInsert(DbBookmark entity, long rowId) {
        // Writes SQLite's row id back into the bookmark; for an INTEGER PRIMARY KEY the row id is
        // the _id value, so the object now carries its stored key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DbBookmark entity) {
        if(entity != null) {
            // Returns null for a bookmark that has not been inserted yet, and for a null entity.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DbBookmark entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
