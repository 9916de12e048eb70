/*
 * Mutable holder describing a download for one issue: which formats (html, pdf, video) it covers
 * and whether the user started it. The flags are nullable Boolean, so an unset flag stays distinct
 * from false.
 */
package heise.model;

public class DownloadInfo {

    private String  issueId;
    private Boolean html;
    private Boolean pdf;
    private Boolean video;
    private Boolean userTriggered;


    public DownloadInfo() {
    }

    /**
     * Sets only the issue id, and every flag stays null.
     */
    public DownloadInfo(String issueId) {
        this.issueId = issueId;
    }

    public DownloadInfo(String issueId, Boolean html, Boolean pdf, Boolean video, Boolean userTriggered) {
        this.issueId = issueId;
        this.html = html;
        this.pdf = pdf;
        this.video = video;
        this.userTriggered = userTriggered;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public Boolean getHtml() {
        return html;
    }

    public void setHtml(Boolean html) {
        this.html = html;
    }

    public Boolean getPdf() {
        return pdf;
    }

    public void setPdf(Boolean pdf) {
        this.pdf = pdf;
    }

    public Boolean getVideo() {
        return video;
    }

    public void setVideo(Boolean video) {
        this.video = video;
    }

    public void setUserTriggered(Boolean userTriggered) {
        this.userTriggered = userTriggered;
    }

    /**
     * Unboxes the flag, so it throws NullPointerException when userTriggered was never set, as
     * after the no-argument or single-argument constructor.
     */
    public boolean isUserTriggered() {
        return userTriggered;
    }

    /**
     * Nullable form of the flag, returning null when it was never set.
     */
    public Boolean getUserTriggered() {
        return userTriggered;
    }
}
