/*
 * Looks up every view the kiosk screen needs inside a root view and stores it in the matching
 * field of the given fragment. It hooks debounced click listeners on three "more" buttons to the
 * fragment's handlers, and copies one boolean and three pixel sizes from resources into the
 * fragment. Each lookup is required, so a missing id or a view of the wrong class stops binding
 * with an exception that names the field. unbind() reverses the view part: it nulls the view
 * fields, detaches the three listeners and forgets the fragment, and a second call throws.
 */
package heise.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.HighlightIssueView;
import heise.view.IssueActionButtons;
import heise.view.IssueCoverView;
import heise.view.StageCoverView;

import net.mediavrog.irr.IrrLayout;

/**
 * The fragment keeps this instance as its Unbinder, and it holds on to the fragment until unbind()
 * so the views and listeners can be released later.
 */
public class KioskFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind(), which also marks the bindings as already cleared.
     */
    private KioskFragment target;

    /**
     * These three click-target views are kept only so unbind() can remove their listeners;
     * kiosk_normal_more and kiosk_owned_more are not stored on the fragment at all.
     */
    private View specialMoreView;
    private View normalMoreView;
    private View ownedMoreView;

    /**
     * Runs on the UI thread because it touches views. Source must contain every id below, or
     * construction fails part way with some fields already set.
     */
    @UiThread
    public KioskFragment_ViewBinding(final KioskFragment target, View source) {
        this.target = target;

        View view;
        // The quoted text is used only in the error message when the view is absent or has another
        // type.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.kiosk_toolbar, "field 'toolbar'", Toolbar.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.kiosk_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.highlightTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_highlight_title, "field 'highlightTitle'", TextView.class);
        target.highlight = Utils.findRequiredViewAsType(source, R.id.kiosk_highlight, "field 'highlight'", HighlightIssueView.class);
        target.actionButtons = Utils.findRequiredViewAsType(source, R.id.kiosk_highlight_buttons, "field 'actionButtons'", IssueActionButtons.class);
        target.newsTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_news_title, "field 'newsTitle'", TextView.class);
        target.newsButton = Utils.findRequiredViewAsType(source, R.id.kiosk_news_more, "field 'newsButton'", Button.class);
        target.newsContainer = Utils.findRequiredViewAsType(source, R.id.kiosk_news_container, "field 'newsContainer'", LinearLayout.class);
        target.specialTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_special_title, "field 'specialTitle'", TextView.class);
        // specialButton is both a field and a click target, so the view is fetched once untyped,
        // cast for the field, and the same instance receives the listener.
        view = Utils.findRequiredView(source, R.id.kiosk_special_more, "field 'specialButton' and method 'onSpecialMoreClick'");
        target.specialButton = Utils.castView(view, R.id.kiosk_special_more, "field 'specialButton'", Button.class);
        specialMoreView = view;
        // ButterKnife's debouncing listener ignores further clicks until it re-enables itself on a
        // later main-thread pass, so a rapid double tap calls onSpecialMoreClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSpecialMoreClick();
            }
        });
        target.normalList = Utils.findRequiredViewAsType(source, R.id.kiosk_normal_list, "field 'normalList'", RecyclerView.class);
        target.specialList = Utils.findRequiredViewAsType(source, R.id.kiosk_special_list, "field 'specialList'", RecyclerView.class);
        target.ownedList = Utils.findRequiredViewAsType(source, R.id.kiosk_owned_list, "field 'ownedList'", RecyclerView.class);
        target.freeCoverLayout = Utils.findRequiredViewAsType(source, R.id.kiosk_free_layout, "field 'freeCoverLayout'", LinearLayout.class);
        target.crossCoverLayout = Utils.findRequiredViewAsType(source, R.id.kiosk_cross_layout, "field 'crossCoverLayout'", LinearLayout.class);
        target.freeCover = Utils.findRequiredViewAsType(source, R.id.kiosk_free_issue, "field 'freeCover'", IssueCoverView.class);
        target.crossCover = Utils.findRequiredViewAsType(source, R.id.kiosk_cross_issue, "field 'crossCover'", StageCoverView.class);
        target.notificationCard = Utils.findRequiredViewAsType(source, R.id.kiosk_notification_card, "field 'notificationCard'", CardView.class);
        target.notificationTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_notification_title, "field 'notificationTitle'", TextView.class);
        target.notificationBody = Utils.findRequiredViewAsType(source, R.id.kiosk_notifcation_body, "field 'notificationBody'", TextView.class);
        target.promoCard = Utils.findRequiredViewAsType(source, R.id.kiosk_promotion_card, "field 'promoCard'", CardView.class);
        target.promoTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_promotion_title, "field 'promoTitle'", TextView.class);
        target.promoBody = Utils.findRequiredViewAsType(source, R.id.kiosk_promotion_body, "field 'promoBody'", TextView.class);
        target.ratingRequest = Utils.findRequiredViewAsType(source, R.id.kiosk_rating_request, "field 'ratingRequest'", IrrLayout.class);
        target.pushCard = Utils.findRequiredViewAsType(source, R.id.kiosk_push_card, "field 'pushCard'", CardView.class);
        target.pushDeclineButton = Utils.findRequiredViewAsType(source, R.id.kiosk_push_decline, "field 'pushDeclineButton'", Button.class);
        target.pushActivateButton = Utils.findRequiredViewAsType(source, R.id.kiosk_push_activate, "field 'pushActivateButton'", Button.class);
        // Bound only for its click, so the fragment gets no field for this button.
        view = Utils.findRequiredView(source, R.id.kiosk_normal_more, "method 'onNormalMoreClick'");
        normalMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNormalMoreClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.kiosk_owned_more, "method 'onOwnedMoreClick'");
        ownedMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onOwnedMoreClick();
            }
        });

        // Resource values are resolved for the current configuration at bind time, and
        // getDimensionPixelSize turns each dimension into whole pixels.
        Context context = source.getContext();
        Resources resources = context.getResources();
        target.isButtonBarVisible = resources.getBoolean(R.bool.highlight_has_external_buttons);
        target.coverWidth = resources.getDimensionPixelSize(R.dimen.kiosk_cover_width);
        target.coverSpacing = resources.getDimensionPixelSize(R.dimen.kiosk_cover_spacing);
        target.contentPadding = resources.getDimensionPixelSize(R.dimen.kiosk_content_padding);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The field is read into a local and cleared first, so any later call hits the check and
        // throws instead of nulling fields twice.
        KioskFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only view fields are cleared; isButtonBarVisible, coverWidth, coverSpacing and
        // contentPadding keep their values after unbind.
        target.toolbar = null;
        target.refreshLayout = null;
        target.highlightTitle = null;
        target.highlight = null;
        target.actionButtons = null;
        target.newsTitle = null;
        target.newsButton = null;
        target.newsContainer = null;
        target.specialTitle = null;
        target.specialButton = null;
        target.normalList = null;
        target.specialList = null;
        target.ownedList = null;
        target.freeCoverLayout = null;
        target.crossCoverLayout = null;
        target.freeCover = null;
        target.crossCover = null;
        target.notificationCard = null;
        target.notificationTitle = null;
        target.notificationBody = null;
        target.promoCard = null;
        target.promoTitle = null;
        target.promoBody = null;
        target.ratingRequest = null;
        target.pushCard = null;
        target.pushDeclineButton = null;
        target.pushActivateButton = null;

        // Listeners are removed before the references are dropped, so these views can no longer
        // call into the fragment once its view is torn down.
        specialMoreView.setOnClickListener(null);
        specialMoreView = null;
        normalMoreView.setOnClickListener(null);
        normalMoreView = null;
        ownedMoreView.setOnClickListener(null);
        ownedMoreView = null;
    }
}
