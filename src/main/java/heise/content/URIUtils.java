/*
 * Maps issues and their parts to two kinds of location: relative local paths built from format
 * templates keyed by issue id, and server URLs built with OkHttp's HttpUrl from
 * Constants.BASE_URL. Every URL builder appends the shared device query parameters through
 * addBasicQueryParameters. The HTML and PDF URLs also append the issue's token. The cover methods
 * combine both sides: they ask ContentManager for a cached file first and fall back to a Glide
 * request carrying a fixed basic Authorization header.
 */
package heise.content;

import android.content.Context;
import android.content.res.Resources;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import de.heise.ct.magazin.R;

import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Kiosk;
import heise.model.json.Mp4;
import heise.model.json.Page;
import heise.model.json.Setup;
import heise.model.json.TocArticle;
import heise.model.json.Video;
import heise.model.json.VideoInfo;
import heise.remoting.Constants;
import heise.utils.Preferences;

import java.io.File;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.HttpUrl;

public class URIUtils {
    /**
     * Templates nest by string concatenation, so their %s placeholders always take the issue id
     * first and item names after; for example VIDEO_ITEM_FILENAME with "42", "c7" and 3 gives
     * issue_42/video/c7_3.mp4.
     */
    private static final String COVER_FILENAME = "covers/%s.jpg";
    private static final String ISSUE_DIRECTORY = "issue_%s";
    private static final String ISSUE_META_FILENAME = ISSUE_DIRECTORY + "/metadata.json";
    private static final String ASSETS_DIRECTORY = "assets";
    private static final String THUMBNAILS_DIRECTORY = ISSUE_DIRECTORY + "/thumbnails";
    private static final String HTML_DIRECTORY = ISSUE_DIRECTORY + "/html";
    private static final String HTML_ITEM_DIRECTORY = HTML_DIRECTORY + "/%s";
    private static final String HTML_ITEM_FILENAME = HTML_ITEM_DIRECTORY + "/%s";
    private static final String PANEVIEW_DIRECTORY = ISSUE_DIRECTORY + "/paneview";
    private static final String PANEVIEW_ITEM_FILENAME = PANEVIEW_DIRECTORY + "/%s";
    private static final String PDF_DIRECTORY = ISSUE_DIRECTORY + "/pdf";
    private static final String PDF_FILENAME = PDF_DIRECTORY + "/%s";
    private static final String THUMBNAILS_ITEM_FILENAME = THUMBNAILS_DIRECTORY + "/%s";
    private static final String PURCHASE_INFO_FILENAME = "info/%s";
    private static final String VIDEO_DIRECTORY = ISSUE_DIRECTORY + "/video";
    private static final String VIDEO_ITEM_FILENAME = VIDEO_DIRECTORY + "/%s_%s.mp4";

    /**
     * Multiplies the minimum issue column width to get the requested cover width.
     */
    private static final float SCALE_FACTOR = 1.2f;
    private static final String THUMBNAIL_WIDTH = "400";
    /**
     * Width that container ids are zero-padded to when naming their HTML index file.
     */
    private static final int FIXED_FILENAME_LENGTH = 12;
    /**
     * Built once and shared by every GlideUrl that the cover methods return for remote loading.
     */
    private static final LazyHeaders AUTHORIZATION_HEADER = new LazyHeaders.Builder().addHeader("Authorization", Credentials.basic("android", "<password>")).build();

    public static Object getCoverUri(Context context, Issue issue) {
        ContentManager cm = ContentManager.getInstance(context);
        File file = cm.tryFindFile(getCoverFilename(issue));
        if (file != null) {
            return "file://" + file;
        } else {
            String urlString = getCoverUrl(context, issue).toString();
            return new GlideUrl(urlString, AUTHORIZATION_HEADER);
        }
    }

    /**
     * Same lookup as getCoverUri, but the stage entry's image id names both the cached file and
     * the remote thumbnail.
     */
    public static Object getStageCoverUri(Context context, Kiosk.StageEntry stageEntry) {
        ContentManager cm = ContentManager.getInstance(context);
        File file = cm.tryFindFile(getCoverFilename(stageEntry.getImage()));
        if (file != null) {
            return "file://" + file;
        } else {
            String urlString = getStageCoverUrl(context, stageEntry).toString();
            return new GlideUrl(urlString, AUTHORIZATION_HEADER);
        }
    }

    public static String getPurchaseInfoFilename(String url) {
        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (parsedUrl == null) {
            return null;
        }
        List<String> pathSegments = parsedUrl.pathSegments();
        if (pathSegments.size() == 0) {
            return null;
        }
        String lastSegment = pathSegments.get(pathSegments.size() - 1);
        return String.format(PURCHASE_INFO_FILENAME, lastSegment);
    }

