/*
 * A frame that inflates a cover image and a title, fills them from an issue in setIssue, and opens
 * that issue in PaneViewActivity when tapped.
 */
package heise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.heise.ct.magazin.R;

import heise.activity.PaneViewActivity;
import heise.content.URIUtils;
import heise.model.json.Issue;

/**
 * The kiosk's highlight: a large cover with the issue's title. A tap opens the pane view.
 */
public class HighlightIssueView extends FrameLayout {

    private ImageView cover;
    private TextView title;

    private Issue issue;

    /**
     * The only constructor takes attributes, as used when the view is inflated from a layout.
     */
    public HighlightIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Attaching to this frame puts the inflated children directly under it, so findViewById
        // finds them.
        LayoutInflater.from(context).inflate(R.layout.view_highlight_issue, this, true);
        cover = findViewById(R.id.highlight_cover);
        title = findViewById(R.id.highlight_title);
        // The listener is set on the whole frame, so a tap anywhere on it opens the issue.
        setOnClickListener(view -> onReadIssueClick());
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;

        // Same cover handling as IssueCoverView: no disk cache, placeholder until loaded.
        Glide.with(getContext())
             .load(URIUtils.getCoverUri(getContext(), issue))
             .diskCacheStrategy(DiskCacheStrategy.NONE)
             .placeholder(R.drawable.cover_background)
             .into(cover);

        title.setText(issue.getFailsafeLongTitle());
    }

    private void onReadIssueClick() {
        // Taps before setIssue do nothing.
        if (issue != null) {
            // Only the issue id goes into the intent.
            getContext().startActivity(PaneViewActivity.createIntent(getContext(), issue.getId()));
        }
    }
}
