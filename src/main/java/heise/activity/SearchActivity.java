/*
 * Runs a search screen with a query field in the action bar and a tabbed pager of
 * SearchTabFragment pages covering all issues, owned issues and, when opened for one issue, that
 * issue alone. Tab setup and filling the field with the stored query wait until the application
 * reports it is initialized, either right away in onCreate or later through the OnAppInitialized
 * event. Submitting from the keyboard, or switching tabs, posts an OnSearchRequested event on the
 * default EventBus with the current tab index and query. The field shows a clear icon while it
 * holds text, and tapping that icon empties it.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.fragment.SearchTabFragment;
import heise.model.json.Issue;
import heise.utils.Event;
import heise.utils.SearchData;
import heise.utils.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends OverlayActivity implements TextWatcher, View.OnTouchListener,
    ViewPager.OnPageChangeListener, TextView.OnEditorActionListener {

    /**
     * Without an issue ID only the "all" and "owned" tabs exist; position 2, the single-issue tab,
     * is added only when an issue ID was passed.
     */
    private static final int NUM_TABS_WITHOUT_ISSUE = 2;

    private static final int NUM_TABS_WITH_ISSUE = 3;

    @BindView(R.id.search_toolbar)
    Toolbar toolbar;

    @BindView(R.id.search_viewpager)
    ViewPager pager;

    @BindView(R.id.search_tabs)
    TabLayout tabs;

    private EditText searchField;

    private SearchData searchData;

    private String issueId;

    private Drawable clearIcon;

    /**
     * A null issueId is allowed and gives the two-tab screen, where the home button navigates up
     * to the parent instead of going back.
     */
    public static Intent createIntent(Context context, String issueId) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("issueId", issueId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);

        searchData = SearchData.getInstance(this);
        clearIcon = ContextCompat.getDrawable(this, R.drawable.ic_clear_white);

        initActionBar(toolbar);

        issueId = getIntent().getStringExtra("issueId");

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Starting on position 2 when an issue ID is present relies on getCount returning three
        // tabs in that case.
        pager.setCurrentItem(issueId == null ? 0 : 2);
        // Registered after setCurrentItem, so choosing the starting tab here does not reach
        // onPageSelected and start a search.
        pager.addOnPageChangeListener(this);

        // Otherwise onAppInitialized runs later from onEvent, once initialization succeeds.
        if (application.isInitialized()) {
            onAppInitialized();
        }
    }

    @Override
    protected void initActionBar(Toolbar toolbar) {
        super.initActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.drawable.ic_toolbar_search);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, so the layout params are supplied explicitly to setCustomView
        // below.
        View v = inflater.inflate(R.layout.view_search, null);
        // The custom search view fills the action bar in both directions.
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // This activity handles the field's text changes, touches and editor actions, and the
        // field takes focus as soon as the screen opens.
        searchField = v.findViewById(R.id.search_field);
        searchField.addTextChangedListener(this);
        searchField.setOnTouchListener(this);
        searchField.requestFocus();
        searchField.setOnEditorActionListener(this);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        super.onEvent(event);

        // A failed initialization leaves the field empty and the tabs unconnected to the pager.
        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        // Setting non-empty text fires afterTextChanged, which also shows the clear icon.
        searchField.setText(searchData.getQuery());

        if (ViewCompat.isLaidOut(tabs)) {
            // setupWithViewPager builds the tabs from the adapter's getPageTitle values.
            tabs.setupWithViewPager(pager);
        } else {
            // The TabLayout doesn't have a proper size, wait until the first layout is computed.
            tabs.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    tabs.setupWithViewPager(pager);
                    // The listener removes itself so the tabs are set up only once, on the first
                    // layout change.
                    tabs.removeOnLayoutChangeListener(this);
                }
            });
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear icon occupies the right compound-drawable slot while there is text and is
        // removed once the field is empty.
        searchField.setCompoundDrawablesWithIntrinsicBounds(null, null, s.length() > 0 ? clearIcon : null, null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 is the right drawable; when it is null the field is empty and there is no
            // icon to hit.
            if (searchField.getCompoundDrawables()[2] == null) {
                return false;
            }

            if (!isClearIconClick(event)) {
                return false;
            }

            // Clearing the text triggers afterTextChanged, which hides the icon again; every path
            // returns false, so the field still handles the touch normally.
            searchField.setText("");
        }

        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Editor actions are ignored until the app is initialized; returning false leaves them to
        // the default handling.
        if (!application.isInitialized()) {
            return false;
        }

        // IME actions arrive with a null KeyEvent, which is why the null check guards the hardware
        // Enter case; only the key-down press counts.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            (event != null &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Trimming means a query of only spaces becomes empty and requestSearch drops it.
            requestSearch(searchField.getText().toString().trim(), true);
            return true;
        }

        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Repeats the stored query for the newly selected tab, not the field's current text, and
        // keeps the keyboard state as it is.
        requestSearch(searchData.getQuery(), false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    protected void requestSearch(String query, boolean fromSearchField) {
        // Null or empty queries post nothing.
        if (TextUtils.isEmpty(query)) {
            return;
        }

        // The event carries the selected tab position, the query, a fixed 0 and whether the field
        // triggered it.
        EventBus.getDefault().post(new Event.OnSearchRequested(this.pager.getCurrentItem(), query, 0, fromSearchField));

        if (fromSearchField) {
            // The keyboard is hidden and focus cleared only for explicit submissions, not for tab
            // switches.
            Utils.hideKeyboard(this);
            searchField.clearFocus();
        }
    }

    /**
     * The hit area is the right compound padding at the field's right edge, a square band centred
     * vertically. Example: width 600, height 100 and right padding 60 give x of at least 540 and y
     * from 50 - 30 = 20 to 50 + 30 = 80.
     */
    private boolean isClearIconClick(MotionEvent event) {
        int clearIconLength = searchField.getCompoundPaddingRight();
        int halfIconLength = clearIconLength / 2;

        int viewWidth = searchField.getWidth();
        int viewHeight = searchField.getHeight();

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        if (eventX >= viewWidth - clearIconLength) {
            int verticalMiddle = viewHeight / 2;
            return (eventY >= verticalMiddle - halfIconLength) &&
                (eventY <= verticalMiddle + halfIconLength);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When opened for an issue, home acts as back; otherwise it goes up to the
                // declared parent with CLEAR_TOP. The event is consumed even if no parent intent
                // exists.
                if (issueId != null) {
                    onBackPressed();
                } else {
                    // Manually check if there's an intent we can use to navigate up.
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    if (upIntent != null) {
                        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        NavUtils.navigateUpTo(this, upIntent);
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies one SearchTabFragment per tab position, each told whether it is an overlay and
     * which issue IDs it searches.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A search opened from an issue's reader hands a tapped hit back to that reader.
            boolean isOverlay = issueId != null;

            switch (position) {
                case 0:
                    // Tab 0 searches every issue, tab 1 only issues with a token, and tab 2 a
                    // one-element list holding issueId.
                    return SearchTabFragment.newInstance(isOverlay, 0, getIssueIds());
                case 1:
                    return SearchTabFragment.newInstance(isOverlay, 1, getOwnedIssueIds());
                case 2:
                    return SearchTabFragment.newInstance(isOverlay, 2, Lists.newArrayList(issueId));
            }

            // Positions outside 0 to 2 throw; getCount keeps position 2 from being requested when
            // issueId is null.
            throw new IllegalStateException();
        }

        @Override
        public int getCount() {
            return issueId == null ? NUM_TABS_WITHOUT_ISSUE : NUM_TABS_WITH_ISSUE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem.
            switch (position) {
                case 0:
                    return getString(R.string.search_all);
                case 1:
                    return getString(R.string.search_owned);
                case 2:
                    return getString(R.string.search_this);
            }

            throw new IllegalStateException();
        }

        /**
         * IDs of all issues the application holds, in its order.
         */
        private List<String> getIssueIds() {
            return FluentIterable.from(application.getIssues())
                .transform(Issue::getId)
                .toList();
        }

        /**
         * Issues without a token are mapped to null and then filtered out, so the list may be
         * empty if none is owned.
         */
        private List<String> getOwnedIssueIds() {
            return FluentIterable.from(application.getIssues())
                .transform(issue -> issue.hasToken() ? issue.getId() : null)
                .filter(Predicates.notNull())
                .toList();
        }

    }

}
