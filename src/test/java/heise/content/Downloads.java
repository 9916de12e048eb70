/*
 * Shared steps for the download tests. The static helpers open an issue menu by tapping a cover's
 * title, read dialog texts and the cover's status icon, and locate an issue's folder and its
 * notifications. Recorder collects the download events as they are posted. Gate blocks download
 * threads on a latch until the test opens it. Both subscribe to EventBus in their constructors, so
 * a test creates them before it starts a download.
 */
package heise.content;

import static heise.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.utils.Event;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Steps the download tests share: the issue menu, the cover's status icon, the files and
 * notifications, and two event listeners.
 */
public final class Downloads {

    private Downloads() {
    }

    /** A tap on the cover's title opens the issue menu. */
    public static Dialog openIssueMenu(View cover) {
        // Remembers the latest dialog so the wait ends only when a new one is showing, not on a
        // menu that was already open.
        final Dialog before = ShadowDialog.getLatestDialog();
        cover.findViewById(R.id.issue_title).performClick();
        waitFor("the issue menu", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The drawable resource at the end of the cover's title, or 0. */
    public static int statusIcon(View cover) {
        final TextView title = cover.findViewById(R.id.issue_title);
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 2 is
        // the icon after the title; Robolectric reports which resource it was made from.
        return title.getCompoundDrawables()[2] == null ? 0
                : shadowOf(title.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    public static File issueDir(String issueId) {
        // Uses the first external files folder, for example issue_2024-04 for the issue "2024-04".
        return new File(AppHost.app().getExternalFilesDirs(null)[0], "issue_" + issueId);
    }

    public static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static Notification progressNotification() {
        // Null when no progress notification is showing.
        return notifications().getNotification("progress", 0);
    }

    /** The download events as they are posted, with the progress notification at each step. */
    public static class Recorder {
        /**
         * Copy-on-write lists, because download threads add to them while the test thread reads
         * them.
         */
        public final List<Float> progress = new CopyOnWriteArrayList<>();
        public final List<Notification> notes = new CopyOnWriteArrayList<>();
        public final List<Event.OnProgressCompleted> completed = new CopyOnWriteArrayList<>();
        public final List<Event.OnIssueDeleted> deleted = new CopyOnWriteArrayList<>();

        public Recorder() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(Event.OnProgressOngoing event) {
            progress.add(event.getPercent());
            // Stores the progress notification as it is when the event arrives.
            notes.add(progressNotification());
        }

        @Subscribe
        public void onEvent(Event.OnProgressCompleted event) {
            completed.add(event);
        }

        @Subscribe
        public void onEvent(Event.OnIssueDeleted event) {
            deleted.add(event);
        }

        public void awaitCompleted(int count) {
            // Uses at least rather than exactly, so events that arrive later do not break the
            // wait.
            waitFor("the end of download " + count, () -> completed.size() >= count);
        }
    }

    /**
     * Holds each download's background thread at its first progress step once the metadata is
     * known (before any file is requested), so the test sees the downloads while they run, until
     * it is opened.
     */
    public static class Gate {
        private final AtomicInteger reached = new AtomicInteger();
        private final CountDownLatch release = new CountDownLatch(1);

        public Gate() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(Event.OnProgressOngoing event) throws InterruptedException {
            // Blocks only on background threads, since holding the main looper would stall the
            // test. It stops blocking once the latch is open, and it waits until the issue's
            // metadata is cached.
            if (Looper.myLooper() != Looper.getMainLooper() && release.getCount() > 0
                    && ContentManager.getInstance(AppHost.app()).isIssueMetaCached(event.getIssue())) {
                // Counted before blocking so that awaitReached can see the held thread.
                reached.incrementAndGet();
                // The subscriber runs on the posting thread here, so the download thread itself
                // waits until open.
                release.await();
            }
        }

        public void awaitReached(int downloads) {
            waitFor(downloads + " running downloads", () -> reached.get() >= downloads);
        }

        public void open() {
            // A single latch: opening it releases every held thread, and later downloads are no
            // longer held.
            release.countDown();
        }
    }
}
