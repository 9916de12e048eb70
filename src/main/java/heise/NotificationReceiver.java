/*
 * Handles the abort action of the download notification. For each issue id in the intent's list,
 * it looks up the cached issue and aborts that download if it is still running. Intents with
 * another action value, or without the id list, are ignored.
 */
package heise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import heise.content.DownloadManager;
import heise.model.json.Issue;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Receives the download notification's abort action (built in DownloadManager) and aborts the
 * downloads of the issues it lists.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_ISSUE_IDS = "issueIds";
    private static final int ACTION_ABORT_DOWNLOAD = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action extra reads as 0 and is dropped.
        if (intent.getIntExtra(EXTRA_ACTION, 0) != ACTION_ABORT_DOWNLOAD) {
            return;
        }

        HeiseApplication application = (HeiseApplication) context.getApplicationContext();
        DownloadManager downloadManager = DownloadManager.getInstance(application);
        ArrayList<String> issueIds = intent.getStringArrayListExtra(EXTRA_ISSUE_IDS);
        if (issueIds == null) {
            return;
        }

        for (String issueId : issueIds) {
            // Null when the cached issue list no longer holds this id; such ids are skipped.
            Issue issue = application.tryGetIssue(issueId);
            // The list is a snapshot from when the notification was built, so a listed download
            // may have finished since; abortDownload needs an active one.
            if (issue != null && downloadManager.isIssueDownloadActive(issue)) {
                Timber.d("Aborting download of issue %s", issueId);
                downloadManager.abortDownload(issue, true);
            }
        }
    }
}
