/*
 * Holds one bookmark row: a greenDAO entity whose fields map one-to-one onto the DB_BOOKMARK
 * columns that DbBookmarkDao creates, binds and reads. Besides the plain accessors it derives a
 * few answers from its fields: whether the bookmark is complete enough to keep, whether the
 * backend already knows it, whether it targets HTML or PDF, and a one-line category label. Every
 * check treats null and empty strings alike through TextUtils.isEmpty.
 */
package heise.dao;

import android.text.TextUtils;

import heise.utils.ModelPrinter;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A bookmark on an HTML container (containerId) or a PDF page (pdfPage). serverId is set once the
 * backend knows the bookmark; status is "deleted", "changed" or null.
 */
@Entity
public class DbBookmark {

    /**
     * Nullable, so a row that has not been inserted yet has no key; on insert the DAO writes the
     * database row id back here.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * Boxed like the other numbers, so a NULL column reads back as null rather than 0.
     */
    private Long order;
    private String serverId;
    private String status;
    private String issueId;
    private String comment;
    private String category;
    private String keyword;
    private String title;
    private String subTitle;
    private Long timestamp;
    private String containerId;
    private String pdfPage;

    public DbBookmark() {
    }

    /**
     * Takes every column in table order; DbBookmarkDao.readEntity relies on this parameter order
     * when it builds a bookmark from a cursor row.
     */
    public DbBookmark(Long id, Long order, String serverId, String status, String issueId, String comment,
                      String category, String keyword, String title, String subTitle, Long timestamp,
                      String containerId, String pdfPage) {
        this.id = id;
        this.order = order;
        this.serverId = serverId;
        this.status = status;
        this.issueId = issueId;
        this.comment = comment;
        this.category = category;
        this.keyword = keyword;
        this.title = title;
        this.subTitle = subTitle;
        this.timestamp = timestamp;
        this.containerId = containerId;
        this.pdfPage = pdfPage;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getPdfPage() {
        return pdfPage;
    }

    public void setPdfPage(String pdfPage) {
        this.pdfPage = pdfPage;
    }

    /**
     * A bookmark needs its issue and a target: a container (HTML) or a page (PDF).
     */
    public boolean isValid() {
        // Example: issueId "i1" with containerId "" and pdfPage "12" is valid; with both targets
        // empty or null it is not, whatever else is set.
        return !TextUtils.isEmpty(issueId)
                && (!TextUtils.isEmpty(containerId) || !TextUtils.isEmpty(pdfPage));
    }

    /**
     * Only bookmarks the backend has handed out carry a server id.
     */
    public boolean isFromServer() {
        return !TextUtils.isEmpty(serverId);
    }

    /**
     * 0 (HTML) when a container is set, otherwise 1 (PDF, the page).
     */
    public int getType() {
        // If both targets are set, the container wins and the type is 0; a bookmark with neither
        // target also reports 1, so check isValid first where that matters.
        return !TextUtils.isEmpty(containerId) ? 0 : 1;
    }

    /**
     * "category | keyword", like Container.getDetailedCategoryName; a keyword equal to the category
     * is left out.
     */
    public String getDetailedCategory() {
        // Example: category "Security" with keyword "Linux" gives "Security | Linux"; keyword
        // "Security" is dropped, giving "Security"; a null category with keyword "Linux" gives " |
        // Linux", because the separator is still added after the empty category.
        String detailedKeyword = !TextUtils.isEmpty(keyword) && !keyword.equals(category) ? keyword : null;
        return (!TextUtils.isEmpty(category) ? category : "")
                + (!TextUtils.isEmpty(detailedKeyword) ? " | " + detailedKeyword : "");
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
