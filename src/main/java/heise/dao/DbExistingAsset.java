/*
 * Stores nothing but the string key, so the table works as a set: an id is either present or
 * absent, and inserting the same id twice clashes on the primary key.
 */
package heise.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Id of a setup asset that is already unpacked into the assets folder.
 */
@Entity
public class DbExistingAsset {

    @Id
    private String id;

    public DbExistingAsset() {
    }

    public DbExistingAsset(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
