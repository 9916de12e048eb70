/*
 * Defines the immutable message objects the app uses to report results and state changes, all as
 * static nested classes of Event. Results that pair a payload with a ResponseStatus mostly extend
 * WebserviceEvent, which counts as successful when the payload is non-null. Download results
 * extend DownloadEvent, which has no payload, judges success from the status code and carries the
 * Issue concerned. Progress and deletion reports share the ProgressEvent and DeleteEvent bases.
 * The other classes are standalone holders for settings, sync, search, login, storage and billing
 * outcomes. Every instance field is final and set once in its constructor, so an event never
 * changes after it is built.
 */
package heise.utils;

import androidx.annotation.Nullable;
import androidx.core.util.Preconditions;

import com.android.billingclient.api.ProductDetails;
import com.google.common.collect.Lists;

import heise.activity.HtmlContentActivity;
import heise.model.json.BaseStructure;
import heise.model.json.Bookmark;
import heise.model.json.Container;
import heise.model.json.ContentPage;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Kiosk;
import heise.model.json.ResponseStatus;
import heise.model.json.SearchResult;
import heise.model.json.Setup;
import heise.model.json.StreamEntry;
import heise.model.json.StreamPage;
import heise.model.json.UselessResult;
import heise.model.json.Video;
import heise.model.json.VideoInfo;
import heise.model.xml.Notification;
import heise.model.xml.Promotion;
import heise.remoting.HttpStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves only as a namespace: it has no state and every event type is a static nested class, so
 * events are created without any enclosing Event instance.
 */
public class Event {
    /**
     * Has no fields; an instance carries nothing beyond its type.
     */
    public static class DummyEvent {}

    /**
     * Base for results that pair a payload of type T with a ResponseStatus. Subclasses add context
     * fields, such as the Issue, URL or query behind the result, which stay set even when the
     * payload is null.
     */
    public abstract static class WebserviceEvent<T> {
        /**
         * Null when no payload arrived; both isSuccess and getValue depend on this.
         */
        private final T value;
        private final ResponseStatus status;

        public WebserviceEvent(T value, ResponseStatus status) {
            this.value = value;
            this.status = status;
        }

        /**
         * Success is decided by the payload alone. A non-null value counts as success whatever the
         * status code, and a null value counts as failure even if the status reports success, so
         * error details must be read from getAPIStatus.
         */
        public boolean isSuccess() {
            return value != null;
        }

        @Nullable
        public T getValue() {
            return value;
        }

        public ResponseStatus getAPIStatus() {
            return status;
        }
    }

    /**
     * Base for download results. Unlike WebserviceEvent, it carries no payload and judges success
     * from the numeric status code instead of from a value.
     */
    public abstract static class DownloadEvent {
        private final ResponseStatus status;
        private final Issue issue;

        public DownloadEvent(ResponseStatus status, Issue issue) {
            this.status = status;
            this.issue = issue;
        }

        public boolean isSuccess() {
            // Passes the status code to HttpStatus.isSuccess, so status must not be null, or this
            // throws NullPointerException.
            return HttpStatus.isSuccess(status.getCode());
        }

        public ResponseStatus getAPIStatus() {
            return status;
        }

        public Issue getIssue() {
            // Returns null for OnPurchaseFileLoaded, which passes no issue to this constructor.
            return issue;
        }
    }

    /**
     * Shared base for progress reports about one Issue. OnProgressOngoing adds a percentage and
     * OnProgressCompleted adds a success flag.
     */
    public abstract static class ProgressEvent {
        private final Issue issue;

        public ProgressEvent(Issue issue) {
            this.issue = issue;
        }

        public Issue getIssue() {
            return issue;
        }
    }

    /**
     * Common supertype with no members, so a receiver can treat OnIssueDeleted and
     * OnAllIssuesDeleted as one type.
     */
    public abstract static class DeleteEvent {
    }

    public static class OnIssueDeleted extends DeleteEvent {
        private final Issue issue;
        private final boolean justVideos;

        public OnIssueDeleted(Issue issue, boolean justVideos) {
            this.issue = issue;
            this.justVideos = justVideos;
        }

        public Issue getIssue() {
            return issue;
        }

        public boolean isJustVideos() {
            return justVideos;
        }
    }

    public static class OnAppInitialized {
        private final boolean success;
        public OnAppInitialized(boolean success) {
            this.success = success;
        }
        public boolean isSuccess() {
            return success;
        }
    }

