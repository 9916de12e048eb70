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

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Job 18: an online content page shows its title and its HTML inside the bundled template;
     * its links open outside the app.
     */
    @Test
    public void showsAContentPageInTheTemplate() {
        final HtmlTemplateActivity page = open("News", AppHost.BACKEND.getBaseUrl() + "online/content/n1");
        assertEquals("News", page.getSupportActionBar().getTitle());
        assertEquals("Neue Version bringt schnellere Updates", ((TextView) page.findViewById(R.id.page_title)).getText().toString());
        final WebView webview = page.findViewById(R.id.template_webview);
        final ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webview).getLastLoadDataWithBaseURL();
        assertEquals("https://www.publisher.example", loaded.baseUrl);
        assertEquals("text/html", loaded.mimeType);
        assertTrue(loaded.data, loaded.data.contains("<article><h1>Neue Version bringt schnellere Updates</h1>"));
        assertTrue(loaded.data, loaded.data.contains("Die neue Version steht ab sofort bereit.</p></article>"));
        assertTrue(loaded.data, loaded.data.startsWith("<!DOCTYPE html>") && loaded.data.endsWith("</html>"));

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
        final HtmlTemplateActivity page = open("News", AppHost.BACKEND.getBaseUrl() + "online/content/gibt-es-nicht");
        assertEquals(page.getString(R.string.loading_error), ((TextView) page.findViewById(R.id.loading_error_text)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_error).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.loading_retry_button).getVisibility());
        assertEquals(null, shadowOf((WebView) page.findViewById(R.id.template_webview)).getLastLoadDataWithBaseURL());
    }

    /** The page as the app opens it: once the app is initialized, by its createIntent. */
    private static HtmlTemplateActivity open(String title, String url) {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor("the app's initialization", () -> AppHost.app().isInitialized());
        final HtmlTemplateActivity page = Robolectric.buildActivity(HtmlTemplateActivity.class,
                HtmlTemplateActivity.createIntent(AppHost.app(), title, url)).setup().get();
        final HeiseLoadingView loading = page.findViewById(R.id.template_loading_view);
        waitFor("the page", () -> !loading.isLoading() || page.findViewById(R.id.loading_error).getVisibility() == View.VISIBLE);
        return page;
    }
}
