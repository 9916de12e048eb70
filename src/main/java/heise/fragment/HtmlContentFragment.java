/*
 * Resolves issue, issue meta and container once the application is initialized, either at once in
 * onViewCreated or on OnAppInitialized, then sets up the WebView and shows the container's HTML
 * file. A file not on disk is requested from ContentManager and shown when a matching OnHtmlLoaded
 * arrives. HeiseWebViewClient reports link taps to the callbacks, which map them to activities and
 * intents, with relative names resolved against the container folder. Page views are tracked on
 * start and on pager selection, and video playback may wait for OnVideoInfoLoaded through
 * pendingVideo.
 */
package heise.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.activity.BasicContentActivity;
import heise.activity.GalleryActivity;
import heise.activity.HtmlAssetActivity;
import heise.activity.HtmlContentActivity;
import heise.activity.PopupHtmlActivity;
import heise.content.ContentManager;
import heise.content.CryptoTools;
import heise.content.URIUtils;
import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Video;
import heise.tracking.TrackingController;
import heise.utils.Event;
import heise.utils.HeiseWebViewClient;
import heise.utils.Preferences;
import heise.utils.SimpleJavaScriptBridge;
import heise.utils.TrackingInfo;
import heise.utils.Utils;
import heise.view.HeiseLoadingView;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * One HTML container of a downloaded issue in a WebView: by position for the reader's pager, or one
 * file of a container for a popup. A container not on disk yet is downloaded first. Encrypted
 * containers are decrypted and loaded with the container folder as base URL, so relative images
 * still load. The host must be a BasicContentActivity; links go to the callbacks below.
 */
public class HtmlContentFragment extends EventBusFragment implements HeiseWebViewClient.WebViewCallback {

    /**
     * Argument keys; the pager form sets issue id and position, the popup form all but position.
     */
    private static final String BUNDLE_ISSUE_ID = "issueId";
    private static final String BUNDLE_POSITION = "position";
    private static final String BUNDLE_CONTAINER_ID = "containerId";
    private static final String BUNDLE_CONTAINER_FILE = "containerFile";
    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_CAPTION = "caption";
    /**
     * FileProvider.getUriForFile accepts only an authority registered for a provider, and the file
     * must lie in one of its configured paths.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "de.heise.android.mi.magazin.fileprovider";

    /**
     * Bound in onCreateView and set to null by unbind in onDestroyView; package-private so the
     * binding class can assign them.
     */
    @BindView(R.id.html_content_webview)
    WebView webView;
    @BindView(R.id.html_content_caption)
    TextView captionView;
    @BindView(R.id.html_content_loading)
    HeiseLoadingView loadingView;

    private Unbinder unbinder;
    private HeiseApplication application;
    private ContentManager contentManager;
    private Issue issue;
    /**
     * issue, issueMeta and container stay null until onAppInitialized; handlers that may run
     * earlier check container.
     */
    private IssueMeta issueMeta;
    private Container container;
    /**
     * Pager position, or UNDEFINED for a popup.
     */
    private int position;
    /**
     * Null in the pager form, which shows the container's main HTML file instead.
     */
    private String containerFile;
    /**
     * Only the popup form has a title; it goes into tracking.
     */
    private String title;
    /**
     * The video whose info is being loaded for playing.
     */
    private Video pendingVideo;

