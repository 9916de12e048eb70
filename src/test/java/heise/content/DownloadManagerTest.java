/*
 * Tests downloading issues by hand from the main screen. Each test starts MainActivity through
 * startMain, finds a kiosk cover or the highlight's buttons, and clicks through the issue menu or
 * the action buttons. It then checks the posted events, the files under issueDir, the
 * notifications and the cover's status icon. Downloads.Recorder and Downloads.Gate register on
 * EventBus when they are constructed, so they are created before the click that starts a download.
 * The fake Backend gets its accounts and preferences before startMain, because the start reads
 * them.
 */
package heise.content;

import static heise.AppHost.startMain;
import static heise.AppHost.waitFor;
import static heise.content.Downloads.issueDir;
import static heise.content.Downloads.notifications;
import static heise.content.Downloads.openIssueMenu;
import static heise.content.Downloads.progressNotification;
import static heise.content.Downloads.statusIcon;
import static heise.content.Downloads.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import backend.Backend;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.NotificationReceiver;
import heise.activity.MainActivity;
import heise.activity.PaneViewActivity;
import heise.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Job 6 (and the download part of job 13): downloading an issue from the main screen, with its
 * progress, notification and completion, cancelling it, deleting it, and the rules the downloads
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void downloadsTheFreeIssueFromItsKioskCoverWithProgressAndNotification() {
        // With no account, the only issue this test can download is the free one on the kiosk
        // cover, which later checks call 2024-04.
        final MainActivity main = startMain(null, null);
        final View freeCover = main.findViewById(R.id.kiosk_free_issue);
        // Waiting for the download icon first makes sure the cover shows its loaded state before
        // the menu is read, so "Nicht geladen" is not checked too early.
        waitFor("the cover's state", () -> statusIcon(freeCover) == R.drawable.ic_cover_download);
        // The recorder must exist before the click below, or it would miss the first progress
        // event that the test expects to be 0.
        final Downloads.Recorder recorder = new Downloads.Recorder();

        Dialog dialog = openIssueMenu(freeCover);
        assertEquals("Nicht geladen", text(dialog, R.id.issue_info_state));
        dialog.findViewById(R.id.issue_info_download).performClick();
        // Any completed event counts here, successful or not; the success check comes later.
        recorder.awaitCompleted(1);

        // progress from 0 upwards, each step shown in the ongoing notification with its cancel action
        assertEquals(0f, recorder.progress.get(0), 0f);
        // The steps only need to be non-decreasing: 0, 0.2, 0.2, 0.7 passes, but 0.3 followed by
        // 0.2 fails.
        for (int i = 1; i < recorder.progress.size(); i++) {
            assertTrue(recorder.progress.get(i) >= recorder.progress.get(i - 1));
        }
        // The last recorded step only has to pass 0.5, not reach the end.
        assertTrue(recorder.progress.get(recorder.progress.size() - 1) > 0.5f);
        // Each note is the progress notification as it stood when its progress event arrived.
        for (Notification note : recorder.notes) {
            assertEquals("downloads_channel", note.getChannelId());
            assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals("Abbrechen", note.actions[0].title.toString());
            // The cancel action's PendingIntent is unwrapped with Robolectric to check that it
            // goes to NotificationReceiver.
            assertEquals(NotificationReceiver.class.getName(),
                    shadowOf(note.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        }
        final Notification last = recorder.notes.get(recorder.notes.size() - 1);
        // The notification counts progress out of 100, so its last value must be above half of
        // that.
        assertEquals(100, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(last.extras.getInt(Notification.EXTRA_PROGRESS) > 50);

        // completion: the files on external storage, the finished notification, the done icon
        assertTrue(recorder.completed.get(0).isSuccess());
        // The issue's HTML pages, PDF, pane view image, thumbnail and metadata must all be on disk
        // after a successful download.
        for (String name : new String[]{"html/2000/000000002000.html", "html/2001/000000002001.html",
                "pdf/heft_2024-04.pdf", "paneview/2000.jpg", "thumbnails/001.jpg", "metadata.json"}) {
            assertTrue(name, new File(issueDir("2024-04"), name).isFile());
        }
        // The ongoing notification (tag "progress", id 0) is removed once the download ends.
        assertNull(progressNotification());
        // The finish notification is keyed by the issue's hashCode, so each issue has its own.
        final Notification finished = notifications().getNotification("finish",
                AppHost.app().getIssue("2024-04").hashCode());
        assertEquals("Download abgeschlossen", finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last intent of the saved stack is the activity that opens on top, here
        // PaneViewActivity.
        final Intent[] targets = shadowOf(finished.contentIntent).getSavedIntents();
        assertEquals(PaneViewActivity.class.getName(), targets[targets.length - 1].getComponent().getClassName());
        waitFor("the done icon", () -> statusIcon(freeCover) == R.drawable.ic_cover_done);

        // A menu opened after completion shows the new state and no longer offers the download
        // button.
        dialog = openIssueMenu(freeCover);
        assertEquals("Vollständig geladen", text(dialog, R.id.issue_info_state));
        assertEquals(View.GONE, dialog.findViewById(R.id.issue_info_download).getVisibility());
    }

    @Test
    public void theActionButtonsShowCancelWhileLoadingAndCancelTheDownload() {
        // A non-subscriber account that owns 2024-05 gets a highlight with "Lesen" and "Laden"
        // buttons.
        Backend.addAccount("leser", "geheim", false, "2024-05");
        final MainActivity main = startMain("leser", "geheim");
        final View buttons = main.findViewById(R.id.kiosk_highlight_buttons);
        final Button primary = buttons.findViewById(R.id.action_primary_button);
        final Button secondary = buttons.findViewById(R.id.action_secondary_button);
        waitFor("the load button", () -> "Laden".contentEquals(secondary.getText()));
        assertEquals("Lesen", primary.getText().toString());
        final Downloads.Recorder recorder = new Downloads.Recorder();
        // The gate holds the download's background thread after the metadata is known, so the
        // running state can be checked.
        final Downloads.Gate gate = new Downloads.Gate();

        secondary.performClick();
        // Waits until exactly one download thread is parked in the gate.
        gate.awaitReached(1);
        assertEquals("Abbrechen", secondary.getText().toString());
        assertNotNull(progressNotification());
        // The click lands while the thread is still held. The cancel therefore takes effect before
        // any issue file is requested, and opening the gate lets the thread see it.
        secondary.performClick();
        gate.open();

        recorder.awaitCompleted(1);
        // A cancelled download still posts a completed event, marked as not successful.
        assertFalse(recorder.completed.get(0).isSuccess());
        waitFor("the load button", () -> "Laden".contentEquals(secondary.getText()));
        assertFalse(DownloadManager.getInstance(main).isIssueDownloadActive(AppHost.app().getIssue("2024-05")));
        assertNull(progressNotification());
        // No partial pdf or html folders stay after the cancel.
        assertFalse(new File(issueDir("2024-05"), "pdf").exists());
        assertFalse(new File(issueDir("2024-05"), "html").exists());

        // a new download runs to the end: "read" and the issue menu; no video without the setting
        secondary.performClick();
        recorder.awaitCompleted(2);
        assertTrue(recorder.completed.get(1).isSuccess());
        waitFor("the menu button", () -> "Menü".contentEquals(secondary.getText()));
        assertEquals("Lesen", primary.getText().toString());
        assertTrue(new File(issueDir("2024-05"), "html/1002/000000001002.html").isFile());
        assertTrue(new File(issueDir("2024-05"), "pdf/heft_2024-05.pdf").isFile());
        assertFalse(new File(issueDir("2024-05"), "video").exists());
        // No request under /media/ is made, because downloading videos is off by default.
        assertTrue(Backend.getRequests().stream().noneMatch(r -> r.contains("/media/")));
    }

    @Test
    public void downloadsTheVideosWhenTheVideoSettingIsOn() {
        Backend.addAccount("leser", "geheim", false, "2024-05");
        // The video setting is set before startMain so the download reads it from the start.
        Preferences.getInstance(AppHost.app()).set(Preferences.KEY_DOWNLOAD_VIDEO, true);
        final MainActivity main = startMain("leser", "geheim");
        final Button secondary = main.findViewById(R.id.kiosk_highlight_buttons)
                .findViewById(R.id.action_secondary_button);
        waitFor("the load button", () -> "Laden".contentEquals(secondary.getText()));
        final Downloads.Recorder recorder = new Downloads.Recorder();

        secondary.performClick();
        recorder.awaitCompleted(1);

        assertTrue(recorder.completed.get(0).isSuccess());
        final File[] videos = new File(issueDir("2024-05"), "video").listFiles();
        // Exactly one video file is stored.
        assertEquals(1, videos.length);
        assertEquals(4096, videos[0].length()); // the 720p file, as the default quality asks
        assertTrue(new File(issueDir("2024-05"), "pdf/heft_2024-05.pdf").isFile());
        waitFor("the menu button", () -> "Menü".contentEquals(secondary.getText()));
    }

    @Test
    public void aMenuOpenedDuringTheDownloadShowsItsStateAndItsLateCancelKeepsTheIssue() {
        final MainActivity main = startMain(null, null);
        final View freeCover = main.findViewById(R.id.kiosk_free_issue);
        final Downloads.Recorder recorder = new Downloads.Recorder();
        final Downloads.Gate gate = new Downloads.Gate();
        // This first menu only starts the download; a second menu is opened while the gate holds
        // the thread.
        openIssueMenu(freeCover).findViewById(R.id.issue_info_download).performClick();
        gate.awaitReached(1);

        final Dialog dialog = openIssueMenu(freeCover);
        // The state reads 0 % because the thread is held at its first progress step.
        assertEquals("Wird geladen (0 %)", text(dialog, R.id.issue_info_state));
        assertEquals("Abbrechen", text(dialog, R.id.issue_info_download));
        // Deleting is disabled while the download runs.
        assertFalse(dialog.findViewById(R.id.issue_info_delete).isEnabled());
        gate.open();
        recorder.awaitCompleted(1);
        waitFor("the done icon", () -> statusIcon(freeCover) == R.drawable.ic_cover_done);

        // the menu still offers cancel for the finished download
        dialog.findViewById(R.id.issue_info_download).performClick();
        // Clicking the stale cancel button only closes the dialog; the finished issue and its done
        // icon stay.
        waitFor("the menu's end", () -> !dialog.isShowing());
        assertTrue(new File(issueDir("2024-04"), "pdf/heft_2024-04.pdf").isFile());
        assertEquals(R.drawable.ic_cover_done, statusIcon(freeCover));
    }

    @Test
    public void deletesOneIssueFromItsMenu() {
        final MainActivity main = startMain(null, null);
        final View freeCover = main.findViewById(R.id.kiosk_free_issue);
        final Downloads.Recorder recorder = new Downloads.Recorder();
        openIssueMenu(freeCover).findViewById(R.id.issue_info_download).performClick();
        recorder.awaitCompleted(1);

        // Deleting asks for confirmation first.
        openIssueMenu(freeCover).findViewById(R.id.issue_info_delete).performClick();
        // The wait checks that the latest dialog is an AlertDialog whose positive button reads
        // "Löschen", so the issue menu itself is not mistaken for the confirmation.
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null
                && "Löschen".contentEquals(((AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The deletion is observed through the recorder's OnIssueDeleted event.
        waitFor("the deletion", () -> !recorder.deleted.isEmpty());
        assertEquals("2024-04", recorder.deleted.get(0).getIssue().getId());
        // The whole issue folder is removed, not just some of its files.
        assertFalse(issueDir("2024-04").exists());
        waitFor("the download icon", () -> statusIcon(freeCover) == R.drawable.ic_cover_download);
        assertEquals("Nicht geladen", text(openIssueMenu(freeCover), R.id.issue_info_state));
    }

    @Test
    public void offersNoDownloadWithoutTokenOrConnection() {
        final MainActivity main = startMain(null, null);
        final Button primary = main.findViewById(R.id.kiosk_highlight_buttons)
                .findViewById(R.id.action_primary_button);
        final Button secondary = main.findViewById(R.id.kiosk_highlight_buttons)
                .findViewById(R.id.action_secondary_button);
        // Without an account the highlight offers buying and a preview, but no download.
        waitFor("the highlight's buttons", () -> "Kaufen".contentEquals(primary.getText()));
        assertEquals("Vorschau", secondary.getText().toString());

        final ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        final View freeCover = main.findViewById(R.id.kiosk_free_issue);
        openIssueMenu(freeCover).findViewById(R.id.issue_info_download).performClick();
        // Idling the main looper lets the toast be posted before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Keine Internetverbindung", ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadManager.getInstance(main).isIssueDownloadActive(AppHost.app().getIssue("2024-04")));
        assertNull(progressNotification());
        // The connection check runs before any network request, so not even the metadata is
        // fetched.
        assertTrue(Backend.getRequests().stream().noneMatch(r -> r.contains("metadata")));
    }

    @Test
    public void endsTheDownloadWithAToastWhenTheStorageIsFull() {
        final MainActivity main = startMain(null, null);
        final View freeCover = main.findViewById(R.id.kiosk_free_issue);
        final Downloads.Recorder recorder = new Downloads.Recorder();
        // The external files folder reports 100 free and available blocks out of 100,000, so the
        // download cannot find enough space.
        ShadowStatFs.registerStats(AppHost.app().getExternalFilesDirs(null)[0], 100_000, 100, 100);

        openIssueMenu(freeCover).findViewById(R.id.issue_info_download).performClick();
        recorder.awaitCompleted(1);

        // Running out of space ends the download as a failure, not a cancel.
        assertFalse(recorder.completed.get(0).isSuccess());
        waitFor("the toast", () -> "Nicht genügend Speicherplatz".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DownloadManager.getInstance(main).isIssueDownloadActive(AppHost.app().getIssue("2024-04")));
        assertNull(progressNotification());
        final Notification finished = notifications().getNotification("finish",
                AppHost.app().getIssue("2024-04").hashCode());
        assertEquals("Download fehlgeschlagen", finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The failed download leaves no issue folder behind.
        assertFalse(issueDir("2024-04").exists());
        assertEquals(R.drawable.ic_cover_download, statusIcon(freeCover));
    }
}
