/*
 * Maps DbExistingAsset to the single-column DB_EXISTING_ASSET table for greenDAO's AbstractDao.
 * The key is the asset's own string id, not a number the database assigns, so the id must be set
 * before insert and SQLite's row id is never written back. Column 0 must stay aligned across
 * Properties, createTable, bindValues and readEntity.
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
 * DAO for table "DB_EXISTING_ASSET".
 */
public class DbExistingAssetDao extends AbstractDao<DbExistingAsset, String> {

    public static final String TABLENAME = "DB_EXISTING_ASSET";

    /**
     * Properties of entity DbExistingAsset.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
    }


    public DbExistingAssetDao(DaoConfig config) {
        super(config);
    }

    public DbExistingAssetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is TEXT PRIMARY KEY NOT NULL, so SQLite rejects a second row with the same id and a
        // row with a null id.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_EXISTING_ASSET\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL );"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_EXISTING_ASSET\"";
        // Dropping the table forgets every recorded asset.
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DbExistingAsset entity) {
        // Clearing first keeps a reused statement from inserting the previous asset's id when this
        // entity's id is null.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbExistingAsset entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public DbExistingAsset readEntity(Cursor cursor, int offset) {
        DbExistingAsset entity = new DbExistingAsset( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbExistingAsset entity, int offset) {
        // Only the id column exists, so refreshing an entity just rewrites its id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
     }

    @Override
    protected final String updateKeyAfterInsert(DbExistingAsset entity, long rowId) {
        // The key is the string id already on the entity, so rowId is ignored and the object is
        // left unchanged.
        return entity.getId();
    }

    @Override
    public String getKey(DbExistingAsset entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DbExistingAsset entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
