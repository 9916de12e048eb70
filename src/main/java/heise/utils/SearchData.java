/*
 * Holds search state for three tabs and drives ContentManager searches from EventBus events on the
 * main thread. A search request either resets all tabs, skips a repeated first page or starts a
 * page; when it starts one, it marks the tab loading and records the requested offset. The
 * finished event is matched against that query and offset before its page is appended. Callers
 * read the state through getters indexed by tab 0 to 2.
 */
package heise.utils;

import android.content.Context;
import android.text.TextUtils;

import heise.content.ContentManager;
import heise.model.json.SearchResult;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Search state per tab (query, results, offset, loading) shared by SearchActivity and its
 * SearchTabFragments. It runs the searches itself; its subscribers have a higher priority than the
 * fragments' ones, so the state is up to date when they redraw from it.
 */
public class SearchData {

    /**
     * Tab indices run from 0 to TAB_COUNT - 1; any other index throws from the array access.
     */
    private static final int TAB_COUNT = 3;
    // Page size of ContentManager.search (SEARCH_RESULT_COUNT); a shorter page is the last one.
    private static final int PAGE_SIZE = 15;

    /**
     * Registered on the default EventBus once, when it is created.
     */
    private static SearchData instance;

    public static synchronized SearchData getInstance(Context context) {
        if (instance == null) {
            instance = new SearchData(context.getApplicationContext());
            EventBus.getDefault().register(instance);
        }

        return instance;
    }

    private static class TabData {
        /**
         * Passed to ContentManager.search with every page of this tab; null until setIssueIds is
         * called.
         */
        ArrayList<String> issueIds;
        List<SearchResult> results = new ArrayList<>();
        // Query the stored results belong to; null while this tab has none for the current query.
        String resultQuery = "";
        int offset;
        boolean loading;
        boolean hasMore;

        void reset() {
            // A new list object, so a list obtained from getSearchResults before the reset keeps
            // the old results.
            results = new ArrayList<>();
            resultQuery = null;
            offset = 0;
            loading = false;
            hasMore = false;
        }
    }

    private final Context context;
    private final TabData[] tabs = new TabData[TAB_COUNT];
    private String query = "";

    private SearchData(Context context) {
        this.context = context;
        for (int i = 0; i < TAB_COUNT; i++) {
            tabs[i] = new TabData();
        }
    }

    public String getQuery() {
        return query;
    }

    /**
     * While loading, the offset of the page requested; otherwise the offset of the next page.
     */
    public int getOffset(int tab) {
        return tabs[tab].offset;
    }

    public boolean isLoading(int tab) {
        return tabs[tab].loading;
    }

    public boolean isDataPresent(int tab, String query) {
        return query != null && query.equals(tabs[tab].resultQuery);
    }

    public List<SearchResult> getSearchResults(int tab) {
        return tabs[tab].results;
    }

    public boolean hasMoreResults(int tab) {
        return tabs[tab].hasMore;
    }

    public void setIssueIds(int tab, ArrayList<String> issueIds) {
        tabs[tab].issueIds = issueIds;
    }

    /**
     * A new query (from the search field, or different from the stored one) drops every tab's
     * results. Without a new query, a first page that is present or loading is not requested again.
     * The load-more form carries no query and continues the stored one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(Event.OnSearchRequested event) {
        TabData data = tabs[event.getTab()];
        // An empty event query reuses the stored one. For example, with "java" stored, a load-more
        // event at offset 15 continues "java".
        String requestedQuery = TextUtils.isEmpty(event.getQuery()) ? query : event.getQuery();

        // Example: with "java" stored, an event for "rust" resets all three tabs but searches only
        // in the event's tab.
        if (event.isNewQuery() || !requestedQuery.equals(query)) {
            query = requestedQuery;
            for (TabData tab : tabs) {
                tab.reset();
            }
        } else if (event.getOffset() == 0 && (data.loading || isDataPresent(event.getTab(), query))) {
            // A first page that is already loading or present is kept, so repeated requests do not
            // start a duplicate search.
            return;
        }

        // A reset with an empty query leaves all tabs cleared without searching.
        if (TextUtils.isEmpty(query)) {
            return;
        }

        Timber.d("Search Tab #%d: searching %s at offset %d", event.getTab(), query, event.getOffset());
        // The offset is recorded before the call so the finished event can be matched against it.
        data.offset = event.getOffset();
        data.loading = true;
        ContentManager.getInstance(context).search(event.getTab(), data.issueIds, query, data.offset);
    }

    /**
     * Results of another query or page than the one requested last are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(Event.OnSearchFinished event) {
        TabData data = tabs[event.getTab()];
        // Example: the tab requested offset 15 for "java". A late result for offset 0, or for
        // "rust", is ignored and loading stays set.
        if (!data.loading || !event.getQuery().equals(query) || event.getOffset() != data.offset) {
            return;
        }

        data.loading = false;
        if (event.isSuccess()) {
            List<SearchResult> results = event.getValue();
            data.results.addAll(results);
            data.resultQuery = query;
            // The next offset is the number of results held. A page of 15 added to 15 gives 30 and
            // hasMore true; a page of 7 gives 22 and hasMore false.
            data.offset = data.results.size();
            data.hasMore = results.size() >= PAGE_SIZE;
        } else {
            // On failure the earlier results stay, the offset remains that of the failed page, and
            // no further pages are offered.
            data.hasMore = false;
        }
    }
}
