/*
 * Drops DB_DOWNLOAD if present, then creates the view-mode table unless it already exists.
 */
package heise.content.migration;

import heise.dao.DbViewModeDao;

import org.greenrobot.greendao.database.Database;

public class DatabaseMigration18 {
    public static void migrate(Database db) {
        db.execSQL("DROP TABLE IF EXISTS DB_DOWNLOAD");
        DbViewModeDao.createTable(db, true);
    }
}
