/*
 * Tests the screen that shows a bundled HTML asset in a WebView. One test goes from the main
 * drawer to settings to the help menu item and reads the asset's href targets in file order. It
 * hands each target to the WebView's client as a tap would, checking the mail intent, that a tel
 * link without any handler is still consumed, and that the terms link opens a second asset screen.
 * The other test builds the screen from an asset link whose file climbs out with "..", and expects
 * it to finish without loading anything.
 */
package heise.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.navigation.NavigationView;
import com.google.common.io.ByteStreams;

import de.heise.ct.magazin.R;

import heise.AppHost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlAssetActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Job 19: the settings' help shows the bundled help page; its mail link writes to the address
     * with the subject, and its terms link opens that bundled page in a new screen.
     */
    @Test
    public void helpPageWithItsLinks() throws IOException {
        final MainActivity main = AppHost.startMain();
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        // startNext builds the activity that the previous screen just started.
        final PreferenceActivity settings = AppHost.startNext(PreferenceActivity.class);
        shadowOf(settings).clickMenuItem(R.id.menu_help);
        final HtmlAssetActivity help = AppHost.startNext(HtmlAssetActivity.class);
        assertEquals("Hilfe", help.getSupportActionBar().getTitle());
        final WebView webview = help.findViewById(R.id.asset_webview);
        assertEquals("file:///android_asset/preference-help.html", shadowOf(webview).getLastLoadedUrl());

        final List<String> links = links(help, "preference-help.html");
        // The help page has exactly two links, mail first and terms second; the indexes below rely
        // on that order.
        assertEquals(2, links.size());
        final WebViewClient client = shadowOf(webview).getWebViewClient();
        // True means the client handled the URL itself instead of letting the WebView navigate to
        // it.
        assertTrue(client.shouldOverrideUrlLoading(webview, links.get(0)));
        final Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[] {"app@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Frage zur App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // a phone number on a device without a dialer leaves the page open
        shadowOf(help.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webview, "tel:+490000000000"));
        shadowOf(help.getApplication()).checkActivities(false);

        assertTrue(client.shouldOverrideUrlLoading(webview, links.get(1)));
        final HtmlAssetActivity terms = AppHost.startNext(HtmlAssetActivity.class);
        assertEquals("Nutzungsbedingungen", terms.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.asset_webview)).getLastLoadedUrl());
        // Opening the asset proves terms.html is really bundled; open throws IOException
        // otherwise, failing the test.
        terms.getAssets().open("terms.html").close();
    }

    /**
     * Job 19: an asset link that climbs out of the assets closes the screen without loading it.
     */
    @Test
    public void pathOutOfTheAssetsCloses() {
        final HtmlAssetActivity page = Robolectric.buildActivity(HtmlAssetActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("ctmagazin://asset?file=..%2Fdatabases%2Fhmapp-db&title=X"))).setup().get();
        assertTrue(page.isFinishing());
        // Null means no URL was ever loaded into the WebView.
        assertEquals(null, shadowOf((WebView) page.findViewById(R.id.asset_webview)).getLastLoadedUrl());
    }

    /** The links of a bundled page, in their order. */
    private static List<String> links(HtmlAssetActivity activity, String asset) throws IOException {
        final String html;
        try (InputStream in = activity.getAssets().open(asset)) {
            html = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
        final List<String> links = new ArrayList<>();
        // A plain regex over double-quoted href attributes; single-quoted or unquoted ones are not
        // found.
        final Matcher matcher = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (matcher.find()) {
            // HTML writes & inside attribute values as &amp;. Unescaping gives the URL the WebView
            // would pass on, so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
            links.add(matcher.group(1).replace("&amp;", "&"));
        }
        return links;
    }
}
