/*
 * Displays issues as cover views, one per issue, each handed the current menu listener when bound.
 * The adapter keeps its own copy of the issue list, so a list passed in can change without
 * affecting it. setIssues replaces the contents and refreshes every row. An optional cover width
 * fixes each cover's width; 0 leaves the view's own layout.
 */
package heise.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import heise.model.json.Issue;
import heise.view.IssueActionButtons;
import heise.view.IssueCoverView;

import java.util.ArrayList;
import java.util.List;

public class IssueAdapter extends RecyclerView.Adapter<IssueAdapter.ViewHolder> {

    private final List<Issue> issues;
    private final int coverWidth;
    private IssueActionButtons.OnIssueMenuClickListener listener;

    public IssueAdapter() {
        this(new ArrayList<>(), 0);
    }

    public IssueAdapter(int coverWidth) {
        this(new ArrayList<>(), coverWidth);
    }

    public IssueAdapter(List<Issue> issues) {
        this (issues, 0);
    }

    public IssueAdapter(List<Issue> issues, int coverWidth) {
        this.issues = new ArrayList<>(issues);
        this.coverWidth = coverWidth;
    }

    public void setIssues(List<Issue> issues) {
        this.issues.clear();
        this.issues.addAll(issues);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        IssueCoverView coverView = new IssueCoverView(parent.getContext());

        // A nonzero width, e.g. 300, makes each cover 300 px wide with wrapped height. At 0 the
        // cover keeps its default layout params.
        if (coverWidth != 0) {
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(coverWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            coverView.setLayoutParams(layoutParams);
        }

        return new ViewHolder(coverView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        Issue issue = issues.get(position);
        viewHolder.coverView.setIssue(issue);
        // The listener is reapplied on every bind, so a listener set later only reaches existing
        // rows when they are next rebound.
        viewHolder.coverView.setOnIssueMenuListener(listener);
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    public IssueActionButtons.OnIssueMenuClickListener getOnIssueMenuListener() {
        return listener;
    }

    public void setOnIssueMenuListener(IssueActionButtons.OnIssueMenuClickListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public IssueCoverView coverView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The item view is always the IssueCoverView built in onCreateViewHolder, so this cast
            // holds.
            coverView = (IssueCoverView) itemView;
        }

    }

}
