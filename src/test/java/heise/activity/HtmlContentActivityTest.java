/*
 * Drives the HTML reader under Robolectric. openFreeIssue walks from the main screen through the
 * free issue's cover and first pane to a reader whose first page has loaded a file; the other
 * tests and GalleryActivityTest reuse its static helpers. Links are read from the loaded HTML with
 * link and passed to the WebView client with follow, which returns the intent the app started.
 * Each link kind is then checked by target class and extras. Further tests swipe pages and change
 * the font size, keep the search and bookmark readers in their own classes, and log in a
 * subscriber to play a video from a stream, a failed stream and a downloaded file.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import backend.Backend;

import com.google.android.material.textfield.TextInputLayout;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.derived.BookmarkHtmlContentActivity;
import heise.activity.derived.BookmarkPaneViewActivity;
import heise.activity.derived.SearchHtmlContentActivity;
import heise.activity.derived.SearchPdfContentActivity;
import heise.content.ContentManager;
import heise.content.URIUtils;
import heise.fragment.HtmlContentFragment;
import heise.model.json.Issue;
import heise.model.json.Video;
import heise.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webtrekk.android.sdk.Webtrekk;

/**
 * Job 8: reading the free issue's articles in the HTML reader, opened from the main screen, and its search and
 * bookmark variants; job 13: playing a subscriber's video.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlContentActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void swipesToTheEncryptedArticleAndChangesTheFontSize() throws Exception {
        final HtmlContentActivity reader = openFreeIssue();
        final ViewPager pager = reader.findViewById(R.id.html_content_pager);
        // The first article was loaded from a file URL, so its text is read straight from disk.
        assertTrue(Files.readString(loadedFile(webView(reader, 0)).toPath()).contains("Daten sicher sichern"));

        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        // The second page's fragment only appears after the swipe. Unlike the first page, its
        // content is checked through the data passed to loadDataWithBaseURL rather than through a
        // file URL.
        waitFor("the second article", () -> webView(reader, 1) != null
                && shadowOf(webView(reader, 1)).getLastLoadDataWithBaseURL() != null);
        final ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView(reader, 1)).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data, loaded.data.contains("<h1>Backup-Software im Test</h1>"));
        // trackedPages joins all page names the tracking SDK recorded into one string, so contains
        // matches any part of any name.
        assertTrue(trackedPages().contains("Backup-Software im Test"));

        shadowOf(reader).clickMenuItem(R.id.menu_font_size);
        waitFor("the font size dialog", () -> reader.getSupportFragmentManager().findFragmentByTag("font_size_dialog") != null);
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) reader.getSupportFragmentManager()
                .findFragmentByTag("font_size_dialog")).requireDialog();
        // Position 2 in the dialog's list must give a text zoom of 130, both on the open pages and
        // in the stored preference.
        dialog.getListView().performItemClick(null, 2, 2);
        // The visible page updates asynchronously. Page 0, the pager's kept neighbour, is then
        // checked without waiting.
        AppHost.waitFor("the font size", () -> webView(reader, 1).getSettings().getTextZoom() == 130);
        assertEquals(130, webView(reader, 0).getSettings().getTextZoom());
        assertEquals(130, Preferences.getInstance().getFontSize());
    }

    @Test
    public void followsTheArticlesLinks() throws Exception {
        final HtmlContentActivity reader = openFreeIssue();
        final WebView webView = webView(reader, 0);
        final String html = Files.readString(loadedFile(webView).toPath());

        // Each follow consumes the started intent, so the links are checked one at a time in this
        // order.
        final Intent gallery = follow(webView, link(html, "ctmagazin://gallery"));
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        final String[] pictures = gallery.getStringArrayExtra("pictures");
        assertEquals(2, pictures.length);
        // The picture URIs must point to files that exist on disk.
        assertTrue(new File(Uri.parse(pictures[1]).getPath()).isFile());
        assertEquals("Bandlaufwerk im Keller", gallery.getStringArrayExtra("captions")[1]);

        final Intent popup = follow(webView, link(html, "ctmagazin://popup"));
        assertEquals(PopupHtmlActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("2000", popup.getStringExtra("containerId"));
        assertEquals("kasten_000000002000.html", popup.getStringExtra("containerFile"));

        final Intent page = follow(webView, link(html, "ctmagazin://pdf"));
        assertEquals(PdfContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("2024-04", page.getStringExtra("issueId"));
        // Defaults to 0, so a missing page extra fails the check.
        assertEquals(3, page.getIntExtra("page", 0));

        final Intent asset = follow(webView, link(html, "ctmagazin://asset"));
        assertEquals(HtmlAssetActivity.class.getName(), asset.getComponent().getClassName());
        assertEquals("preference-help.html", asset.getStringExtra("asset"));

        // Plain web links are handed on as VIEW intents carrying the full URL.
        final Intent web = follow(webView, link(html, "https:"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/backup", web.getDataString());

        final Intent mail = follow(webView, link(html, "mailto:"));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("backup@magazine.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Datensicherung", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        final Intent phone = follow(webView, link(html, "tel:"));
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:+490000000001", phone.getDataString());

        // a container of the same issue is shown in this reader
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link(html, "ctmagazin://html")));
        // No activity is started for this link; the pager moves to the linked container's page
        // instead.
        AppHost.waitFor("the linked container", () -> ((ViewPager) reader.findViewById(R.id.html_content_pager)).getCurrentItem() == 1);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void theSearchAndBookmarkReadersKeepTheirOwnFlow() throws Exception {
        // The returned main screen is not used; only starting it matters before the search reader
        // is built.
        AppHost.startMain(null, null);
        // Built straight from createIntent with an issue id and a container id, without going
        // through the kiosk.
        final HtmlContentActivity search = Robolectric.buildActivity(SearchHtmlContentActivity.class,
                SearchHtmlContentActivity.createIntent(AppHost.app(), "2024-04", "2000")).setup().get();
        waitFor("the article", () -> webView(search, 0) != null && shadowOf(webView(search, 0)).getLastLoadedUrl() != null);
        final String html = Files.readString(loadedFile(webView(search, 0)).toPath());
        // From the search reader, the PDF link leads to the search flow's own PDF reader class.
        assertEquals(SearchPdfContentActivity.class.getName(),
                follow(webView(search, 0), link(html, "ctmagazin://pdf")).getComponent().getClassName());

        // an issue without token goes to the flow's own preview
        final HtmlContentActivity bookmark = Robolectric.buildActivity(BookmarkHtmlContentActivity.class,
                BookmarkHtmlContentActivity.createIntent(AppHost.app(), "2024-05", "1001")).setup().get();
        // The bookmark reader finishes itself instead of showing the article, and starts the
        // bookmark flow's pane view.
        waitFor("the hand-over", bookmark::isFinishing);
        assertEquals(BookmarkPaneViewActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsTheVideoOfASubscribersArticleAsStreamOrFromItsDownload() throws Exception {
        // The account is added before the main screen starts, so the login dialog that main shows
        // can accept it.
        Backend.addAccount("leser", "geheim", true);
        final MainActivity main = AppHost.startMain(null, null);
        waitFor("the login dialog", () -> main.getSupportFragmentManager().findFragmentByTag("login_dialog") != null);
        final AlertDialog login = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("login_dialog")).requireDialog();
        ((TextInputLayout) login.findViewById(R.id.login_username_container)).getEditText().setText("leser");
        ((TextInputLayout) login.findViewById(R.id.login_password_container)).getEditText().setText("geheim");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login counts as done once the issue carries a token, which the reader needs for this
        // subscriber's article.
        waitFor("the subscriber's issue", () -> AppHost.app().tryGetIssue("2024-05").hasToken());

        main.startActivity(HtmlContentActivity.createIntent(main, "2024-05", "1003"));
        final HtmlContentActivity reader = AppHost.startNext(HtmlContentActivity.class);
        // The reader opens at container 1003's position, which the test expects to be 3.
        waitFor("the article", () -> webView(reader, 3) != null && shadowOf(webView(reader, 3)).getLastLoadedUrl() != null);
        final WebView webView = webView(reader, 3);
        final String video = link(Files.readString(loadedFile(webView).toPath()), "ctmagazin://video");

        // without a connection the video's stream is not found
        final ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = cm.getActiveNetworkInfo();
        // Same trick as in the feedback test: null active network info makes the app see no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The client consumes the video link even when the lookup then ends in an error toast and
        // starts nothing.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video));
        waitFor("the error", () -> reader.getString(R.string.video_loading_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video));
        // The stream lookup is asynchronous. peek waits for the intent without consuming it, and
        // the next line takes it.
        waitFor("the player", () -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
        final Intent stream = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, stream.getAction());
        assertEquals("video/mp4", stream.getType());
        // The stream URL is the backend's base URL followed by a media file name.
        assertEquals(AppHost.BACKEND.getBaseUrl() + "media/video-2024-05-1_1_720.mp4", stream.getDataString());
        assertTrue(trackedPages().contains("Video"));

        // downloaded with the issue, the video plays from its file
        Preferences.getInstance().set(Preferences.KEY_DOWNLOAD_VIDEO, true);
        // With video download switched on, the highlighted issue's secondary button starts the
        // download. The test then waits until the video's file is found locally.
        main.findViewById(R.id.kiosk_highlight_buttons).findViewById(R.id.action_secondary_button).performClick();
        final Issue issue = AppHost.app().tryGetIssue("2024-05");
        final Video loaded = ContentManager.getInstance(AppHost.app()).getIssueMeta(issue).getVideo("1003");
        waitFor("the video's download", () -> ContentManager.getInstance(AppHost.app())
                .tryFindFile(URIUtils.getVideoFilename(issue, loaded)) != null);
        // This time the intent is read at once without waiting, since the video is found as a
        // local file.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video));
        final Intent file = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        // The local file is handed over as a content URI with a read grant, so another app can
        // open it.
        assertEquals("content", file.getData().getScheme());
        assertTrue(file.getData().getPath().endsWith(".mp4"));
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Main screen, the free issue's cover, its first pane: the reader with the first container
     * shown.
     */
    static HtmlContentActivity openFreeIssue() {
        final MainActivity main = AppHost.startMain(null, null);
        main.findViewById(R.id.kiosk_free_issue).findViewById(R.id.issue_cover).performClick();
        final PaneViewActivity paneView = AppHost.startNext(PaneViewActivity.class);
        final ViewGroup panes = paneView.findViewById(R.id.pane_view);
        // The panes are added asynchronously, so the test waits before tapping the first one.
        waitFor("the panes", () -> panes.getChildCount() > 0);
        panes.getChildAt(0).performClick();
        final HtmlContentActivity reader = AppHost.startNext(HtmlContentActivity.class);
        waitFor("the first article", () -> webView(reader, 0) != null
                && shadowOf(webView(reader, 0)).getLastLoadedUrl() != null);
        return reader;
    }

    /** The WebView of the reader's page at this position, or null while it has none. */
    static WebView webView(HtmlContentActivity reader, int position) {
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            // The default of -1 keeps a fragment without a position argument from matching
            // position 0.
            if (fragment instanceof HtmlContentFragment && fragment.getView() != null
                    && fragment.requireArguments().getInt("position", -1) == position) {
                return fragment.getView().findViewById(R.id.html_content_webview);
            }
        }
        return null;
    }

    static File loadedFile(WebView webView) {
        return new File(Uri.parse(shadowOf(webView).getLastLoadedUrl()).getPath());
    }

    /** The first link target in the page that starts with the prefix, as the WebView would hand it on. */
    static String link(String html, String prefix) {
        // The prefix is quoted so characters such as ":", "/" and "." match literally. The group
        // runs to the closing quote, so prefix "tel:" picks the whole tel: target.
        final Matcher m = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(html);
        assertTrue("no link " + prefix, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** Taps the link: the page's WebViewClient takes it; returns the activity the app started. */
    static Intent follow(WebView webView, String url) {
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        // Fails when the client lets the WebView load the URL itself instead of handling it.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        // getNextStartedActivity removes the intent from the queue, so a later follow cannot see
        // it again.
        final Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull("nothing started for " + url, intent);
        return intent;
    }

    /** A finger drag to the left over the whole pager, as a swipe to the next page. */
    static void swipeLeft(ViewPager pager) {
        // Ten drags of a tenth of the width each move one full page to the left; a width of 1080
        // gives ten steps of -108 px.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        // Settled once scrollX lands on a page boundary; Math.max keeps a zero width from dividing
        // by zero.
        waitFor("the swipe", () -> pager.getScrollX() % Math.max(1, pager.getWidth()) == 0);
    }

    static String trackedPages() {
        return Webtrekk.getInstance().getTrackedPages().toString();
    }
}
