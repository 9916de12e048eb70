/*
 * Displays one issue's containers as pages of a ViewPager. It starts from a container named in the
 * extras or in an ACTION_VIEW Uri's "issueid" and "containerid" parameters. Setup waits for
 * application initialization, then looks up the issue and loads its metadata asynchronously.
 * onIssueMetaLoaded either fills the pager or, for an issue without a token, hands off to another
 * screen and finishes. currentContainer and currentContainerId track the visible page together.
 * The page listener, the Up, back, table of contents and bookmark actions, and the reading
 * position saved in onPause all read them.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;

import de.heise.ct.magazin.R;

import heise.adapter.HtmlContentAdapter;
import heise.dao.DbBookmark;
import heise.dialog.BookmarkDialog;
import heise.dialog.FontSizeDialog;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.utils.BookmarkManager;
import heise.utils.Event;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HtmlContentActivity extends BasicContentActivity
    implements BasicContentActivity.OnIssueMetaCallback, FontSizeDialog.OnFontSizeChangeListener, BookmarkDialog.OnBookmarkDialogListener {
  private static final String QUERY_ISSUEID = "issueid";
  private static final String QUERY_CONTAINERID = "containerid";

  @BindView(R.id.appbar)
  AppBarLayout appBarLayout;

  @BindView(R.id.toolbar)
  Toolbar toolbar;

  @BindView(R.id.html_content_pager)
  ViewPager pager;

  private HtmlContentAdapter adapter;
  private IssueMeta issueMeta;
  private Issue issue;
  private String issueId;
  private MenuItem menuFontSize;
  private MenuItem menuToc;
  private MenuItem menuViewingMode;
  /**
   * UNDEFINED means no position has been chosen yet. A value restored from saved state keeps
   * onIssueMetaLoaded from jumping back to the initial container.
   */
  int currentContainer = UNDEFINED;
  String currentContainerId;
  /**
   * This is the container requested by the caller, or null to start at the first container. An
   * empty "containerid" query parameter becomes null.
   */
  private String initialContainerId;

  /**
   * Records whether hideActionBar last collapsed the app bar, so repeated hide or show calls
   * change nothing.
   */
  private boolean isAppBarCollapsed;

  public static Intent createIntent(Context context, String issueId, String containerId) {

    Intent intent = new Intent(context, HtmlContentActivity.class);
    intent.putExtra("issueId", issueId);
    intent.putExtra("containerId", containerId);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_html_content);
    addLoadingView();
    ButterKnife.bind(this);

    initActionBar(toolbar);

    adapter = new HtmlContentAdapter(getSupportFragmentManager());

    // intent can come from external app
    Intent i = getIntent();
    String action = i.getAction();
    // Only ACTION_VIEW intents read the Uri; any other action, or none, reads the extras from
    // createIntent. The extra keys "issueId" and "containerId" differ in case from the query keys.
    if (action != null && action.equals(Intent.ACTION_VIEW)) {
      Uri data = getIntent().getData();
      if (data != null) {
        issueId = data.getQueryParameter(QUERY_ISSUEID);
        initialContainerId = Strings.emptyToNull(data.getQueryParameter(QUERY_CONTAINERID));
      }
    } else {
      issueId = i.getStringExtra("issueId");
      initialContainerId = i.getStringExtra("containerId");
    }

    // A missing or empty issue id ends the activity before any loading starts.
    if (TextUtils.isEmpty(issueId)) {
      finish();
      return;
    }

    // If initialization is still pending, the OnAppInitialized event runs the same setup later,
    // but only on success.
    if (application.isInitialized()) {
      onAppInitialized();
    }
  }

  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(Event.OnAppInitialized event) {
    super.onEvent(event);
    if (event.isSuccess()) {
      onAppInitialized();
    }
  }

  private void onAppInitialized() {
    setLoadingMessage(getString(R.string.content_loading_progress));
    setLoading(true);

    // tryGetIssue returns null for an issue id the app does not know, so a link to an unknown
    // issue only shows a toast and closes.
    Issue tmpIssue = application.tryGetIssue(issueId);

    // guard against external links to inexistant issues
    if (tmpIssue == null) {
      Toast.makeText(this, R.string.content_unknown_issue_error, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    issue = tmpIssue;
    setActionBarTitle(issue.getFailsafeLongTitle());

    // Passing this as the callback means the result arrives in onIssueMetaLoaded or
    // onIssueMetaError.
    loadIssueMeta(issue, this);
  }

  public void onIssueMetaLoaded(Issue issue, IssueMeta meta) {
    this.issue = issue;
    this.issueMeta = meta;

    // start at the initial container unless a position was restored
    if (currentContainer == UNDEFINED) {
      currentContainerId = initialContainerId;
      // Example: with containers A, B, C and initial id "B", the index comes from
      // getContainerIndex("B") and the id stays "B". With no initial id, the index is 0 and the id
      // becomes A's.
      currentContainer = (initialContainerId != null) ? meta.getContainerIndex(initialContainerId) : 0;
      // without a starting container the first one is shown; the toc and Up refer to it
      if (initialContainerId == null && !meta.getContainers().isEmpty()) {
        currentContainerId = meta.getContainers().get(0).getId();
      }
    }

    // Issues without a token are not paged here. The proxy intent receives the same issue and the
    // chosen container, and this activity closes.
    if (!issue.hasToken()) {
      startActivity(createPaneViewProxyIntent(issueId, currentContainerId));
      finish();
      return;
    }

    issue.setViewMode(0);
    adapter.setIssueContent(issue, meta);
    pager.setAdapter(adapter);
    // This runs after setAdapter so the chosen position applies to the new pages.
    pager.setCurrentItem(currentContainer);

    // The listener is added after the initial setCurrentItem, so the starting page posts no
    // OnContentPageSelected event. Each later page change updates both position fields and posts
    // one.
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        currentContainer = position;

        Container container = getContainerModel(currentContainer);
        currentContainerId = (container != null) ? container.getId() : null;
        EventBus.getDefault().post(new Event.OnContentPageSelected(HtmlContentActivity.this, position));
      }
    });

    // The menu may be created before or after the metadata arrives, so this call and the one in
    // onCreateOptionsMenu cover either order.
    enableMenuEntries();
    setLoading(false);
  }

  @Override
  public void onIssueMetaError(final Issue issue) {
    // On retry, loading is switched off and back on before the same metadata load repeats with the
    // same callback.
    setLoadingError(getString(R.string.content_loading_error), view -> {
      setLoading(false);
      setLoading(true);
      loadIssueMeta(issue, HtmlContentActivity.this);
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the current container's starting page as the issue's reading position on every pause.
    // Nothing is stored while metadata is missing.
    storeReadingPosition();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_html_content_activity, menu);
    menuFontSize = menu.findItem(R.id.menu_font_size);
    menuToc = menu.findItem(R.id.menu_toc);
    menuViewingMode = menu.findItem(R.id.menu_view_mode);
    enableMenuEntries();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;

    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        // Up does nothing until the application is initialized.
        if (!application.isInitialized()) {
          return true;
        }

        intent = NavUtils.getParentActivityIntent(this);
        if (intent != null) {
          // The parent intent carries the issue id and the current container id under the same
          // keys that createIntent uses.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("issueId", issueId);
          intent.putExtra("containerId", currentContainerId);
          navigateUp(intent);
        }

        return true;
      case R.id.menu_bookmark_add:
        showAddBookmarkDialog();
        return true;
      case R.id.menu_bookmarks:
        Intent bookmarksIntent = BookmarkActivity.createIntent(this, true);
        startActivityForResult(bookmarksIntent, BOOKMARK_REQUEST);
        return true;
      case R.id.menu_font_size:
        onMenuFontSizeClick();
        return true;
      case R.id.menu_search:
        Intent searchIntent = SearchActivity.createIntent(this, issueId);
        startActivityForResult(searchIntent, SEARCH_REQUEST);
        return true;
      case R.id.menu_toc:
        intent = TocActivity.createIntent(HtmlContentActivity.this, issue.getId(), currentContainerId);
        startActivityForResult(intent, TOC_REQUEST);
        return true;
      case R.id.menu_view_mode:
        // When the current id matches no container, the first container's starting page is used
        // for the PDF view.
        Container activeContainer = issueMeta.getContainer(currentContainerId);

        if (activeContainer == null) {
          activeContainer = issueMeta.getContainers().get(0);
        }

        Intent pdfIntent = createPdfContentActivityIntent(issue.getId(), activeContainer.getStartingPage());
        startActivityForResult(pdfIntent, ISSUE_CONTENT_REQUEST);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void enableMenuEntries() {
    // Acts only once both the metadata and the menu exist. The view-mode entry is visible only for
    // HTML5 issues.
    if (issueMeta != null && menuFontSize != null && menuToc != null) {
      menuFontSize.setVisible(true).setEnabled(true);
      menuToc.setVisible(true).setEnabled(true);
      menuViewingMode.setVisible(issue.isHtml5()).setEnabled(true);
    }
  }

  private void showAddBookmarkDialog() {
    Container container = getContainerModel(currentContainer);
    // No dialog appears before metadata has loaded. Otherwise the dialog gets the container and
    // its articles.
    if (container == null) {
      return;
    }
    BookmarkDialog.newInstance(issue, container, issueMeta.getArticles(container.getId())).show(getSupportFragmentManager(), "bookmark_dialog");
  }

  public void onMenuFontSizeClick() {
    FontSizeDialog dialog = FontSizeDialog.newInstance();
    dialog.show(getSupportFragmentManager(), "font_size_dialog");
  }

  @Override
  public void onFontSizeChange(int newFontSize) {
    EventBus.getDefault().post(new Event.OnFontSizeChanged(newFontSize));
  }

  @Override
  public void onBookmarkChange(DbBookmark bookmark) {
    // Stores the bookmark, syncs, then confirms with a snackbar anchored to the pager.
    BookmarkManager bookmarkManager = BookmarkManager.getInstance(this);
    bookmarkManager.addBookmark(bookmark);
    bookmarkManager.sync();
    Snackbar.make(pager, R.string.bookmark_dialog_success, Snackbar.LENGTH_SHORT).show();
  }

  @Override
  public void onDownloadProgress(int progress) {
  }

  @Override
  public void onBookmarkDelete(DbBookmark bookmark) {
  }

  public void onBackPressed() {
    // Back is swallowed until initialization. Afterwards the result tells the caller which
    // container was being read.
    if (!application.isInitialized()) {
      return;
    }

    Intent intent = new Intent();
    intent.putExtra("containerId", currentContainerId);
    setResult(RESULT_OK, intent);

    super.onBackPressed();
  }

  public void hideActionBar() {
    if (!isAppBarCollapsed) {
      appBarLayout.setExpanded(false, true);
      isAppBarCollapsed = true;
    }
  }

  public void showActionBar() {
    if (isAppBarCollapsed) {
      appBarLayout.setExpanded(true, true);
      isAppBarCollapsed = false;
    }
  }

  private void storeReadingPosition() {
    Container container = getContainerModel(currentContainer);
    if (container == null) {
      return;
    }

    application.setReadingPosition(issueId, container.getStartingPage());
  }

  /**
   * Returns null while metadata is missing or while currentContainer is negative. Otherwise it
   * indexes the container list directly.
   */
  private Container getContainerModel(int containerIndex) {
    if (issueMeta == null) {
      return null;
    }

    if (currentContainer < 0) {
      return null;
    }

    return issueMeta.getContainers().get(containerIndex);
  }

  /**
   * Returns the index kept by the page listener, or UNDEFINED before any position is set.
   */
  public int getCurrentPosition() {
    return currentContainer;
  }
}
