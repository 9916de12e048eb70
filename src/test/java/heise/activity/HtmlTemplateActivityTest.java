/*
 * Tests for the screen that loads a content page and shows it inside a bundled HTML template in a
 * WebView. Each test starts the app through the AppHost rule and opens the page in one of two
 * ways: by clicking the kiosk's promotion card, or by building the activity from its own intent.
 * It then blocks in loaded() until the page has either arrived or failed. The HTML checks read the
 * shadow WebView's last loadDataWithBaseURL call, so they test the string handed to the WebView,
 * not anything drawn.
 */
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
import heise.view.HeiseLoadingView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlTemplateActivityTest {

    /**
     * JUnit applies this rule around every test method, so each test runs with a fresh AppHost
     * set-up and tear-down.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Job 18: the kiosk's promotion card opens its content page, with the promotion's title, and
     * shows the page's title and HTML inside the bundled template; its links open outside the app.
     */
    @Test
    public void promotionCardShowsItsContentPageInTheTemplate() {
        // The click only starts the next activity. startNext yields the HtmlTemplateActivity it
        // started, and loaded() waits because the page content arrives later.
        AppHost.startMain().findViewById(R.id.kiosk_promotion_card).performClick();
        final HtmlTemplateActivity page = loaded(AppHost.startNext(HtmlTemplateActivity.class));
        // The action bar title comes from the promotion card, while page_title holds the title of
        // the fetched page, so the two texts differ.
        assertEquals("Jetzt abonnieren", page.getSupportActionBar().getTitle());
        assertEquals("Das Abo", ((TextView) page.findViewById(R.id.page_title)).getText().toString());
        final WebView webview = page.findViewById(R.id.template_webview);
        // The shadow keeps only the last loadDataWithBaseURL call, so these checks cover the final
        // HTML. A null here would mean the WebView never got data.
        final ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webview).getLastLoadDataWithBaseURL();
        assertEquals("https://www.publisher.example", loaded.baseUrl);
        assertEquals("text/html", loaded.mimeType);
        assertTrue(loaded.data, loaded.data.contains("<article><h1>Das Abo</h1>"));
        assertTrue(loaded.data, loaded.data.contains("sobald sie erscheint.</p></article>"));
        // The template wraps the page's article fragment, so the whole document starts with the
        // doctype and ends with the closing html tag.
        assertTrue(loaded.data, loaded.data.startsWith("<!DOCTYPE html>") && loaded.data.endsWith("</html>"));

        // Calling the client directly imitates a tap on a link. True means the WebView does not
        // navigate itself; the activity instead starts an ACTION_VIEW intent for the same URL,
        // checked below.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "https://www.publisher.example/news/2"));
        final Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.publisher.example/news/2", link.getDataString());
    }

    /**
     * Job 18: a page the server doesn't have shows the loading error, without a retry.
     */
    @Test
    public void unknownPageShowsTheError() {
        AppHost.startMain();
        // The path is built on the backend's base URL, so the request reaches the backend and
        // fails there rather than on the network.
        final String url = AppHost.BACKEND.getBaseUrl() + "online/content/gibt-es-nicht";
        // The activity is built directly from createIntent instead of from a card; startMain runs
        // first so the app has started before the page is created.
        final HtmlTemplateActivity page = loaded(Robolectric.buildActivity(HtmlTemplateActivity.class,
                HtmlTemplateActivity.createIntent(AppHost.app(), "Abo", url)).setup().get());
        assertEquals(page.getString(R.string.loading_error), ((TextView) page.findViewById(R.id.loading_error_text)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_error).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.loading_retry_button).getVisibility());
        // Null means loadDataWithBaseURL was never called, so a failed page leaves the template
        // unloaded.
        assertEquals(null, shadowOf((WebView) page.findViewById(R.id.template_webview)).getLastLoadDataWithBaseURL());
    }

    /** Waits until the page has loaded or failed. */
    private static HtmlTemplateActivity loaded(HtmlTemplateActivity page) {
        final HeiseLoadingView loading = page.findViewById(R.id.template_loading_view);
        // The second condition lets the wait end on failure too, whatever isLoading reports at
        // that point.
        waitFor("the page", () -> !loading.isLoading() || page.findViewById(R.id.loading_error).getVisibility() == View.VISIBLE);
        return page;
    }
}
