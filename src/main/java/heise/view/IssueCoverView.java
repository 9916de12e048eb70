/*
 * Shows one issue as a card with its cover image, its title and a status icon at the end of the
 * title: buy, download, partially loaded or done. setIssue loads the cover through Glide, sets the
 * title and calls update. For an issue with a token, update asks the issue for its loading state
 * and picks the icon in the callback. While attached, the view listens on the default EventBus and
 * runs update again for events about its own issue. Tapping the cover opens the reader; tapping
 * the title or long-pressing the cover opens the issue menu, or starts the purchase flow when
 * there is no token.
 */
package heise.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.heise.ct.magazin.R;

import heise.activity.PaneViewActivity;
import heise.content.DownloadManager;
import heise.content.URIUtils;
import heise.model.json.Issue;
import heise.utils.Event;
import heise.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class IssueCoverView extends CardView {

    @BindView(R.id.issue_cover)
    FixedAspectImageView cover;

    @BindView(R.id.issue_title)
    TextView title;

    @BindDimen(R.dimen.default_card_view_corner_radius)
    float cornerRadius;

    @BindDimen(R.dimen.default_card_view_elevation)
    float elevation;

    private Issue issue;
    private DownloadManager downloadManager;

    private IssueActionButtons.OnIssueMenuClickListener listener;

    public IssueCoverView(Context context) {
        this(context, null);
    }

    public IssueCoverView(Context context,
                          AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    private void init(Context context) {
        // Used only to check for an active download in the HTML and PDF handlers.
        this.downloadManager = DownloadManager.getInstance(getContext());
        View view = LayoutInflater.from(context).inflate(R.layout.view_issue_cover, this, true);
        // cornerRadius and elevation get their values during binding, so the three setters below
        // must follow this call or they would apply 0.
        ButterKnife.bind(this, view);
        setRadius(cornerRadius);
        setCardElevation(elevation);
        // The maximum elevation equals the resting one, so the card shadow never grows beyond it.
        setMaxCardElevation(elevation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnProgressOngoing event) {
        if(!event.getIssue().equals(issue)) {
            return;
        }
        Timber.d("Event.OnProgressOngoing %f", event.getPercent());
        // update when the download starts or only metadata is present
        if(event.getPercent() == 0f || this.issue.isOnlyMetadataDownloaded()) {
            update();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnProgressCompleted event) {
        if(!event.getIssue().equals(issue)) {
            return;
        }
        Timber.d("Event.OnProgressCompleted");
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnIssueDeleted event) {
        if(!event.getIssue().equals(issue)) {
            return;
        }
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAllIssuesDeleted event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnHtmlLoaded event) {
        if(!event.getIssue().equals(issue)) {
            return;
        }
        if (!this.downloadManager.isIssueDownloadActive(this.issue)) {
            this.update();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnPdfLoaded event) {
        if(!event.getIssue().equals(issue)) {
            return;
        }
        if (!this.downloadManager.isIssueDownloadActive(this.issue)) {
            this.update();
        }
    }

    public Issue getIssue() {
        return this.issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;

        // With DiskCacheStrategy.NONE each load reads the cover from its URI instead of Glide's
        // disk cache; the placeholder shows until the image arrives.
        Glide.with(getContext())
             .load(URIUtils.getCoverUri(getContext(), issue))
             .diskCacheStrategy(DiskCacheStrategy.NONE)
             .placeholder(R.drawable.cover_background)
             .into(cover);

        title.setText(issue.getFailsafeLongTitle());

        // Clears the previous issue's icon until the updateStates callback sets a new one. For an
        // issue without a token, update sets the buy icon straight away.
        if(issue.hasToken()) {
            setStatusIcon(0);
        }
        update();
    }

    private void update() {
        // The state maps to an icon: NOTHING gives the download icon, PARTIALLY the partial one,
        // and any other state the done icon.
        if(this.issue.hasToken()) {
            this.issue.updateStates(getContext(), (issue, state) -> {
                if (state.equals(Issue.LoadingState.NOTHING)) {
                    setStatusIcon(R.drawable.ic_cover_download);
                } else if (state.equals(Issue.LoadingState.PARTIALLY)) {
                    setStatusIcon(R.drawable.ic_cover_partially);
                } else {
                    setStatusIcon(R.drawable.ic_cover_done);
                }
            });
        } else {
            setStatusIcon(R.drawable.ic_cover_buy);
        }
    }

    private void setStatusIcon(int resId) {
        Drawable drawable = null;
        // resId 0 stands for no icon. The drawable goes at the end side of the title with its own
        // intrinsic size.
        if(resId != 0) {
            drawable = ContextCompat.getDrawable(getContext(), resId);
        }
        title.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }


    @OnClick(R.id.issue_cover)
    public void onClick() {
        onReadIssueClick();
    }

    @OnLongClick(R.id.issue_cover)
    public boolean onIssueCoverLongClick() {
        onIssueTitleClick();
        return true;
    }

    @OnClick(R.id.issue_title)
    public void onIssueTitleClick() {
        // On an issue with a token and no menu listener, a tap on the title does nothing.
        if(issue.hasToken()) {
            if (listener != null) {
                listener.onIssueMenuClick(issue);
            }
        } else {
            onBuyIssueClick();
        }
    }

    private void onReadIssueClick() {
        getContext().startActivity(PaneViewActivity.createIntent(getContext(), issue.getId()));
    }

    private void onBuyIssueClick() {
        Utils.startBuyIssueActivity(getContext(), issue);
    }

    public void setOnIssueMenuListener(IssueActionButtons.OnIssueMenuClickListener listener) {
        this.listener = listener;
    }

}
