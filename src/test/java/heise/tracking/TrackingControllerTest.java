/*
 * Opens the gallery on a picture of issue 2024-04 and checks that the tracker records one page
 * view with the expected name and content group. It then unchecks tracking in PreferenceActivity
 * and checks that a second gallery records nothing. The gallery intent is built from loaded data:
 * the issue list and the issue's metadata come through ContentManager, and their results are
 * caught as EventBus events.
 */
package heise.tracking;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.GalleryActivity;
import heise.activity.PreferenceActivity;
import heise.content.ContentManager;
import heise.content.ContentManagerTest;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.utils.Event;
import heise.view.preferences.CheckboxPreferenceItem;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import webtrekk.android.sdk.Webtrekk;

/**
 * Usage tracking (job 25): a screen's page view reaches the tracking service, and nothing does once
 * the user switched tracking off in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingControllerTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void galleryPictureIsTrackedUntilTrackingIsSwitchedOffInTheSettings() {
        final Intent gallery = galleryIntent();
        final Webtrekk webtrekk = Webtrekk.getInstance();

        Robolectric.buildActivity(GalleryActivity.class, gallery).setup();
        // The page view is recorded after setup, so the list is polled.
        waitFor("the picture's page view", () -> !webtrekk.getTrackedPages().isEmpty());
        final Webtrekk.TrackedPage page = webtrekk.getTrackedPages().get(0);
        assertEquals("mi.Android.Heft.Magazin 4/2024: Daten sicher sichern.Test.Backup.HTML.h2001-2001.Bild"
                + ".tabelle_backup.png.Seite_2", page.name);
        assertEquals("Bild", page.params.get("cg9"));

        final ActivityController<PreferenceActivity> settings =
                Robolectric.buildActivity(PreferenceActivity.class, PreferenceActivity.createIntent(AppHost.app())).setup();
        final CheckboxPreferenceItem tracking = settings.get().findViewById(R.id.preference_tracking);
        assertTrue(tracking.isChecked());
        tracking.performClick();
        // The opt-out is asserted only after the settings screen has been paused and stopped.
        settings.pause().stop();
        assertTrue(webtrekk.hasOptOut());

        // Cleared so that any page view seen from now on must come from the second gallery.
        webtrekk.clearTrackedPages();
        Robolectric.buildActivity(GalleryActivity.class, gallery).setup();
        // Waiting for initialization gives the second gallery the same chance to track as the
        // first; the list must still be empty.
        waitFor("the initialized gallery", () -> AppHost.app().isInitialized());
        assertEquals(List.of(), webtrekk.getTrackedPages());
    }

    /**
     * The gallery of the free issue's second article, as its HTML page opens it.
     */
    private static Intent galleryIntent() {
        final ContentManagerTest.Received received = new ContentManagerTest.Received();
        // Registered before the loads so both events are caught; unregistered once the metadata
        // has arrived.
        EventBus.getDefault().register(received);
        final ContentManager contentManager = ContentManager.getInstance(AppHost.app());
        contentManager.loadIssues(false);
        final Issue issue = received.next(Event.OnIssuesLoaded.class).getValue().stream()
                .filter(i -> i.getId().equals("2024-04")).findFirst().orElseThrow();
        contentManager.loadIssueMeta(issue);
        final IssueMeta meta = received.next(Event.OnIssueMetaLoaded.class).getValue();
        EventBus.getDefault().unregister(received);

        final Container container = meta.getContainer("2001");
        // The picture lies in the html folder of container 2001 inside the issue's files.
        final File picture = new File(contentManager.tryFindFile("issue_2024-04"), "html/2001/tabelle_backup.png");
        return GalleryActivity.createIntent(AppHost.app(), List.of(Uri.fromFile(picture).toString()),
                List.of("Testergebnisse"), 0, container.getTitle(), issue, container, meta.getArticles("2001").get(0));
    }
}
