/*
 * Opens the PDF reader on pages 1 and 2 of issue 2024-04, shares from its menu and checks the
 * chooser's plain-text intent. The subject names the issue, and the text gives the article's
 * heading followed by its share link below the backend's base URL. Frames are paused before each
 * test so spinning loading views do not keep running.
 */
package heise.utils;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.MainActivity;
import heise.activity.PdfContentActivity;
import heise.view.PdfLayoutView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Job 23: sharing a page's article from the PDF reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    @Rule
    public final AppHost host = new AppHost();

    private MainActivity main;

    /** Loading views spin for ever; their frames run only while the clock is advanced (waitFor). */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The text the chooser that the activity started last offers to share. */
    private static Intent shared(Activity activity) {
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing shared", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, which is checked for action
        // and type.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void aPageFromThePdfReader() {
        main = AppHost.startMain(null, null);
        final String base = AppHost.BACKEND.getBaseUrl();
        for (int page = 1; page <= 2; page++) {
            final ActivityController<PdfContentActivity> reader = Robolectric.buildActivity(PdfContentActivity.class,
                    PdfContentActivity.createIntent(main, "2024-04", page)).setup();
            final PdfContentActivity pdf = reader.get();
            final PdfLayoutView pdfView = pdf.findViewById(R.id.pdf_view);
            // Share is clicked only once the PDF is open and loading has ended.
            waitFor("the PDF", () -> pdfView.isPdfOpen() && !pdf.isLoading());
            shadowOf(pdf).clickMenuItem(R.id.menu_share);

            final Intent send = shared(pdf);
            assertEquals("Aus Magazin 4/2024: Daten sicher sichern", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(page == 1
                            // keyword and the small titles
                            ? "Backup: Die 3-2-1-Regel\n" + base + "share/2024-04/2000"
                            // no small titles: title and subtitle
                            : "Backup-Software im Test: Sechs Programme für Windows und Linux\n" + base + "share/2024-04/2001",
                    send.getStringExtra(Intent.EXTRA_TEXT));
            // Each reader is torn down before the next page's reader starts.
            reader.pause().stop().destroy();
        }
    }
}
