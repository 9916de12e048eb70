/*
 * Robolectric tests drive the PDF reader the way a user reaches it: HtmlContentActivityTest opens
 * the free issue in the HTML reader, its view-mode menu item starts PdfContentActivity, and
 * AppHost.startNext picks up that started screen. The first test opens the three-page document,
 * turns a page by tapping the right edge, toggles the app bar and checks the page handed back on
 * Back. The second test cuts the network and then retries. It then overwrites the downloaded PDF
 * with bytes that do not open and expects a refusal. All synthetic touches go through tap, which
 * advances the main looper so a single tap is confirmed.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.content.ContentManager;
import heise.content.URIUtils;
import heise.view.PdfLayoutView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Job 9: the free issue's pages in the PDF reader, opened from the HTML reader's view mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfContentActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void opensTheProtectedPdfTurnsPagesAndTogglesTheAppBar() {
        final PdfContentActivity reader = openPdfReader();
        final PdfLayoutView pdfView = reader.findViewById(R.id.pdf_view);
        // The PDF is not open yet when startNext returns, so waitFor advances the clock until it
        // is.
        waitFor("the PDF", pdfView::isPdfOpen);
        // Three pages give the indexes 0 to 2; tracked names count from 1, so index 0 is tracked
        // as ".PDF.Seite_1".
        assertEquals(3, pdfView.getDocument().GetPageCount());
        assertTrue(HtmlContentActivityTest.trackedPages().contains(".PDF.Seite_1"));

        // A tap 5 px inside the right edge at mid height turns from index 0 to index 1, which is
        // tracked as ".PDF.Seite_2".
        tap(pdfView, pdfView.getWidth() - 5, pdfView.getHeight() / 2);
        waitFor("the second page", () -> pdfView.getCurrentPage() == 1);
        assertTrue(HtmlContentActivityTest.trackedPages().contains(".PDF.Seite_2"));

        // the app bar hides by itself; taps in the middle toggle it; Back first brings it back
        final AppBarLayout appBar = reader.findViewById(R.id.appbar);
        // Five seconds of main-looper time let the bar hide by itself; a hidden bar ends with its
        // bottom at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, appBar.getBottom());
        tap(pdfView, pdfView.getWidth() / 2, pdfView.getHeight() / 2);
        waitFor("the app bar", () -> appBar.getTop() == 0);
        tap(pdfView, pdfView.getWidth() / 2, pdfView.getHeight() / 2);
        waitFor("the hidden app bar", () -> appBar.getBottom() == 0);
        // With the bar hidden, the first Back only shows the bar again and leaves the reader open.
        reader.onBackPressed();
        waitFor("the app bar again", () -> appBar.getTop() == 0);
        assertFalse(reader.isFinishing());

        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // The reader is still on index 1 and hands back 2 in the extra "page".
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals(2, shadowOf(reader).getResultIntent().getIntExtra("page", 0));
    }

    @Test
    public void showsAnErrorWithoutConnectionAndRefusesABrokenPdf() throws Exception {
        final ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so that it can be restored before the retry.
        final NetworkInfo wifi = cm.getActiveNetworkInfo();
        final HtmlContentActivity html = HtmlContentActivityTest.openFreeIssue();
        // With no active network, the reader started by the next view-mode click fails to load and
        // shows its error text and retry button.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(html).clickMenuItem(R.id.menu_view_mode);
        final PdfContentActivity offline = AppHost.startNext(PdfContentActivity.class);
        final View retry = offline.findViewById(R.id.loading_retry_button);
        waitFor("the error", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(offline.getString(R.string.pdfcontent_loading_error),
                ((TextView) offline.findViewById(R.id.loading_error_text)).getText().toString());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        // With the network restored, the retry loads the PDF in the same reader.
        retry.performClick();
        final PdfLayoutView pdfView = offline.findViewById(R.id.pdf_view);
        waitFor("the PDF", pdfView::isPdfOpen);

        // a PDF on disk that no longer opens: the reader says so and closes
        final File pdf = ContentManager.getInstance(AppHost.app())
                .tryFindFile(URIUtils.getPdfFilename(AppHost.app().tryGetIssue("2024-04")));
        // The file keeps its place on disk, so the next reader finds it but cannot open the broken
        // content.
        Files.write(pdf.toPath(), "%PDF-1.4 broken".getBytes());
        shadowOf(html).clickMenuItem(R.id.menu_view_mode);
        final PdfContentActivity broken = AppHost.startNext(PdfContentActivity.class);
        waitFor("the refusal", broken::isFinishing);
        // The refusal toast is the open-error string formatted with -2, and the reader finishes.
        assertEquals(broken.getString(R.string.pdfcontent_open_error, -2), ShadowToast.getTextOfLatestToast());
    }

    /** Main screen, the free issue's first pane, the HTML reader, then its view mode: the PDF reader. */
    static PdfContentActivity openPdfReader() {
        final HtmlContentActivity html = HtmlContentActivityTest.openFreeIssue();
        shadowOf(html).clickMenuItem(R.id.menu_view_mode);
        return AppHost.startNext(PdfContentActivity.class);
    }

    static void tap(View view, float x, float y) {
        // Both events share one down time and the up follows 50 ms later, well short of a long
        // press, so the pair reads as a tap at (x, y).
        final long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // a single tap is confirmed once the double-tap time has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
