package heise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.google.common.collect.Maps;

import heise.content.ContentManager;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Video;
import heise.model.json.VideoInfo;
import heise.utils.Event;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Tracks content requests by a string key per request kind and issue. The matching load event
 * removes the key and calls back on the main thread.
 */
public abstract class BasicContentActivity extends AbstractLoadingActivity {

    public static final int TOC_REQUEST = 1;
    public static final int BOOKMARK_REQUEST = 2;
    public static final int SEARCH_REQUEST = 3;
    public static final int ISSUE_CONTENT_REQUEST = 4;

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_CONTAINER_ID = "containerId";
    public static final String EXTRA_PAGE = "page";

    public static final int UNDEFINED = -1;

    protected ContentManager contentManager;
    /**
     * One pending callback per key. A second request for the same key replaces the first, whose
     * callback is never called.
     */
    private HashMap<String, BasicContentCallback> currentRequests;
    /**
     * Fallback for metadata delivered to this activity but not held in the ContentManager cache.
     */
    private HashMap<String, IssueMeta> metadataMap;

    public interface BasicContentCallback {

        /**
         * Called when a callback is registered and a download is in progress.
         *
         * @param progress the download progress
         */
        void onDownloadProgress(int progress);

    }

    public interface OnIssueMetaCallback extends BasicContentCallback {

        void onIssueMetaLoaded(Issue issue, IssueMeta meta);

        void onIssueMetaError(Issue issue);

    }

    public interface OnPaneViewCallback extends BasicContentCallback {

        void onPaneViewLoaded(Issue issue, IssueMeta meta);

        void onPaneViewError(Issue issue, IssueMeta meta);

    }

    public interface OnThumbnailCallback extends BasicContentCallback {

        void onThumbnailLoaded(Issue issue, IssueMeta meta);

        void onThumbnailError(Issue issue, IssueMeta meta);

    }

    public interface OnPdfCallback extends BasicContentCallback {

        void onPdfLoaded(Issue issue);

        void onPdfError(Issue issue);

    }

    public interface OnVideoInfoCallback extends BasicContentCallback {

        void onVideoInfoLoaded(Issue issue, Video video, VideoInfo info);

        void onVideoInfoError(Issue issue, Video video);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentManager = ContentManager.getInstance(this);

        currentRequests = Maps.newHashMap();
        metadataMap = Maps.newHashMap();
    }

