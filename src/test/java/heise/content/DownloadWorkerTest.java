/*
 * Tests the automatic download, which runs as WorkManager unique work and is turned on or off in
 * the settings screen. Before each test, WorkManager's static state is cleared so this test's
 * application gets a fresh instance. workStates reads the states of the unique work. After a run
 * the work goes back to ENQUEUED, as periodic work does, and it becomes CANCELLED once the setting
 * is turned off. Downloads.Gate and IssueListCounter hook into EventBus to hold the worker and
 * count issue reloads.
 */
package heise.content;

import static heise.AppHost.startMain;
import static heise.AppHost.waitFor;
import static heise.content.Downloads.issueDir;
import static heise.content.Downloads.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import backend.Backend;

import com.google.android.material.textfield.TextInputLayout;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.MainActivity;
import heise.activity.PreferenceActivity;
import heise.fragment.KioskFragment;
import heise.utils.Event;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 6: the automatic download. HeiseApplication.updateAutomaticDownloadScheduler enqueues the
 * DownloadWorker with WorkManager (the app's on-demand configuration) only with automatic download
 * on and an account; the worker downloads the newest issue for a subscriber.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

    /**
     * The unique work name used to look up the worker's states.
     */
    private static final String WORK = "automatic_download";

    @Rule
    public final AppHost host = new AppHost();

    /**
     * WorkManager keeps its instance in static fields, bound to the application of the test that
     * created it; this test's application gets its own on first use, as in a new process.
     */
    @Before
    public void newProcessForWorkManager() throws ReflectiveOperationException {
        // Clears any delegate first, then nulls the cached default instance through reflection, so
        // the next WorkManager.getInstance builds a new one.
        WorkManagerImpl.setDelegate(null);
        final Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void downloadsTheNewestIssueOnceAutomaticDownloadIsOnForAnAccount() {
        // A subscriber account with no issues of its own listed.
        Backend.addAccount("abo", "geheim", true);
        final MainActivity main = startMain(null, null);
        // On first start the login dialog is shown; it is kept here to log in after the setting is
        // on.
        final AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();

        toggleAutomaticDownload(main);
        // With no account yet, turning the setting on enqueues no work.
        assertTrue(workStates().isEmpty());

        ((TextInputLayout) login.findViewById(R.id.login_username_container)).getEditText().setText("abo");
        ((TextInputLayout) login.findViewById(R.id.login_password_container)).getEditText().setText("geheim");
        // With the setting already on, logging in is enough to start the automatic download.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the automatic download", () -> new File(issueDir("2024-05"), "pdf/heft_2024-05.pdf").isFile());
        // A single ENQUEUED entry means one unique work, which went back to waiting after its run.
        waitFor("the worker's end", () -> workStates().equals(List.of(WorkInfo.State.ENQUEUED)));

        assertTrue(new File(issueDir("2024-05"), "html/1003/000000001003.html").isFile());
        final Notification finished = notifications().getNotification("finish",
                AppHost.app().getIssue("2024-05").hashCode());
        assertEquals("Download abgeschlossen", finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the newest issue is downloaded; 2024-04 gets no pdf.
        assertFalse(new File(issueDir("2024-04"), "pdf").exists());

        toggleAutomaticDownload(main);
        // Turning the setting off cancels the unique work.
        assertEquals(List.of(WorkInfo.State.CANCELLED), workStates());
    }

    @Test
    public void downloadsNothingForAnAccountThatIsNoSubscriber() {
        Backend.addAccount("leser", "geheim", false, "2024-05");
        final MainActivity main = startMain("leser", "geheim");
        // Counts the issue-list requests made so far, so the worker's own request can be seen
        // afterwards.
        final long before = issuesRequests();

        toggleAutomaticDownload(main);
        // A new issue-list request proves the worker ran, even though it downloads nothing.
        waitFor("the worker's issue list", () -> issuesRequests() > before);
        waitFor("the worker's end", () -> workStates().equals(List.of(WorkInfo.State.ENQUEUED)));

        assertFalse(issueDir("2024-05").exists());
        assertTrue(Backend.getRequests().stream().noneMatch(request -> request.contains("metadata")));
        // A non-subscriber run posts no notification of any kind.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void endsWithItsDownloadAlsoWhenTheIssuesWereReloadedMeanwhile() {
        Backend.addAccount("abo", "geheim", true);
        final MainActivity main = startMain("abo", "geheim");
        // The gate is registered before the toggle so the worker's thread is held once the
        // metadata is known.
        final Downloads.Gate gate = new Downloads.Gate();
        toggleAutomaticDownload(main);
        gate.awaitReached(1);

        // pull to refresh on the kiosk loads the issues again
        final IssueListCounter reloads = new IssueListCounter();
        ((KioskFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).onRefresh();
        waitFor("the reloaded issues", () -> reloads.count.get() > 0);
        // The worker is released only after the reload, so it has to finish with a reloaded issue
        // list.
        gate.open();

        waitFor("the automatic download", () -> new File(issueDir("2024-05"), "pdf/heft_2024-05.pdf").isFile());
        waitFor("the worker's end", () -> workStates().equals(List.of(WorkInfo.State.ENQUEUED)));
    }

    /** Ticks the setting in the settings screen, which updates the scheduler when it pauses. */
    private static void toggleAutomaticDownload(MainActivity main) {
        // setup() brings the settings screen up to resumed, so the preference view can be clicked.
        final ActivityController<PreferenceActivity> settings =
                Robolectric.buildActivity(PreferenceActivity.class, PreferenceActivity.createIntent(main)).setup();
        settings.get().findViewById(R.id.preference_automatic_download).performClick();
        // Pausing is the step that updates the scheduler; stop and destroy then take the screen
        // down.
        settings.pause().stop().destroy();
    }

    private static List<WorkInfo.State> workStates() {
        try {
            // get() blocks until WorkManager answers, and the list keeps one state per work.
            return WorkManager.getInstance(AppHost.app()).getWorkInfosForUniqueWork(WORK).get()
                    .stream().map(WorkInfo::getState).toList();
        } catch (InterruptedException | ExecutionException e) {
            // The checked exceptions are wrapped so that the helper can be used inside waitFor
            // lambdas.
            throw new AssertionError(e);
        }
    }

    private static long issuesRequests() {
        // Counts the logged Backend requests that begin with the issue-list POST path.
        return Backend.getRequests().stream().filter(request -> request.startsWith("POST /zsdb/4/issues")).count();
    }

    /** Counts the issue lists loaded after it registered (it is told after the worker). */
    public static class IssueListCounter {
        /**
         * Atomic because the event may be posted from a thread other than the one that reads the
         * count.
         */
        final AtomicInteger count = new AtomicInteger();

        IssueListCounter() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(Event.OnIssuesLoaded event) {
            count.incrementAndGet();
        }
    }
}
