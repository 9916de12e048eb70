/*
 * Models one issue as the server lists it and joins that JSON data with local state kept
 * elsewhere. Jackson fills the fields through the annotated accessors, Parcelable carries them
 * between components, and equals and hashCode compare the same set of JSON fields. Token lookup
 * and view mode go through the DatabaseManager singleton. updateStates computes the download state
 * from ContentManager and Preferences on a background thread and caches it in volatile fields
 * until invalidateLoadingState clears it.
 */
package heise.model.json;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.content.ContentManager;
import heise.content.DatabaseManager;
import heise.remoting.Constants;
import heise.utils.ModelPrinter;
import heise.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * An issue as listed by the issues and kiosk requests. The int flags (1 means true) are exposed
 * as booleans. Equal by value over all JSON fields; the view mode lives in the database and the
 * loading state is a cache that is not part of the value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue implements Parcelable {

    /**
     * Values stored through setViewMode and returned by getViewMode; which one is the default
     * depends on isHtml5.
     */
    private static final int VIEW_MODE_HTML = 0;
    private static final int VIEW_MODE_PDF = 1;

    /**
     * COMPLETE means all wanted parts are on disk, PARTIALLY that some content is, NOTHING that
     * none is; computeLoadingState decides which.
     */
    public enum LoadingState {
        NOTHING,
        PARTIALLY,
        COMPLETE
    }

    /**
     * Receives the issue and its loading state computed by updateStates, on the main thread.
     */
    public interface OnStatesUpdatedListener {
        void onStatesUpdated(Issue issue, LoadingState state);
    }

    private String id;
    private String title;
    private String longTitle;
    private String evt;
    private String cover;
    private String pdfFile;
    private int htmlSize;
    private int pdfSize;
    private int videoSize;
    private String productId;
    /**
     * Annotated on the field because getToken is excluded from JSON and may return a value from
     * the database instead of this one.
     */
    @JsonProperty("token")
    private String token;
    private String aboToken;
    private int special;
    private int html5;
    private int videos;
    private int isoImage;
    private List<Highlight> highlights;

    // cached download state, cleared by invalidateLoadingState
    private volatile LoadingState loadingState;
    /**
     * Written by the background task and read from any thread, so both cache fields are volatile;
     * stays false until the first computation finishes.
     */
    private volatile boolean onlyMetadataDownloaded;

    public Issue() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any new field must go into
     * both methods at the same position.
     */
    protected Issue(Parcel in) {
        id = in.readString();
        title = in.readString();
        longTitle = in.readString();
        evt = in.readString();
        cover = in.readString();
        pdfFile = in.readString();
        htmlSize = in.readInt();
        pdfSize = in.readInt();
        videoSize = in.readInt();
        productId = in.readString();
        token = in.readString();
        aboToken = in.readString();
        special = in.readInt();
        html5 = in.readInt();
        videos = in.readInt();
        isoImage = in.readInt();
        // Presence byte as in Container: 0x01 means a list follows and 0x00 means it was null.
        if (in.readByte() == Constants.EXISTS_INDICATOR_BYTE) {
            highlights = new ArrayList<>();
            // Uses Highlight's class loader so the parcel can instantiate the Highlight entries it
            // holds.
            in.readList(highlights, Highlight.class.getClassLoader());
        } else {
            highlights = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(longTitle);
        dest.writeString(evt);
        dest.writeString(cover);
        dest.writeString(pdfFile);
        dest.writeInt(htmlSize);
        dest.writeInt(pdfSize);
        dest.writeInt(videoSize);
        dest.writeString(productId);
        dest.writeString(token);
        dest.writeString(aboToken);
        dest.writeInt(special);
        dest.writeInt(html5);
        dest.writeInt(videos);
        dest.writeInt(isoImage);
        // The presence byte lets the reader restore null as null instead of an empty list.
        if (highlights == null) {
            dest.writeByte(Constants.NULL_INDICATOR_BYTE);
        } else {
            dest.writeByte(Constants.EXISTS_INDICATOR_BYTE);
            dest.writeList(highlights);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Issue> CREATOR = new Creator<Issue>() {
        @Override
        public Issue createFromParcel(Parcel in) {
            return new Issue(in);
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("titel")
    public String getTitle() {
        return title;
    }

    @JsonProperty("titel")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("langtitel")
    public String getLongTitle() {
        return longTitle;
    }

    @JsonProperty("langtitel")
    public void setLongTitle(String longTitle) {
        this.longTitle = longTitle;
    }

    /**
     * First sale day as ISO date text ("2024-05-17"), so that string order is date order.
     */
    @JsonProperty("evt")
    public String getEvt() {
        return evt;
    }

    @JsonProperty("evt")
    public void setEvt(String evt) {
        this.evt = evt;
    }

    @JsonProperty("cover")
    public String getCover() {
        return cover;
    }

    @JsonProperty("cover")
    public void setCover(String cover) {
        this.cover = cover;
    }

    @JsonProperty("pdf_datei")
    public String getPdfFile() {
        return pdfFile;
    }

    @JsonProperty("pdf_datei")
    public void setPdfFile(String pdfFile) {
        this.pdfFile = pdfFile;
    }

    @JsonProperty("groesse_html")
    public int getHtmlSize() {
        return htmlSize;
    }

    @JsonProperty("groesse_html")
    public void setHtmlSize(int htmlSize) {
        this.htmlSize = htmlSize;
    }

    @JsonProperty("groesse_pdf")
    public int getPdfSize() {
        return pdfSize;
    }

    @JsonProperty("groesse_pdf")
    public void setPdfSize(int pdfSize) {
        this.pdfSize = pdfSize;
    }

    @JsonProperty("groesse_video")
    public int getVideoSize() {
        return videoSize;
    }

    @JsonProperty("groesse_video")
    public void setVideoSize(int videoSize) {
        this.videoSize = videoSize;
    }

    @JsonProperty("produkt_id")
    public String getProductId() {
        return productId;
    }

    @JsonProperty("produkt_id")
    public void setProductId(String productId) {
        this.productId = productId;
    }

    @JsonProperty("token")
    public void setToken(String token) {
        this.token = token;
    }

    @JsonProperty("abo_token")
    public String getAboToken() {
        return aboToken;
    }

    @JsonProperty("abo_token")
    public void setAboToken(String aboToken) {
        this.aboToken = aboToken;
    }

    /**
     * The four int flags keep protected accessors that Jackson finds through their annotations;
     * their public view is the boolean methods further down, where only 1 counts as true.
     */
    @JsonProperty("sonderheft")
    protected int getSpecial() {
        return special;
    }

    @JsonProperty("sonderheft")
    protected void setSpecial(int special) {
        this.special = special;
    }

    @JsonProperty("html5")
    protected int getHtml5() {
        return html5;
    }

    @JsonProperty("html5")
    protected void setHtml5(int html5) {
        this.html5 = html5;
    }

    @JsonProperty("videos")
    protected int getVideos() {
        return videos;
    }

    @JsonProperty("videos")
    protected void setVideos(int videos) {
        this.videos = videos;
    }

    @JsonProperty("iso_image")
    protected int getIsoImage() {
        return isoImage;
    }

    @JsonProperty("iso_image")
    protected void setIsoImage(int isoImage) {
        this.isoImage = isoImage;
    }

    @JsonProperty("highlights")
    public List<Highlight> getHighlights() {
        return highlights;
    }

    @JsonProperty("highlights")
    public void setHighlights(List<Highlight> highlights) {
        this.highlights = highlights;
    }

    /**
     * The issue's own token, or else the token stored for it from a verified purchase. Needs the
     * DatabaseManager to exist already when the issue has no own token.
     */
    @JsonIgnore
    public String getToken() {
        // TextUtils.isEmpty treats null and an empty string alike, so either one falls through to
        // the database lookup.
        if (!TextUtils.isEmpty(token)) {
            return token;
        }
        return DatabaseManager.getInstance(null).getToken(this);
    }

    @JsonIgnore
    public boolean hasToken() {
        // True when either source yields a non-empty token; like getToken, it may query the
        // database.
        return !TextUtils.isEmpty(getToken());
    }

    /**
     * True once a purchase of this issue was confirmed by the server (its token is stored).
     */
    @JsonIgnore
    public boolean hasVerifiedToken() {
        return DatabaseManager.getInstance(null).hasToken(this);
    }

    @JsonIgnore
    public boolean isSpecial() {
        // Any value other than 1, including 0, 2 or a missing key left at 0, gives false; the same
        // holds for the three flags below.
        return special == 1;
    }

    @JsonIgnore
    public boolean isHtml5() {
        return html5 == 1;
    }

    @JsonIgnore
    public boolean hasVideos() {
        return videos == 1;
    }

    @JsonIgnore
    public boolean hasIsoImage() {
        return isoImage == 1;
    }

    /**
     * Local name of the PDF: the last part of the server path 'A/B/C.pdf'.
     */
    @JsonIgnore
    public String getCleanedPdfFilename() {
        // Pattern.quote makes the slash a literal; a path without any slash is returned whole.
        // Requires pdfFile to be non-null.
        String[] parts = pdfFile.split(Pattern.quote("/"));
        return parts[parts.length - 1];
    }

    /**
     * The long title, else the title, else an empty string; never null.
     */
    @JsonIgnore
    public String getFailsafeLongTitle() {
        if (!TextUtils.isEmpty(longTitle)) {
            return longTitle;
        }
        return !TextUtils.isEmpty(title) ? title : "";
    }

    @JsonIgnore
    public String getNotificationTitle() {
        // The short title when present, otherwise the failsafe long title, so the result is never
        // null.
        return !TextUtils.isEmpty(title) ? title : getFailsafeLongTitle();
    }

    // view mode

    /**
     * The mode the issue was last read in (0 HTML, 1 PDF); without one, HTML for HTML5 issues and
     * PDF otherwise.
     */
    @JsonIgnore
    public int getViewMode() {
        // A stored mode wins, whatever its value; only when the database has none does the HTML5
        // flag decide, e.g. an HTML5 issue gives 0 and any other gives 1.
        Integer viewMode = DatabaseManager.getInstance(null).getViewMode(this);
        if (viewMode != null) {
            return viewMode;
        }
        return isHtml5() ? VIEW_MODE_HTML : VIEW_MODE_PDF;
    }

    @JsonIgnore
    public void setViewMode(int viewMode) {
        // Stores the value as given, without checking that it is 0 or 1.
        DatabaseManager.getInstance(null).setViewMode(this, viewMode);
    }

    @JsonIgnore
    public void clearViewMode() {
        // Storing null removes the choice, so getViewMode falls back to its default.
        DatabaseManager.getInstance(null).setViewMode(this, null);
    }

    // loading state

    public void invalidateLoadingState() {
        // Forces the next updateStates call to recompute from disk; onlyMetadataDownloaded keeps
        // its old value until then.
        loadingState = null;
    }

    /**
     * Valid after updateStates has delivered a state.
     */
    @JsonIgnore
    public boolean isIssueDownloadComplete() {
        // False while nothing is cached, e.g. right after invalidateLoadingState, even if
        // everything is on disk.
        return loadingState == LoadingState.COMPLETE;
    }

    /**
     * True when the metadata is on disk but no HTML, PDF or video yet; valid after updateStates.
     */
    @JsonIgnore
    public boolean isOnlyMetadataDownloaded() {
        return onlyMetadataDownloaded;
    }

    /**
     * Hands the loading state to the listener: at once when it is cached, otherwise after
     * computing it from the files on disk in the background.
     */
    public void updateStates(Context context, final OnStatesUpdatedListener listener) {
        // Reads the volatile field once so the null check and the value handed on cannot differ if
        // another thread changes it between them.
        final LoadingState cached = loadingState;
        if (cached != null) {
            // A cached state reaches the listener synchronously on the calling thread, before
            // updateStates returns.
            listener.onStatesUpdated(this, cached);
            return;
        }

        // Only the application context goes to the background task, so it keeps no reference to a
        // shorter-lived context such as an Activity.
        final Context appContext = context.getApplicationContext();
        // The thread pool executor lets several issues compute in parallel instead of queueing on
        // AsyncTask's default serial executor; concurrent calls for one uncached issue each
        // compute and deliver their own result.
        new AsyncTask<Void, Void, LoadingState>() {
            @Override
            protected LoadingState doInBackground(Void... params) {
                return computeLoadingState(appContext);
            }

            @Override
            protected void onPostExecute(LoadingState state) {
                // onPostExecute runs on the main thread, so listeners may touch views directly.
                listener.onStatesUpdated(Issue.this, state);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * COMPLETE when everything the download preferences ask for is on disk (the same rule as
     * DownloadManager's isIssueDownloaded), PARTIALLY when some HTML, the PDF or some video is,
     * NOTHING otherwise.
     */
    private LoadingState computeLoadingState(Context context) {
        ContentManager contentManager = ContentManager.getInstance(context);
        Preferences preferences = Preferences.getInstance(context);
        // HTML counts only for HTML5 issues and only if the user wants it, while the PDF is always
        // wanted for non-HTML5 issues. Example: a non-HTML5 issue with PDF download switched off
        // still gets pdf true and html false.
        boolean html = preferences.downloadHtml() && isHtml5();
        boolean pdf = preferences.downloadPdf() || !isHtml5();
        boolean video = preferences.downloadVideo() && hasVideos();

        IssueMeta meta = contentManager.getIssueMeta(this);
        // The null check comes first so the meta passed to the HTML and video checks is never
        // null; each part is checked only when wanted, so an unwanted part never blocks COMPLETE.
        boolean complete = meta != null
                && contentManager.isIssueMetadataComplete(this, html, pdf)
                && (!html || contentManager.isIssueHtmlComplete(this, meta))
                && (!pdf || contentManager.isIssuePdfComplete(this))
                && (!video || contentManager.isIssueVideoComplete(this, meta));
        // Unlike complete, this ignores the preferences: any HTML, the complete PDF or any video
        // on disk counts as content.
        boolean anyContent = contentManager.isIssueHtmlPartiallyLoaded(this)
                || contentManager.isIssuePdfComplete(this)
                || contentManager.isIssueVideoPartiallyLoaded(this);

        // COMPLETE wins over PARTIALLY; e.g. complete false with anyContent true gives PARTIALLY,
        // and both false gives NOTHING.
        LoadingState state = complete ? LoadingState.COMPLETE
                : anyContent ? LoadingState.PARTIALLY : LoadingState.NOTHING;
        // The flag is written before loadingState, so a thread that reads the new cached state
        // also sees the matching flag.
        onlyMetadataDownloaded = !anyContent && contentManager.isIssueMetaLoaded(this);
        loadingState = state;
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Issue)) {
            return false;
        }
        Issue other = (Issue) o;
        // Compares every JSON field and neither cache field, so an issue stays equal while its
        // download state changes; highlights compare element by element through Highlight.equals.
        return htmlSize == other.htmlSize
                && pdfSize == other.pdfSize
                && videoSize == other.videoSize
                && special == other.special
                && html5 == other.html5
                && videos == other.videos
                && isoImage == other.isoImage
                && Objects.equals(id, other.id)
                && Objects.equals(title, other.title)
                && Objects.equals(longTitle, other.longTitle)
                && Objects.equals(evt, other.evt)
                && Objects.equals(cover, other.cover)
                && Objects.equals(pdfFile, other.pdfFile)
                && Objects.equals(productId, other.productId)
                && Objects.equals(token, other.token)
                && Objects.equals(aboToken, other.aboToken)
                && Objects.equals(highlights, other.highlights);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal issues always share a hash code; the
        // list's hash builds on Highlight.hashCode.
        return Objects.hash(id, title, longTitle, evt, cover, pdfFile, htmlSize, pdfSize, videoSize,
                productId, token, aboToken, special, html5, videos, isoImage, highlights);
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
