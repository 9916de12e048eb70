package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import de.heise.ct.magazin.R;

import heise.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/**
 * Job 12: the box of the free issue's first article in its own screen, opened from its popup link.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupHtmlActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void showsTheBoxWithItsTitleAndCaption() throws Exception {
        final HtmlContentActivity reader = HtmlContentActivityTest.openFreeIssue();
        final WebView article = HtmlContentActivityTest.webView(reader, 0);
        final String html = Files.readString(HtmlContentActivityTest.loadedFile(article).toPath());
        // follow turns the link into the intent the reader would start, and the popup is built
        // straight from that intent.
        final Intent intent = HtmlContentActivityTest.follow(article, HtmlContentActivityTest.link(html, "ctmagazin://popup"));
        final PopupHtmlActivity popup = Robolectric.buildActivity(PopupHtmlActivity.class, intent).setup().get();
        // After setup the WebView may not exist yet, or may not have loaded anything yet, so both
        // conditions are polled.
        waitFor("the box", () -> popup.findViewById(R.id.html_content_webview) != null
                && shadowOf((WebView) popup.findViewById(R.id.html_content_webview)).getLastLoadedUrl() != null);

        final WebView box = popup.findViewById(R.id.html_content_webview);
        // loadedFile gives the file behind the box WebView's last load, so the assertions read the
        // markup the screen shows.
        final String boxHtml = Files.readString(HtmlContentActivityTest.loadedFile(box).toPath());
        assertTrue(boxHtml, boxHtml.contains("<h2>Die Kopie außer Haus</h2>"));
        assertEquals("Die Kopie außer Haus", popup.getSupportActionBar().getTitle());
        final TextView caption = popup.findViewById(R.id.html_content_caption);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("Kasten", caption.getText().toString());
        assertTrue(HtmlContentActivityTest.trackedPages().contains("Die Kopie außer Haus"));
    }
}
