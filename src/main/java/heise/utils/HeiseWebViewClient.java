/*
 * Decides, for each URL the WebView is about to load, whether a WebViewCallback handles it
 * instead. The scheme picks the callback method. Links of the app's own scheme go on to
 * onAppLinkClick, which picks by host, reads query parameters and fills missing ids from the issue
 * and container given at construction. A return of true keeps the WebView from loading the URL;
 * only file links return false after the callback is told. The callback must be set first, since
 * without one every link is left to the WebView.
 */
package heise.utils;

import android.content.Context;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import de.heise.ct.magazin.R;

import heise.model.json.Container;
import heise.model.json.Issue;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Hands the link clicks of a WebView to its {@link WebViewCallback}.
 * <ul>
 * <li>{@code http://…}, {@code https://…}: external link</li>
 * <li>{@code mailto:a@b.example?subject=S}: mail; {@code tel:0123}: phone</li>
 * <li>{@code file:…}: internal link, which the WebView then follows itself</li>
 * <li>the app's own scheme ({@code R.string.app_hviap_scheme}, the one of the view intents), by host:
 * <ul>
 * <li>{@code asset?file=F&title=T}: bundled asset page F</li>
 * <li>{@code html?issueid=I&containerid=C}: container C of issue I in the HTML reader</li>
 * <li>{@code pdf?issueid=I&pageid=P}: page P of issue I in the PDF reader</li>
 * <li>{@code gallery?image=A&image=B&caption=CA&caption=CB&start=N&title=T}: images (files of
 * the container folder or URLs), captions in the same order, start index (default 0)</li>
 * <li>{@code popup?file=F&containerid=C&title=T&caption=X}: file F of container C as popup</li>
 * <li>{@code video?containerid=C&sequence=S&title=T}: the issue's video of container C (and
 * sequence S, if given)</li>
 * <li>{@code audio?file=F}: audio file of the container folder, or URL</li>
 * </ul></li>
 * <li>any other scheme: another app ({@code onExternalClientLinkClick})</li>
 * </ul>
 * A missing issueid means the issue given to the constructor; a missing containerid of popup and
 * video links means its container.
 */
public class HeiseWebViewClient extends WebViewClient {

    private static final String HOST_ASSET = "asset";
    private static final String HOST_HTML = "html";
    private static final String HOST_PDF = "pdf";
    private static final String HOST_GALLERY = "gallery";
    private static final String HOST_POPUP = "popup";
    private static final String HOST_VIDEO = "video";
    private static final String HOST_AUDIO = "audio";

    /**
     * Lowercased with Locale.ROOT, like the parsed scheme, so the comparison depends on neither
     * the device locale nor the letter case of the link.
     */
    private final String appScheme;
    private final Issue issue;
    private final Container container;
    private WebViewCallback callback;

    public interface WebViewCallback {

        void onExternalLinkClick(String url);

        void onInternalLinkClick(String path);

        void onExternalClientLinkClick(String url);

        void onMailToLinkClick(String mailTo, String subject);

        void onGalleryLinkClick(List<String> images, List<String> captions, int startIndex, String title);

        void onDialLinkClick(String number);

        void onAudioLinkClick(String file);

        void onPageLinkClick(String issueId, int page);

        void onPopupHtmlLinkClick(String containerFile, String containerId, String title, String caption, String url);

        void onVideoLinkClick(String sequence, String containerId, String title);

        void onContainerLinkClick(String containerId, String issueId);

        void onAssetLinkClick(String asset, String title);
    }

    /**
     * Issue and container may be null (asset pages); links then carry their ids themselves.
     */
    public HeiseWebViewClient(Context context, Issue issue, Container container) {
        this.appScheme = context.getString(R.string.app_hviap_scheme).toLowerCase(Locale.ROOT);
        this.issue = issue;
        this.container = container;
    }

    public void setWebViewCallback(WebViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload and the string-based one share the same dispatch.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (callback == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        // A URL without a scheme gives an empty string here and ends in the default branch.
        String scheme = Strings.nullToEmpty(uri.getScheme()).toLowerCase(Locale.ROOT);
        switch (scheme) {
            case "http":
            case "https":
                callback.onExternalLinkClick(url);
                return true;
            case "mailto":
                MailTo mailTo = MailTo.parse(url);
                callback.onMailToLinkClick(mailTo.getTo(), mailTo.getSubject());
                return true;
            case "tel":
                // For tel:0123 the scheme-specific part is 0123.
                callback.onDialLinkClick(uri.getSchemeSpecificPart());
                return true;
            case "file":
                callback.onInternalLinkClick(uri.getPath());
                return false;
            default:
                if (scheme.equals(appScheme)) {
                    onAppLinkClick(uri);
                } else {
                    callback.onExternalClientLinkClick(url);
                }
                // This also returns true for app links with an unknown host, which are only
                // logged.
                return true;
        }
    }

    private void onAppLinkClick(Uri uri) {
        String issueId = Strings.isNullOrEmpty(uri.getQueryParameter("issueid")) && issue != null
                ? issue.getId() : uri.getQueryParameter("issueid");
        // The container follows the same rule; html links read containerid directly instead.
        String containerId = Strings.isNullOrEmpty(uri.getQueryParameter("containerid")) && container != null
                ? container.getId() : uri.getQueryParameter("containerid");
        String title = uri.getQueryParameter("title");

        switch (Strings.nullToEmpty(uri.getHost())) {
            case HOST_ASSET:
                callback.onAssetLinkClick(uri.getQueryParameter("file"), title);
                break;
            case HOST_HTML:
                // Another issue's link names its own container; the own container is no default.
                callback.onContainerLinkClick(uri.getQueryParameter("containerid"), issueId);
                break;
            case HOST_PDF:
                // A missing or non-numeric pageid gives page 1, so pdf?issueid=I&pageid=x opens
                // page 1.
                callback.onPageLinkClick(issueId, getIntParameter(uri, "pageid", 1));
                break;
            case HOST_GALLERY:
                // getQueryParameters keeps every repeated value in link order and gives an empty
                // list when there is none, so images and captions pair up by position.
                callback.onGalleryLinkClick(uri.getQueryParameters("image"), uri.getQueryParameters("caption"),
                        getIntParameter(uri, "start", 0), title);
                break;
            case HOST_POPUP:
                callback.onPopupHtmlLinkClick(uri.getQueryParameter("file"), containerId, title,
                        uri.getQueryParameter("caption"), uri.toString());
                break;
            case HOST_VIDEO:
                callback.onVideoLinkClick(uri.getQueryParameter("sequence"), containerId, title);
                break;
            case HOST_AUDIO:
                callback.onAudioLinkClick(uri.getQueryParameter("file"));
                break;
            default:
                Timber.w("Unknown app link: %s", uri);
        }
    }

    /**
     * Ints.tryParse returns null for empty, non-numeric or out-of-int-range text, and then the
     * default is used; start=-2 still parses to -2.
     */
    private static int getIntParameter(Uri uri, String name, int defaultValue) {
        Integer value = Ints.tryParse(Strings.nullToEmpty(uri.getQueryParameter(name)));
        return value != null ? value : defaultValue;
    }
}
