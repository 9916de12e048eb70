/*
 * Gives access to the four DAOs over one database, with the session's own identity scope. The
 * constructor copies each DAO's shared configuration before setting the scope, so sessions with
 * different scope types do not affect each other or DaoMaster's configs. It then builds the DAOs
 * and registers them by entity class for the session's generic entity operations.
 */
package heise.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dbBookmarkDaoConfig;
    private final DaoConfig dbExistingAssetDaoConfig;
    private final DaoConfig dbTokenDaoConfig;
    private final DaoConfig dbViewModeDaoConfig;

    private final DbBookmarkDao dbBookmarkDao;
    private final DbExistingAssetDao dbExistingAssetDao;
    private final DbTokenDao dbTokenDao;
    private final DbViewModeDao dbViewModeDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class that DaoMaster did not register, and the clone call
        // then throws.
        dbBookmarkDaoConfig = daoConfigMap.get(DbBookmarkDao.class).clone();
        dbBookmarkDaoConfig.initIdentityScope(type);

        dbExistingAssetDaoConfig = daoConfigMap.get(DbExistingAssetDao.class).clone();
        dbExistingAssetDaoConfig.initIdentityScope(type);

        dbTokenDaoConfig = daoConfigMap.get(DbTokenDao.class).clone();
        dbTokenDaoConfig.initIdentityScope(type);

        dbViewModeDaoConfig = daoConfigMap.get(DbViewModeDao.class).clone();
        dbViewModeDaoConfig.initIdentityScope(type);

        // Each DAO receives its cloned config, so entity caching stays per session.
        dbBookmarkDao = new DbBookmarkDao(dbBookmarkDaoConfig, this);
        dbExistingAssetDao = new DbExistingAssetDao(dbExistingAssetDaoConfig, this);
        dbTokenDao = new DbTokenDao(dbTokenDaoConfig, this);
        dbViewModeDao = new DbViewModeDao(dbViewModeDaoConfig, this);

        // Maps each entity class to its DAO, so the session's generic insert, load and delete
        // calls find the right table.
        registerDao(DbBookmark.class, dbBookmarkDao);
        registerDao(DbExistingAsset.class, dbExistingAssetDao);
        registerDao(DbToken.class, dbTokenDao);
        registerDao(DbViewMode.class, dbViewModeDao);
    }

    public DbBookmarkDao getDbBookmarkDao() {
        return dbBookmarkDao;
    }

    public DbExistingAssetDao getDbExistingAssetDao() {
        return dbExistingAssetDao;
    }

    public DbTokenDao getDbTokenDao() {
        return dbTokenDao;
    }

    public DbViewModeDao getDbViewModeDao() {
        return dbViewModeDao;
    }

}
