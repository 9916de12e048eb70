/*
 * Carries one bookmark between client and server as a plain bean. Jackson reads and writes it
 * through the annotated accessor pairs, which map each field to its server key, and skips unknown
 * keys. The no-arg constructor is used when deserializing and the seven-argument one when the
 * client builds a bookmark to send. All values, including page and timestamp, are kept as strings
 * with no parsing or checks.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

/**
 * A bookmark as synced with the server. The client sends the seven fields of its constructor; the
 * server adds category, keyword, title and subtitle. The timestamp is an ISO 8601 string and the
 * status is "deleted", "changed" or null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Bookmark {

    private String id;
    private String status;
    private String issueId;
    private String comment;
    private String category;
    private String keyword;
    private String title;
    private String subTitle;
    private String timestamp;
    private String containerId;
    private String pdfPage;

    /**
     * Used by Jackson, which then fills fields through the setters; any key absent from the JSON
     * leaves its field null.
     */
    public Bookmark() {
    }

    /**
     * Leaves category, keyword, title and subTitle null; the arguments are stored as given, with
     * no check of the status value or the timestamp format.
     */
    public Bookmark(String id, String status, String issueId, String comment, String timestamp,
                    String containerId, String pdfPage) {
        this.id = id;
        this.status = status;
        this.issueId = issueId;
        this.comment = comment;
        this.timestamp = timestamp;
        this.containerId = containerId;
        this.pdfPage = pdfPage;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("status")
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The JSON key differs from the Java name here and in the accessors below, so a rename must
     * keep the same annotation value on both getter and setter to stay matched to the server.
     */
    @JsonProperty("heft_id")
    public String getIssueId() {
        return issueId;
    }

    @JsonProperty("heft_id")
    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    @JsonProperty("kommentar")
    public String getComment() {
        return comment;
    }

    @JsonProperty("kommentar")
    public void setComment(String comment) {
        this.comment = comment;
    }

    @JsonProperty("rubrik")
    public String getCategory() {
        return category;
    }

    @JsonProperty("rubrik")
    public void setCategory(String category) {
        this.category = category;
    }

    @JsonProperty("rubrikschlagwort")
    public String getKeyword() {
        return keyword;
    }

    @JsonProperty("rubrikschlagwort")
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @JsonProperty("titel")
    public String getTitle() {
        return title;
    }

    @JsonProperty("titel")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("untertitel")
    public String getSubTitle() {
        return subTitle;
    }

    @JsonProperty("untertitel")
    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    @JsonProperty("zeitstempel")
    public String getTimestamp() {
        return timestamp;
    }

    @JsonProperty("zeitstempel")
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty("container_id")
    public String getContainerId() {
        return containerId;
    }

    @JsonProperty("container_id")
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    /**
     * The page travels as a string, so a numeric value is neither validated nor converted by this
     * class.
     */
    @JsonProperty("seite")
    public String getPdfPage() {
        return pdfPage;
    }

    @JsonProperty("seite")
    public void setPdfPage(String pdfPage) {
        this.pdfPage = pdfPage;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
