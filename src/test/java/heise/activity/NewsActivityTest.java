/*
 * Tests the news screen opened from the main screen's drawer. fromDrawer selects the drawer item,
 * takes the started NewsActivity and drains the main looper. tab() then picks a NewsTabFragment by
 * its position among the fragments. entries() waits on the first tab until its list has items and
 * its loading view is hidden, and entry() scrolls a position into view to get its laid-out row.
 * The tests check the tabs, the entry texts, the link opened by a tap, the share intent from the
 * long-press sheet, and a failed load recovered by retry.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.dialog.StreamEntryBottomSheet;
import heise.fragment.NewsTabFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Job 16: the drawer's news show a tab for the top news and one per stream of the base
     * structure; a stream's entries open their page with the campaign parameter, and an entry's
     * sheet shares it through the chooser.
     */
    @Test
    public void readOpenAndShareAStream() {
        final NewsActivity news = fromDrawer(AppHost.startMain());
        final TabLayout tabs = news.findViewById(R.id.news_tabs);
        // One tab for the top news plus one for the single stream of the base structure makes two.
        assertEquals(2, tabs.getTabCount());
        assertEquals("TOP-NEWS", tabs.getTabAt(0).getText().toString());
        assertEquals("TOP-MELDUNGEN", tabs.getTabAt(1).getText().toString());

        final RecyclerView list = entries(news);
        assertEquals(3, list.getAdapter().getItemCount());
        final View first = entry(list, 0);
        assertEquals("Betriebssysteme", text(first, R.id.news_kicker));
        assertEquals("Neue Version bringt schnellere Updates", text(first, R.id.news_title));
        assertEquals("Das Update-System lädt nur noch geänderte Teile herunter.", text(first, R.id.news_lead));

        // A tap on the card starts an ACTION_VIEW for the entry's page, with the campaign
        // parameter added as a query parameter.
        first.findViewById(R.id.news_card).performClick();
        final Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.publisher.example/news/n1?wt_mc=de.heise.ct.magazin", opened.getDataString());

        // A long press opens the entry's bottom sheet. Idling lets the fragment transaction that
        // shows it complete before the lookup.
        entry(list, 1).findViewById(R.id.news_card).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is shown through the tab's child fragment manager under its class name, so it
        // is looked up there rather than in the activity's manager.
        final StreamEntryBottomSheet sheet = (StreamEntryBottomSheet) tab(news, 0).getChildFragmentManager()
                .findFragmentByTag(StreamEntryBottomSheet.class.getName());
        // getRootView of a view inside the sheet's dialog gives the sheet's root, where the title
        // is searched.
        final View content = sheet.getDialog().findViewById(R.id.share_button).getRootView();
        assertEquals("Router-Lücke: Hersteller liefert Patch", text(content, R.id.title));
        content.findViewById(R.id.share_button).performClick();
        final Intent chooser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT; subject and text are read
        // from that inner intent.
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The subject is the entry's title followed by the app name in parentheses. The text
        // appends a dash, a phrase naming the app, and the entry's link.
        assertEquals("Router-Lücke: Hersteller liefert Patch (Magazin)", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Router-Lücke: Hersteller liefert Patch – gefunden in der App Magazin: "
                + "https://www.publisher.example/news/n2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Job 16: a stream that can't be loaded shows the news error with a retry that loads it.
     */
    @Test
    public void failedStreamRetries() {
        final MainActivity main = AppHost.startMain();
        final ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is dropped before the news screen opens, so the first tab's load fails from
        // the start.
        shadowOf(cm).setActiveNetworkInfo(null);
        final NewsActivity news = fromDrawer(main);
        final View tab = tab(news, 0).getView();
        final View error = tab.findViewById(R.id.loading_error);
        waitFor("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(news.getString(R.string.news_loading_error), text(tab, R.id.loading_error_text));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tab.findViewById(R.id.loading_retry_button).performClick();
        // entries() waits for items, so this covers the reload started by retry: three entries, as
        // in the first test.
        assertEquals(3, entries(news).getAdapter().getItemCount());
    }

    private static NewsActivity fromDrawer(MainActivity main) {
        final NavigationView navigation = main.findViewById(R.id.main_navigation);
        navigation.getMenu().performIdentifierAction(R.id.drawer_news, 0);
        final NewsActivity news = AppHost.startNext(NewsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return news;
    }

    private static Fragment tab(NewsActivity news, int position) {
        // Idling first lets pending fragment transactions finish, so the tabs' fragments are in
        // the manager before the search.
        shadowOf(Looper.getMainLooper()).idle();
        int index = 0;
        for (Fragment fragment : news.getSupportFragmentManager().getFragments()) {
            // Thanks to the short-circuit, index counts only NewsTabFragments, so other fragments
            // in the manager do not shift positions. For example, position 1 returns the second
            // tab fragment found.
            if (fragment instanceof NewsTabFragment && index++ == position) {
                return fragment;
            }
        }
        throw new AssertionError("no tab " + position);
    }

    /** The first tab's entries once loaded. */
    private static RecyclerView entries(NewsActivity news) {
        final View tab = tab(news, 0).getView();
        final View loading = tab.findViewById(R.id.news_loading);
        final RecyclerView list = tab.findViewById(R.id.news_list);
        // Both conditions must hold: an empty list or a still-visible loading view keeps the wait
        // going.
        waitFor("the stream", () -> list.getAdapter().getItemCount() > 0 && loading.getVisibility() != View.VISIBLE);
        return list;
    }

    private static View entry(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions not laid out, so the list
        // scrolls and the looper idles first.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("no entry " + position, holder != null);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
