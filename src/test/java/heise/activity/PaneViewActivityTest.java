/*
 * Tests the pane view, which shows an issue's articles as panes, and how it hands over to the
 * readers. An issue is opened from the kiosk's free issue cover or preview button, or from a
 * reader given an issue without a token. Each test waits for the panes before reading the
 * page-number and category texts or tapping a pane. Tapping a pane starts the HTML or PDF reader,
 * or, for an issue without a token, shows a snackbar whose action leads to buying. The last test
 * also covers an issue the app does not know.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.view.PaneView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 7: the pane view of the kiosk's free issue, opened from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PaneViewActivityTest {

    /**
     * Ids from the Material library's Snackbar layout. The snackbar is attached inside the
     * activity's view tree, so findViewById on the activity reaches it.
     */
    private static final int SNACKBAR_TEXT = com.google.android.material.R.id.snackbar_text;
    private static final int SNACKBAR_ACTION = com.google.android.material.R.id.snackbar_action;

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void freeIssueFromTheKioskShowsItsPanesAndOpensTheReader() {
        final MainActivity main = AppHost.startMain(null, null);
        // The cover, not the whole card, opens the pane view.
        main.findViewById(R.id.kiosk_free_issue).findViewById(R.id.issue_cover).performClick();
        final PaneViewActivity paneView = AppHost.startNext(PaneViewActivity.class);
        final PaneView panes = paneView.findViewById(R.id.pane_view);
        // The adapter and at least one laid-out child are both needed before getChildAt(0) below
        // can be tapped.
        waitFor("the panes", () -> panes.getAdapter() != null && panes.getChildCount() > 0);

        // The free issue has two articles, so two panes.
        assertEquals(2, panes.getAdapter().getItemCount());
        assertEquals("Seite 1", text(paneView, R.id.info_page_number));
        assertEquals("Highlights", text(paneView, R.id.info_category));

        panes.getChildAt(0).performClick();
        final HtmlContentActivity reader = AppHost.startNext(HtmlContentActivity.class);
        // The reader receives the first pane's container id as an extra.
        assertEquals("2000", reader.getIntent().getStringExtra("containerId"));

        // once the issue is read as PDF, a pane opens the PDF reader at its first page
        waitFor("the article", () -> HtmlContentActivityTest.webView(reader, 0) != null);
        // Switching the view mode starts the PDF reader. startNext consumes that start, so the
        // intent read after the pane tap is only the pane's.
        shadowOf(reader).clickMenuItem(R.id.menu_view_mode);
        AppHost.startNext(PdfContentActivity.class);
        panes.getChildAt(1).performClick();
        final Intent pdf = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(PdfContentActivity.class.getName(), pdf.getComponent().getClassName());
        // The second pane, at index 1, opens the PDF reader with page 2.
        assertEquals(2, pdf.getIntExtra("page", 0));
    }

    @Test
    public void theIssueReopensAtTheArticleLastRead() {
        final MainActivity main = AppHost.startMain(null, null);
        final View cover = main.findViewById(R.id.kiosk_free_issue).findViewById(R.id.issue_cover);
        cover.performClick();
        final PaneView panes = AppHost.startNext(PaneViewActivity.class).findViewById(R.id.pane_view);
        // More than one child, so the second pane exists to be tapped.
        waitFor("the panes", () -> panes.getChildCount() > 1);
        panes.getChildAt(1).performClick();
        // Built by hand rather than with startNext, so the controller can later take the reader
        // through pause, stop and destroy.
        final ActivityController<HtmlContentActivity> reader = Robolectric.buildActivity(HtmlContentActivity.class,
                shadowOf(AppHost.app()).getNextStartedActivity()).setup();
        waitFor("the article", () -> HtmlContentActivityTest.webView(reader.get(), 1) != null);
        // The reader goes through its whole shutdown before the cover is tapped again; the
        // reopened pane view is expected to start at the article read last.
        reader.pause().stop().destroy();

        cover.performClick();
        final PaneViewActivity again = AppHost.startNext(PaneViewActivity.class);
        // The second pane, read above, shows as Seite 2.
        waitFor("the pane last read", () -> "Seite 2".equals(text(again, R.id.info_page_number)));
        // Waits for scroll state 0, so the info texts are read once the pane view has stopped
        // moving onto that pane.
        waitFor("the centred pane", () -> ((PaneView) again.findViewById(R.id.pane_view)).getScrollState() == 0);
        assertEquals("Seite 2", text(again, R.id.info_page_number));
        assertEquals("Test | Backup", text(again, R.id.info_category));
    }

    @Test
    public void anIssueWithoutTokenIsAPreviewThatOffersTheIssueForSale() {
        final MainActivity main = AppHost.startMain(null, null);
        final TextView preview = main.findViewById(R.id.kiosk_highlight_buttons).findViewById(R.id.action_secondary_button);
        assertEquals("Vorschau", preview.getText().toString());
        preview.performClick();
        final PaneViewActivity paneView = AppHost.startNext(PaneViewActivity.class);
        final PaneView panes = paneView.findViewById(R.id.pane_view);
        waitFor("the panes", () -> panes.getChildCount() > 0);
        // The preview shows four panes, against two for the free issue.
        assertEquals(4, panes.getAdapter().getItemCount());
        // The buy item is visible because the issue has no token.
        assertTrue(((Toolbar) paneView.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_buy).isVisible());

        panes.getChildAt(0).performClick();
        // For a preview, tapping a pane shows the snackbar offer instead of opening a reader.
        waitFor("the offer", () -> paneView.findViewById(SNACKBAR_TEXT) != null);
        assertEquals(paneView.getString(R.string.pane_view_preview_message), text(paneView, SNACKBAR_TEXT));
        // Null proves the tap started no reader.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // The snackbar's action starts the activity for buying the issue.
        paneView.findViewById(SNACKBAR_ACTION).performClick();
        final Intent buy = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(BuyIssueActivity.class.getName(), buy.getComponent().getClassName());
    }

    @Test
    public void aReaderHandsAnIssueWithoutTokenToThePreviewAtItsArticle() {
        AppHost.startMain(null, null);
        // The reader is given an issue without a token and finishes itself, handing over to the
        // pane view.
        final HtmlContentActivity reader = Robolectric.buildActivity(HtmlContentActivity.class,
                HtmlContentActivity.createIntent(AppHost.app(), "2024-05", "1002")).setup().get();
        waitFor("the hand-over", reader::isFinishing);
        final PaneViewActivity paneView = AppHost.startNext(PaneViewActivity.class);
        // The pane view opens at the article the reader was given, shown as Seite 4.
        waitFor("the panes", () -> "Seite 4".equals(text(paneView, R.id.info_page_number)));
        assertEquals("Sicherheit | Netzwerk", text(paneView, R.id.info_category));
        waitFor("the offer", () -> paneView.findViewById(SNACKBAR_TEXT) != null);

        // an issue the app does not know
        final PaneViewActivity unknown = Robolectric.buildActivity(PaneViewActivity.class,
                PaneViewActivity.createIntent(AppHost.app(), "1999-01")).setup().get();
        // An unknown issue makes the pane view finish during setup and report the error in a
        // toast.
        assertTrue(unknown.isFinishing());
        assertEquals(unknown.getString(R.string.content_unknown_issue_error), ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