    /**
     * Pager form: position indexes issueMeta.getContainers() once the issue is known.
     */
    public static HtmlContentFragment newInstance(String issueId, int position) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_ISSUE_ID, issueId);
        args.putInt(BUNDLE_POSITION, position);

        HtmlContentFragment fragment = new HtmlContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Popup form: shows containerFile of the container, with the caption below.
     */
    public static HtmlContentFragment newInstance(String issueId, String containerId, String containerFile, String title, String caption) {
        // Without BUNDLE_POSITION the fragment reads UNDEFINED and looks the container up by id.
        Bundle args = new Bundle();
        args.putString(BUNDLE_ISSUE_ID, issueId);
        args.putString(BUNDLE_CONTAINER_ID, containerId);
        args.putString(BUNDLE_CONTAINER_FILE, containerFile);
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_CAPTION, caption);

        HtmlContentFragment fragment = new HtmlContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_html_content, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Kept for the lifetime of the view; event handlers and link callbacks use application and
        // contentManager.
        application = (HeiseApplication) getActivity().getApplication();
        contentManager = ContentManager.getInstance(application);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = Preconditions.checkNotNull(getArguments());
        position = args.getInt(BUNDLE_POSITION, BasicContentActivity.UNDEFINED);
        containerFile = args.getString(BUNDLE_CONTAINER_FILE);
        title = args.getString(BUNDLE_TITLE);

        String caption = args.getString(BUNDLE_CAPTION);
        captionView.setText(caption);
        captionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);

        // A fragment restored before the application is ready waits for OnAppInitialized.
        if (application.isInitialized()) {
            onAppInitialized();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        // issue == null skips the event when onViewCreated already ran onAppInitialized, so the
        // WebView is not set up twice.
        if (event.isSuccess() && issue == null && getView() != null) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        Bundle args = Preconditions.checkNotNull(getArguments());
        issue = application.getIssue(args.getString(BUNDLE_ISSUE_ID));
        // Meta the activity already holds is reused; only otherwise does ContentManager provide
        // it.
        issueMeta = ((BasicContentActivity) getActivity()).getIssueMeta(issue);
        if (issueMeta == null) {
            issueMeta = contentManager.getIssueMeta(issue);
        }
        // Example: position 3 takes the fourth container of the meta list; a popup takes the
        // container with the BUNDLE_CONTAINER_ID id.
        container = position != BasicContentActivity.UNDEFINED
                ? issueMeta.getContainers().get(position)
                : issueMeta.getContainer(args.getString(BUNDLE_CONTAINER_ID));

        // Issue and container must be resolved first, since the WebViewClient is built from both
        // and getHtmlFilename needs them.
        initWebView();
        loadContent();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pages and their images are local files.
        settings.setAllowFileAccess(true);
        // Text zoom is a percentage, 100 being the WebView's default size; the stored font size is
        // used as it is.
        settings.setTextZoom(Preferences.getInstance(application).getFontSize());
        // The article scripts call this bridge; it ignores them.
        webView.addJavascriptInterface(new SimpleJavaScriptBridge(), SimpleJavaScriptBridge.NAME);

        // The client gets issue and container to resolve links and passes taps to this fragment's
        // callbacks.
        HeiseWebViewClient client = new HeiseWebViewClient(getActivity(), issue, container);
        client.setWebViewCallback(this);
        webView.setWebViewClient(client);
    }

    private String getHtmlFilename() {
        return containerFile != null
                ? URIUtils.getHtmlContainerFilename(issue, container, containerFile)
                : URIUtils.getHtmlContainerHtmlFilename(issue, container);
    }

    private void loadContent() {
        // tryFindFile gives null when the file is not on disk yet, which starts a download with
        // the spinner shown.
        File file = contentManager.tryFindFile(getHtmlFilename());
        if (file != null) {
            showHtml(file);
        } else {
            loadingView.setLoading(true);
            contentManager.loadHtml(issue, container, null);
        }
    }

    /**
     * Answers only while this fragment waits for its container; the downloader's events for other
     * containers pass by.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnHtmlLoaded event) {
        // loadingView.isLoading is true only between this fragment's request and its answer, so a
        // shown page or an error state ignores further events. Example: two pager pages waiting at
        // once each take only the event whose issue and container id match their own.
        if (container == null || !loadingView.isLoading() || !event.getIssue().equals(issue)
                || !event.getContainer().getId().equals(container.getId())) {
            return;
        }

        // The file is looked up again instead of relying on the event alone; success without a
        // file still counts as an error.
        File file = contentManager.tryFindFile(getHtmlFilename());
        if (event.isSuccess() && file != null) {
            loadingView.setLoading(false);
            showHtml(file);
        } else {
            // Retry turns loading off and on and requests the container again; the next
            // OnHtmlLoaded is handled by this same method.
            loadingView.setLoadingError(getString(R.string.content_loading_error), v -> {
                loadingView.setLoading(false);
                loadingView.setLoading(true);
                contentManager.loadHtml(issue, container, null);
            });
        }
    }

    private void showHtml(File file) {
        if (!container.isEncrypted()) {
            // Unencrypted pages load by file URI, so relative image paths resolve next to the
            // file.
            webView.loadUrl(Uri.fromFile(file).toString());
            return;
        }

        try {
            // The cipher works on whole blocks; the padding after the page is cut off.
            String html = CharMatcher.is('\0').trimTrailingFrom(CryptoTools.decrypt(application, file.getName(), file));
            webView.loadDataWithBaseURL(Uri.fromFile(file.getParentFile()) + "/", html, "text/html", "UTF-8", null);
        } catch (Exception e) {
            Timber.e(e, "Could not decrypt %s", file);
            // A failed decryption shows the loading view's error without a retry action.
            loadingView.setLoading(true);
            loadingView.setLoadingError(getString(R.string.content_loading_error), null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnFontSizeChanged event) {
        if (webView != null) {
            // Applied to the page already shown, without reloading it.
            webView.getSettings().setTextZoom(event.getFontSize());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnContentPageSelected event) {
        // Only the page at this fragment's position in this fragment's own activity counts;
        // container null means the page is not set up yet.
        if (event.getActivity() == getActivity() && event.getPosition() == position && container != null) {
            trackPageView();
        }
    }

    /**
     * The page shown when the reader opens, and a page the reader returns to, gets no
     * OnContentPageSelected; it is tracked here.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Outside HtmlContentActivity the page is always tracked; inside, only the current page,
        // because the pager also starts neighbouring pages it keeps ready.
        if (container != null && (!(getActivity() instanceof HtmlContentActivity)
                || ((HtmlContentActivity) getActivity()).getCurrentPosition() == position)) {
            trackPageView();
        }
    }

    private void trackPageView() {
        TrackingController.track(TrackingInfo.createHtmlTrackingInfo(issue, container, getArticle(), null, title));
    }

    @Override
    public void onResume() {
        super.onResume();
        // WebView.onResume and onPause resume and pause the page's extra processing, such as
        // animations, along with the fragment.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private BasicContentActivity getContentActivity() {
        return (BasicContentActivity) getActivity();
    }

    private Article getArticle() {
        List<Article> articles = issueMeta.getArticles(container.getId());
        return articles.isEmpty() ? null : articles.get(0);
    }

    /**
     * A name relative to the container folder becomes a file URI; URLs stay as they are.
     */
    private String getContentUri(String name) {
        // Example: img/a.jpg has no scheme and becomes a file URI inside the container folder; a
        // name that starts with a scheme such as http is returned unchanged.
        return Uri.parse(name).getScheme() != null ? name : Uri.fromFile(getContainerFile(name)).toString();
    }

    private File getContainerFile(String name) {
        return new File(contentManager.tryFindFile(URIUtils.getHtmlContainerDirectory(issue, container)), name);
    }

    /**
     * Files are handed to the player through the file provider.
     */
    private void openMedia(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // The read grant lets the receiving app open a content URI from the file provider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.video_loading_error, Toast.LENGTH_LONG).show();
        }
    }

    private Uri getFileUri(File file) {
        return FileProvider.getUriForFile(application, FILE_PROVIDER_AUTHORITY, file);
    }

    @Override
    public void onExternalLinkClick(String url) {
        Utils.openExternalLink(getActivity(), url);
    }

    @Override
    public void onInternalLinkClick(String path) {
    }

    @Override
    public void onExternalClientLinkClick(String url) {
        try {
            // Handed to whatever app handles the URL; without one the tap is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Timber.w("No app for %s", url);
        }
    }

    @Override
    public void onMailToLinkClick(String mailTo, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // SENDTO with a bare mailto: URI limits the choice to mail apps; recipient and subject
        // travel as extras, the recipient as an array as EXTRA_EMAIL requires.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            Timber.w("Failed to start email app");
        }
    }

    @Override
    public void onGalleryLinkClick(List<String> images, List<String> captions, int startIndex, String title) {
        // Relative image names become file URIs while URLs stay; captions and startIndex pass
        // unchanged, together with issue, container and first article.
        startActivity(GalleryActivity.createIntent(getActivity(), Lists.transform(images, this::getContentUri),
                captions, startIndex, title, issue, container, getArticle()));
    }

    @Override
    public void onDialLinkClick(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the number filled in; it needs no call
        // permission.
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    @Override
    public void onAudioLinkClick(String file) {
        Uri uri = Uri.parse(file);
        // A URL plays as it is; a relative name becomes a content URI of the container file
        // through the file provider.
        openMedia(uri.getScheme() != null ? uri : getFileUri(getContainerFile(file)), "audio/*");
    }

    @Override
    public void onPageLinkClick(String issueId, int page) {
        startActivity(getContentActivity().createPdfContentActivityIntent(issueId, page));
    }

    @Override
    public void onPopupHtmlLinkClick(String containerFile, String containerId, String title, String caption, String url) {
        // Stays in the same issue; the popup fragment loads its own container by containerId.
        startActivity(PopupHtmlActivity.createIntent(getActivity(), issue.getId(), containerId, containerFile, title, caption));
    }

    /**
     * A downloaded video plays from its file. Otherwise its info is loaded, and the stream of the
     * chosen quality plays.
     */
    @Override
    public void onVideoLinkClick(String sequence, String containerId, String title) {
        // Example: sequence 2 needs a video of that container with sequence 2; an empty sequence
        // takes the container's first video in the list.
        Video video = Iterables.tryFind(issueMeta.getVideos(), v -> v.getContainerId().equals(containerId)
                && (TextUtils.isEmpty(sequence) || sequence.equals(v.getSequence()))).orNull();
        if (video == null) {
            Toast.makeText(getContext(), R.string.video_loading_error, Toast.LENGTH_LONG).show();
            return;
        }

        TrackingController.track(TrackingInfo.createMediaTrackingInfo(issue, container, title, TrackingInfo.CONTENT_TYPE_VIDEO));

        File file = contentManager.tryFindFile(URIUtils.getVideoFilename(issue, video));
        if (file != null) {
            openMedia(getFileUri(file), "video/mp4");
        } else {
            // Only one video waits at a time; a second tap before the answer replaces it.
            pendingVideo = video;
            contentManager.loadVideoInfo(issue, video);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnVideoInfoLoaded event) {
        // Compared by reference, so the event must carry the Video object passed to loadVideoInfo;
        // loads started by the downloader and other videos are ignored.
        if (pendingVideo == null || event.isStartedByDownloader() || event.getVideo() != pendingVideo) {
            return;
        }
        // Cleared before opening so a repeated event cannot start playback twice.
        pendingVideo = null;

        if (event.isSuccess()) {
            // Streams over the network from the URL built from the loaded info.
            openMedia(Uri.parse(URIUtils.getVideoUrl(application, event.getValue())), "video/mp4");
        } else {
            Toast.makeText(getContext(), R.string.video_loading_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A container of this issue is selected in the reader's pager; anything else opens a reader.
     */
    @Override
    public void onContainerLinkClick(String containerId, String issueId) {
        // -1 when the target is in another issue, has no id, or getContainerIndex does not find
        // it. Example: a link to the container at index 5 of this issue, tapped in the reader,
        // moves the pager to item 5; the same link in a popup opens a new reader.
        int index = containerId != null && issue.getId().equals(issueId) ? issueMeta.getContainerIndex(containerId) : -1;
        if (index >= 0 && getActivity() instanceof HtmlContentActivity) {
            ViewPager pager = getActivity().findViewById(R.id.html_content_pager);
            pager.setCurrentItem(index);
        } else {
            startActivity(getContentActivity().createHtmlContentActivityIntent(issueId, containerId));
        }
    }

    @Override
    public void onAssetLinkClick(String asset, String title) {
        startActivity(HtmlAssetActivity.createIntent(getActivity(), asset, title));
    }
}
