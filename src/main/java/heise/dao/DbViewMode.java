/*
 * Entity that stores one integer mode per issue id, its primary key, so an issue has at most one
 * row. The mode is a boxed Integer, so an unset value stays null rather than 0.
 */
package heise.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Last reading mode of an issue (0 = HTML, 1 = PDF), keyed by issue id.
 */
@Entity
public class DbViewMode {

    @Id
    private String issueId;
    private Integer viewMode;

    public DbViewMode() {
    }

    public DbViewMode(String issueId, Integer viewMode) {
        this.issueId = issueId;
        this.viewMode = viewMode;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public Integer getViewMode() {
        return viewMode;
    }

    public void setViewMode(Integer viewMode) {
        this.viewMode = viewMode;
    }
}
