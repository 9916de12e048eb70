/*
 * Checks the picture gallery reached through the first free article's gallery link. The test
 * reuses HtmlContentActivityTest's helpers to open the reader, read the loaded HTML, follow the
 * link and capture the started intent, then builds the gallery from that intent. It waits until
 * the current page's fragment has a view and checks the title, the "n von m" counter and the
 * caption. It then swipes to the second picture and taps it twice, to hide and then show the
 * action bar and caption.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.fragment.GalleryFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/**
 * Job 11: the image gallery of the free issue's first article, opened from its gallery link.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void swipesThroughThePicturesAndTapTogglesFullscreen() throws Exception {
        final HtmlContentActivity reader = HtmlContentActivityTest.openFreeIssue();
        final WebView webView = HtmlContentActivityTest.webView(reader, 0);
        final String html = Files.readString(HtmlContentActivityTest.loadedFile(webView).toPath());
        final Intent intent = HtmlContentActivityTest.follow(webView, HtmlContentActivityTest.link(html, "ctmagazin://gallery"));
        final GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // Gallery pages are fragments that the ViewPager creates later, so the picture view exists
        // only after the clock has run.
        waitFor("the gallery", () -> picture(gallery) != null);

        assertEquals("Sicherungsmedien", text(gallery, R.id.gallery_toolbar_title));
        assertEquals("1 von 2", text(gallery, R.id.gallery_picture_indicator));
        assertEquals("Externe Platte am USB-Port", text(gallery, R.id.gallery_caption));

        HtmlContentActivityTest.swipeLeft(gallery.findViewById(R.id.gallery_pager));
        assertEquals("2 von 2", text(gallery, R.id.gallery_picture_indicator));
        assertEquals("Bandlaufwerk im Keller", text(gallery, R.id.gallery_caption));
        // The swipe must record a tracked page whose name contains the second picture's file name.
        assertTrue(HtmlContentActivityTest.trackedPages().contains("bild_band.jpg"));

        tap(picture(gallery));
        assertFalse(gallery.getSupportActionBar().isShowing());
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_caption).getVisibility());

        tap(picture(gallery));
        assertTrue(gallery.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_caption).getVisibility());
    }

    /** The picture view of the gallery's current page. */
    private static View picture(GalleryActivity gallery) {
        // The pager keeps neighbouring pages alive in the fragment manager, so the first
        // GalleryFragment found may not be the visible one. Matching its "index" argument against
        // the current item picks the right page.
        final int current = ((ViewPager) gallery.findViewById(R.id.gallery_pager)).getCurrentItem();
        for (Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GalleryFragment && fragment.getView() != null
                    && fragment.requireArguments().getInt("index") == current) {
                return fragment.getView().findViewById(R.id.gallery_image);
            }
        }
        // Null while the current page has no view yet; the waitFor above polls on exactly this.
        return null;
    }

    private static void tap(View view) {
        final long time = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, form a short tap rather than a drag or a
        // long press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Uses waitFor with a condition that is already true, only to let the tap's queued
        // handling run before the caller checks the bars.
        AppHost.waitFor("the tap", () -> true);
    }

    private static String text(GalleryActivity gallery, int id) {
        return ((TextView) gallery.findViewById(id)).getText().toString();
    }
}
