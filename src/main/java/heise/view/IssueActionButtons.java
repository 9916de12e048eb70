/*
 * Shows a pair of buttons for one issue whose labels and click actions depend on whether the issue
 * has a token and on its download state. setIssue stores the issue and calls update. For an issue
 * with a token, update asks the issue to refresh its states and rebuilds the buttons in the
 * callback; for one without a token it sets the buy and preview actions directly. While attached
 * to a window the view listens on the default EventBus, filters events to its own issue and runs
 * update again. Each click first informs the optional OnIssueActionNotify, then opens the reader,
 * starts the purchase flow or calls the DownloadManager.
 */
package heise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.heise.ct.magazin.R;

import heise.activity.PaneViewActivity;
import heise.content.DownloadManager;
import heise.model.json.Issue;
import heise.utils.Event;
import heise.utils.NetworkStatus;
import heise.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IssueActionButtons extends LinearLayout {

    @BindView(R.id.action_primary_button)
    Button primaryButton;

    @BindView(R.id.action_secondary_button)
    Button secondaryButton;

    private DownloadManager downloadManager;
    private Issue issue;
    private OnIssueActionNotify actionNotify;
    /**
     * Set only by hideIssueMenu() and never cleared again; when true, a fully downloaded issue
     * shows no secondary button instead of the menu button.
     */
    private boolean hideIssueMenu;
    private OnIssueMenuClickListener menuClickListener;

    public IssueActionButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_issue_action_buttons, this, true);
        // Binding must follow the inflate call, because the @BindView fields can only be found
        // once the layout's buttons are children of this view; until then both buttons are null.
        ButterKnife.bind(this);
        downloadManager = DownloadManager.getInstance(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach keeps the bus from delivering events
        // to a view that is off screen. The @Subscribe handlers run on the main thread, so they
        // may change the buttons directly.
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

        // Only the tick with percent exactly 0 refreshes, which switches the secondary button to
        // cancel once a download begins; every later tick leaves the buttons as they are.
        if(event.getPercent() == 0f) {
            update();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnProgressCompleted event) {
        if(!event.getIssue().equals(issue)) {
            return;
        }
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
    public void onEvent(Event.OnHtmlLoaded event) {
        if(!event.getIssue().equals(issue)) {
            return;
        }
        // A partial HTML load that arrives while the whole-issue download is still active is
        // ignored, so the cancel button stays in place until the download stops.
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

    /**
     * Carries no issue, so it is not filtered; update returns early when no issue was set yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAllIssuesDeleted event) {
        update();
    }


    public void hideIssueMenu() {
        this.hideIssueMenu = true;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
        update();
    }

    public void update() {
        // A null issue means setIssue has not been called yet, so the buttons keep whatever the
        // layout gave them.
        if(this.issue == null) {
            return;
        } else if (this.issue.hasToken()) {
            // The buttons are rebuilt only inside the callback, after updateStates reports back;
            // the callback ignores its issue and state arguments and reads the download state
            // again.
            this.issue.updateStates(this.getContext(), (issue, state) -> this.updateForIssueWithToken());
        } else {
            // resetView undoes the narrowed text and hidden secondary button that an earlier token
            // layout may have left, since setIssue can be called again with another issue.
            resetView();
            updateForIssueWithoutToken();
        }
    }

    private void updateForIssueWithToken() {
        resetView();

        primaryButton.setText(R.string.issue_action_read);
        primaryButton.setOnClickListener(view -> onReadIssueClick());

        // Order matters: an active download wins over a complete one. Active gives "cancel" at 0.9
        // text scale; complete gives the menu button or, with hideIssueMenu, no second button;
        // anything else gives "load".
        if(downloadManager.isIssueDownloadActive(issue)) {
            // Squeezes the cancel label to 90 % width; resetView sets the scale back to 1 on every
            // later update.
            secondaryButton.setTextScaleX(0.9f);
            secondaryButton.setText(R.string.issue_action_cancel);
            secondaryButton.setOnClickListener(view -> onCancelDownloadClick());
        } else if(issue.isIssueDownloadComplete()) {
            if(hideIssueMenu) {
                secondaryButton.setVisibility(View.GONE);
            } else {
                secondaryButton.setText(R.string.issue_action_menu);
                secondaryButton.setOnClickListener(view -> {
                    // The menu listener is optional; without one, this button does nothing when
                    // tapped.
                    if (menuClickListener != null) {
                        menuClickListener.onIssueMenuClick(issue);
                    }
                });
            }
        } else {
            secondaryButton.setText(R.string.issue_action_load);
            secondaryButton.setOnClickListener(view -> onLoadIssueClick());
        }
    }

    private void updateForIssueWithoutToken() {
        primaryButton.setText(R.string.issue_action_buy);
        primaryButton.setOnClickListener(view -> onBuyIssueClick());

        secondaryButton.setText(R.string.issue_action_preview);
        // Preview uses the same read path as the primary button of an issue with a token; the
        // reader receives only the issue id.
        secondaryButton.setOnClickListener(view -> onReadIssueClick());
    }

    private void resetView() {
        secondaryButton.setTextScaleX(1f);
        secondaryButton.setVisibility(VISIBLE);
    }

    private void onReadIssueClick() {
        if(actionNotify != null) {
            actionNotify.onReadIssueNotify();
        }
        // The notify callback fires before the activity starts. The issue cannot be null here,
        // since the listeners are only set by update after it has seen a non-null issue.
        getContext().startActivity(PaneViewActivity.createIntent(getContext(), issue.getId()));
    }

    private void onBuyIssueClick() {
        if(actionNotify != null) {
            actionNotify.onBuyIssueNotify();
        }
        Utils.startBuyIssueActivity(getContext(), issue);
    }

    /**
     * User wants to load whole issue
     */
    private void onLoadIssueClick() {
        Context context = getContext();
        // Without a data connection, only a short toast appears and the notify callback is
        // skipped. With one, the callback fires and the download of the whole issue starts with
        // the flag true.
        if(NetworkStatus.hasDataConnection(context)) {
            if(actionNotify != null) {
                actionNotify.onLoadIssueNotify();
            }
            DownloadManager.getInstance(context).startDownload(issue, true);
        } else {
            Toast.makeText(context, R.string.issue_action_error_no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void onCancelDownloadClick() {
        if (actionNotify != null) {
            actionNotify.onCancelDownloadNotify();
        }
        DownloadManager.getInstance(this.getContext()).abortDownload(this.issue, true);
    }

    /**
     * Register listener for issue menu click
     * @param listener Listener
     */
    public void setOnIssueMenuListener(OnIssueMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    /**
     * Passing null turns notifications off; every click handler checks for null before calling.
     */
    public void setActionNotify(OnIssueActionNotify actionNotify) {
        this.actionNotify = actionNotify;
    }

    public interface OnIssueMenuClickListener {
        void onIssueMenuClick(Issue issue);
    }

    public interface OnIssueActionNotify {
        void onReadIssueNotify();
        void onBuyIssueNotify();
        void onLoadIssueNotify();
        void onCancelDownloadNotify();
    }

}
