/*
 * Shows the issues of one type in a swipe-to-refresh grid whose column count follows the grid's
 * measured width. The type comes from the arguments built by newInstance and is read in
 * onViewCreated, where the adapter, grid and refresh listener are set up. The list is taken from
 * the application when it reports initialization, when a login succeeds, or when a reload
 * succeeds. Each time, it is filtered by type and, for owned issues, sorted before it reaches the
 * adapter. Pull-to-refresh asks the content manager to reload, and the resulting OnIssuesLoaded
 * event stops the spinner.
 */
package heise.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.adapter.IssueAdapter;
import heise.content.ContentManager;
import heise.dialog.IssueInfoDialog;
import heise.model.json.Issue;
import heise.utils.Event;
import heise.utils.Preferences;
import heise.view.IssueActionButtons;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Content fragment showing issues in grid view.
 */
public class IssuesTabFragment extends EventBusFragment
        implements SwipeRefreshLayout.OnRefreshListener, IssueActionButtons.OnIssueMenuClickListener {
    private static final String BUNDLE_TYPE = "type";

    private HeiseApplication application;
    private Unbinder unbinder;

    private ContentManager contentManager;
    private Preferences preferences;
    private IssueAdapter adapter;
    private GridLayoutManager layoutManager;

    @BindView(R.id.layout) FrameLayout layout;
    @BindView(R.id.issues_content) SwipeRefreshLayout refreshLayout;
    @BindView(R.id.issues_grid) RecyclerView grid;

    /**
     * Pixel sizes that are bound together with the views; they are used for column count and item
     * offsets.
     */
    @BindDimen(R.dimen.issues_spacing) int issuesSpacing;
    @BindDimen(R.dimen.issues_min_column_width) int minColumnWidth;

    /**
     * Read in onViewCreated and compared against the IssuesFragment type codes when filtering.
     */
    private int type;

    public static IssuesTabFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE, type);
        IssuesTabFragment fragment = new IssuesTabFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (HeiseApplication) getActivity().getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until onViewCreated has run; when the fragment resumes, this redraws
        // the existing items.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_issues_tab, container, false);
        unbinder = ButterKnife.bind(this, root);

        // The content manager and preferences obtained here are used by onRefresh.
        application = (HeiseApplication) getActivity().getApplication();
        contentManager = ContentManager.getInstance(application);
        preferences = Preferences.getInstance(application);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Throws if the fragment was created without arguments, so instances must come from
        // newInstance.
        type = Preconditions.checkNotNull(getArguments()).getInt(BUNDLE_TYPE);

        adapter = new IssueAdapter();
        adapter.setOnIssueMenuListener(this);

        // Starts with one column; the real span count is set after the first layout, once the
        // width is known.
        layoutManager = new GridLayoutManager(getContext(), 1);
        grid.setHasFixedSize(true);
        grid.setAdapter(adapter);
        grid.setLayoutManager(layoutManager);

        grid.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The width is 0 before measurement, and grid is null after unbind.
                        // Removing the listener ensures the decoration is added only once per
                        // view.
                        if (grid != null && grid.getMeasuredWidth() > 0) {
                            grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            layoutManager.setSpanCount(getNumberOfColumns(grid));
                            grid.addItemDecoration(new SpacesItemDecoration());
                        }
                    }
                });

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                R.color.primary_dark,
                R.color.primary,
                R.color.accent);

        if (application.isInitialized()) {
            Timber.d("Fragment: App initialized");
            onAppInitialized();
        } else {
            Timber.d("Fragment: App not initialized");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        Timber.d("Fragment: Event App initialized: %b", event.isSuccess());
        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnLogin event) {
        // A successful login reloads the list the same way initialization does.
        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        setIssues(application.getIssues());
    }

    @Override
    public void onRefresh() {
        // The reload result arrives as an OnIssuesLoaded event and is handled below.
        contentManager.loadIssues(preferences.hasAccount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnIssuesLoaded event) {
        if (event.isSuccess()) {
            setIssues(application.getIssues());
        } else {
            // A failed reload ends the pull-to-refresh spinner as well.
            refreshLayout.setRefreshing(false);
        }
    }

    private void setIssues(List<Issue> issues) {
        // Updates that arrive before the adapter exists or before initialization are dropped, and
        // the spinner keeps running in that case.
        if (adapter != null && application.isInitialized()) {
            refreshLayout.setRefreshing(false);
            adapter.setIssues(getFilteredIssues(issues));
        }
    }

    @Override
    public void onIssueMenuClick(Issue issue) {
        IssueInfoDialog issueDialog = new IssueInfoDialog();
        issueDialog.setIssue(issue);
        issueDialog.show(getFragmentManager(), issueDialog.getTag());
    }

    private int getNumberOfColumns(View view) {
        // For example, a width of 1000 px with 16 px spacing and a 300 px minimum gives floor(968
        // / 300) = 3 columns. Widths too small for one column still give 1.
        return Math.max(
                (int) Math.floor((double) (view.getMeasuredWidth() - 2 * issuesSpacing) / minColumnWidth),
                1);
    }

    private List<Issue> getFilteredIssues(List<Issue> issues) {
        // A special issue that has a token passes the filter in both the specials tab and the
        // owned tab.
        List<Issue> filteredIssues = Lists.newArrayList(Iterables.filter(
                issues,
                issue -> (issue.isSpecial() && type == IssuesFragment.TYPE_SPECIALS) ||
                    (!issue.isSpecial() && type == IssuesFragment.TYPE_PERIODICALS) ||
                    (issue.hasToken() && type == IssuesFragment.TYPE_OWNED)));

        if (type == IssuesFragment.TYPE_OWNED) {
            // Issues with a non-null evt come first, sorted in descending string order ("b" before
            // "a"). Issues with a null evt compare equal and go last.
            Collections.sort(filteredIssues, (i1, i2) -> {
                String e1 = i1.getEvt();
                String e2 = i2.getEvt();

                if ((e1 == null) ^ (e2 == null)) {
                    return e1 != null ? -1 : 1;
                } else if (e1 == null && e2 == null) {
                    return 0;
                }
                return e2.compareTo(e1);
            });
        }

        return filteredIssues;
    }

    /**
     * Custom ItemDecoration adding spacing around grid item views.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect,
                View view,
                RecyclerView parent,
                RecyclerView.State state) {
            // Falls back to one span when the layout manager is not a grid.
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            int spans = layoutManager instanceof GridLayoutManager
                    ? ((GridLayoutManager) layoutManager).getSpanCount()
                    : 1;

            // Neighbouring columns are separated by twice the spacing, because each item adds
            // spacing on both sides.
            outRect.left = issuesSpacing;
            outRect.right = issuesSpacing;
            outRect.bottom = issuesSpacing * 2;

            // Add top margin only for the first row to avoid duplicate space between items
            outRect.top = parent.getChildLayoutPosition(view) < spans ? issuesSpacing * 2 : 0;
        }
    }
}
