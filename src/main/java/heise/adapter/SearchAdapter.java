/*
 * Lists search results grouped under issue headings, with a buy button for issues that lack a
 * token. Results are held in one internal list that setSearchResults refills. onBindViewHolder
 * compares each result with the one before it to decide whether to show the issue title and
 * button. It also wires card and button clicks to an optional SearchResultListener that can be set
 * at any time.
 */
package heise.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.model.json.Issue;
import heise.model.json.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
    private final List<SearchResult> results;
    private final Resources resources;
    private final HeiseApplication application;
    private SearchResultListener listener;

    public interface SearchResultListener {
        void onSearchResultClick(SearchResult result);

        void onBuyIssueClick(Issue issue);
    }

    public SearchAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    /**
     * The given list is copied, so the adapter owns its entries, and later changes come only
     * through setSearchResults.
     */
    public SearchAdapter(Context context, List<SearchResult> searchResults) {
        this.results = new ArrayList<>(searchResults);
        this.resources = context.getResources();
        this.application = (HeiseApplication)context.getApplicationContext();
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        results.clear();
        results.addAll(searchResults);

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SearchResult result = results.get(position);
        SearchResult previousResult = position > 0 ? results.get(position - 1) : null;

        // A heading appears on the first result of each run of equal issue ids, so results must
        // arrive ordered by issue to get one heading per issue. For example, ids A, A, B give
        // headings at positions 0 and 2 only.
        if (previousResult == null || !previousResult.getIssueId().equals(result.getIssueId())) {
            Issue issue = application.getIssue(result.getIssueId());

            holder.issueTitle.setVisibility(View.VISIBLE);
            holder.issueTitle.setText(issue.getFailsafeLongTitle());
            holder.buyButton.setVisibility(issue.hasToken() ? View.GONE : View.VISIBLE);

            // The listener field is read at click time, not bind time, so a listener set later
            // still receives clicks.
            holder.buyButton.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onBuyIssueClick(issue);
                }
            });
        } else {
            // Both views must be hidden explicitly, because a recycled row may have shown a
            // heading for an earlier position.
            holder.issueTitle.setVisibility(View.GONE);
            holder.buyButton.setVisibility(View.GONE);
        }

        // The page label comes from a string resource formatted with the result's PDF page number.
        holder.page.setText(resources.getString(R.string.search_page, result.getPdfPage()));
        holder.title.setText(result.getTitle());
        holder.outline.setText(result.getOutline());

        holder.card.setOnClickListener(view -> {
            if (listener != null) {
                listener.onSearchResultClick(result);
            }
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public void setSearchResultListener(SearchResultListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.search_issue_title)
        TextView issueTitle;
        @BindView(R.id.search_buy_issue)
        Button buyButton;
        @BindView(R.id.search_card)
        CardView card;
        @BindView(R.id.search_title)
        TextView title;
        @BindView(R.id.search_page)
        TextView page;
        @BindView(R.id.search_outline)
        TextView outline;

        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }
}
