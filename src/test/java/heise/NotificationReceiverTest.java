/*
 * Starts issue downloads from the kiosk and cancels them through the action on the progress
 * notification, the way a user would from the notification shade. Downloads.Gate is awaited until
 * the given number of downloads have reached it and is opened only afterwards, so the notification
 * can be read while they are still running; Downloads.Recorder collects their completion events.
 * Each test keeps the same order: cancel while the gate is shut, await the completions, then open
 * the gate.
 */
package heise;

import static heise.AppHost.startMain;
import static heise.AppHost.waitFor;
import static heise.content.Downloads.issueDir;
import static heise.content.Downloads.openIssueMenu;
import static heise.content.Downloads.progressNotification;
import static heise.content.Downloads.statusIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.view.View;
import android.widget.Button;

import backend.Backend;

import de.heise.ct.magazin.R;

import heise.activity.MainActivity;
import heise.content.DownloadManager;
import heise.content.Downloads;
import heise.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Job 6: the download notification's cancel action, a broadcast to NotificationReceiver, aborts
 * the downloads it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void cancelsTheDownloadFromItsNotification() throws PendingIntent.CanceledException {
        final MainActivity main = startMain(null, null);
        final View freeCover = main.findViewById(R.id.kiosk_free_issue);
        // Recorder and Gate are created before the click, so both see the download from its start.
        final Downloads.Recorder recorder = new Downloads.Recorder();
        final Downloads.Gate gate = new Downloads.Gate();
        openIssueMenu(freeCover).findViewById(R.id.issue_info_download).performClick();
        // Blocks until one download has reached the gate, so the progress notification exists
        // before it is read.
        gate.awaitReached(1);

        final Notification.Action cancel = progressNotification().actions[0];
        assertEquals("Abbrechen", cancel.title.toString());
        // send() delivers the action's PendingIntent, as the system does when the user taps the
        // action.
        cancel.actionIntent.send();
        recorder.awaitCompleted(1);
        // Opening the gate releases the held download thread; a thread left blocked would make
        // AppHost.after time out while it waits for background work to end.
        gate.open();

        assertFalse(recorder.completed.get(0).isSuccess());
        assertFalse(DownloadManager.getInstance(main).isIssueDownloadActive(AppHost.app().getIssue("2024-04")));
        assertNull(progressNotification());
        waitFor("the download icon", () -> statusIcon(freeCover) == R.drawable.ic_cover_download);
        // Cancelling leaves neither the html nor the pdf folder of the issue behind.
        assertFalse(new File(issueDir("2024-04"), "html").exists());
        assertFalse(new File(issueDir("2024-04"), "pdf").exists());
        // a download the user started does not count as the automatic download's issue
        assertEquals("", Preferences.getInstance(main).getAutomaticLastIssue());
    }

    @Test
    public void cancelsEveryDownloadTheNotificationLists() throws PendingIntent.CanceledException {
        // Registered before startMain, because the app logs in with these credentials during its
        // start.
        Backend.addAccount("leser", "geheim", false, "2024-05");
        final MainActivity main = startMain("leser", "geheim");
        final Button load = main.findViewById(R.id.kiosk_highlight_buttons).findViewById(R.id.action_secondary_button);
        waitFor("the load button", () -> "Laden".contentEquals(load.getText()));
        final Downloads.Recorder recorder = new Downloads.Recorder();
        final Downloads.Gate gate = new Downloads.Gate();
        load.performClick();
        openIssueMenu(main.findViewById(R.id.kiosk_free_issue)).findViewById(R.id.issue_info_download).performClick();
        // Two downloads must reach the gate, the highlight's and the free issue's; the
        // notification then names both in its title.
        gate.awaitReached(2);

        final Notification note = progressNotification();
        assertEquals("2 Ausgaben werden geladen", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // One cancel action covers every download the notification lists.
        note.actions[0].actionIntent.send();
        recorder.awaitCompleted(2);
        gate.open();

        assertTrue(recorder.completed.stream().noneMatch(event -> event.isSuccess()));
        assertFalse(DownloadManager.getInstance(main).isAnyDownloadActive());
        assertNull(progressNotification());
        // The highlight's button goes back to Laden once its download has gone.
        waitFor("the load button", () -> "Laden".contentEquals(load.getText()));
    }
}
