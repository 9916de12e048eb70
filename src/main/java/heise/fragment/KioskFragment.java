/*
 * Fills the kiosk screen from the application's cached data. onViewCreated sets up the three
 * horizontal issue lists, the cards and pull-to-refresh, then fills every section at once if the
 * application is initialized, else after OnAppInitialized. Later load, login and refresh events
 * update single sections; onRefresh reloads kiosk and issues, and the spinner stops with
 * OnKioskLoaded. Issue menus from the lists, the highlight buttons and the free cover all open
 * IssueInfoDialog, and more-clicks go to the host through OnMoreClickListener.
 */
package heise.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.activity.HtmlTemplateActivity;
import heise.activity.NewsActivity;
import heise.activity.NotificationActivity;
import heise.activity.PreferenceActivity;
import heise.adapter.IssueAdapter;
import heise.content.ContentManager;
import heise.dialog.IssueInfoDialog;
import heise.model.json.Issue;
import heise.model.json.Kiosk;
import heise.model.json.Link;
import heise.model.json.StreamEntry;
import heise.model.xml.Notification;
import heise.model.xml.Promotion;
import heise.utils.Event;
import heise.utils.Preferences;
import heise.utils.Utils;
import heise.view.HighlightIssueView;
import heise.view.IssueActionButtons;
import heise.view.IssueCoverView;
import heise.view.NewsEntryView;
import heise.view.StageCoverView;

import java.util.List;

import net.mediavrog.irr.IrrLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Home screen: highlight issue, news teaser, issue lists, free issue, cross promotion, message,
 * promotion and push cards. The host activity must implement OnMoreClickListener.
 */
