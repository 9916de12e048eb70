/*
 * Shows a swipeable pager of images passed in as URI strings, with optional per-image captions, a
 * position indicator and a toolbar title. The pager is built only once the application reports it
 * is initialized, either right away in onCreate or later via Event.OnAppInitialized. A tap on an
 * image, reported by GalleryFragment, toggles a fullscreen mode that hides the action bar, system
 * bars and caption. The current index and fullscreen flag survive recreation through the
 * saved-state bundle. Each image shown is reported to TrackingController with the issue, the
 * container and the last segment of the image's URI.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.collect.Iterables;

import de.heise.ct.magazin.R;

import heise.fragment.GalleryFragment;
import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.tracking.TrackingController;
import heise.utils.Event;
import heise.utils.TrackingInfo;
import heise.utils.transformer.DepthPageTransformer;
import heise.view.SimpleDarkLoadingView;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GalleryActivity extends AbstractLoadingActivity implements GalleryFragment.OnGalleryImageTapListener {

    @BindView (R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.gallery_caption)
    TextView caption;
    @BindView(R.id.gallery_pager)
    ViewPager galleryPager;
    @BindView (R.id.gallery_picture_indicator)
    TextView pictureIndicator;

    /**
     * EXTRA_INDEX and BUNDLE_INDEX share the key "index" but live in different bundles, the
     * launching intent and the saved state.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_PICTURES = "pictures";
    private static final String EXTRA_CAPTION = "captions";
    private static final String EXTRA_ARTICLE = "article";
    private static final String EXTRA_CONTAINER = "container";
    private static final String EXTRA_ISSUE = "issue";
    private static final String BUNDLE_INDEX = "index";
    private static final String BUNDLE_IS_FULLSCREEN = "fullscreen";

    private String title;
    private List<String> imageUris;
    private List<String> captions;
    private int currentIndex;
    private boolean isFullscreen;
    private GalleryStateAdapter galleryAdapter;
    private View decorView;
    private Article article;
    private Container container;
    private Issue issue;

    /**
     * The lists travel as String arrays and come back as fixed-size lists via Arrays.asList.
     * Captions may be shorter than pictures; setCaptionTextOrHide hides the caption for positions
     * without one.
     */
    public static Intent createIntent(Context context, List<String> pictures, List<String> captions, int currentIndex,
                                      String title, Issue issue, Container container, Article article) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_PICTURES, Iterables.toArray(pictures, String.class));
        intent.putExtra(EXTRA_CAPTION, Iterables.toArray(captions, String.class));
        intent.putExtra(EXTRA_INDEX, currentIndex);
        intent.putExtra(EXTRA_CONTAINER, container);
        intent.putExtra(EXTRA_ISSUE, issue);
        intent.putExtra(EXTRA_ARTICLE, article);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ButterKnife.bind(this);
        addLoadingView();

        decorView = getWindow().getDecorView();
        // Fires when the system bars become fully visible again, for example after the user swipes
        // them in, so the activity also leaves its own fullscreen state and shows the action bar.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if(visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                setFullscreen(false);
            }
        });

        Intent intent = getIntent();
        imageUris = Arrays.asList(intent.getStringArrayExtra(EXTRA_PICTURES));
        captions = Arrays.asList(intent.getStringArrayExtra(EXTRA_CAPTION));
        currentIndex = intent.getIntExtra(EXTRA_INDEX, 0);
        title = intent.getStringExtra(EXTRA_TITLE);
        container = intent.getParcelableExtra(EXTRA_CONTAINER);
        issue = intent.getParcelableExtra(EXTRA_ISSUE);
        article = intent.getParcelableExtra(EXTRA_ARTICLE);
        // Saved state overrides the intent's start index, so after recreation the gallery reopens
        // on the page the user was viewing.
        if(savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt(BUNDLE_INDEX);
            isFullscreen = savedInstanceState.getBoolean(BUNDLE_IS_FULLSCREEN);
        }

        initToolbar();
        // Must follow initToolbar, since setFullscreen uses the support action bar set there. The
        // caption is still empty here, so it stays hidden until the gallery is built.
        setFullscreen(isFullscreen);
        setLoadingMessage(getString(R.string.gallery_loading_message));

        // If initialization is still pending, the OnAppInitialized event builds the gallery later.
        if(application.isInitialized()) {
            onAppInitialized();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Handler handler = new Handler();
        // onStart runs on every return to the activity, so the current image is tracked again each
        // time; the call is posted and runs after onStart returns.
        handler.post(() -> track(currentIndex));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        super.onEvent(event);
        // A failed initialization is left to the superclass, and the gallery stays unbuilt.
        if(event.isSuccess()) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        // The order matters: updateIndicator reads the adapter that initGallery creates.
        initGallery();
        updateIndicator();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView tvToolbarTitle = toolbar.findViewById(R.id.gallery_toolbar_title);
        tvToolbarTitle.setText(TextUtils.isEmpty(title)? getString(R.string.gallery_title) : title);
    }

    private void initGallery() {
        galleryAdapter = new GalleryStateAdapter(getSupportFragmentManager());
        galleryPager.setAdapter(galleryAdapter);
        galleryPager.setPageTransformer(true, new DepthPageTransformer());
        // The current item is set before the listener is added, so the initial page is captioned
        // explicitly below. onStart tracks it.
        galleryPager.setCurrentItem(currentIndex);

        galleryPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex, the caption, the indicator and tracking in step with each
                // swipe.
                currentIndex = position;
                setCaptionTextOrHide(currentIndex);
                updateIndicator();

                track(currentIndex);
            }
        });
        setCaptionTextOrHide(currentIndex);
    }

    @Override
    public void onGalleryImageTap(int position) {
        // The caption is set before setFullscreen, which decides its visibility from the caption
        // text.
        setCaptionTextOrHide(position);
        setFullscreen(!isFullscreen);
        updateIndicator();
    }

    private void updateIndicator() {
        // The pager index is zero-based and is shown one-based: on the third of five images the
        // format string gets 3 and 5.
        int index = galleryPager.getCurrentItem() + 1;
        pictureIndicator.setText(getResources().getString(R.string.gallery_indicator, index, galleryAdapter.getCount()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_INDEX, galleryPager.getCurrentItem());
        outState.putBoolean(BUNDLE_IS_FULLSCREEN, isFullscreen);
    }

    @Override
    protected void addLoadingView() {
        ViewGroup contentView = findViewById(android.R.id.content);
        if(contentView.findViewById(R.id.content_loading_view) == null) {
            loadingView = new SimpleDarkLoadingView(this);
            loadingView.setId(R.id.content_loading_view);
            loadingView.setVisibility(View.GONE);
            contentView.addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void setFullscreen(boolean isFullscreen) {
        if(isFullscreen) {
            getSupportActionBar().hide();
            hideSystemUI();
        }
        else {
            getSupportActionBar().show();
            showSystemUI();
        }

        // The caption shows only outside fullscreen and only when it has text; the field is
        // updated last, after the UI reflects the new state.
        caption.setVisibility(isFullscreen || TextUtils.isEmpty(caption.getText())? View.GONE : View.VISIBLE);
        this.isFullscreen = isFullscreen;
    }

    /**
     * The LAYOUT flags keep the content laid out behind the bars, so hiding and showing them does
     * not resize the pager. IMMERSIVE keeps the bars hidden until the user swipes from an edge.
     */
    private void hideSystemUI() {
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void showSystemUI() {
        // HIDE_NAVIGATION and FULLSCREEN are dropped to reveal the bars, while the layout flags
        // stay so the content does not shift.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void setCaptionTextOrHide(int position) {
        // A position past the end of the captions hides the caption: with five images and three
        // captions, position 4 clears the text and sets it GONE.
        if(position < captions.size() && captions.size() > 0) {
            caption.setText(captions.get(position));
            caption.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
        }
        else {
            caption.setText("");
            caption.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen and only closes the gallery when it is not in fullscreen.
        if(isFullscreen()) {
            setFullscreen(false);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the actual system UI flags rather than the stored field, so bars revealed by a swipe
     * count as not fullscreen.
     */
    private boolean isFullscreen() {
        return (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }

    private void track(int index) {
        // The URI's last path segment identifies the image: for ".../img/photo.jpg" it is
        // "photo.jpg".
        Uri uri = Uri.parse(imageUris.get(index));
        TrackingController.track(TrackingInfo.createMediaTrackingInfo(
                issue, container, uri.getLastPathSegment(), "Bild"));
    }

    /**
     * Creates a GalleryFragment per page from the image URI and its position; the state adapter
     * keeps only the saved state of pages that are off screen. The position handed to each
     * fragment is what it reports back in onGalleryImageTap.
     */
    private class GalleryStateAdapter extends FragmentStatePagerAdapter {

        public GalleryStateAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imageUris.size();
        }

        @Override
        public Fragment getItem(int position) {
            return GalleryFragment.newInstance(imageUris.get(position), position);
        }
    }
}
