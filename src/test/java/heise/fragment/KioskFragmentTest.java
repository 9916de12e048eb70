/*
 * Checks the kiosk screen that MainActivity opens first. Its "more" buttons switch to the issue
 * overview on the matching tab, and taps on covers, titles, cards and buttons start the expected
 * activities or open the issue menu. The push card and rating request stay hidden once answered,
 * and a pull reloads both kiosk and issues. Started activities are read one at a time from
 * Robolectric's record of startActivity calls, so each assertStarted consumes one intent and the
 * order of the taps matters. pull is shared with IssuesFragmentTest.
 */
package heise.fragment;

import static heise.AppHost.app;
import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import backend.Backend;

import com.google.android.material.navigation.NavigationView;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.BuyIssueActivity;
import heise.activity.HtmlTemplateActivity;
import heise.activity.MainActivity;
import heise.activity.NewsActivity;
import heise.activity.NotificationActivity;
import heise.activity.PaneViewActivity;
import heise.activity.PreferenceActivity;
import heise.dialog.IssueInfoDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/**
 * Job 2: the kiosk's buttons, cards and taps, and its pull to refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void moreButtonsOpenTheIssueOverviewOnTheirTab() {
        final MainActivity main = AppHost.startMain();
        // Each row pairs a button with the string of the tab it must select. The title of the
        // pager's current page is compared, so a wrong tab index shows as a wrong title.
        final int[][] buttons = {
                {R.id.kiosk_normal_more, R.string.issues_periodicals},
                {R.id.kiosk_special_more, R.string.issues_specials},
                {R.id.kiosk_owned_more, R.string.issues_owned},
        };
        for (int[] button : buttons) {
            click(main.findViewById(button[0]));
            final ViewPager pager = main.findViewById(R.id.issues_viewpager);
            assertEquals(app().getString(button[1]), pager.getAdapter().getPageTitle(pager.getCurrentItem()));

            // back to the kiosk
            main.onBackPressed();
            // After back, the kiosk must be in main_content again, or the next button in the loop
            // would not be found.
            idle();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof KioskFragment);
        }
    }

    @Test
    public void tapsOpenThePaneViewTheBuyScreenTheIssueMenuOrTheirScreen() {
        final MainActivity main = AppHost.startMain();

        // the highlight issue is not owned: its cover and preview open the pane view, buy the buy screen
        click(main.findViewById(R.id.kiosk_highlight));
        assertStarted(PaneViewActivity.class, "2024-05");
        click(main.findViewById(R.id.kiosk_highlight_buttons).findViewById(R.id.action_secondary_button));
        assertStarted(PaneViewActivity.class, "2024-05");
        click(main.findViewById(R.id.kiosk_highlight_buttons).findViewById(R.id.action_primary_button));
        assertStarted(BuyIssueActivity.class, "2024-05");

        // the same issue in the list: its title opens the buy screen
        click(cover(main.findViewById(R.id.kiosk_normal_list), "Magazin 5/2024: Mehr Tempo für alte PCs")
                .findViewById(R.id.issue_title));
        assertStarted(BuyIssueActivity.class, "2024-05");

        // the free issue carries a token: the cover opens the pane view, its title the issue menu
        final View free = main.findViewById(R.id.kiosk_free_issue);
        click(free.findViewById(R.id.issue_cover));
        assertStarted(PaneViewActivity.class, "2024-04");
        click(free.findViewById(R.id.issue_title));
        // The free issue's title starts no activity; instead the menu fragment is looked up in the
        // activity's fragment manager.
        assertNull(shadowOf(app()).getNextStartedActivity());
        final IssueInfoDialog menu = (IssueInfoDialog) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof IssueInfoDialog).findFirst().orElseThrow(AssertionError::new);
        assertTrue(menu.getDialog().isShowing());
        // Dismissed and idled so the removal has run before the next taps.
        menu.dismiss();
        idle();

        // the cross promotion opens the other app
        click(main.findViewById(R.id.kiosk_cross_issue).findViewById(R.id.issue_cover));
        // Robolectric records every started intent by default, even one nothing resolves, so the
        // first tap records the other app's link.
        assertEquals("schwester://open", shadowOf(app()).getNextStartedActivity().getDataString());
        // without the other app, the web page named in its no-app link opens
        final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.publisher.example/schwester"));
        // Only the web intent is given a resolver, and activity checks are turned on. Starting the
        // unresolved app link now throws, which makes the code fall back to the web page. Checks
        // are switched off again afterwards.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(app()).checkActivities(true);
        click(main.findViewById(R.id.kiosk_cross_issue).findViewById(R.id.issue_cover));
        // filterEquals compares action, data, type, class and categories, but not extras.
        assertTrue(web.filterEquals(shadowOf(app()).getNextStartedActivity()));
        shadowOf(app()).checkActivities(false);

        // news, message and promotion
        click(main.findViewById(R.id.kiosk_news_more));
        assertStarted(NewsActivity.class, null);
        // The first news card opens its article through a view intent, outside the app.
        click(((ViewGroup) main.findViewById(R.id.kiosk_news_container)).getChildAt(0).findViewById(R.id.news_card));
        final Intent news = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, news.getAction());
        assertTrue(news.getDataString(), news.getDataString().startsWith("https://www.publisher.example/news/"));
        click(main.findViewById(R.id.kiosk_notification_card));
        assertStarted(NotificationActivity.class, null);
        click(main.findViewById(R.id.kiosk_promotion_card));
        assertStarted(HtmlTemplateActivity.class, null);

        // activating the push card opens the settings with the push topics, and the card goes
        click(main.findViewById(R.id.kiosk_push_activate));
        // Activating push starts PreferenceActivity and hides the card straight away.
        assertStarted(PreferenceActivity.class, null);
        assertEquals(View.GONE, main.findViewById(R.id.kiosk_push_card).getVisibility());
    }

    /**
     * Declining the push card and answering the rating request hide them for good.
     */
    @Test
    public void pushCardAndRatingRequestAreAnsweredOnce() {
        final MainActivity main = AppHost.startMain();
        click(main.findViewById(R.id.kiosk_push_decline));
        assertEquals(View.GONE, main.findViewById(R.id.kiosk_push_card).getVisibility());
        // Declining push starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
        final View rating = main.findViewById(R.id.kiosk_rating_request);
        // The rating answer is found by its text, through a search of the request's view tree for
        // a TextView reading "Nein".
        click(clickable(rating, v -> "Nein".contentEquals(((TextView) v).getText())));
        assertEquals(View.GONE, rating.getVisibility());

        // a new kiosk keeps both hidden
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(R.id.drawer_kiosk, 0);
        // A fresh kiosk opened from the drawer must still hide both, which shows the answers are
        // kept beyond the first kiosk.
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.kiosk_push_card).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.kiosk_rating_request).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsKioskAndIssues() throws ReflectiveOperationException {
        final MainActivity main = AppHost.startMain();
        // The baselines are taken after the start's own loads, so only the pull's requests are
        // counted.
        final long kioskRequests = count("POST /zsdb/4/kiosk");
        final long issueRequests = count("POST /zsdb/4/issues");

        final SwipeRefreshLayout refresh = main.findViewById(R.id.kiosk_refresh);
        pull(refresh);
        waitFor("the refreshed kiosk", () -> !refresh.isRefreshing());
        // The issues request may arrive after the kiosk spinner stops, so it is polled on its own.
        waitFor("the issues request", () -> count("POST /zsdb/4/issues") == issueRequests + 1);
        assertEquals(kioskRequests + 1, count("POST /zsdb/4/kiosk"));
        // The reloaded normal list holds two issues.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.kiosk_normal_list)).getAdapter().getItemCount());
    }

    /**
     * What a pull on the list does: the layout shows its spinner and tells its listener.
     */
    static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // No public method fires the refresh listener, so the private mListener field is read by
        // reflection. A renamed field makes this throw NoSuchFieldException.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set first, as a real pull does, so callers can wait for it to go off.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static long count(String request) {
        return Backend.getRequests().stream().filter(r -> r.startsWith(request)).count();
    }

    private static void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Class<?> activity, String issueId) {
        // Consumes the oldest intent not yet read. A null issueId skips the extra check for
        // screens that take none.
        final Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        if (issueId != null) {
            assertEquals(issueId, intent.getStringExtra("issueId"));
        }
    }

    /**
     * Returns the whole item view whose title equals the text; only attached children are
     * searched.
     */
    private static View cover(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView text = list.getChildAt(i).findViewById(R.id.issue_title);
            if (title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no cover " + title);
    }

    /**
     * Depth-first search for the first TextView matching the predicate; buttons count, as Button
     * extends TextView. Gives null when nothing in the tree matches.
     */
    private static View clickable(View root, Predicate<View> predicate) {
        if (root instanceof TextView && predicate.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final View found = clickable(((ViewGroup) root).getChildAt(i), predicate);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