public class KioskFragment extends EventBusFragment
        implements SwipeRefreshLayout.OnRefreshListener, IssueActionButtons.OnIssueMenuClickListener {
    /**
     * Set once the push card was declined or activated, so it is not shown again.
     */
    private static final String PREF_PUSH_CARD_HANDLED = "kioskPushCardHandled";

    Toolbar toolbar;
    SwipeRefreshLayout refreshLayout;
    TextView highlightTitle;
    HighlightIssueView highlight;
    IssueActionButtons actionButtons;
    TextView newsTitle;
    Button newsButton;
    LinearLayout newsContainer;
    TextView specialTitle;
    Button specialButton;
    RecyclerView normalList;
    RecyclerView specialList;
    RecyclerView ownedList;
    LinearLayout freeCoverLayout;
    LinearLayout crossCoverLayout;
    IssueCoverView freeCover;
    StageCoverView crossCover;
    CardView notificationCard;
    TextView notificationTitle;
    TextView notificationBody;
    CardView promoCard;
    TextView promoTitle;
    TextView promoBody;
    IrrLayout ratingRequest;
    CardView pushCard;
    Button pushDeclineButton;
    Button pushActivateButton;

    /**
     * isButtonBarVisible decides whether the action buttons come with the highlight; coverWidth
     * sizes list items, while coverSpacing and contentPadding set the gaps drawn by
     * SpacesItemDecoration.
     */
    boolean isButtonBarVisible;
    int coverWidth;
    int coverSpacing;
    int contentPadding;

    private HeiseApplication application;
    private Preferences preferences;
    private Unbinder unbinder;
    /**
     * Set in onAttach; it is the host activity itself.
     */
    private OnMoreClickListener listener;

    /**
     * Created in onViewCreated; all three exist together, which onResume relies on when it checks
     * only one.
     */
    private IssueAdapter normalAdapter;
    private IssueAdapter specialAdapter;
    private IssueAdapter ownedAdapter;

    /**
     * Implemented by the host: shows the issue overview on the given IssuesFragment.TYPE_*.
     */
    public interface OnMoreClickListener {
        void onMoreClick(int type);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the interface fails at once instead of at the first
        // more-click.
        if (!(context instanceof OnMoreClickListener)) {
            throw new ClassCastException("Context must implement " + OnMoreClickListener.class.getSimpleName());
        }
        listener = (OnMoreClickListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_kiosk, container, false);
        unbinder = ButterKnife.bind(this, root);

        // getActivity is non-null while the view is created; application and preferences serve all
        // later handlers.
        application = (HeiseApplication) getActivity().getApplication();
        preferences = Preferences.getInstance(application);
        initActionBar();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void initActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The toolbar must become the action bar first; before that getSupportActionBar can return
        // null, which checkNotNull turns into an exception.
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = Preconditions.checkNotNull(activity.getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);
        // setDisplayHomeAsUpEnabled shows the home button, and ic_menu replaces its arrow.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setTitle(R.string.app_name);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adapters exist before any data arrives, since setIssues writes into them.
        normalAdapter = initIssueList(normalList);
        specialAdapter = initIssueList(specialList);
        ownedAdapter = initIssueList(ownedList);

        // The highlight buttons, the free cover and every list item report to onIssueMenuClick.
        actionButtons.setOnIssueMenuListener(this);
        freeCover.setOnIssueMenuListener(this);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                R.color.primary_dark,
                R.color.primary,
                R.color.accent);

        newsButton.setOnClickListener(v -> startActivity(NewsActivity.createIntent(getContext())));
        notificationCard.setOnClickListener(v -> startActivity(NotificationActivity.createIntent(getContext())));
        initPushCard();

        if (application.isInitialized()) {
            Timber.d("Fragment: App initialized");
            onAppInitialized();
        } else {
            Timber.d("Fragment: App not initialized");
            // Hides the highlight, free issue and cross promotion until the kiosk is loaded.
            setKiosk(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the covers, e.g. after a download or purchase elsewhere.
        if (normalAdapter != null) {
            // Only the covers redraw; the lists themselves are not reloaded.
            normalAdapter.notifyDataSetChanged();
            specialAdapter.notifyDataSetChanged();
            ownedAdapter.notifyDataSetChanged();
        }
    }

    private IssueAdapter initIssueList(RecyclerView list) {
        // Every cover gets the same width.
        IssueAdapter adapter = new IssueAdapter(coverWidth);
        adapter.setOnIssueMenuListener(this);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.addItemDecoration(new SpacesItemDecoration());
        list.setAdapter(adapter);
        return adapter;
    }

    /**
     * The push card shows until it was declined or activated once.
     */
    private void initPushCard() {
        pushCard.setVisibility(preferences.getBoolean(PREF_PUSH_CARD_HANDLED) ? View.GONE : View.VISIBLE);
        pushDeclineButton.setOnClickListener(v -> onPushCardHandled());
        pushActivateButton.setOnClickListener(v -> {
            // Marked as handled before leaving, so the card is gone when the user returns.
            onPushCardHandled();
            // Without system permission for notifications the system settings come first;
            // otherwise the app's settings offer the push topics.
            if (NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                startActivity(PreferenceActivity.createIntent(getContext()));
            } else {
                startActivity(Utils.getNotificationSettingsIntent(getContext()));
            }
        });
    }

    private void onPushCardHandled() {
        // Persisted in the preferences, so the card stays hidden in later sessions too.
        preferences.set(PREF_PUSH_CARD_HANDLED, true);
        pushCard.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        Timber.d("Fragment: Event App initialized: %b", event.isSuccess());
        // A failed initialization leaves the sections as they are.
        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        // setKiosk looks its issues up through the application, not the adapters, so the order of
        // these calls does not matter.
        setKiosk(application.getKiosk());
        setIssues(application.getIssues());
        setNews(application.getNews());
        setNotifications(application.getNotifications());
        setPromotion(application.getPromotion());
    }

    @Override
    public void onRefresh() {
        ContentManager contentManager = ContentManager.getInstance(application);
        // Both loads pass whether an account exists.
        contentManager.loadKiosk(preferences.hasAccount());
        contentManager.loadIssues(preferences.hasAccount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnKioskLoaded event) {
        // The spinner stops when the kiosk answers, success or not; the issue load is not waited
        // for.
        refreshLayout.setRefreshing(false);
        // Applied only while the application is initialized, because setKiosk looks issues up in
        // its list.
        if (event.isSuccess() && application.isInitialized()) {
            setKiosk(application.getKiosk());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnIssuesLoaded event) {
        if (event.isSuccess() && application.isInitialized()) {
            setIssues(application.getIssues());
            // The highlight and free issue are looked up in the issue list.
            setKiosk(application.getKiosk());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnLogin event) {
        if (event.isSuccess() && application.isInitialized()) {
            // After a login the issue lists and the sections built from them are redrawn.
            setIssues(application.getIssues());
            setKiosk(application.getKiosk());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnNewsLoaded event) {
        if (event.isSuccess()) {
            // News come with the event, unlike kiosk and issues, which are read from the
            // application.
            setNews(event.getNews());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnNotificationsLoaded event) {
        if (event.isSuccess()) {
            setNotifications(event.getValue());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnPromotionLoaded event) {
        if (event.isSuccess()) {
            setPromotion(application.getPromotion());
        }
    }

    /**
     * Highlight, free issue and cross promotion. Issues are taken from the application's list, so
     * they carry the account's tokens. Sections without content are hidden.
     */
    private void setKiosk(Kiosk kiosk) {
        // Example: a highlight id missing from the application's issue list hides the title, the
        // cover and the buttons just as a null kiosk does.
        Issue highlightIssue = kiosk != null ? tryGetIssue(kiosk.getHighlightIssueId()) : null;
        int highlightVisibility = highlightIssue != null ? View.VISIBLE : View.GONE;
        highlightTitle.setVisibility(highlightVisibility);
        highlight.setVisibility(highlightVisibility);
        // The buttons show only when the bar is enabled and there is a highlight.
        actionButtons.setVisibility(isButtonBarVisible ? highlightVisibility : View.GONE);
        if (highlightIssue != null) {
            highlight.setIssue(highlightIssue);
            actionButtons.setIssue(highlightIssue);
        }

        Issue freeIssue = kiosk != null ? tryGetIssue(kiosk.getFreeIssueId()) : null;
        freeCoverLayout.setVisibility(freeIssue != null ? View.VISIBLE : View.GONE);
        if (freeIssue != null) {
            freeCover.setIssue(freeIssue);
            // kiosk cannot be null here, since freeIssue is only set from a kiosk.
            setLabel(freeCoverLayout, R.id.kiosk_free_label, kiosk.getButtonLabelLeft());
        }

        Kiosk.StageEntryExtra crossEntry = kiosk != null ? getCrossPromotion(kiosk) : null;
        crossCoverLayout.setVisibility(crossEntry != null ? View.VISIBLE : View.GONE);
        if (crossEntry != null) {
            crossCover.setStageEntry(crossEntry);
            setLabel(crossCoverLayout, R.id.kiosk_cross_label, kiosk.getButtonLabelRight());
        }
    }

    /**
     * Null ids are not looked up; an unknown id gives null from tryGetIssue, which hides the
     * section.
     */
    private Issue tryGetIssue(String issueId) {
        return issueId != null ? application.tryGetIssue(issueId) : null;
    }

    /**
     * The first "extra" entry of the stage is the cross promotion.
     */
    private Kiosk.StageEntryExtra getCrossPromotion(Kiosk kiosk) {
        // A kiosk without a stage has no cross promotion.
        if (kiosk.getStage() == null) {
            return null;
        }
        // The filter passes only StageEntryExtra, so the cast holds.
        return (Kiosk.StageEntryExtra) Iterables.tryFind(kiosk.getStage(),
                entry -> entry instanceof Kiosk.StageEntryExtra).orNull();
    }

    /**
     * The kiosk's label replaces the layout's default text when it is given.
     */
    private void setLabel(View layout, int labelId, String label) {
        // An empty or null label keeps the layout's own text.
        if (!TextUtils.isEmpty(label)) {
            ((TextView) layout.findViewById(labelId)).setText(label);
        }
    }

    private void setIssues(List<Issue> issues) {
        // The lists overlap: an owned special appears in both the special and the owned list, an
        // owned periodical in both the normal and the owned list.
        normalAdapter.setIssues(filter(issues, issue -> !issue.isSpecial()));
        specialAdapter.setIssues(filter(issues, Issue::isSpecial));
        ownedAdapter.setIssues(filter(issues, Issue::hasToken));

        // The special section follows application.hasSpecials, not whether the filtered list is
        // empty.
        int specialVisibility = application.hasSpecials() ? View.VISIBLE : View.GONE;
        specialTitle.setVisibility(specialVisibility);
        specialButton.setVisibility(specialVisibility);
        specialList.setVisibility(specialVisibility);
    }

    private static List<Issue> filter(List<Issue> issues, Predicate<Issue> predicate) {
        // Iterables.filter is a lazy view; the copy gives the adapter a fixed list.
        return Lists.newArrayList(Iterables.filter(issues, predicate));
    }

    private void setNews(List<StreamEntry> news) {
        // Cleared first, so a later update replaces the entries instead of adding to them.
        newsContainer.removeAllViews();
        for (StreamEntry entry : news) {
            NewsEntryView entryView = new NewsEntryView(getContext());
            entryView.setStreamEntry(entry);
            entryView.setOnClickListener(v -> onNewsEntryClick(entry));
            newsContainer.addView(entryView);
        }

        // An empty list hides title, button and entries together.
        int newsVisibility = news.isEmpty() ? View.GONE : View.VISIBLE;
        newsTitle.setVisibility(newsVisibility);
        newsButton.setVisibility(newsVisibility);
        newsContainer.setVisibility(newsVisibility);
    }

    private void onNewsEntryClick(StreamEntry entry) {
        Link link = entry.getLink();
        // Entries without a link or with an empty URL do nothing on tap.
        if (link != null && !TextUtils.isEmpty(link.getUrl())) {
            // The campaign variant of the absolute URL is opened outside the app.
            Utils.openExternalLink(getActivity(), link.getAbsoluteUrlWithCampaign(application));
        }
    }

    /**
     * Shows the latest message; the card opens the message list.
     */
    private void setNotifications(List<Notification> notifications) {
        // Null and empty lists both hide the card.
        if (notifications == null || notifications.isEmpty()) {
            notificationCard.setVisibility(View.GONE);
            return;
        }
        // The first element is taken as the latest.
        Notification latest = notifications.get(0);
        notificationTitle.setText(latest.getTitle());
        notificationBody.setText(latest.getContent());
        notificationCard.setVisibility(View.VISIBLE);
    }

    private void setPromotion(Promotion promotion) {
        if (promotion == null) {
            promoCard.setVisibility(View.GONE);
            return;
        }
        promoTitle.setText(promotion.getTitle());
        promoBody.setText(promotion.getContent());
        // Without a link the click listener below is set to null, so a card from an earlier
        // promotion does not keep the old target.
        promoCard.setVisibility(View.VISIBLE);
        // The card opens the promotion's content page, if it has one.
        promoCard.setOnClickListener(TextUtils.isEmpty(promotion.getLink()) ? null
                : v -> startActivity(HtmlTemplateActivity.createIntent(
                        getContext(), promotion.getTitle(), promotion.getLink())));
    }

    @Override
    public void onIssueMenuClick(Issue issue) {
        // A new dialog for every tap; setIssue has to run before show.
        IssueInfoDialog issueDialog = new IssueInfoDialog();
        issueDialog.setIssue(issue);
        issueDialog.show(getFragmentManager(), issueDialog.getTag());
    }

    void onSpecialMoreClick() {
        // Each more-click passes the IssuesFragment type of its section.
        listener.onMoreClick(IssuesFragment.TYPE_SPECIALS);
    }

    void onNormalMoreClick() {
        listener.onMoreClick(IssuesFragment.TYPE_PERIODICALS);
    }

    void onOwnedMoreClick() {
        listener.onMoreClick(IssuesFragment.TYPE_OWNED);
    }

    /**
     * Content padding before the first and after the last cover, cover spacing between covers.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect,
                View view,
                RecyclerView parent,
                RecyclerView.State state) {
            // Example with three covers: position 0 gets contentPadding on the left, positions 1
            // and 2 get coverSpacing, and position 2 also gets contentPadding on the right.
            int position = parent.getChildAdapterPosition(view);
            outRect.left = position == 0 ? contentPadding : coverSpacing;
            // getItemCount is read on every call, so the last cover keeps its padding when the
            // list changes.
            outRect.right = position == parent.getAdapter().getItemCount() - 1 ? contentPadding : 0;
        }
    }
}
