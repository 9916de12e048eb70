/*
 * Shows the search results for one tab of a multi-tab search, while the query, results, offsets
 * and loading flags live in the shared SearchData instance keyed by tab position. Once the
 * application is initialized, the tab either posts an OnSearchRequested event for the first page
 * or shows results already held for the current query. Further pages are requested through the
 * Endless footer using the tab's current offset. OnSearchFinished events for this tab and query
 * refresh the adapter. Tapping a result opens HTML or PDF content, or in overlay mode hands the
 * target back to the calling OverlayActivity.
 */
package heise.fragment;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.github.ybq.endless.Endless;
import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.activity.OverlayActivity;
import heise.activity.derived.SearchHtmlContentActivity;
import heise.activity.derived.SearchPdfContentActivity;
import heise.adapter.SearchAdapter;
import heise.model.json.Issue;
import heise.model.json.SearchResult;
import heise.utils.Event;
import heise.utils.SearchData;
import heise.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class SearchTabFragment extends EventBusFragment implements SearchAdapter.SearchResultListener {

  /**
   * Argument keys written by newInstance and read in onCreate.
   */
  private static final String BUNDLE_OVERLAY   = "overlay";
  private static final String BUNDLE_TAB       = "tab";
  private static final String BUNDLE_ISSUE_IDS = "issueIds";

  @BindView(R.id.search_layout)                RelativeLayout          relativeLayout;
  @BindView(R.id.search_list)                  RecyclerView            list;
  @BindView(R.id.search_progress)              CircularProgressView    progress;
  @BindView(R.id.search_empty)                 TextView                emptyView;
  @BindDimen(R.dimen.search_spacing)           int                     searchSpacing;
  @BindDimen(R.dimen.search_content_padding)   int                     searchContentPadding;

  private Endless               endless;
  private HeiseApplication      application;
  private SearchData            searchData;
  private Unbinder              unbinder;
  private SearchAdapter         adapter;
  private int                   tab;
  private boolean               isOverlay;

  /**
   * A Bundle needs an ArrayList, so the ids are copied; tabPosition becomes the key into
   * SearchData for everything this fragment reads.
   */
  public static SearchTabFragment newInstance(final boolean isOverlay,
                                              final int tabPosition,
                                              @NonNull final List<String> issueIds) {
    Bundle args = new Bundle();
    args.putBoolean(BUNDLE_OVERLAY, isOverlay);
    args.putInt(BUNDLE_TAB, tabPosition);
    args.putStringArrayList(BUNDLE_ISSUE_IDS, new ArrayList<>(issueIds));

    SearchTabFragment fragment = new SearchTabFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    application = (HeiseApplication) getActivity().getApplication();
    searchData = SearchData.getInstance(getContext());

    Bundle args = getArguments();
    Preconditions.checkNotNull(args);

    isOverlay = args.getBoolean(BUNDLE_OVERLAY);
    tab = args.getInt(BUNDLE_TAB);
    // Runs on every creation, including recreation, so SearchData gets this tab's issue ids again
    // from the arguments.
    searchData.setIssueIds(tab, args.getStringArrayList(BUNDLE_ISSUE_IDS));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Nulls the bound views; the adapter and the Endless wrapper stay in their fields.
    unbinder.unbind();
  }

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_search_tab, container, false);
    unbinder = ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    adapter = new SearchAdapter(getContext());
    adapter.setSearchResultListener(this);
    list.addItemDecoration(new SpacesItemDecoration());
    list.setAdapter(adapter);
    list.setLayoutManager(new LinearLayoutManager(getContext()));

    // Inflated without a parent, so the next line sets layout params by hand to make the footer
    // span the list's width and wrap its height.
    @SuppressLint("InflateParams")
    View loadingView = View.inflate(getContext(), R.layout.view_item_loading, null);
    loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    endless = Endless.applyTo(list, loadingView);
    endless.setAdapter(adapter);
    // Paging stays off until a result set reports more results.
    endless.setLoadMoreAvailable(false);
    // The page number given by Endless is not used; the offset SearchData stores for this tab
    // decides where the next page starts.
    endless.setLoadMoreListener(page -> {
      Timber.d("Search Tab #%d: Loading more data for: %s with offset: %d", tab, searchData.getQuery(), searchData.getOffset(tab));
      EventBus.getDefault().post(new Event.OnSearchRequested(tab, searchData.getOffset(tab)));
    });

    if (application.isInitialized()) {
      onAppInitialized();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(@NonNull final Event.OnAppInitialized event) {
    if (event.isSuccess()) {
      onAppInitialized();
    }
  }

  private void onAppInitialized() {
    // While this tab is already loading nothing new is posted, but the loading view is still
    // brought up to date.
    if (!searchData.isLoading(tab)) {
      // Results already held for the current query are shown directly, with no new request. An
      // empty query gets the initial hint text instead of the "no results" text.
      if (!searchData.isDataPresent(tab, searchData.getQuery())) {
        Timber.d("Search Tab #%d: Creating new search request: %s", tab, searchData.getQuery());
        EventBus.getDefault().post(new Event.OnSearchRequested(tab, searchData.getQuery(), 0, false));

      } else {
        Timber.d("Search Tab #%d: Search data already present for query: %s", tab, searchData.getQuery());
        emptyView.setText(TextUtils.isEmpty(searchData.getQuery()) ? R.string.search_empty_init : R.string.search_empty);
        adapter.setSearchResults(searchData.getSearchResults(tab));
        endless.setLoadMoreAvailable(searchData.hasMoreResults(tab));
      }
    }

    updateLoadingView();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(@NonNull final Event.OnSearchRequested event) {
    // Requests for all tabs share this event type, so only this tab's are handled.
    if (event.getTab() != tab) {
      return;
    }

    // Only a first-page load (offset 0) jumps back to the top; loading later pages keeps the
    // scroll position.
    if (searchData.isLoading(tab) && searchData.getOffset(tab) == 0) {
      list.scrollToPosition(0);
    }

    updateLoadingView();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(@NonNull final Event.OnSearchFinished event) {
    // Also drops results for a query that has since changed, so a slow earlier search cannot
    // overwrite newer results.
    if (event.getTab() != tab || !event.getQuery().equals(searchData.getQuery())) {
      return;
    }

    // The same empty view shows the "no results" text after success and the error text after
    // failure.
    emptyView.setText(event.isSuccess() ? R.string.search_empty : R.string.search_error);
    adapter.setSearchResults(searchData.getSearchResults(tab));
    endless.setLoadMoreAvailable(searchData.hasMoreResults(tab));
    // Ends the footer's loading state so Endless can ask for the next page.
    endless.loadMoreComplete();

    updateLoadingView();
  }

  @Override
  public void onSearchResultClick(@NonNull final SearchResult entry) {
    // The cast happens before the overlay check, so the host must be an OverlayActivity in both
    // modes.
    OverlayActivity activity = (OverlayActivity) getActivity();
    Issue issue = application.tryGetIssue(entry.getIssueId());
    // Results whose issue the application cannot find are ignored.
    if (issue == null) return;

    // View mode 0 shows HTML content, 1 shows PDF pages
    switch (issue.getViewMode()) {
      case 0:
        if (isOverlay) {
          // In overlay mode the chosen container goes back to the caller, which finishes.
          // Otherwise a content activity opens at that container.
          activity.setResultAndFinish(entry.getIssueId(), entry.getContainerId());

        } else {
          startActivity(SearchHtmlContentActivity.createIntent(activity, entry.getIssueId(), entry.getContainerId()));
        }
        break;

      case 1:
        if (isOverlay) {
          // PDF issues navigate by page number rather than container id; view modes other than 0
          // and 1 do nothing.
          activity.setResultAndFinish(entry.getIssueId(), entry.getPdfPage());

        } else {
          startActivity(SearchPdfContentActivity.createIntent(activity, entry.getIssueId(), entry.getPdfPage()));
        }
        break;
    }
  }

  /**
   * Each row gets searchSpacing above and below, so with 6 px the rows sit 12 px apart, plus
   * searchContentPadding on the left and right.
   */
  public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
      outRect.top = searchSpacing;
      outRect.bottom = searchSpacing;
      outRect.left = searchContentPadding;
      outRect.right = searchContentPadding;
    }
  }

  private void updateLoadingView() {
    // The full-size spinner appears only for a first-page load. With offset 20, for example, the
    // list stays visible and only the Endless footer shows progress.
    if (searchData.isLoading(tab) && searchData.getOffset(tab) == 0) {
      progress.setVisibility(View.VISIBLE);
      progress.startAnimation();
      list.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);

    } else {
      progress.setVisibility(View.GONE);
      progress.stopAnimation();

      // Once loading is over, either the list or the empty view is shown, depending on whether
      // this tab has any results.
      if (searchData.getSearchResults(tab).size() > 0) {
        list.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

      } else {
        list.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onBuyIssueClick(@NonNull final Issue issue) {
    // Buying is handed to the shared helper with this fragment's context.
    Utils.startBuyIssueActivity(getContext(), issue);
  }
}
