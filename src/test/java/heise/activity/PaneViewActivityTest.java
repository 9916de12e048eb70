package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.view.PaneView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: the pane view of the kiosk's free issue, opened from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PaneViewActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void freeIssueFromTheKioskShowsItsPanesAndOpensTheReader() {
        final MainActivity main = startMain();
        main.findViewById(R.id.kiosk_free_issue).findViewById(R.id.issue_cover).performClick();
        final PaneViewActivity paneView = AppHost.startNext(PaneViewActivity.class);
        final PaneView panes = paneView.findViewById(R.id.pane_view);
        waitFor("the panes", () -> panes.getAdapter() != null && panes.getChildCount() > 0);

        assertEquals(2, panes.getAdapter().getItemCount());
        assertEquals("Seite 1", text(paneView, R.id.info_page_number));
        assertEquals("Highlights", text(paneView, R.id.info_category));

        panes.getChildAt(0).performClick();
        final HtmlContentActivity reader = AppHost.startNext(HtmlContentActivity.class);
        assertEquals("2000", reader.getIntent().getStringExtra("containerId"));
    }

    static MainActivity startMain() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor("the app's initialization", () -> AppHost.app().isInitialized());
        final MainActivity main = AppHost.startNext(MainActivity.class);
        waitFor("the kiosk", () -> main.findViewById(R.id.kiosk_free_layout) != null
                && main.findViewById(R.id.kiosk_free_layout).getVisibility() == View.VISIBLE);
        return main;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
