/*
 * Drives the table of contents through a full round trip from each reader. The reader's toc menu
 * item starts TocActivity and a row is tapped. The result intent is then handed back to the reader
 * with receiveResult, and the reader starts a new instance of itself aimed at the chosen article.
 * The HTML reader gets its target as a containerId string extra and the PDF reader as an int page
 * extra. Rows are found by the TocArticle each child carries as its tag, so every lookup depends
 * on TocActivity tagging its article rows that way.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.model.json.TocArticle;
import heise.view.PdfLayoutView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10: jumping to an article through the table of contents, from the HTML reader (by container)
 * and from the PDF reader (by page).
 */
@RunWith(RobolectricTestRunner.class)
public class TocActivityTest {

    /**
     * JUnit applies a rule only through a public field, so this one wraps every test below.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void fromTheHtmlReaderOpensTheTappedArticle() {
        final HtmlContentActivity reader = HtmlContentActivityTest.openFreeIssue();
        shadowOf(reader).clickMenuItem(R.id.menu_toc);
        // The contents arrive after the screen starts, so rows are polled for with waitFor before
        // any row is looked up.
        final TocActivity toc = AppHost.startNext(TocActivity.class);
        waitFor("the contents", () -> row(toc, "Backup-Software im Test") != null);
        // The first child of toc_layout is a section heading and not an article row, which is why
        // row() checks the tag's type instead of treating every child as an article.
        assertEquals("Praxis", ((TextView) ((ViewGroup) toc.findViewById(R.id.toc_layout)).getChildAt(0)).getText().toString());
        // the article being read is marked
        assertTrue(row(toc, "Daten sicher sichern").getBackground() instanceof ColorDrawable);

        // Tapping a row finishes the screen at once; the tapped title belongs to container 2001,
        // which the result carries.
        row(toc, "Backup-Software im Test").performClick();
        assertTrue(toc.isFinishing());
        assertEquals("2001", shadowOf(toc).getResultIntent().getStringExtra("containerId"));

        // Robolectric does not deliver activity results on its own, so the result is passed to the
        // reader by hand; the reader answers by starting a fresh HtmlContentActivity.
        shadowOf(reader).receiveResult(toc.getIntent(), shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        final HtmlContentActivity jumped = AppHost.startNext(HtmlContentActivity.class);
        // The pager gets its adapter only once the issue is loaded; container 2001 sits at index
        // 1, so current item 1 shows the jump landed on the tapped article.
        waitFor("the article", () -> ((ViewPager) jumped.findViewById(R.id.html_content_pager)).getAdapter() != null);
        assertEquals(1, ((ViewPager) jumped.findViewById(R.id.html_content_pager)).getCurrentItem());
    }

    @Test
    public void fromThePdfReaderOpensTheTappedArticlesPage() {
        final PdfContentActivity reader = PdfContentActivityTest.openPdfReader();
        // The contents are opened only after the document is open in the view.
        waitFor("the PDF", () -> ((PdfLayoutView) reader.findViewById(R.id.pdf_view)).isPdfOpen());
        shadowOf(reader).clickMenuItem(R.id.menu_toc);
        final TocActivity toc = AppHost.startNext(TocActivity.class);
        waitFor("the contents", () -> row(toc, "Backup-Software im Test") != null);

        row(toc, "Backup-Software im Test").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(toc).getResultCode());
        // The page extra is 1-based: the article starts on page 2, and the default 0 would show
        // only if the extra were missing.
        assertEquals(2, shadowOf(toc).getResultIntent().getIntExtra("page", 0));

        shadowOf(reader).receiveResult(toc.getIntent(), shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        final PdfContentActivity jumped = AppHost.startNext(PdfContentActivity.class);
        final PdfLayoutView pdfView = jumped.findViewById(R.id.pdf_view);
        // getCurrentPage is 0-based, so page extra 2 lands on index 1, while the tracked page name
        // uses the 1-based number 2.
        waitFor("the page", () -> pdfView.isPdfOpen() && pdfView.getCurrentPage() == 1);
        assertTrue(HtmlContentActivityTest.trackedPages().contains(".PDF.Seite_2"));
    }

    @Test
    public void fromAnIssueLinkWithoutArticleJumpsWithinTheHtmlReader() {
        AppHost.startMain(null, null);
        // The link names an issue but no container, so the reader's starting intent carries no
        // containerId.
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ctmagazin://html?issueid=2024-04"));
        final HtmlContentActivity reader = Robolectric.buildActivity(HtmlContentActivity.class,
                link.setClass(AppHost.app(), HtmlContentActivity.class)).setup().get();
        // A web view at index 0 means the first article has been rendered.
        waitFor("the first article", () -> HtmlContentActivityTest.webView(reader, 0) != null);
        shadowOf(reader).clickMenuItem(R.id.menu_toc);
        final TocActivity toc = AppHost.startNext(TocActivity.class);
        waitFor("the contents", () -> row(toc, "Backup-Software im Test") != null);
        // Even with no container in the link, the first article is the one marked as being read.
        assertTrue(row(toc, "Daten sicher sichern").getBackground() instanceof ColorDrawable);

        row(toc, "Backup-Software im Test").performClick();
        // The result travels the same way as from a reader opened inside the app, and the new
        // reader's intent ends up with container 2001.
        shadowOf(reader).receiveResult(toc.getIntent(), shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        final HtmlContentActivity jumped = AppHost.startNext(HtmlContentActivity.class);
        assertEquals("2001", jumped.getIntent().getStringExtra("containerId"));
    }

    /** The contents row of the article with this title, or null. */
    private static View row(TocActivity toc, String title) {
        final ViewGroup layout = toc.findViewById(R.id.toc_layout);
        // Scans the children in order and returns the first one whose tag is a TocArticle with
        // exactly this title; untagged children such as headings are skipped, and null lets
        // waitFor keep polling until the row exists.
        for (int i = 0; i < layout.getChildCount(); i++) {
            final Object tag = layout.getChildAt(i).getTag();
            if (tag instanceof TocArticle && title.equals(((TocArticle) tag).getTitle())) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }
}
