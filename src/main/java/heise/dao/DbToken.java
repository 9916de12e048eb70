/*
 * Entity that pairs an issue id, used as the primary key, with one token string, so each issue
 * holds at most one token; the token itself may be null.
 */
package heise.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Download token of an issue bought through the store, keyed by issue id.
 */
@Entity
public class DbToken {

    @Id
    private String issueId;
    /**
     * Nullable; stored in a TEXT column without constraints.
     */
    private String token;

    public DbToken() {
    }

    public DbToken(String issueId, String token) {
        this.issueId = issueId;
        this.token = token;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
