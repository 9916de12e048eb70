/*
 * Shows one HTML container of an issue on a screen with its own toolbar. Issue id, container id
 * and file, title and caption come from the launch intent; once the app is initialized the issue
 * metadata is loaded, and only then is an HtmlContentFragment with those values placed in the
 * content area. Back and Up both leave with a slide animation.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.fragment.HtmlContentFragment;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.utils.Event;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PopupHtmlActivity extends BasicContentActivity implements BasicContentActivity.OnIssueMetaCallback {

    private static final String EXTRA_TITLE   = "title";
    private static final String EXTRA_CAPTION = "caption";
    private static final String EXTRA_CONTAINER_FILE = "containerFile";

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private String issueId;
    private String containerId;
    private String containerFile;

    private String title;
    private String caption;

    public static Intent createIntent(Context context, String issueId, String containerId, String containerFile, String title, String caption) {
        Intent intent = new Intent(context, PopupHtmlActivity.class);
        intent.putExtra("issueId", issueId);
        intent.putExtra("containerId", containerId);
        intent.putExtra(EXTRA_CONTAINER_FILE, containerFile);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CAPTION, caption);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_html);
        addLoadingView();

        // Assigned here, before metadata loading starts from onAppInitialized.
        contentManager = ContentManager.getInstance(this);

        ButterKnife.bind(this);
        initActionBar(toolbar);


        Intent intent = getIntent();

        issueId = intent.getStringExtra("issueId");
        containerId = intent.getStringExtra("containerId");
        containerFile = intent.getStringExtra(EXTRA_CONTAINER_FILE);
        title = intent.getStringExtra(EXTRA_TITLE);
        caption = intent.getStringExtra(EXTRA_CAPTION);

        // If initialization is still running, onEvent calls onAppInitialized later instead.
        if (application.isInitialized()) {
            onAppInitialized();
        }
    }

    @Override
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        super.onEvent(event);
        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        setLoadingMessage(getString(R.string.content_loading_progress));
        setLoading(true);
        Issue issue = application.getIssue(issueId);
        // An empty or missing title falls back to the issue's long title.
        setActionBarTitle(TextUtils.isEmpty(title)? issue.getFailsafeLongTitle() : title);
        loadIssueMeta(issue, this);
    }

    @Override
    public void onIssueMetaLoaded(Issue issue, IssueMeta issueMeta)
    {
        // Metadata only gates this step; the fragment gets the ids and texts from the intent, not
        // the loaded objects.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content, HtmlContentFragment.newInstance(issueId, containerId, containerFile, title, caption))
            .commit();
        setLoading(false);
    }

    @Override
    public void onIssueMetaError(Issue currentIssue)
    {
        // Retry handler: switching loading off and on resets the loading view before metadata is
        // requested again.
        setLoadingError(getString(R.string.content_loading_error), v -> {
            setLoading(false);
            setLoading(true);
            loadIssueMeta(currentIssue, PopupHtmlActivity.this);
        });
    }

    @Override
    public void onDownloadProgress(int progress) {
        
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the closing transition uses the slide animations.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves exactly like back, including the animation.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