    protected void navigateUp(final Intent upIntent) {
        final boolean recreateTask = NavUtils.shouldUpRecreateTask(this, upIntent);
        final boolean isTaskRoot = isTaskRoot();

        Timber.d("upIntent: %s", upIntent);
        Timber.d("recreateTask: %b - isTaskRoot: %b", recreateTask, isTaskRoot);

        // When the parent belongs to another task or this activity is the task root, the back
        // stack is rebuilt. Otherwise up navigation would have nothing to return to.
        if (recreateTask || isTaskRoot) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results of the three picker requests open content. A container id wins
        // over a page. A page of 0, which is also the default when the extra is missing, opens
        // nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TOC_REQUEST:
                case BOOKMARK_REQUEST:
                case SEARCH_REQUEST:
                    final String issueId = data.getStringExtra(EXTRA_ISSUE_ID);
                    final String containerId = data.getStringExtra(EXTRA_CONTAINER_ID);
                    final int page = data.getIntExtra(EXTRA_PAGE, 0);

                    if(TextUtils.isEmpty(issueId)) { return; }

                    if(!TextUtils.isEmpty(containerId)) {
                        startActivity(createHtmlContentActivityIntent(issueId, containerId));
                    } else if(page > 0) {
                        startActivity(createPdfContentActivityIntent(issueId, page));
                    }
                    break;
            }
        }
    }

    /**
     * Creates a {@link HtmlContentActivity} intent.
     *
     * @param issueId     the ID of the issue
     * @param containerId the ID of the container (page, article) to display
     * @return the constructed intent
     */
    public Intent createHtmlContentActivityIntent(final String issueId, final String containerId) {
        return HtmlContentActivity.createIntent(this, issueId, containerId);
    }

    /**
     * Creates a {@link PdfContentActivity} intent.
     *
     * @param issueId     the ID of the issue
     * @param pageNumber  the page number to display
     * @return the constructed intent
     */
    public Intent createPdfContentActivityIntent(final String issueId, final int pageNumber) {
        return PdfContentActivity.createIntent(this, issueId, pageNumber);
    }

    /**
     * Creates a {@link PaneViewActivity} proxy intent for a container.
     *
     * @param issueId     the ID of the issue
     * @param containerId the ID of the container (page, article) to display
     * @return the constructed intent
     */
    protected Intent createPaneViewProxyIntent(final String issueId, final String containerId) {
        return PaneViewActivity.createProxyIntent(this, issueId, containerId);
    }

    /**
     * Creates a {@link PaneViewActivity} proxy intent for a page.
     *
     * @param issueId     the ID of the issue
     * @param pageNumber  the page number
     * @return the constructed intent
     */
    protected Intent createPaneViewProxyIntent(final String issueId, final int pageNumber) {
        return PaneViewActivity.createProxyIntent(this, issueId, pageNumber);
    }

    /**
     * Returns null when the metadata is neither cached nor loaded through this activity.
     */
    public IssueMeta getIssueMeta(final Issue issue) {
        if (contentManager.isIssueMetaCached(issue)) {
            return contentManager.getIssueMeta(issue);
        }
        return metadataMap.get(getIssueMetaId(issue));
    }

    /**
     * Load metadata for a single issue.
     *
     * @param issue    the issue to load the metadata for
     * @param callback the callback to call when metadata loaded
     */
    protected void loadIssueMeta(Issue issue, OnIssueMetaCallback callback) {
        // A cache hit calls back synchronously and registers no request.
        if (contentManager.isIssueMetaCached(issue)) {
            callback.onIssueMetaLoaded(issue, contentManager.getIssueMeta(issue));
        } else {
            currentRequests.put(getIssueMetaId(issue), callback);
            contentManager.loadIssueMeta(issue);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnIssueMetaLoaded event) {
        final String id = getIssueMetaId(event.getIssue());
        BasicContentCallback callback = currentRequests.remove(id);

        // The key is removed even when the callback has the wrong type. Events for keys another
        // activity registered find nothing and are ignored.
        if (callback == null || !(callback instanceof OnIssueMetaCallback)) { return; }

        if (event.isSuccess()) {
            metadataMap.put(id, event.getValue());
            ((OnIssueMetaCallback) callback).onIssueMetaLoaded(event.getIssue(), event.getValue());
        } else {
            ((OnIssueMetaCallback) callback).onIssueMetaError(event.getIssue());
        }
    }

    /**
     * Load the paneview for a single issue.
     *
     * @param issue    the issue to load the paneview for
     * @param meta     the issue metadata
     * @param callback the callback to call when paneview loaded
     */
    protected void loadPaneView(final Issue issue, final IssueMeta meta, final OnPaneViewCallback callback) {
        final String id = getPaneviewId(issue);
        currentRequests.put(id, callback);
        // The key doubles as the download tag. Progress events are matched against it in
        // onEvent(OnDownloadProgress).
        contentManager.loadPaneview(issue, meta, id);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnPaneviewLoaded event) {
        final BasicContentCallback callback = currentRequests.remove(getPaneviewId(event.getIssue()));

        if (callback == null || !(callback instanceof OnPaneViewCallback)) { return; }

        if (event.isSuccess()) {
            ((OnPaneViewCallback) callback).onPaneViewLoaded(event.getIssue(), event.getIssueMeta());
        } else {
            ((OnPaneViewCallback) callback).onPaneViewError(event.getIssue(), event.getIssueMeta());
        }
    }

    /**
     * Load the thumbnails for a single issue.
     *
     * @param issue the issue to load the thumbnails for
     * @param meta  the issue metadata
     * @param callback the callback to call when thumbnails loaded
     */
    protected void loadThumbnails(final Issue issue, final IssueMeta meta, final OnThumbnailCallback callback) {
        final String id = getThumbnailId(issue);
        currentRequests.put(id, callback);
        contentManager.loadThumbnails(issue, meta, id);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnThumbnailsLoaded event) {
        final BasicContentCallback callback = currentRequests.remove(getThumbnailId(event.getIssue()));

        if (callback == null || !(callback instanceof OnThumbnailCallback)) { return; }

        if (event.isSuccess()) {
            ((OnThumbnailCallback) callback).onThumbnailLoaded(event.getIssue(), event.getIssueMeta());
        } else {
            ((OnThumbnailCallback) callback).onThumbnailError(event.getIssue(), event.getIssueMeta());
        }
    }

    /**
     * Load the pdf for a single issue.
     *
     * @param issue    the issue to load the pdf for
     * @param callback the callback to call when pdf loaded
     */
    protected void loadPdf(final Issue issue, final OnPdfCallback callback) {
        final String id = getPdfId(issue);
        currentRequests.put(id, callback);
        contentManager.loadPdf(issue, id);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnPdfLoaded event) {
        final BasicContentCallback callback = currentRequests.remove(getPdfId(event.getIssue()));

        if (callback == null || !(callback instanceof OnPdfCallback)) { return; }

        if (event.isSuccess()) {
            ((OnPdfCallback) callback).onPdfLoaded(event.getIssue());
        } else {
            ((OnPdfCallback) callback).onPdfError(event.getIssue());
        }
    }

    /**
     * Load the video info for a single video.
     *
     * @param callback the callback to call when video info loaded
     */
    protected void loadVideoInfo(final Issue issue, final Video video, final OnVideoInfoCallback callback) {
        final String id = getVideoInfoId(issue, video);
        currentRequests.put(id, callback);
        contentManager.loadVideoInfo(issue, video);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnVideoInfoLoaded event) {
        final BasicContentCallback callback = currentRequests.remove(getVideoInfoId(event.getIssue(), event.getVideo()));

        if (callback == null || !(callback instanceof OnVideoInfoCallback)) { return; }

        if (event.isSuccess()) {
            ((OnVideoInfoCallback) callback).onVideoInfoLoaded(event.getIssue(), event.getVideo(), event.getValue());
        } else {
            ((OnVideoInfoCallback) callback).onVideoInfoError(event.getIssue(), event.getVideo());
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnDownloadProgress event) {
        // Looked up with get rather than remove because progress arrives many times. The callback
        // stays until the load event removes it.
        final BasicContentCallback callback = currentRequests.get(event.getTag());

        if (callback == null) { return; /* no registered callback for received progress event */ }

        callback.onDownloadProgress(event.getProgress());
    }

    /**
     * Each kind has its own prefix so requests of different kinds for the same issue do not
     * overwrite each other, e.g. issue id 42 gives "issue_meta_42".
     */
    private String getIssueMetaId(Issue issue) {
        return "issue_meta_" + issue.getId();
    }

    private String getPaneviewId(Issue issue) {
        return "paneview_" + issue.getId();
    }

    private String getThumbnailId(Issue issue) {
        return "thumbnail_" + issue.getId();
    }

    private String getPdfId(Issue issue) {
        return "pdf_" + issue.getId();
    }

    private String getVideoInfoId(Issue issue, Video video) {
        // Includes the container id so several videos of one issue can load at once, e.g.
        // "video_info_42_c7".
        return "video_info_" + issue.getId() + "_" + video.getContainerId();
    }

}