    public static String getCoverFilename(Issue issue) {
        return String.format(COVER_FILENAME, issue.getId());
    }

    /**
     * Same covers/%s.jpg layout as the Issue overload, for callers that hold only an image id.
     */
    public static String getCoverFilename(String coverId) {
        return String.format(COVER_FILENAME, coverId);
    }

    /**
     * Requests the cover thumbnail at the estimated column width through the "breite" parameter,
     * so the server scales the image before download.
     */
    public static HttpUrl getCoverUrl(Context context, Issue issue) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.BASE_URL).newBuilder();
        urlBuilder.addPathSegments("file/fetch_thumbnail/")
                .addPathSegment(issue.getCover())
                .addQueryParameter("breite", Integer.toString(getEstimatedCoverWidth(context)));
        addBasicQueryParameters(context, urlBuilder);
        return urlBuilder.build();
    }

    public static HttpUrl getStageCoverUrl(Context context, Kiosk.StageEntry stageEntry) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.BASE_URL).newBuilder();
        urlBuilder.addPathSegments("file/fetch_thumbnail/")
            .addPathSegment(stageEntry.getImage())
            .addQueryParameter("breite", Integer.toString(getEstimatedCoverWidth(context)));
        addBasicQueryParameters(context, urlBuilder);
        return urlBuilder.build();
    }

    /**
     * Unlike the covers, the table-of-contents image width is taken unscaled from the
     * toc_image_size dimension in pixels.
     */
    public static HttpUrl getTocImageUrl(Context context, TocArticle tocArticle) {
        Resources resources = context.getResources();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.BASE_URL).newBuilder();
        urlBuilder.addPathSegments("file/fetch_thumbnail/")
                .addPathSegment(tocArticle.getImage())
                .addQueryParameter("breite", Integer.toString(resources.getDimensionPixelSize(R.dimen.toc_image_size)));
        addBasicQueryParameters(context, urlBuilder);
        return urlBuilder.build();
    }

    /**
     * The cast truncates toward zero, so a 250 px column gives 300 and a 251 px column gives
     * 301.2, which becomes 301.
     */
    private static int getEstimatedCoverWidth(Context context) {
        return (int) (context.getResources().getDimensionPixelSize(R.dimen.issues_min_column_width) * SCALE_FACTOR);
    }

    /**
     * Assets are fetched without an issue token, only with the basic device parameters.
     */
    public static HttpUrl getAssetsUrl(Context context, Setup.Asset asset) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.BASE_URL).newBuilder();
        urlBuilder.addPathSegments("file/fetch/")
                .addPathSegment(asset.getFile());
        addBasicQueryParameters(context, urlBuilder);
        return urlBuilder.build();
    }

    public static String getAssetsDirectory() {
        return ASSETS_DIRECTORY;
    }

    public static String getIssueDirectory(Issue issue) {
        return String.format(ISSUE_DIRECTORY, issue.getId());
    }

    /**
     * Yields "issue_.*", where the dot and star act as regex metacharacters, so the pattern
     * matches any issue directory name.
     */
    public static String getIssueDirectoryRegex() {
        return String.format(ISSUE_DIRECTORY, ".*");
    }

    public static String getPaneviewDirectory(Issue issue) {
        return String.format(PANEVIEW_DIRECTORY, issue.getId());
    }

    /**
     * The stored file name comes from the container's cleaned paneview name, not from its id.
     */
    public static String getPaneviewItemFilename(Issue issue, Container container) {
        return String.format(PANEVIEW_ITEM_FILENAME, issue.getId(), container.getCleanedPaneviewFilename());
    }

    public static HttpUrl getPaneviewUrl(Context context, IssueMeta issueMeta) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.BASE_URL).newBuilder();
        urlBuilder.addPathSegments("file/fetch_paneview/")
                .addPathSegment(issueMeta.getPaneViewFile());
        addBasicQueryParameters(context, urlBuilder);
        return urlBuilder.build();
    }

    public static String getThumbnailsDirectory(Issue issue) {
        return String.format(THUMBNAILS_DIRECTORY, issue.getId());
    }

    public static String getThumbnailsItemFilename(Issue issue, Page page) {
        return String.format(THUMBNAILS_ITEM_FILENAME, issue.getId(), page.getCleanedThumbnailFilename());
    }

    /**
     * Page thumbnails use a separate endpoint path and a fixed width of 400 rather than a
     * screen-derived one.
     */
    public static HttpUrl getThumbnailsUrl(Context context, IssueMeta issueMeta) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.BASE_URL).newBuilder();
        urlBuilder.addPathSegments("file/fetch_thumbnail/pdf-epaper/")
                .addPathSegment(issueMeta.getThumbnailFile())
                .addQueryParameter("breite", THUMBNAIL_WIDTH);
        addBasicQueryParameters(context, urlBuilder);
        return urlBuilder.build();
    }

    public static String getHtmlDirectory(Issue issue) {
        return String.format(HTML_DIRECTORY, issue.getId());
    }

    public static String getHtmlContainerDirectory(Issue issue, Container container) {
        return String.format(HTML_ITEM_DIRECTORY, issue.getId(), container.getId());
    }

    /**
     * The index file is named after the zero-padded container id, so container "123" maps to
     * issue_<id>/html/123/000000000123.html.
     */
    public static String getHtmlContainerHtmlFilename(Issue issue, Container container) {
        String fixedIndexFilename = fixedLengthString(container.getId()) + ".html";
        return getHtmlContainerFilename(issue, container, fixedIndexFilename);
    }

    public static String getHtmlContainerFilename(Issue issue, Container container, String filename) {
        return String.format(HTML_ITEM_FILENAME, issue.getId(), container.getId(), filename);
    }

    /**
     * HTML content needs the issue token in addition to the device parameters, added after them.
     */
    public static HttpUrl getHtmlUrl(Context context, Issue issue, Container container) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.BASE_URL).newBuilder();
        urlBuilder.addPathSegments("file/fetch/")
                .addPathSegment(container.getFile());
        addBasicQueryParameters(context, urlBuilder);
        addTokenQueryParameter(urlBuilder, issue);
        return urlBuilder.build();
    }

    public static String getPdfDirectory(Issue issue) {
        return String.format(PDF_DIRECTORY, issue.getId());
    }

    /**
     * The PDF is stored under the issue's cleaned PDF name inside issue_<id>/pdf.
     */
    public static String getPdfFilename(Issue issue) {
        return String.format(PDF_FILENAME, issue.getId(), issue.getCleanedPdfFilename());
    }

    public static HttpUrl getPdfUrl(Context context, Issue issue) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.BASE_URL).newBuilder();
        urlBuilder.addPathSegments("file/fetch/")
                .addPathSegment(issue.getPdfFile());
        addBasicQueryParameters(context, urlBuilder);
        addTokenQueryParameter(urlBuilder, issue);
        return urlBuilder.build();
    }

    public static String getIssueMetaFilename(Issue issue) {
        return String.format(ISSUE_META_FILENAME, issue.getId());
    }

    public static String getVideoDirectory(Issue issue) {
        return String.format(VIDEO_DIRECTORY, issue.getId());
    }

    public static String getVideoFilename(Issue issue, Video video) {
        return String.format(VIDEO_ITEM_FILENAME, issue.getId(), video.getContainerId(), video.getSequence());
    }

    /**
     * Preference "2" always picks the 360p URL. "1" and any other value prefer 720p and fall back
     * to 360p when no 720p entry exists.
     */
    public static String getVideoUrl(Context context, VideoInfo videoInfo) {
        Preferences preferences = Preferences.getInstance(context);
        Mp4 formatsMp4 = videoInfo.getFormats().getMp4();
        switch (preferences.getVideoQuality()) {
            case "1":
            default:
                return formatsMp4.getResolution720() != null ? formatsMp4.getResolution720().getUrl() : formatsMp4.getResolution360().getUrl();
            case "2":
                return formatsMp4.getResolution360().getUrl();
        }
    }

    /**
     * Adds the device id, "phone" or "tablet" from the is_phone resource, the OS and the device
     * name to every server request.
     */
    private static void addBasicQueryParameters(Context context, HttpUrl.Builder urlBuilder) {
        Preferences preferences = Preferences.getInstance(context);
        boolean isPhone = context.getResources().getBoolean(R.bool.is_phone);
        urlBuilder.addQueryParameter("udid", preferences.getUniqueDeviceId(context))
                .addQueryParameter("geraetetyp", isPhone ? "phone" : "tablet")
                .addQueryParameter("os", "android")
                .addQueryParameter("device_name", Constants.DEVICE_NAME);
    }

    /**
     * Called after addBasicQueryParameters, so the token is the last query parameter.
     */
    private static void addTokenQueryParameter(HttpUrl.Builder urlBuilder, Issue issue) {
        urlBuilder.addQueryParameter("token", issue.getToken());
    }

    // Left-pads the id with '0' to FIXED_FILENAME_LENGTH characters
    private static String fixedLengthString(String string) {
        // A new char array is filled with '\0', which replace turns into '0'; "abc" gets nine
        // zeros, and an id longer than twelve characters gives a negative array size, which throws
        // NegativeArraySizeException.
        String prefix = new String(new char[FIXED_FILENAME_LENGTH - string.length()]).replace('\0', '0');
        return prefix + string;
    }
}
