/*
 * Start-up runs in order. onCreate reads the intent; once the application reports it is
 * initialized (at once or through OnAppInitialized), the issue is looked up and its metadata
 * loaded, then pane images or page thumbnails load through the BasicContentActivity callbacks.
 * showPanes builds the adapter and picks the start pane; from then on, onItemScroll keeps
 * currentPosition and the info box in step with the centred pane. currentPosition survives
 * recreation through the saved state. Every load error offers a retry that repeats only the failed
 * step.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.adapter.PaneViewAdapter;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Page;
import heise.utils.Event;
import heise.utils.Utils;
import heise.view.PaneArticleView;
import heise.view.PaneView;
import heise.view.PaneViewInfoBox;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the panes of one issue: one per container for HTML issues, one per page thumbnail for
 * PDF-only issues. The info box follows the centred pane, and a tap on it opens that container or
 * page in the reader of the issue's view mode. An issue without a token is a preview: no reader
 * opens, the purchase is offered instead. A proxy intent (a reader refused an issue without token)
 * starts at its container or page and offers the purchase at once.
 */
public class PaneViewActivity extends BasicContentActivity implements BasicContentActivity.OnIssueMetaCallback,
        BasicContentActivity.OnPaneViewCallback, BasicContentActivity.OnThumbnailCallback,
        PaneView.OnItemScrollListener, PaneArticleView.OnArticleClickListener {

    /**
     * Page number captured by createIntent; it is the start when the intent has no container or
     * page extra.
     */
    private static final String EXTRA_READING_POSITION = "readingPosition";
    private static final String EXTRA_IS_PROXY = "isProxy";
    private static final String BUNDLE_POSITION = "position";

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.pane_view)
    PaneView paneView;
    @BindView(R.id.pane_view_info_box)
    PaneViewInfoBox infoBox;

    private String issueId;
    private Issue issue;
    private IssueMeta issueMeta;
    /**
     * Exactly one of both is set once the panes are shown; pages means PDF-only mode.
     */
    private List<Container> containers;
    private List<Page> pages;
    /**
     * Index into containers or pages; UNDEFINED until the panes are shown or a position is
     * restored from saved state.
     */
    private int currentPosition = UNDEFINED;
    /**
     * Set only by createProxyIntent; it makes showPanes offer the purchase on first display.
     */
    private boolean isProxy;

    /**
     * The reading position is read from the application when the intent is built.
     */
    public static Intent createIntent(Context context, String issueId) {
        HeiseApplication application = (HeiseApplication) context.getApplicationContext();
        Intent intent = new Intent(context, PaneViewActivity.class);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        // The value is copied into the intent, so a later change of the reading position does not
        // reach an intent already built.
        intent.putExtra(EXTRA_READING_POSITION, application.getReadingPosition(issueId));
        return intent;
    }

    public static Intent createProxyIntent(Context context, String issueId, String containerId) {
        Intent intent = createIntent(context, issueId);
        intent.putExtra(EXTRA_CONTAINER_ID, containerId);
        // Proxy intents still carry the reading position from createIntent, but getStartPosition
        // prefers the container id over it.
        intent.putExtra(EXTRA_IS_PROXY, true);
        return intent;
    }

    public static Intent createProxyIntent(Context context, String issueId, int page) {
        Intent intent = createIntent(context, issueId);
        // The page extra takes precedence over the reading position in getStartPosition.
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(EXTRA_IS_PROXY, true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pane_view);
        addLoadingView();
        ButterKnife.bind(this);
        initActionBar(toolbar);

        issueId = getIntent().getStringExtra(EXTRA_ISSUE_ID);
        isProxy = getIntent().getBooleanExtra(EXTRA_IS_PROXY, false);
        if (savedInstanceState != null) {
            // A restored position makes showPanes skip both the intent's start position and the
            // proxy purchase offer.
            currentPosition = savedInstanceState.getInt(BUNDLE_POSITION, UNDEFINED);
        }

        // Without an issue id there is nothing to show; returning here also skips the
        // initialization check below.
        if (TextUtils.isEmpty(issueId)) {
            finish();
            return;
        }

        // If initialization is still running, OnAppInitialized triggers the same step later.
        if (application.isInitialized()) {
            onAppInitialized();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        // The base class handles the event first, and a failed initialization never reaches
        // onAppInitialized.
        super.onEvent(event);
        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        setLoadingMessage(getString(R.string.content_loading_progress));
        setLoading(true);

        issue = application.tryGetIssue(issueId);
        if (issue == null) {
            Toast.makeText(this, R.string.content_unknown_issue_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setActionBarTitle(issue.getFailsafeLongTitle());
        // The buy action depends on the issue, which was still null when the menu was first built.
        invalidateOptionsMenu();
        loadIssueMeta(issue, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A purchase made meanwhile gives the issue its token; the buy action then disappears.
        if (issue != null) {
            Issue current = application.tryGetIssue(issueId);
            // Keeps the old issue if the refreshed list no longer has the id, so issue never turns
            // null again after initialization.
            issue = current != null ? current : issue;
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores UNDEFINED when the panes were never shown, so a recreated screen still computes
        // the start from the intent.
        outState.putInt(BUNDLE_POSITION, currentPosition);
    }

    @Override
    public void onIssueMetaLoaded(Issue issue, IssueMeta meta) {
        this.issueMeta = meta;
        infoBox.setIssueData(this.issue, meta);
        // The panes need issueMeta, so their load starts only after the metadata has arrived.
        loadPanes();
    }

    @Override
    public void onIssueMetaError(Issue issue) {
        // Retry resets the loading state and repeats only the metadata load.
        setLoadingError(getString(R.string.content_loading_error), v -> {
            setLoading(false);
            setLoading(true);
            loadIssueMeta(issue, PaneViewActivity.this);
        });
    }

    /**
     * HTML issues show the paneview image of each container, PDF-only issues a thumbnail per page.
     */
    private void loadPanes() {
        if (issue.isHtml5()) {
            loadPaneView(issue, issueMeta, this);
        } else {
            loadThumbnails(issue, issueMeta, this);
        }
    }

    @Override
    public void onPaneViewLoaded(Issue issue, IssueMeta meta) {
        // Pane images: pages stays null, which selects container mode everywhere else.
        showPanes(meta.getContainers(), null);
    }

    @Override
    public void onPaneViewError(Issue issue, IssueMeta meta) {
        onPanesError();
    }

    @Override
    public void onThumbnailLoaded(Issue issue, IssueMeta meta) {
        // Thumbnails: containers stays null, which selects page mode.
        showPanes(null, meta.getPages());
    }

    @Override
    public void onThumbnailError(Issue issue, IssueMeta meta) {
        onPanesError();
    }

    @Override
    public void onDownloadProgress(int progress) {
    }

    private void onPanesError() {
        setLoadingError(getString(R.string.content_loading_error), v -> {
            setLoading(false);
            setLoading(true);
            loadPanes();
        });
    }

    private void showPanes(List<Container> containers, List<Page> pages) {
        // Set before the adapter and onItemScroll use them; exactly one of the two is non-null.
        this.containers = containers;
        this.pages = pages;

        PaneViewAdapter adapter = new PaneViewAdapter(this, issue, containers, pages);
        adapter.setOnArticleClickListener(this);
        // PaneView reads the width once in setAdapter, so it must be set before.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // getFraction gets the screen width as both base and parent base, so the resource resolves
        // to that share of the screen whether it is written as % or %p; for example, 80% of 1080
        // px gives 864 px.
        adapter.setArticleWidth((int) getResources().getFraction(R.fraction.pane_view_article_width, screenWidth, screenWidth));

        paneView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        paneView.setOnItemScrollListener(this);
        paneView.setAdapter(adapter);

        // A restored position wins over the intent's start.
        boolean isRestored = currentPosition != UNDEFINED;
        if (!isRestored) {
            currentPosition = getStartPosition();
        }
        paneView.scrollToPosition(currentPosition);
        // Called directly so the info box shows the start pane without waiting for a scroll.
        onItemScroll(currentPosition);
        setLoading(false);

        // Offered once per launch: a recreated screen has a restored position and stays silent,
        // and an issue with a token needs no offer.
        if (isProxy && !isRestored && !issue.hasToken()) {
            offerPurchase();
        }
    }

    /**
     * A container id, else a page number, else the reading position (a page number) picks the
     * first centred pane; anything unknown starts at the first pane.
     */
    private int getStartPosition() {
        Intent intent = getIntent();
        String containerId = intent.getStringExtra(EXTRA_CONTAINER_ID);
        // EXTRA_PAGE falls back to the reading position, which in turn falls back to 0; for
        // example, with no page extra and a reading position of 12, page is 12.
        int page = intent.getIntExtra(EXTRA_PAGE, intent.getIntExtra(EXTRA_READING_POSITION, 0));

        if (pages != null) {
            // A negative index is clamped to 0, the first pane.
            return Math.max(0, issueMeta.getPageIndex(page));
        }

        // Page numbers map to containers only when the issue has page data; page 0 means no page
        // and is ignored.
        if (TextUtils.isEmpty(containerId) && page > 0 && issueMeta.getPages() != null && !issueMeta.getPages().isEmpty()) {
            containerId = issueMeta.getCorrespondingContainerId(page);
        }
        // Example: no container id, page 12, and getCorrespondingContainerId returns a container
        // at index 3, so the panes start at index 3; a negative index again clamps to 0.
        return TextUtils.isEmpty(containerId) ? 0 : Math.max(0, issueMeta.getContainerIndex(containerId));
    }

    @Override
    public void onItemScroll(int position) {
        currentPosition = position;
        // Whether pages is set decides which list position indexes; position must lie within that
        // list.
        if (pages != null) {
            infoBox.setPage(pages.get(position));
        } else {
            infoBox.setContainer(containers.get(position));
        }
    }

    /**
     * Opens the tapped pane in the reader: PDF for page panes and for issues last read as PDF,
     * HTML otherwise. A preview offers the purchase instead.
     */
    @Override
    public void onArticleClick(int position) {
        // The token check comes first, so a preview never opens a reader, whatever the pane type.
        if (!issue.hasToken()) {
            offerPurchase();
        } else if (pages != null) {
            startActivity(createPdfContentActivityIntent(issueId, pages.get(position).getPageNumber()));
        } else if (issue.getViewMode() == 1) {
            startActivity(createPdfContentActivityIntent(issueId, containers.get(position).getStartingPage()));
        } else {
            startActivity(createHtmlContentActivityIntent(issueId, containers.get(position).getId()));
        }
    }

    private void offerPurchase() {
        // The snackbar is anchored to paneView, and its buy action starts the purchase for the
        // issue currently held.
        Snackbar.make(paneView, R.string.pane_view_preview_message, Snackbar.LENGTH_LONG)
                .setAction(R.string.pane_view_buy, v -> Utils.startBuyIssueActivity(this, issue))
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pane_view, menu);
        // Hidden while issue is still null, that is before initialization finishes, and once the
        // issue has a token.
        menu.findItem(R.id.menu_buy).setVisible(issue != null && !issue.hasToken());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back.
                onBackPressed();
                return true;
            case R.id.menu_buy:
                Utils.startBuyIssueActivity(this, issue);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
