/*
 * Checks that links in the app's own scheme reach the right screen and what each screen does with
 * the link's query parameters. link() builds an ACTION_VIEW intent in the BROWSABLE category.
 * start() first asserts which activity the package manager resolves that intent to through the
 * manifest, then launches exactly that component with the link. Some tests start the main screen
 * first and one does not, so a cold start through a link is covered as well.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.view.PdfLayoutView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 24: links with the app's scheme open the HTML reader, the PDF reader and the help pages
 * through the manifest's view-intent filters.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewIntentTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void anArticleLinkOpensTheHtmlReaderAtItsContainerOnAColdStart() {
        // The main screen is not started here, so the reader must set off the app's initialization
        // itself; the test waits for it before looking at the pager.
        final Intent link = link("html?issueid=2024-04&containerid=2001");
        final HtmlContentActivity reader = start(link, HtmlContentActivity.class);
        waitFor("the app's initialization", () -> AppHost.app().isInitialized());
        final ViewPager pager = reader.findViewById(R.id.html_content_pager);
        waitFor("the article", () -> pager.getAdapter() != null);
        // Container 2001 is the second container of issue 2024-04, so the pager opens at index 1,
        // and the action-bar title joins the issue name with the article title.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Magazin 4/2024: Daten sicher sichern", reader.getSupportActionBar().getTitle());
    }

    @Test
    public void aPageLinkOpensThePdfReaderAtItsPage() {
        AppHost.startMain(null, null);
        final PdfContentActivity reader = start(link("pdf?issueid=2024-04&pageid=3"), PdfContentActivity.class);
        final PdfLayoutView pdfView = reader.findViewById(R.id.pdf_view);
        // pageid is 1-based and getCurrentPage is 0-based, so pageid 3 is shown at index 2.
        waitFor("the page", () -> pdfView.isPdfOpen() && pdfView.getCurrentPage() == 2);
    }

    @Test
    public void aHelpLinkOpensTheBundledPageAndAPathOutOfTheAssetsIsRefused() {
        final HtmlAssetActivity help = start(link("asset?file=terms.html&title=Nutzungsbedingungen"), HtmlAssetActivity.class);
        assertEquals("Nutzungsbedingungen", help.getSupportActionBar().getTitle());
        // The file parameter is loaded from the bundled assets directory, and the title parameter
        // becomes the action-bar title.
        assertEquals("file:///android_asset/terms.html",
                shadowOf((WebView) help.findViewById(R.id.asset_webview)).getLastLoadedUrl());

        // A file value that climbs out of the assets with ".." is refused: the activity finishes
        // and nothing is ever loaded into its web view.
        final HtmlAssetActivity refused = start(link("asset?file=../../databases/x&title=x"), HtmlAssetActivity.class);
        assertTrue(refused.isFinishing());
        assertNull(shadowOf((WebView) refused.findViewById(R.id.asset_webview)).getLastLoadedUrl());
    }

    @Test
    public void aLinkToAnUnknownIssueSaysSoAndCloses() {
        AppHost.startMain(null, null);
        // An issue id missing from the issue list makes both readers show the same unknown-issue
        // message and finish.
        final HtmlContentActivity html = start(link("html?issueid=1999-01&containerid=1"), HtmlContentActivity.class);
        assertTrue(html.isFinishing());
        assertEquals(html.getString(R.string.content_unknown_issue_error), ShadowToast.getTextOfLatestToast());

        // Resetting ensures the next assertion reads the PDF reader's toast and not the one the
        // HTML reader left behind.
        ShadowToast.reset();
        final PdfContentActivity pdf = start(link("pdf?issueid=1999-01&pageid=1"), PdfContentActivity.class);
        assertTrue(pdf.isFinishing());
        assertEquals(pdf.getString(R.string.content_unknown_issue_error), ShadowToast.getTextOfLatestToast());
    }

    private static Intent link(String rest) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(AppHost.app().getString(R.string.app_hviap_scheme) + "://" + rest));
        // An intent matches a filter only if the filter declares all of the intent's categories,
        // so only filters that accept BROWSABLE links resolve here.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    /** The activity the system picks for the link through the manifest, started with it. */
    private static <T extends Activity> T start(Intent link, Class<T> expected) {
        // Comparing the resolved class name catches a link that the manifest routes to the wrong
        // activity.
        final ResolveInfo info = AppHost.app().getPackageManager().resolveActivity(link, 0);
        assertEquals(expected.getName(), info.activityInfo.name);
        // The link is copied and given the resolved component, so the activity starts with the
        // link's data and category unchanged.
        return Robolectric.buildActivity(expected, new Intent(link)
                .setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
    }
}
