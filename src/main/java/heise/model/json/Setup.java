/*
 * Describes app-wide configuration read from JSON: asset file entries, two integer flags for PDF
 * and HTML support, purchase-page addresses, feed and share addresses, and a feedback e-mail.
 * Jackson fills it through the annotated setters and ignores keys not mapped here. The @JsonIgnore
 * helpers derive values from the already-filled fields and are kept out of JSON serialization.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Setup {
    private List<Asset> assets;
    private int pdf;
    private int html;
    private String prePurchaseHtml;
    private String postPurchaseHtml;
    private String postPurchasePdf;
    private String newsFeed;
    private String promoFeed;
    private String shareBaseUrl;
    private String shareTweetBaseUrl;
    private String feedbackEmail;

    @JsonProperty("feedback_email")
    public String getFeedbackEmail() {
        return this.feedbackEmail;
    }

    @JsonProperty("feedback_email")
    public void setFeedbackEmail(String feedbackEmail) {
        this.feedbackEmail = feedbackEmail;
    }

    @JsonProperty("assetfiles")
    public List<Asset> getAssetFiles() {
        return this.assets;
    }

    @JsonProperty("assetfiles")
    public void setAssetFiles(List<Asset> assets) {
        this.assets = assets;
    }

    @JsonProperty("html")
    protected int getHtml() {
        return this.html;
    }

    @JsonProperty("html")
    protected void setHtml(int html) {
        this.html = html;
    }

    @JsonProperty("nach_kauf_html_url")
    public String getPostPurchaseHtml() {
        return this.postPurchaseHtml;
    }

    @JsonProperty("nach_kauf_html_url")
    public void setPostPurchaseHtml(String postPurchaseHtml) {
        this.postPurchaseHtml = postPurchaseHtml;
    }

    @JsonProperty("nach_kauf_pdf_link")
    public String getPostPurchasePdf() {
        return this.postPurchasePdf;
    }

    @JsonProperty("nach_kauf_pdf_link")
    public void setPostPurchasePdf(String postPurchasePdf) {
        this.postPurchasePdf = postPurchasePdf;
    }

    @JsonProperty("news_feed")
    public String getNewsFeed() {
        return this.newsFeed;
    }

    @JsonProperty("news_feed")
    public void setNewsFeed(String newsFeed) {
        this.newsFeed = newsFeed;
    }

    @JsonProperty("promo_feed")
    public String getPromoFeed() {
        return this.promoFeed;
    }

    @JsonProperty("promo_feed")
    public void setPromoFeed(String promoFeed) {
        this.promoFeed = promoFeed;
    }

    @JsonProperty("teilen_url")
    public String getShareBaseUrl() {
        return this.shareBaseUrl;
    }

    @JsonProperty("teilen_url")
    public void setShareBaseUrl(String shareBaseUrl) {
        this.shareBaseUrl = shareBaseUrl;
    }

    @JsonProperty("teilen_tweet")
    public String getShareTweetBaseUrl() {
        return this.shareTweetBaseUrl;
    }

    @JsonProperty("teilen_tweet")
    public void setShareTweetBaseUrl(String shareTweetBaseUrl) {
        this.shareTweetBaseUrl = shareTweetBaseUrl;
    }

    @JsonProperty("pdf")
    protected int getPdf() {
        return this.pdf;
    }

    @JsonProperty("pdf")
    protected void setPdf(int pdf) {
        this.pdf = pdf;
    }

    @JsonProperty("vor_kauf_html_url")
    public String getPrePurchaseHtml() {
        return this.prePurchaseHtml;
    }

    @JsonProperty("vor_kauf_html_url")
    public void setPrePurchaseHtml(String prePurchaseHtml) {
        this.prePurchaseHtml = prePurchaseHtml;
    }

    /**
     * Maps each Asset to its file value and keeps list order; an asset with no file adds a null
     * entry. If the JSON had no "assetfiles" key, the list is null and assets.size() throws
     * NullPointerException, so call this only on a setup that carried that key.
     */
    @JsonIgnore
    public List<String> getAssetUrls() {
        List<String> result = new ArrayList<>(assets.size());

        for (Asset a : assets) {
            result.add(a.getFile());
        }

        return result;
    }

    /**
     * Always returns three entries in a fixed order: pre-purchase HTML, post-purchase HTML,
     * post-purchase PDF, so callers can rely on the index. A missing key shows up as a null entry
     * rather than shortening the list.
     */
    @JsonIgnore
    public List<String> getPurchaseInfoUrls() {
        List<String> result = new ArrayList<>(3);

        result.add(getPrePurchaseHtml());
        result.add(getPostPurchaseHtml());
        result.add(getPostPurchasePdf());

        return result;
    }

    /**
     * Only the exact value 1 counts: a missing "pdf" key leaves the int at 0 and gives false, and
     * any other number, such as 2, also gives false.
     */
    @JsonIgnore
    public boolean hasPdf() {
        return pdf == 1;
    }

    @JsonIgnore
    public boolean hasHtml() {
        return html == 1;
    }

    /**
     * One entry of the "assetfiles" array; only its id and file keys are mapped, and unknown keys
     * are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Asset {
        private String id;
        private String file;

        @JsonProperty("id")
        public String getId() {
            return this.id;
        }

        @JsonProperty("id")
        public void setId(String id) {
            this.id = id;
        }

        @JsonProperty("file")
        public String getFile() {
            return this.file;
        }

        @JsonProperty("file")
        public void setFile(String file) {
            this.file = file;
        }

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
