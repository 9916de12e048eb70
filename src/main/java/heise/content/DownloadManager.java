/*
 * Downloads the content of issues (pane views, HTML containers, thumbnails, PDF and videos)
 * through a prioritized request queue, and reports progress as notifications and bus events. A
 * download starts with startDownload, which records a DownloadInfo in activeDownloads and gets the
 * issue metadata either from the cache or through an OnIssueMetaLoaded event; onIssueMetaLoaded
 * then creates one request per piece of content. Requests wait in waitingRequests, and a single
 * background thread moves them into runningRequests when the concurrency limit allows. They finish
 * through their own bus events, which feed DownloadState and handleProgress. queueLock guards the
 * queue, the running set and the removal of download data. When DownloadState reports completion,
 * the data is removed and a finished notification reports success or error based on the files on
 * disk.
 */
package heise.content;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.NotificationReceiver;
import heise.activity.MainActivity;
import heise.activity.PaneViewActivity;
import heise.model.DownloadInfo;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Video;
import heise.model.json.VideoInfo;
import heise.utils.Event;
import heise.utils.NetworkStatus;
import heise.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DownloadManager {
    /**
     * Slots for non-video requests: one fewer than the processor count but at least one, so 8
     * processors give 7 and a single processor gives 1. The limit is compared against the size of
     * the whole running set, whatever the types of the requests in it.
     */
    private static final int CONCURRENCY_LIMIT_NORMAL
            = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    /**
     * A video request only starts when no request of any kind is running, because the queue thread
     * compares this limit against the total running count.
     */
    private static final int CONCURRENCY_LIMIT_VIDEO = 1;

    /**
     * Base priorities: a higher number is taken from the queue earlier (see
     * DownloadRequest.compareTo). Thumbnail requests reuse PRIORITY_PANEVIEW.
     */
    private final static int PRIORITY_VIDEO = 1;
    private final static int PRIORITY_PDF = 2;
    private final static int PRIORITY_HTML = 3;
    private final static int PRIORITY_PANEVIEW = 4;
    /**
     * Multiplies the base priority of user-triggered requests, so any user-triggered request (at
     * least 1 × 10 = 10) outranks any automatic one (at most 4).
     */
    private final static int PRIORITY_MULTIPLIER_USER_TRIGGERED = 10;

    /**
     * There is one shared progress notification (this tag with id 0). Finished notifications use
     * the issue hash code as id, so each finished issue keeps its own entry.
     */
    private static final String NOTIFICATION_TAG_PROGRESS = "progress";
    private static final String NOTIFICATION_TAG_FINISHED = "finish";

    /**
     * Offsets that keep apart the request codes of the pending intents for the different
     * notification actions. FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the
     * same code, so separate codes stop one action from overwriting another.
     */
    private enum RequestCodeAction {
        PROGRESS(10000), SUCCESS(12000), ERROR(13000), CANCEL(14000);

        private int codeAddition;

        RequestCodeAction(int codeAddition) {
            this.codeAddition = codeAddition;
        }

        /**
         * Adds the issue hash code so each issue gets its own pending intent; for example, SUCCESS
         * with a hash code of 42 gives 12042.
         */
        public int getRequestCode(Issue issue) {
            return codeAddition + issue.hashCode();
        }

        public int getRequestCode() {
            return codeAddition;
        }
    }

    /**
     * Created lazily by getInstance and never reset here.
     */
    private static DownloadManager instance;

    /**
     * Monitor for waitingRequests, runningRequests and the wait/notify handshake with the queue
     * thread; removeDownloadData also takes it.
     */
    private final Object queueLock = new Object();
    private HeiseApplication application;
    private Preferences preferences;
    private ContentManager contentManager;
    private NotificationManager notificationManager;
    /**
     * Maps an issue id to what was requested for that issue. An entry exists from startDownload
     * until the download completes, fails on metadata or is aborted; its presence is what
     * isIssueDownloadActive tests.
     */
    private HashMap<String, DownloadInfo> activeDownloads;
    private DownloadState downloadState;
    /**
     * Requests handed to execute and not yet finished or rescheduled. Its size is what the
     * concurrency limits are measured against.
     */
    private HashSet<DownloadRequest> runningRequests;
    /**
     * Ordered by DownloadRequest.compareTo, so the head is the highest-priority request.
     */
    private PriorityQueue<DownloadRequest> waitingRequests;

    private DownloadManager(Context context) {
        this.application = (HeiseApplication) context.getApplicationContext();
        this.preferences = Preferences.getInstance(context);
        this.contentManager = ContentManager.getInstance(context);
        this.notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.activeDownloads = Maps.newHashMap();
        this.downloadState = new DownloadState();
        this.runningRequests = new HashSet<>();
        this.waitingRequests = new PriorityQueue<>();

        // Registers for OnIssueMetaLoaded and OnVideoInfoLoaded, which carry the results of the
        // loads started through contentManager.
        EventBus.getDefault().register(this);

        // Starts the single consumer thread; its loop never exits.
        startRequestQueue();
    }

    /**
     * The context is only used on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    static public DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(Preconditions
                    .checkNotNull(context)
                    .getApplicationContext());
        }

        return instance;
    }

    /**
     * Only the head of the queue is considered. If the head's concurrency limit is reached, the
     * thread waits even when a lower-ranked request with a higher limit could run; for example, a
     * user-triggered video at the head waits until the running set is empty.
     */
    private void startRequestQueue() {
        new Thread(() -> {
            while(true) {
                try {
                    synchronized (queueLock) {
                        // Uses peek before poll so that a request which cannot start yet stays at
                        // the head; it is polled below only after the limit check passes.
                        DownloadRequest nextRequest = waitingRequests.peek();
                        if (nextRequest == null
                         || runningRequests.size() >= nextRequest.getConcurrencyLimit()) {
                            Timber.d("no suitable request objects, put working thread to sleep");
                            // Releases queueLock while waiting; schedule, onTaskFinished and
                            // removeDownloadData wake the thread with notifyAll.
                            queueLock.wait();
                        } else {
                            Timber.d("poll request from waiting queue, put it in running set " +
                                     "and execute");
                            runningRequests.add(waitingRequests.poll());
                            // execute runs with queueLock held, so load() is started inside the
                            // lock. The result comes back later through the request's own bus
                            // event.
                            nextRequest.execute();
                        }
                    }
                } catch (InterruptedException e) {
                    // ignore exception, just start the loop again
                }
            }
        }).start();
    }

    /**
     * Returns the issue whose automatic download was started, or null when nothing was started.
     * That happens when the list is missing or empty, automatic download is off, the user is not a
     * subscriber, the device is not on Wi-Fi, no issue qualifies, the issue was already handled or
     * downloaded, or startDownload refuses.
     */
    public Issue startAutomaticDownload(List<Issue> issues) {
        if (issues == null || issues.size() == 0
                || !preferences.isAutomaticDownload()
                || !preferences.isSubscriber()
                || !NetworkStatus.isOnWifi(application)) {
            Timber.d("Requirements for automatic download not met!");
            return null;
        }

        Issue latestIssue = getLatestIssue(issues);
        if (latestIssue == null) {
            return null;
        }

        // The stored id is set below when the issue is found complete on disk, and by
        // removeDownloadData when an automatic download is aborted with setLastAutomaticIssue.
        String lastIssueId = preferences.getAutomaticLastIssue();

        if (latestIssue.getId().equals(lastIssueId)) {
            Timber.d("Found no new issue for automatic download.");
            return null;
        }

        IssueMeta localMeta = contentManager.getIssueMeta(latestIssue);

        // Checks the files on disk against the current preferences rather than a DownloadInfo, so
        // an issue whose earlier download stopped part way is started again.
        if (isIssueDownloaded(latestIssue, localMeta)) {
            Timber.d("Skipping automatic download of issue %s: " +
                    "issue has already been downloaded.",
                    latestIssue.getId());
            // Recording the id here means the next call stops at the equality check above without
            // asking the content manager again.
            preferences.setAutomaticLastIssue(latestIssue.getId());
            return null;
        }

        if (!startDownload(latestIssue, false)) {
            return null;
        }

        Timber.d("Start automatic download of issue %s.", latestIssue.getId());
        return latestIssue;
    }

    /**
     * Takes the first issue in list order that is not special and has a token; the result is the
     * first match by position, not a comparison of dates. Returns null when no issue qualifies.
     */
    protected Issue getLatestIssue(List<Issue> issues) {
        Optional<Issue> latestIssue =
                Iterables.tryFind(issues, issue -> !issue.isSpecial() && issue.hasToken());
        return latestIssue.orNull();
    }

    /**
     * Chooses the parts from the preferences: HTML only for HTML5 issues, PDF whenever the issue
     * is not HTML5 (even with the PDF preference off), and video only when the issue has videos.
     * For example, an HTML5 issue with the HTML and video preferences on and PDF off downloads
     * HTML and videos only.
     */
    public boolean startDownload(Issue issue, boolean userTriggered) {
        return startDownload(
                issue,
                preferences.downloadHtml() && issue.isHtml5(),
                preferences.downloadPdf() || !issue.isHtml5(),
                preferences.downloadVideo() && issue.hasVideos(),
                userTriggered);
    }

    /**
     * Video-only download, always treated as user-triggered, so it skips the data-connection check
     * and ranks above automatic requests.
     */
    public boolean startVideoDownload(Issue issue) {
        return startDownload(
                issue,
                false,
                false,
                issue.hasVideos(),
                true);
    }

    /**
     * Returns false when nothing would be downloaded, the issue has no token, or an automatic
     * download has no data connection. Otherwise it returns true, including when the issue is
     * already being downloaded, in which case nothing new is started.
     */
    private boolean startDownload(Issue issue,
                                  boolean downloadHtml,
                                  boolean downloadPdf,
                                  boolean downloadVideo,
                                  boolean userTriggered) {
        if (!(downloadHtml || downloadPdf || downloadVideo) || !issue.hasToken()) {
            return false;
        }

        if (!userTriggered && !NetworkStatus.hasDataConnection(application)) {
            return false;
        }

        if (isIssueDownloadActive(issue)) {
            return true;
        }

        // The DownloadInfo is registered before metadata is requested, because
        // onEvent(OnIssueMetaLoaded) drops results for issues without an entry.
        DownloadInfo info = activeDownloads.get(issue.getId());
        if (info != null) {
            info.setHtml(info.getHtml() || downloadHtml);
            info.setPdf(info.getPdf() || downloadPdf);
            info.setVideo(info.getVideo() || downloadVideo);
            info.setUserTriggered(info.isUserTriggered() || userTriggered);
        } else {
            info = new DownloadInfo(issue.getId(),
                    downloadHtml, downloadPdf, downloadVideo, userTriggered);
            activeDownloads.put(issue.getId(), info);
        }

        // No metadata is passed yet, so a lone download shows the indeterminate starting state.
        postProgressNotification(issue, null);
        if (contentManager.isIssueMetaCached(issue)) {
            // A DownloadState entry means the requests for this issue were already created, so
            // creating them again would duplicate the work.
            if (downloadState.hasIssueDownload(issue)) {
                return true;
            }

            final IssueMeta meta = Preconditions.checkNotNull(contentManager.getIssueMeta(issue));
            final DownloadInfo finalDownloadInfo = info;
            // Runs on a new thread so the caller does not wait while the requests are created and
            // files are looked up in onIssueMetaLoaded.
            new Thread() {
                @Override
                public void run() {
                    onIssueMetaLoaded(issue, meta, finalDownloadInfo);
                }
            }.start();
        } else {
            // The result arrives asynchronously as an OnIssueMetaLoaded event and continues in
            // onEvent below.
            contentManager.loadIssueMeta(issue);
        }

        return true;
    }

    /**
     * Requests already running are left to finish, but onTaskFinished records no progress for them
     * because the issue is no longer in activeDownloads. The completed event with false tells
     * listeners the download ended unsuccessfully.
     */
    public void abortDownload(Issue issue, boolean setLastAutomaticIssue) {
        removeDownloadData(issue, setLastAutomaticIssue);
        EventBus.getDefault().post(new Event.OnProgressCompleted(issue, false));
    }

    public void cancelOngoingNotification() {
        notificationManager.cancel(NOTIFICATION_TAG_PROGRESS, 0);
    }

    /**
     * Clears the DownloadState entry first so that schedule() refuses any further requests for the
     * issue. It then removes the DownloadInfo and drops the waiting requests.
     */
    private void removeDownloadData(Issue issue, boolean setLastAutomaticIssue) {
        synchronized (queueLock) {
            downloadState.removeIssueDownload(issue);
            DownloadInfo info = activeDownloads.remove(issue.getId());

            // Only automatic downloads mark the issue as handled, so a user-triggered download
            // does not block a later automatic one.
            // The download may have ended already (for example a cancel from a stale menu).
            if (setLastAutomaticIssue && info != null && !info.isUserTriggered()) {
                preferences.setAutomaticLastIssue(issue.getId());
            }

            // remove any waiting requests for this issue from queue
            Iterators.removeIf(waitingRequests.iterator(),
                    request -> request.issue.getId().equals(issue.getId()));

            // The shared progress notification is only cancelled once no download is left;
            // otherwise the next progress update rebuilds it for the remaining downloads.
            if (activeDownloads.size() == 0) {
                cancelOngoingNotification();
            }

            // Wakes the queue thread so it re-reads the head after waiting requests were removed.
            queueLock.notifyAll();
        }
    }

    public boolean isAnyDownloadActive() {
        // return true when there is at least one downloading issue
        return !activeDownloads.isEmpty();
    }

    public boolean isIssueDownloadActive(Issue issue) {
        return activeDownloads.containsKey(issue.getId());
    }

    public float getIssueProgress(Issue issue) {
        return downloadState.getDownloadProgress(issue);
    }

    /**
     * Runs on a bus background thread. It ignores results for issues without a DownloadInfo, and
     * for issues whose requests already exist, as when the cached path in startDownload handled
     * them first.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(Event.OnIssueMetaLoaded event) {
        Issue issue = event.getIssue();
        IssueMeta meta = event.getValue();
        DownloadInfo info = activeDownloads.get(issue.getId());
        if (info == null || downloadState.hasIssueDownload(issue)) {
            return;
        }

        if (event.isSuccess()) {
            onIssueMetaLoaded(issue, meta, info);
        } else {
            onIssueMetaFailed(issue);
        }
    }

    /**
     * Registers the download with DownloadState before scheduling anything, because each request's
     * schedule() checks hasIssueDownload and would otherwise drop itself. HTML creates one pane
     * view request plus one HtmlRequest per container, and PDF adds a thumbnails request and a PDF
     * request. Each video either counts as done at once or starts a video-info load.
     */
    private void onIssueMetaLoaded(Issue issue, IssueMeta meta, DownloadInfo info) {
        downloadState.addIssueDownload(issue, meta, info);

        // We can post the updated notification here, because we know not only the number
        // of running downloads, but also the total number of containers, videos, etc.
        postProgressNotification(issue, meta);

        if (info.getHtml()) {
            new PaneviewRequest(issue, meta, info.isUserTriggered()).schedule();

            // Html containers
            for (Container container : meta.getContainers()) {
                new HtmlRequest(issue, meta, container, info.isUserTriggered()).schedule();
            }
        }

        if (info.getPdf()) {
            // Thumbs
            new ThumbnailsRequest(issue, meta, info.isUserTriggered()).schedule();

            // Pdf
            new PdfRequest(issue, meta, info.isUserTriggered()).schedule();
        }

        if (info.getVideo()) {
            // Video-infos - this just triggers the OnVideoInfoLoaded event...
            for (Video video : meta.getVideos()) {
                // A video already on disk is counted as one finished video unit right away, so the
                // total can still reach completion.
                if (contentManager.tryFindFile(URIUtils.getVideoFilename(issue, video)) != null) {
                    // mark this download as already finished
                    downloadState.registerDownloadProgress(issue, DownloadState.QUANTIFIER_VIDEO);
                    handleProgress(issue, meta);
                } else if (isIssueDownloadActive(issue)) {
                    contentManager.loadVideoInfo(issue, meta, video);
                }
            }
        }
    }

    /**
     * The DownloadInfo is read before removal because postFinishedNotification needs it. The null
     * metadata passed there always produces the error variant.
     */
    private void onIssueMetaFailed(Issue issue) {
        //On Meta-Data error
        // No download state (and so no error count) exists before the metadata, so the download
        // ends here with the error notification.
        DownloadInfo info = activeDownloads.get(issue.getId());
        removeDownloadData(issue, false);
        postFinishedNotification(issue, null, info);
    }

    /** This event is part of the (sequential!) video download orchestration */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(Event.OnVideoInfoLoaded event) {
        Issue issue = event.getIssue();
        IssueMeta issueMeta = event.getIssueMeta();
        Video video = event.getVideo();
        DownloadInfo info = activeDownloads.get(issue.getId());
        if (info == null) {
            return;
        }

        // A failed info load is retried while the error count allows it; otherwise the video is
        // counted as finished so the issue can still complete.
        if (isIssueDownloadActive(issue)) {
            if (event.isSuccess()) {
                // start download of this video
                new VideoRequest(issue, issueMeta, video, event.getValue(),
                                info.isUserTriggered())
                    .schedule();
            } else {
                // Once increaseErrorCount returns false, the video counts as done, and the
                // finished notification reports an error if its file is missing.
                if (downloadState.increaseErrorCount(issue)) {
                    // Retry current download
                    // (video infos or file cannot be loaded)
                    contentManager.loadVideoInfo(issue, issueMeta, video);
                } else {
                    downloadState.registerDownloadProgress(issue, DownloadState.QUANTIFIER_VIDEO);
                    handleProgress(issue, issueMeta);
                }
            }
        }
    }

    /**
     * Called after each unit of progress. Completion is decided by DownloadState's counts, while
     * success is decided afterwards from the files on disk in postFinishedNotification.
     */
    private void handleProgress(Issue issue, IssueMeta meta) {
        DownloadInfo info = activeDownloads.get(issue.getId());
        if (info == null) {
            // The issue download was aborted.
            return;
        }

        if (downloadState.isDownloadComplete(issue)) {
            // Passing false keeps a finished download from being recorded as the last automatic
            // issue; startAutomaticDownload records it later when it finds the issue already
            // downloaded.
            removeDownloadData(issue, false);
            postFinishedNotification(issue, meta, info);
        } else {
            postProgressNotification(issue, meta);
        }
    }

    /**
     * Shows the combined progress of all downloads in one notification and posts the per-issue
     * progress for listeners.
     */
    private void postProgressNotification(Issue issue, IssueMeta meta) {
        NotificationCompat.Builder notification = createProgressNotification(issue);
        int numOngoingDownloads = activeDownloads.size();
        float totalProgress = downloadState.getDownloadProgress();

        // Without metadata a lone download has nothing to measure, so it shows an indeterminate
        // bar. Otherwise the overall progress is scaled to 100, so 0.375 becomes 37 after the int
        // cast.
        if (meta == null && numOngoingDownloads <= 1) {
            notification.setProgress(0, 0, false)
                        .setContentText(application.getText(
                                R.string.notification_download_starting));
        } else {
            notification.setProgress(100, (int) (totalProgress * 100.0f), false)
                        .setContentText(application.getText(
                                R.string.notification_download_progress));
        }

        notificationManager.notify(NOTIFICATION_TAG_PROGRESS, 0, notification.build());
        // Listeners get 0 until the metadata is known.
        EventBus.getDefault().post(new Event.OnProgressOngoing(issue,
                meta != null ? downloadState.getDownloadProgress(issue) : 0f) );
    }

    /**
     * With several downloads, the title shows their count and no cover, because the notification
     * no longer stands for one issue.
     */
    private NotificationCompat.Builder createProgressNotification(Issue issue) {
        // Create progress notification
        NotificationCompat.Builder notification = createNotification();
        notification.setOngoing(true);

        // Title, cover and pending intent update
        int numOngoingDownloads = activeDownloads.size();
        if (numOngoingDownloads > 1) {
            notification.setContentTitle(application.getString(
                    R.string.notification_download_multiple_title,
                    numOngoingDownloads));
        } else {
            notification.setContentTitle(issue.getNotificationTitle());
            addNotificationCover(notification, issue);
        }

        // Default, content click intent is to show the mainActivity
        notification.setContentIntent(
                createContentIntent(
                        MainActivity.createIntent(application),
                        RequestCodeAction.PROGRESS.getRequestCode()));

        // Abort action
        notification.addAction(
                R.drawable.ic_notification_abort,
                application.getString(R.string.loading_abort),
                createAbortDownloadIntent());
        return notification;
    }

    /**
     * meta is null after a metadata failure, which always yields the error variant.
     */
    private void postFinishedNotification(Issue issue, IssueMeta meta, DownloadInfo info) {
        // Create finished notification
        NotificationCompat.Builder notification = createNotification();

        // Title, cover and pending intent update
        notification.setContentTitle(issue.getNotificationTitle())
                // Setting AutoCancel lets the message disappear after the user clicks on it
                .setAutoCancel(true)
                // Ignore ongoing progress, if this notification has been reused
                .setProgress(0, 0, false);
        addNotificationCover(notification, issue);

        // Intent on click depends on success
        boolean issueDownloadFinished = isIssueDownloaded(issue, meta, info);
        // On success the notification opens the issue in PaneViewActivity; on failure it opens
        // MainActivity. Both use issue-specific request codes, so the intents of different
        // finished issues stay separate.
        if (issueDownloadFinished) {
            notification
                    .setContentIntent(
                    createContentIntent(
                            PaneViewActivity.createIntent(application, issue.getId()),
                            RequestCodeAction.SUCCESS.getRequestCode(issue)))
                    .setContentText(application.getText(R.string.notification_download_complete));
        } else {
            notification
                    .setContentIntent(
                    createContentIntent(
                            MainActivity.createIntent(application),
                            RequestCodeAction.ERROR.getRequestCode(issue)))
                    .setContentText(application.getText(R.string.notification_download_error));
        }

        // Posted under a tag and id separate from the progress notification, so it remains when
        // the progress notification is cancelled.
        notificationManager.notify(NOTIFICATION_TAG_FINISHED, issue.hashCode(),
                notification.build());

        // Listeners receive the same success flag that chose the notification text.
        EventBus.getDefault().post(new Event.OnProgressCompleted(issue, issueDownloadFinished));
    }

    /**
     * The issue ids are copied when the notification is built, so the abort action covers the
     * downloads active at the last progress update. FLAG_UPDATE_CURRENT with the fixed CANCEL code
     * replaces the ids held by the earlier pending intent.
     */
    private PendingIntent createAbortDownloadIntent() {
        ArrayList<String> issueIds = Lists.newArrayList(activeDownloads.keySet());
        Intent actionIntent = new Intent(application, NotificationReceiver.class);
        actionIntent.putExtra("action", 1);
        actionIntent.putStringArrayListExtra("issueIds", issueIds);
        return PendingIntent.getBroadcast(application, RequestCodeAction.CANCEL.getRequestCode(),
                actionIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the back stack from the target activity's declared parent activities, so pressing
     * Back from the opened screen stays inside the app.
     */
    private PendingIntent createContentIntent(Intent targetIntent, int requestCode) {
        return TaskStackBuilder.create(application)
                .addNextIntentWithParentStack(targetIntent)
                .getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationCompat.Builder createNotification() {
        // Low priority and the progress category keep the frequent progress updates unobtrusive.
        return new NotificationCompat.Builder(application, "downloads_channel")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(application, R.color.accent));
    }

    /**
     * The large icon is only set when a cover file is already on disk.
     */
    private void addNotificationCover(NotificationCompat.Builder notification, Issue issue) {
        File coverFile = contentManager.tryFindFile(URIUtils.getCoverFilename(issue));
        if (coverFile != null) {
            Bitmap cover = BitmapFactory.decodeFile(coverFile.getPath());
            cover = resizeBitmap(cover);
            notification.setLargeIcon(cover);
        }
    }

    /**
     * Pads or crops the cover to a square whose side is the bitmap height, centred horizontally. A
     * 200 wide by 300 high cover gives 300×300 with left = 50, and a 300 wide by 200 high one
     * gives left = -50, cutting 50 pixels off each side. The offset uses integer division, so 301
     * − 200 gives 50.
     */
    private Bitmap resizeBitmap(Bitmap original) {
        Bitmap background = Bitmap.createBitmap(
                original.getHeight(), original.getHeight(), original.getConfig());
        Canvas canvas = new Canvas(background);
        float left = (original.getHeight() - original.getWidth()) / 2;
        canvas.drawBitmap(original, left, 0, null);
        return background;
    }

    /**
     * Checks the parts that were actually requested for this download.
     */
    private boolean isIssueDownloaded(Issue issue, IssueMeta meta, DownloadInfo info) {
        return isIssueDownloaded(issue, meta,
                info.getHtml(), info.getPdf(), info.getVideo());
    }

    /**
     * Checks the parts the current preferences would request, using the same rules as the public
     * startDownload.
     */
    private boolean isIssueDownloaded(Issue issue, IssueMeta meta) {
        return isIssueDownloaded(issue, meta,
                preferences.downloadHtml() && issue.isHtml5(),
                preferences.downloadPdf() || !issue.isHtml5(),
                preferences.downloadVideo() && issue.hasVideos());
    }

    /**
     * Each check only runs while the previous ones passed. Missing metadata makes the result false
     * without touching the disk.
     */
    private boolean isIssueDownloaded(Issue issue, IssueMeta meta,
                                      boolean html, boolean pdf, boolean videos) {
        boolean complete = meta != null
                && contentManager.isIssueMetadataComplete(issue, html, pdf);

        if (complete && html) {
            complete = contentManager.isIssueHtmlComplete(issue, meta);
        }
        if (complete && pdf) {
            complete = contentManager.isIssuePdfComplete(issue);
        }
        if (complete && videos) {
            complete = contentManager.isIssueVideoComplete(issue, meta);
        }

        return complete;
    }

    /**
     * Base of every queued download unit. schedule() adds it to waitingRequests, and the queue
     * thread moves it to runningRequests and calls execute(), where load() starts the transfer.
     * The matching bus event then reaches handleOnEvent, and onTaskFinished frees the slot and
     * records progress.
     */
    public abstract class DownloadRequest implements Comparable<DownloadRequest> {
        public Issue issue;
        public IssueMeta issueMeta;
        public boolean userTriggered;

        public DownloadRequest(Issue issue, IssueMeta issueMeta, boolean userTriggered) {
            this.issue = issue;
            this.issueMeta = issueMeta;
            this.userTriggered = userTriggered;
        }

        public abstract int getConcurrencyLimit();
        public abstract boolean isFileAlreadyPresent();
        public abstract int getRequestPriority();
        public abstract void load();

        /**
         * Drops the request if the issue download was aborted. If the target already exists, the
         * request counts as finished at once without using a slot.
         */
        public void schedule() {
            synchronized (queueLock) {
                if (!downloadState.hasIssueDownload(issue)) {
                    Timber.d("skipping scheduling, download canceled");
                } else if (isFileAlreadyPresent()) {
                    Timber.d("skipping scheduling, already present");
                    onTaskFinished(false);
                } else {
                    Timber.d("scheduling request");
                    waitingRequests.add(this);
                    queueLock.notifyAll();
                }
            }
        }

        /**
         * The file check is repeated because the file may have appeared while the request waited.
         * Registration happens before load() so the completion event cannot be missed.
         */
        public void execute() {
            synchronized (queueLock) {
                if (isFileAlreadyPresent()) {
                    Timber.d("skipping execution, already present");
                    onTaskFinished(true);
                } else {
                    Timber.d("execute request");
                    EventBus.getDefault().register(this);
                    load();
                }
            }
        }

        /**
         * Events for requests not in runningRequests are ignored, such as a request already
         * finished or one taken out for a retry. A failure is retried through schedule() until
         * increaseErrorCount refuses, after which it counts as finished. Unregistering here means
         * a retry registers afresh in execute().
         */
        protected void handleOnEvent(Event.DownloadEvent event) {
            synchronized (queueLock) {
                if (runningRequests.contains(this)) {
                    if (event.isSuccess() || !downloadState.increaseErrorCount(issue)) {
                        onTaskFinished(true);
                    } else {
                        Timber.d("request was not successful, "
                                + "but error limit not reached yet - rescheduling request");
                        runningRequests.remove(this);
                        this.schedule();
                    }
                    EventBus.getDefault().unregister(this);
                }
            }
        }

        /**
         * updateProgress false is the schedule() path, where the request never entered
         * runningRequests. The condition lets that path through, while a repeated call with true
         * for a request already removed does nothing.
         */
        private void onTaskFinished(boolean updateProgress) {
            synchronized (queueLock) {
                if (runningRequests.contains(this) || !updateProgress) {
                    runningRequests.remove(this);
                    queueLock.notifyAll();

                    // In case a download was aborted while this request was running,
                    // don't update progress.
                    if (isIssueDownloadActive(issue)) {
                        downloadState.registerDownloadProgress(issue, this);
                        handleProgress(issue, issueMeta);
                    }
                }
            }
        }

        @Override
        public int compareTo(DownloadRequest other) {
            int myPriority = getRequestPriority();
            int itsPriority = other.getRequestPriority();

            if (userTriggered) {
                myPriority *= PRIORITY_MULTIPLIER_USER_TRIGGERED;
            }
            if (other.userTriggered) {
                itsPriority *= PRIORITY_MULTIPLIER_USER_TRIGGERED;
            }

            // PriorityQueue takes the smallest element first, so the difference is reversed to put
            // higher priorities first. Comparing an automatic pane view (4) against a
            // user-triggered PDF (2 × 10 = 20) gives 20 − 4 = 16, so the PDF is taken first.
            return itsPriority - myPriority;
        }
    }

    public class PaneviewRequest extends DownloadRequest {
        public PaneviewRequest(Issue issue, IssueMeta issueMeta, boolean userTriggered) {
            super(issue, issueMeta, userTriggered);
        }

        @Override
        public int getConcurrencyLimit() {
            return CONCURRENCY_LIMIT_NORMAL;
        }

        @Override
        public boolean isFileAlreadyPresent() {
            // A non-empty pane view directory counts as present; the individual files inside are
            // not checked.
            File directory =
                    contentManager.tryFindFile(URIUtils.getPaneviewDirectory(issue));

            return directory != null
                    && directory.isDirectory()
                    && directory.list() != null
                    && directory.list().length > 0;
        }

        @Override
        public void load() {
            contentManager.loadPaneview(issue, issueMeta, null, false);
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onEvent(Event.OnPaneviewLoaded event) {
            // Every running request listens on the same bus, so each one filters events down to
            // its own issue.
            if (!event.getIssue().equals(issue)) {
                return;
            }
            handleOnEvent(event);
        }

        @Override
        public int getRequestPriority() {
            return PRIORITY_PANEVIEW;
        }
    }

    public class HtmlRequest extends DownloadRequest {
        public Container container;

        public HtmlRequest(Issue issue, IssueMeta issueMeta, Container container, boolean userTriggered) {
            super(issue, issueMeta, userTriggered);
            this.container = container;
        }

        @Override
        public int getConcurrencyLimit() {
            return CONCURRENCY_LIMIT_NORMAL;
        }

        @Override
        public boolean isFileAlreadyPresent() {
            return contentManager.tryFindFile(
                    URIUtils.getHtmlContainerHtmlFilename(issue, container)) != null;
        }

        @Override
        public void load() {
            contentManager.loadHtml(issue, container, null, false);
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onEvent(Event.OnHtmlLoaded event) {
            // Several HtmlRequests can run for one issue, so the container must match as well.
            if (!event.getIssue().equals(issue) || !event.getContainer().equals(container)) {
                return;
            }
            handleOnEvent(event);
        }

        @Override
        public int getRequestPriority() {
            return PRIORITY_HTML;
        }
    }

    public class ThumbnailsRequest extends DownloadRequest {
        public ThumbnailsRequest(Issue issue, IssueMeta issueMeta, boolean userTriggered) {
            super(issue, issueMeta, userTriggered);
        }

        @Override
        public int getConcurrencyLimit() {
            return CONCURRENCY_LIMIT_NORMAL;
        }

        @Override
        public boolean isFileAlreadyPresent() {
            // Uses the same non-empty-directory rule as the pane view request.
            File directory = contentManager.tryFindFile(URIUtils.getThumbnailsDirectory(issue));

            return directory != null
                    && directory.isDirectory()
                    && directory.list() != null
                    && directory.list().length > 0;
        }

        @Override
        public void load() {
            contentManager.loadThumbnails(issue, issueMeta, null, false);
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onEvent(Event.OnThumbnailsLoaded event) {
            if (!event.getIssue().equals(issue)) {
                return;
            }
            handleOnEvent(event);
        }

        @Override
        public int getRequestPriority() {
            // Shares the pane view priority, so thumbnails and pane view are ordered only by the
            // user-triggered flag; ties between them have no defined order in the queue.
            return PRIORITY_PANEVIEW;
        }
    }

    public class PdfRequest extends DownloadRequest {
        public PdfRequest(Issue issue, IssueMeta issueMeta, boolean userTriggered) {
            super(issue, issueMeta, userTriggered);
        }

        @Override
        public int getConcurrencyLimit() {
            return CONCURRENCY_LIMIT_NORMAL;
        }

        @Override
        public boolean isFileAlreadyPresent() {
            return contentManager.tryFindFile(URIUtils.getPdfFilename(issue)) != null;
        }

        @Override
        public void load() {
            contentManager.loadPdf(issue, null, false);
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onEvent(Event.OnPdfLoaded event) {
            if (!event.getIssue().equals(issue)) {
                return;
            }
            handleOnEvent(event);
        }

        @Override
        public int getRequestPriority() {
            return PRIORITY_PDF;
        }
    }

    /**
     * Created from a successful OnVideoInfoLoaded result. Its concurrency limit of 1 means it only
     * starts when nothing else is running.
     */
    public class VideoRequest extends DownloadRequest {
        public Video video;
        public VideoInfo info;

        public VideoRequest(Issue issue, IssueMeta issueMeta, Video video, VideoInfo info,
                            boolean userTriggered) {
            super(issue, issueMeta, userTriggered);
            this.video = video;
            this.info = info;
        }

        @Override
        public boolean isFileAlreadyPresent() {
            return contentManager.tryFindFile(URIUtils.getVideoFilename(issue, video)) != null;
        }

        @Override
        public void load() {
            contentManager.loadVideo(issue, video, info);
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onEvent(Event.OnVideoLoaded event) {
            // Matches issue, video and video info, so only the request that started this load
            // reacts to the event.
            if (!event.getIssue().equals(issue)
                    || !event.getVideo().equals(video)
                    || !event.getVideoInfo().equals(info)) {
                return;
            }
            handleOnEvent(event);
        }

        @Override
        public int getConcurrencyLimit() {
            return CONCURRENCY_LIMIT_VIDEO;
        }

        @Override
        public int getRequestPriority() {
            return PRIORITY_VIDEO;
        }
    }
}