    public static class OnFontSizeChanged {
        private final int fontSize;

        public OnFontSizeChanged(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontSize() {
            return fontSize;
        }
    }

    /**
     * Carries success and modified as two independent flags, both fixed at construction.
     */
    public static class OnSyncFinished {
        private final boolean success;
        private final boolean modified;

        public OnSyncFinished(boolean success, boolean modified) {
            this.success = success;
            this.modified = modified;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isModified() {
            return modified;
        }
    }

    /**
     * Holds the username and password as plain Strings for the lifetime of the event object.
     */
    public static class OnCredentialsChanged {
        private final String username;
        private final String password;

        public OnCredentialsChanged(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * Bundles the inputs of a search. OnSearchFinished returns the same tab, query and offset
     * alongside its results.
     */
    public static class OnSearchRequested {
        private final String query;
        private final int tab;
        private final int offset;
        private final boolean newQuery;

        public OnSearchRequested(int tab, int offset) {
            // Delegates with an empty query and newQuery set to false, keeping only the given tab
            // and offset.
            this(tab, "", offset, false);
        }

        public OnSearchRequested(int tab, String query, int offset, boolean newQuery) {
            this.query = query;
            this.tab = tab;
            this.offset = offset;
            this.newQuery = newQuery;
        }

        public String getQuery() {
            return query;
        }

        public int getTab() {
            return tab;
        }

        public boolean isNewQuery() {
            return newQuery;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Carries the HtmlContentActivity itself together with the selected position, so receivers can
     * act on that activity directly.
     */
    public static class OnContentPageSelected {
        private final HtmlContentActivity activity;
        private final int position;

        public OnContentPageSelected(HtmlContentActivity activity, int position) {
            this.activity = activity;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public HtmlContentActivity getActivity() {
            return activity;
        }
    }

    public static class OnSetupLoaded extends WebserviceEvent<Setup> {
        public OnSetupLoaded(Setup value, ResponseStatus status) {
            super(value, status);
        }
    }

    public static class OnKioskLoaded extends WebserviceEvent<Kiosk> {
        public OnKioskLoaded(Kiosk value, boolean usedAccount, ResponseStatus status) {
            super(value, status);
        }
    }

    /**
     * The issue list is the payload; usedAccount is an extra flag set by the creator and returned
     * unchanged.
     */
    public static class OnIssuesLoaded extends WebserviceEvent<List<Issue>> {
        private final boolean usedAccount;

        public OnIssuesLoaded(List<Issue> value, boolean usedAccount, ResponseStatus status) {
            super(value, status);
            this.usedAccount = usedAccount;
        }

        public boolean usedAccount() {
            return usedAccount;
        }
    }

    /**
     * Carries the loaded issues together with the username and password the login was made with.
     * Success still depends only on whether the issue list is non-null.
     */
    public static class OnLogin extends WebserviceEvent<List<Issue>> {
        private final String username;
        private final String password;

        public OnLogin(List<Issue> value, String username, String password, ResponseStatus status) {
            super(value, status);
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * The payload is the token string itself, so a null token means isSuccess is false.
     */
    public static class OnBookmarkTokenReceived extends WebserviceEvent<String> {
        public OnBookmarkTokenReceived(String value, ResponseStatus status) {
            super(value, status);
        }
    }

    public static class OnBookmarksSynced extends WebserviceEvent<List<Bookmark>> {
        public OnBookmarksSynced(List<Bookmark> value, ResponseStatus status) {
            super(value, status);
        }
    }

    /**
     * Keeps the Issue in its own field because the IssueMeta payload is null on failure. The
     * receiver can therefore still tell which issue the result belongs to.
     */
    public static class OnIssueMetaLoaded extends WebserviceEvent<IssueMeta> {
        private final Issue issue;

        public OnIssueMetaLoaded(Issue issue, IssueMeta issueMeta, ResponseStatus status) {
            super(issueMeta, status);
            this.issue = issue;
        }

        public Issue getIssue() {
            return issue;
        }
    }

    /**
     * VideoInfo is the payload; the Issue, IssueMeta and Video that led to the request are kept
     * alongside it.
     */
    public static class OnVideoInfoLoaded extends WebserviceEvent<VideoInfo> {
        private final Issue issue;
        private final IssueMeta issueMeta;
        private final Video video;

        public OnVideoInfoLoaded(Issue issue, IssueMeta issueMeta, Video video, VideoInfo videoInfo, ResponseStatus status) {
            super(videoInfo, status);
            this.issue = issue;
            this.issueMeta = issueMeta;
            this.video = video;
        }

        public Issue getIssue() {
            return issue;
        }

        public IssueMeta getIssueMeta() {
            return issueMeta;
        }

        public Video getVideo() {
            return video;
        }

        public boolean isStartedByDownloader() {
            // Uses the presence of issueMeta as the marker: a creator that passes an IssueMeta
            // counts as started by the downloader, and one that passes null does not.
            return issueMeta != null;
        }
    }

    /**
     * Returns tab, query and offset from the request alongside the results, plus a list of issue
     * ids. These fields stay set when the results are null on failure.
     */
    public static class OnSearchFinished extends WebserviceEvent<List<SearchResult>> {
        private final int tab;
        private final String query;
        private final int offset;
        private final List<String> issueIds;

        public OnSearchFinished(int tab, String query, int offset, List<String> issueIds, List<SearchResult> results, ResponseStatus status) {
            super(results, status);
            this.tab = tab;
            this.query = query;
            this.offset = offset;
            this.issueIds = issueIds;
        }

        public int getTab() {
            return tab;
        }

        public String getQuery() {
            return query;
        }

        public int getOffset() {
            return offset;
        }

        public List<String> getIssueIds() {
            return issueIds;
        }
    }

    /**
     * The payload type carries no data the receiver needs; success still depends only on whether a
     * UselessResult instance arrived.
     */
    public static class OnFeedbackSent extends WebserviceEvent<UselessResult> {
        public OnFeedbackSent(UselessResult value, ResponseStatus status) {
            super(value, status);
        }
    }

    public static class OnRequestDvdLinkSent extends WebserviceEvent<UselessResult> {
        public OnRequestDvdLinkSent(UselessResult value, ResponseStatus status) {
            super(value, status);
        }
    }

    /**
     * Keeps productId even when the issue list is null, so a failed verification can still be
     * matched to its product.
     */
    public static class OnPurchaseVerified extends WebserviceEvent<List<Issue>> {
        private final String productId;
        private final boolean usedAccount;

        public OnPurchaseVerified(String productId, List<Issue> value, boolean usedAccount, ResponseStatus status) {
            super(value, status);
            this.productId = productId;
            this.usedAccount = usedAccount;
        }

        public String getProductId() {
            return productId;
        }

        public boolean usedAccount() {
            return usedAccount;
        }
    }

    public static class OnNotificationsLoaded extends WebserviceEvent<List<Notification>> {
        public OnNotificationsLoaded(List<Notification> value, ResponseStatus status) {
            super(value, status);
        }
    }

    public static class OnPromotionLoaded extends WebserviceEvent<List<Promotion>> {
        public OnPromotionLoaded(List<Promotion> value, ResponseStatus status) {
            super(value, status);
        }
    }

    /**
     * The URL is kept separately so receivers can match a result, including a failed one, to the
     * page they requested.
     */
    public static class OnContentPageLoaded extends WebserviceEvent<ContentPage> {
        private final String url;

        public OnContentPageLoaded(String url, ContentPage contentPage, ResponseStatus status) {
            super(contentPage, status);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Same pattern as OnContentPageLoaded, with a StreamPage as the payload.
     */
    public static class OnStreamPageLoaded extends WebserviceEvent<StreamPage> {
        private final String url;

        public OnStreamPageLoaded(String url, StreamPage streamPage, ResponseStatus status) {
            super(streamPage, status);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class OnBaseStructureLoaded extends WebserviceEvent<BaseStructure> {
        public OnBaseStructureLoaded(BaseStructure value, ResponseStatus status) {
            super(value, status);
        }
    }

    public static class OnNewsLoaded extends WebserviceEvent<StreamPage> {
        /**
         * Upper bound on how many entries getNews returns.
         */
        private static final int MAX_NEWS_ENTRIES = 3;

        public OnNewsLoaded(StreamPage value, ResponseStatus status) {
            super(value, status);
        }

        /**
         * Flattens the entries of all streams in their given order and keeps the first
         * MAX_NEWS_ENTRIES. For example, streams of 2 and 4 entries give 6 entries, of which the
         * first 3 are returned; a single stream of 2 entries returns both.
         */
        public List<StreamEntry> getNews() {
            // Throws IllegalStateException when the value is null, so callers must check isSuccess
            // before calling this.
            Preconditions.checkState(isSuccess());

            List<StreamEntry> news = Lists.newArrayList();
            for (StreamPage.Stream s : getValue().getStreams()) {
                news.addAll(s.getStream());
            }
            // Math.min keeps the end index inside the list when fewer than three entries exist.
            // The result is a subList view of the list built in this call.
            return news.subList(0, Math.min(news.size(), MAX_NEWS_ENTRIES));
        }
    }

    /**
     * Adds the IssueMeta used for the download; success still comes from the status code through
     * DownloadEvent.
     */
    public static class OnThumbnailsLoaded extends DownloadEvent {
        private final IssueMeta issueMeta;

        public OnThumbnailsLoaded(Issue issue, IssueMeta issueMeta, ResponseStatus status) {
            super(status, issue);
            this.issueMeta = issueMeta;
        }

        public IssueMeta getIssueMeta() {
            return issueMeta;
        }
    }

    public static class OnPaneviewLoaded extends DownloadEvent {
        private final IssueMeta issueMeta;

        public OnPaneviewLoaded(Issue issue, IssueMeta issueMeta, ResponseStatus status) {
            super(status, issue);
            this.issueMeta = issueMeta;
        }

        public IssueMeta getIssueMeta() {
            return issueMeta;
        }
    }

    /**
     * Adds the Container the HTML belongs to; the Issue and status come from DownloadEvent.
     */
    public static class OnHtmlLoaded extends DownloadEvent {
        private final Container container;

        public OnHtmlLoaded(Issue issue, Container container, ResponseStatus status) {
            super(status, issue);
            this.container = container;
        }

        public Container getContainer() {
            return container;
        }
    }

    public static class OnPdfLoaded extends DownloadEvent {
        public OnPdfLoaded(Issue issue, ResponseStatus status) {
            super(status, issue);
        }
    }

    /**
     * Carries both the Video and its VideoInfo alongside the Issue and status from DownloadEvent.
     */
    public static class OnVideoLoaded extends DownloadEvent {
        private final Video video;
        private final VideoInfo videoInfo;

        public OnVideoLoaded(Issue issue, Video video, VideoInfo videoInfo, ResponseStatus status) {
            super(status, issue);
            this.video = video;
            this.videoInfo = videoInfo;
        }

        public Video getVideo() {
            return video;
        }

        public VideoInfo getVideoInfo() {
            return videoInfo;
        }
    }

    /**
     * Not tied to any issue, so getIssue returns null for this event.
     */
    public static class OnPurchaseFileLoaded extends DownloadEvent {
        public OnPurchaseFileLoaded(ResponseStatus status) {
            super(status, null);
        }
    }

    /**
     * Standalone progress report keyed by a string tag rather than by an Issue, unlike the
     * ProgressEvent subclasses.
     */
    public static class OnDownloadProgress {
        private final String tag;
        private final int progress;

        public OnDownloadProgress(String tag, int progress) {
            this.tag = tag;
            this.progress = progress;
        }

        public String getTag() {
            return tag;
        }

        public int getProgress() {
            return progress;
        }
    }

    /**
     * Carries only a success flag, unlike OnPurchaseVerified, which also carries the product id
     * and issues.
     */
    public static class OnPurchaseVerificationFinished {
        private final boolean isSuccess;

        public OnPurchaseVerificationFinished(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }

    /**
     * Wraps one ProductDetails object from the billing client library without changing it.
     */
    public static class OnProductDetailsReceived {
        private final ProductDetails details;

        public OnProductDetailsReceived(ProductDetails details) {
            this.details = details;
        }

        public ProductDetails getProductDetails() {
            return details;
        }
    }

    public static class OnProgressOngoing extends ProgressEvent {
        /**
         * Passed through unchanged; no range is enforced here.
         */
        private final float percent;

        public OnProgressOngoing(Issue issue, float percent) {
            super(issue);
            this.percent = percent;
        }

        public float getPercent() {
            return percent;
        }
    }

    public static class OnProgressCompleted extends ProgressEvent {
        private final boolean success;

        public OnProgressCompleted(Issue issue, boolean success) {
            super(issue);
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Carries no data; it shares the DeleteEvent supertype with OnIssueDeleted.
     */
    public static class OnAllIssuesDeleted extends DeleteEvent {
    }

    /**
     * Has no fields; the type alone signals the condition.
     */
    public static class InsufficientStorage {
    }

}
