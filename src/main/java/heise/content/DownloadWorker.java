/*
 * Runs an automatic issue sync as a WorkManager job, blocking its worker thread until EventBus
 * events report the outcome. doWork registers for events, starts issue loading and waits on
 * monitorObject. The OnIssuesLoaded handler either ends the wait or starts a download, and
 * OnProgressCompleted ends the wait when that download completes. syncSuccess and syncIssue are
 * shared between the waiting thread and the handlers and are only touched while holding the
 * monitor.
 */
package heise.content;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import heise.model.json.Issue;
import heise.utils.Event;
import heise.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class DownloadWorker extends Worker {

    private final ContentManager contentManager;
    private final DownloadManager downloadManager;
    private final Preferences preferences;

    private final Object monitorObject = new Object();
    private boolean syncSuccess = true;
    private Issue syncIssue = null;

    public DownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        contentManager = ContentManager.getInstance(context);
        downloadManager = DownloadManager.getInstance(context);
        preferences = Preferences.getInstance(context);
    }

    @Override
    public Result doWork() {
        synchronized (monitorObject) {
            Timber.d("AutomaticSync is about to be started");

            // Returns failure rather than retry, so WorkManager does not reschedule this run when
            // the feature is off or no account exists.
            if (!preferences.isAutomaticDownload() || !preferences.hasAccount()) {
                Timber.d("AutomaticSync is not enabled, skipping");
                return Result.failure();
            }

            Timber.d("AutomaticSync loading issues start");

            // Registering before loadIssues ensures the worker already listens when OnIssuesLoaded
            // is posted.
            EventBus.getDefault().register(this);

            contentManager.loadIssues(preferences.hasAccount());

            try {
                // wait releases the monitor, which lets the handlers enter their synchronized
                // blocks and call notify.
                monitorObject.wait();
            } catch (InterruptedException e) {
                // An interrupt counts as a failed sync and ends in a retry result.
                syncSuccess = false;
            }

            EventBus.getDefault().unregister(this);

            Timber.d("AutomaticSync finished: %s", syncSuccess);

            if (syncSuccess) {
                return Result.success();
            } else {
                return Result.retry();
            }
        }
    }

    @Subscribe
    public void onEvent(Event.OnIssuesLoaded event) {
        synchronized (monitorObject) {
            Timber.d("AutomaticSync loading issues finished: %s", event.isSuccess());
            // Issues loaded without the account are treated as an error as well, ending the run
            // with a retry.
            if (!event.isSuccess() || !event.usedAccount()) {
                // abort loading, error occurred
                syncSuccess = false;
                monitorObject.notify();
                return;
            }

            syncIssue = downloadManager.startAutomaticDownload(event.getValue());

            // When a download did start, the wait continues until the matching OnProgressCompleted
            // event arrives.
            if (syncIssue == null) {
                // nothing to download
                Timber.d("AutomaticSync found no issues to load");
                syncSuccess = true;
                monitorObject.notify();
            }
        }
    }

    @Subscribe
    public void onEvent(Event.OnProgressCompleted event) {
        synchronized (monitorObject) {
            // equals: the issue list may have been reloaded during the download
            if (!event.getIssue().equals(syncIssue)) {
                // not us, skipping
                return;
            }
            Timber.d("AutomaticSync issue completed event: %s", event.isSuccess());
            // The download's own success decides whether the worker returns success or retry.
            syncSuccess = event.isSuccess();
            monitorObject.notify();
        }
    }

}
