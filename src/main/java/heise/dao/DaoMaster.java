/*
 * Entry point to the greenDAO database. It registers the bookmark, existing-asset, token and
 * view-mode DAOs, builds sessions that share one database, and creates or drops all four tables
 * together. OpenHelper is abstract and overrides only onCreate, so a subclass supplies the upgrade
 * step.
 */
package heise.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 18): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the open helper and the master; raising it makes the platform run the
     * helper's upgrade path on existing databases.
     */
    public static final int SCHEMA_VERSION = 18;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing; OpenHelper
        // passes false, because a new database has no tables yet.
        DbBookmarkDao.createTable(db, ifNotExists);
        DbExistingAssetDao.createTable(db, ifNotExists);
        DbTokenDao.createTable(db, ifNotExists);
        DbViewModeDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        DbBookmarkDao.dropTable(db, ifExists);
        DbExistingAssetDao.dropTable(db, ifExists);
        DbTokenDao.dropTable(db, ifExists);
        DbViewModeDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        // Each DAO class must be registered here, or DaoSession finds no config for it.
        super(db, SCHEMA_VERSION);
        registerDaoClass(DbBookmarkDao.class);
        registerDaoClass(DbExistingAssetDao.class);
        registerDaoClass(DbTokenDao.class);
        registerDaoClass(DbViewModeDao.class);
    }

    public DaoSession newSession() {
        // With session scope, each session caches loaded entities by key, so repeated loads in one
        // session return the same objects.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

}
