/*
 * Shows a toolbar, a tab strip and a view pager that list issues in two or three tabs:
 * periodicals, optionally specials, and owned. The inner pager adapter creates one
 * IssuesTabFragment per tab. It reports zero pages until the application is initialized, and it
 * decides once, on first use, whether the specials tab exists. Initialization is handled either at
 * once in onViewCreated or later through the OnAppInitialized bus event. Both paths refresh the
 * adapter and then select the tab that matches the type stored in the arguments.
 */
package heise.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.utils.Event;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Fragment showing an overview of issues within action bar tabs.
 */
public class IssuesFragment extends EventBusFragment {
    /**
     * Page counts returned by getCount, depending on whether the application has specials.
     */
    public static final int NUM_TABS_WITHOUT_SPECIALS = 2;
    public static final int NUM_TABS_WITH_SPECIALS = 3;
    /**
     * Type codes stored in the arguments, passed on to each tab and compared by
     * IssuesTabFragment's filter.
     */
    public static final int TYPE_PERIODICALS = 0;
    public static final int TYPE_SPECIALS = 1;
    public static final int TYPE_OWNED = 2;

    private static final String BUNDLE_TYPE = "type";
    /**
     * Pager positions; which type sits at the second position depends on whether specials exist.
     */
    private static final int TAB_FIRST = 0;
    private static final int TAB_SECOND = 1;
    private static final int TAB_THIRD = 2;

    private HeiseApplication application;
    private Unbinder unbinder;

    private IssuesPagerAdapter adapter;

    /**
     * These are set when the view is bound in onCreateView and cleared by the unbinder in
     * onDestroyView.
     */
    @BindView(R.id.issues_toolbar) Toolbar toolbar;
    @BindView(R.id.issues_tabs) TabLayout tabs;
    @BindView(R.id.issues_viewpager) ViewPager pager;

    /**
     * returns new instance
     */
    public static IssuesFragment newInstance() {
        // With no type given, the periodicals tab is selected once the application is initialized.
        return newInstance(TYPE_PERIODICALS);
    }

    public static IssuesFragment newInstance(int type) {
        IssuesFragment issuesFragment = new IssuesFragment();
        issuesFragment.setArguments(createBundle(type));
        return issuesFragment;
    }

    /**
     * The bundle carries the type under the key that onAppInitialized reads back to pick the
     * starting tab.
     */
    public static Bundle createBundle(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE, type);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_issues, container, false);
        // Binding must come before initActionBar and the pager setup, because both use the bound
        // fields.
        unbinder = ButterKnife.bind(this, root);

        application = (HeiseApplication) getActivity().getApplication();
        initActionBar();

        // Setup content pager
        adapter = new IssuesPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        // setupWithViewPager is deferred until the tab layout has had its first layout pass. The
        // listener removes itself after the first callback, so the setup runs only once.
        if (ViewCompat.isLaidOut(tabs)) {
            tabs.setupWithViewPager(pager);
        } else {
            // Run tabs layout operations as soon as view is laid out
            tabs.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v,
                        int left,
                        int top,
                        int right,
                        int bottom,
                        int oldLeft,
                        int oldTop,
                        int oldRight,
                        int oldBottom) {
                    tabs.setupWithViewPager(pager);
                    tabs.removeOnLayoutChangeListener(this);
                }
            });
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void initActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        // Throws a NullPointerException at once if the activity still has no support action bar
        // after the toolbar is installed.
        Preconditions.checkNotNull(actionBar);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setTitle(R.string.issues_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Covers initialization that finished before this view existed; otherwise the
        // OnAppInitialized handler below does the same work.
        if (application.isInitialized()) {
            Timber.d("Fragment: App initialized");
            onAppInitialized();
        } else {
            Timber.d("Fragment: App not initialized");
        }
    }

    /**
     * Priority 1 lets EventBus deliver here before default-priority subscribers, such as
     * IssuesTabFragment.onEvent. A failed initialization leaves the pager with zero pages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(Event.OnAppInitialized event) {
        Timber.d("Fragment: Event App initialized: %b", event.isSuccess());
        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        // getCount now changes from 0 to 2 or 3, so the pager creates its tab fragments.
        adapter.notifyDataSetChanged();
        if (getArguments() != null) {
            // Arguments of TYPE_OWNED without specials select position 1; with specials they
            // select position 2.
            pager.setCurrentItem(getTabForType(getArguments().getInt(BUNDLE_TYPE)));
        }
    }

    /**
     * Maps a type code to a pager position. Specials fall back to the first tab when no specials
     * tab exists, and unknown codes also go to the first tab.
     */
    private int getTabForType(int type) {
        boolean hasSpecialsTab = application.hasSpecials();
        switch(type) {
            case TYPE_PERIODICALS: return TAB_FIRST;
            case TYPE_SPECIALS: return hasSpecialsTab ? TAB_SECOND : TAB_FIRST;
            case TYPE_OWNED: return hasSpecialsTab ? TAB_THIRD : TAB_SECOND;
            default: return TAB_FIRST;
        }
    }

    /**
     * Pager adapter based on tab.
     */
    public class IssuesPagerAdapter extends FragmentPagerAdapter {
        /**
         * Memoized, so the first answer is kept for the adapter's lifetime. This keeps count,
         * items and titles consistent even if the application's answer changes later.
         */
        private final Supplier<Boolean> hasSpecials = Suppliers.memoize(
                new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return application.hasSpecials();
                    }
                });

        public IssuesPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            switch (position) {
                case TAB_FIRST: return IssuesTabFragment.newInstance(TYPE_PERIODICALS);
                // The second page holds specials when they exist and owned issues otherwise, which
                // matches getPageTitle.
                case TAB_SECOND: return IssuesTabFragment.newInstance(hasSpecials.get() ? TYPE_SPECIALS : TYPE_OWNED);
                case TAB_THIRD: return IssuesTabFragment.newInstance(TYPE_OWNED);
                // Only positions below getCount are expected; anything else throws.
                default: throw new IllegalStateException();
            }
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (position) {
                case TAB_FIRST: return getString(R.string.issues_periodicals);
                case TAB_SECOND: return getString(hasSpecials.get() ? R.string.issues_specials : R.string.issues_owned);
                case TAB_THIRD: return getString(R.string.issues_owned);
                default: throw new IllegalStateException();
            }
        }

        @Override
        public int getCount() {
            // Zero pages before initialization; after it, 3 with specials or 2 without.
            return application.isInitialized() ? (hasSpecials.get() ? NUM_TABS_WITH_SPECIALS : NUM_TABS_WITHOUT_SPECIALS) : 0;
        }
    }
}
