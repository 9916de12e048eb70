/*
 * Shows an issue's table of contents, opened either with a container ID or with a page number.
 * Once the app is initialized, it loads the issue metadata under a loading indicator, fills
 * TocLayout with it, and selects and scrolls to the article matching the launch value. Tapping an
 * article returns it as the result, in the same form the screen was opened with. A metadata error
 * closes the screen.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.TocArticle;
import heise.utils.Event;
import heise.view.TocLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TocActivity extends OverlayActivity implements BasicContentActivity.OnIssueMetaCallback,
    TocLayout.OnTocClickListener {

    @BindView(R.id.toc_toolbar)
    Toolbar toolbar;

    @BindView(R.id.toc_scroll_view)
    NestedScrollView scrollView;

    @BindView(R.id.toc_layout)
    TocLayout tocLayout;

    private String issueId;

    /**
     * Null when the screen was opened with the page-number variant; that null puts the screen in
     * page mode.
     */
    private String containerId;

    /**
     * Defaults to 0 when the screen was opened with a container ID.
     */
    private int pageNumber;

    public static Intent createIntent(Context context, String issueId, String containerId) {
        // A null or empty issue ID throws IllegalArgumentException before any intent is built.
        Preconditions.checkArgument(!TextUtils.isEmpty(issueId));

        Intent intent = new Intent(context, TocActivity.class);
        intent.putExtra("issueId", issueId);
        intent.putExtra("containerId", containerId);
        return intent;
    }

    /**
     * This variant sets no container extra, so getStringExtra returns null later and page mode
     * applies.
     */
    public static Intent createIntent(Context context, String issueId, int pageNumber) {
        Preconditions.checkArgument(!TextUtils.isEmpty(issueId));

        Intent intent = new Intent(context, TocActivity.class);
        intent.putExtra("issueId", issueId);
        intent.putExtra("page", pageNumber);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);

        addLoadingView();
        ButterKnife.bind(this);

        initActionBar(toolbar);
        setActionBarTitle(R.string.toc_title);

        Intent intent = getIntent();
        issueId = intent.getStringExtra("issueId");
        containerId = intent.getStringExtra("containerId");
        pageNumber = intent.getIntExtra("page", 0);

        // Otherwise loading starts from onEvent when initialization succeeds.
        if (application.isInitialized()) {
            onAppInitialized();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        super.onEvent(event);

        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    @Override
    public void onTocArticleClick(TocArticle article) {
        // Store the container ID in the result intent only if we were launched with a container ID as well.
        // Otherwise, store the page number.
        if (containerId == null) {
            // The answer matches how the screen was opened: a page number if it got one, otherwise
            // the tapped article's container ID.
            setResultAndFinish(issueId, article.getPage());
        } else {
            setResultAndFinish(issueId, article.getContainerId());
        }
    }

    @Override
    public void onDownloadProgress(int percentage) {
    }

    private void onAppInitialized() {
        loadIssueContent();
    }

    private void loadIssueContent() {
        setLoadingMessage(getString(R.string.content_loading_progress));
        setLoading(true);
        // This activity is the callback, so the result arrives in either onIssueMetaLoaded or
        // onIssueMetaError.
        loadIssueMeta(application.getIssue(issueId), this);
    }

    @Override
    public void onIssueMetaLoaded(Issue issue, IssueMeta issueMeta) {
        // The listener is set after the data, so clicks reach onTocArticleClick only once the list
        // is filled.
        tocLayout.setIssueMeta(issueMeta, issue.getViewMode());
        tocLayout.setTocClickListener(this);

        // If we were launched with a container ID, select that. Otherwise, try to locate the article matching the page number.
        View selectedView = containerId == null ? tocLayout.selectArticle(pageNumber) : tocLayout.selectArticle(containerId);
        // selectArticle may return null when nothing matches; scrollToRow then does nothing.
        scrollToRow(selectedView);

        setLoading(false);
    }

    @Override
    public void onIssueMetaError(Issue issue) {
        // Closes without calling setResultAndFinish, so no article is returned.
        finish();
    }

    private void scrollToRow(View row) {
        if (row == null) {
            return;
        }

        // The selected row may not be laid out yet, so the scroll waits for a global layout in
        // which it is. The listener then removes itself, so the scroll happens only once.
        row.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (ViewCompat.isLaidOut(row)) {
                    row.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Scroll the selected row to the center of the view.
                    int rowCenter = (row.getTop() + row.getBottom()) / 2;
                    // Example: a row from 1000 to 1100 has centre 1050; a 1200 px scroll view with
                    // a 112 px action bar gives (1200 - 112) / 2 = 544, so it scrolls by 506.
                    scrollView.scrollBy(0, rowCenter - (scrollView.getHeight() - getActionBarHeight()) / 2);
                }
            }
        });
    }

    /**
     * Returns 0 if the theme does not resolve actionBarSize; otherwise converts the dimension to
     * pixels for the current display.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue typedValue = new TypedValue();

        if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

}
