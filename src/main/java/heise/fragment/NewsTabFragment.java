/*
 * Shows one news stream, named by a URL in the fragment arguments, as a vertical list with
 * pull-to-refresh and a loading/error view. Loading starts only once the application is
 * initialized, either straight from onViewCreated or later from the OnAppInitialized event, and
 * asks ContentManager for the page. The answer comes back as an OnStreamPageLoaded event on the
 * main thread; it is filtered by URL, and its entries go to the StreamAdapter. A tap opens the
 * entry's link externally and a long press shows the inherited bottom sheet.
 */
package heise.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.adapter.StreamAdapter;
import heise.content.ContentManager;
import heise.model.json.Link;
import heise.model.json.StreamEntry;
import heise.model.json.StreamPage;
import heise.utils.Event;
import heise.utils.Utils;
import heise.view.HeiseLoadingView;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class NewsTabFragment extends StreamEntryBottomSheetFragment
    implements SwipeRefreshLayout.OnRefreshListener,
    StreamAdapter.OnStreamEntryClickListener,
    StreamAdapter.OnStreamEntryLongClickListener {

  /**
   * Argument key under which newInstance stores the stream URL and onViewCreated reads it back.
   */
  private static final String BUNDLE_STREAM_URL = "stream";

  @BindView(R.id.news_refresh)                     SwipeRefreshLayout refreshLayout;
  @BindView(R.id.news_list)                        RecyclerView       list;
  @BindView(R.id.news_loading)                     HeiseLoadingView   loadingView;
  @BindDimen(R.dimen.notification_spacing)         int                messageSpacing;
  @BindDimen(R.dimen.notification_content_padding) int                messageContentPadding;

  private Unbinder              unbinder;
  private LinearLayoutManager   layoutManager;
  private StreamAdapter         adapter;
  private HeiseApplication      application;
  private ContentManager        contentManager;
  private String                streamUrl;

  /**
   * Passing the URL through arguments lets it survive the fragment being recreated by the system,
   * which a plain field would not.
   */
  public static NewsTabFragment newInstance(@NonNull final String streamUrl) {
    Bundle args = new Bundle();
    args.putString(BUNDLE_STREAM_URL, streamUrl);

    NewsTabFragment fragment = new NewsTabFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The cast fails with ClassCastException unless the app's Application class is
    // HeiseApplication; onCreateView sets the same field again.
    application = (HeiseApplication) getActivity().getApplication();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_news_tab, container, false);
    // Fills the @BindView and @BindDimen fields; the returned Unbinder is released in
    // onDestroyView.
    unbinder = ButterKnife.bind(this, view);
    application = (HeiseApplication) getActivity().getApplication();
    contentManager = ContentManager.getInstance(application);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    unbinder.unbind();
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Throws NullPointerException when the fragment was created without arguments, so instances
    // must come from newInstance.
    Bundle args = Preconditions.checkNotNull(getArguments());
    streamUrl = args.getString(BUNDLE_STREAM_URL);

    adapter = new StreamAdapter();
    adapter.setOnStreamEntryClickListener(this);
    adapter.setOnStreamEntryLongClickListener(this);
    layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    list.addItemDecoration(new SpacesItemDecoration());
    list.setAdapter(adapter);
    // The paging touch slop is larger than the default, so a drag must travel further before the
    // list starts scrolling.
    list.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
    list.setLayoutManager(layoutManager);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setColorSchemeResources(R.color.primary_dark, R.color.primary, R.color.accent);

    // Either loads now or waits for the OnAppInitialized event; setEntries also ignores results
    // that arrive before initialization.
    if (application.isInitialized()) {
      Timber.d("Fragment: App initialized");
      onAppInitialized();

    } else {
      Timber.d("Fragment: App not initialized");
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(@NonNull final Event.OnAppInitialized event) {
    Timber.d("Fragment: Event App initialized: %b", event.isSuccess());

    if (event.isSuccess()) {
      onAppInitialized();
    }
  }

  /**
   * Shows the full loading view; the result arrives through onEvent(OnStreamPageLoaded).
   */
  private void onAppInitialized() {
    loadingView.setLoading(true);
    contentManager.getStreamPage(streamUrl);
  }

  @Override
  public void onRefresh() {
    if (loadingView.isLoading()) {
      refreshLayout.setRefreshing(false);

    } else {
      contentManager.getStreamPage(streamUrl);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(@NonNull final Event.OnStreamPageLoaded event) {
    // Loaded stream pages reach every subscriber, so events for other URLs are dropped here.
    if (!event.getUrl().equals(streamUrl)) {
      return;
    }

    Timber.d("OnStreamPageLoaded: %b %s", event.isSuccess(), event.getUrl());
    Timber.d("OnStreamPageLoaded: Url: %s", streamUrl);
    refreshLayout.setRefreshing(false);

    if (!event.isSuccess()) {
      // The generic error is set without an action, then the news error is set with a retry
      // handler that resets the loading view and requests the same URL again.
      loadingView.setLoadingError(getString(R.string.loading_error), null);
      loadingView.setLoadingError(getString(R.string.news_loading_error), v -> {
        loadingView.setLoading(false);
        loadingView.setLoading(true);
        contentManager.getStreamPage(streamUrl);
      });

    } else {
      // On success the event value is taken to be a StreamPage.
      setEntries(((StreamPage) event.getValue()).getStreamEntries());
      loadingView.setLoading(false);
    }
  }

  private void setEntries(@NonNull final List<StreamEntry> entries) {
    if (adapter == null || !application.isInitialized()) {
      return;
    }

    adapter.setEntries(entries);
  }

  /**
   * This is an inner, non-static class so it can read the fragment's bound dimensions. Each item
   * gets messageSpacing above and below, so with 8 px the items sit 16 px apart and the first is 8
   * px below the top.
   */
  public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
      outRect.top = messageSpacing;
      outRect.bottom = messageSpacing;
      outRect.left = messageContentPadding;
      outRect.right = messageContentPadding;
    }
  }

  @Override
  public void onStreamEntryClick(@NonNull final StreamEntry entry) {
    Link link = entry.getLink();

    // Only entries whose link has a non-empty URL open anything. The URL passed on is the absolute
    // one with campaign data taken from the application.
    if (link != null && !TextUtils.isEmpty(link.getUrl())) {
      Utils.openExternalLink(getActivity(), link.getAbsoluteUrlWithCampaign(application));
    }
  }

  @Override
  public void onStreamEntryLongClick(@NonNull final StreamEntry entry) {
    // showBottomSheet comes from StreamEntryBottomSheetFragment.
    showBottomSheet(entry);
  }
}
