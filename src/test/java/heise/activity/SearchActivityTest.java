/*
 * Robolectric tests cover the search screen, reached from the drawer or from the PDF reader's
 * menu. Queries go through the toolbar field and the keyboard's search key. results waits on a
 * tab's progress view, hit scrolls to a position and binds its row, and titles collects every
 * row's title. The tests check the tabs and hit rows, handing a hit back to the reader for a page,
 * blank, empty and replaced queries, and the error shown when there is no network.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.Backend;

import com.google.android.material.navigation.NavigationView;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.derived.SearchHtmlContentActivity;
import heise.fragment.SearchTabFragment;
import heise.view.PdfLayoutView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Job 15: the drawer's search finds a word in all issues (each issue's first hit names it,
     * with the buy button where the issue isn't owned), the owned tab keeps to the owned issue,
     * and a hit opens the HTML reader at its article.
     */
    @Test
    public void searchAllAndOwnedAndOpenAResult() {
        final MainActivity main = AppHost.startMain();
        final NavigationView navigation = main.findViewById(R.id.main_navigation);
        navigation.getMenu().performIdentifierAction(R.id.drawer_search, 0);
        final SearchActivity search = AppHost.startNext(SearchActivity.class);
        // Opened from the drawer, the search has two tabs: all issues and owned issues.
        assertEquals(2, ((ViewPager) search.findViewById(R.id.search_viewpager)).getAdapter().getCount());

        search(search, "sichern");
        final RecyclerView all = results(search, 0);
        assertEquals(List.of("Heimnetz absichern", "Daten sicher sichern", "Backup-Software im Test"), titles(all));
        // Three hits are fewer than the 15 asked per page, so scrolling to the last one asks for
        // no further page and only one /search? request is made.
        all.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a short page is the last one", 1, Backend.getRequests().stream().filter(r -> r.contains("/search?")).count());
        final View first = hit(all, 0);
        // The first hit of an issue names the issue; 5/2024 is not owned, so its buy button shows,
        // while owned 4/2024 has none.
        assertEquals("Magazin 5/2024: Mehr Tempo für alte PCs", text(first, R.id.search_issue_title));
        assertEquals(View.VISIBLE, first.findViewById(R.id.search_buy_issue).getVisibility());
        assertEquals("Seite 4", text(first, R.id.search_page));
        assertEquals("Magazin 4/2024: Daten sicher sichern", text(hit(all, 1), R.id.search_issue_title));
        assertEquals(View.GONE, hit(all, 1).findViewById(R.id.search_buy_issue).getVisibility());
        // The third hit is in the same issue as the second, so its issue title is hidden.
        assertEquals(View.GONE, hit(all, 2).findViewById(R.id.search_issue_title).getVisibility());

        ((ViewPager) search.findViewById(R.id.search_viewpager)).setCurrentItem(1);
        // The owned tab keeps only the two hits of 2024-04.
        final RecyclerView owned = results(search, 1);
        assertEquals(List.of("Daten sicher sichern", "Backup-Software im Test"), titles(owned));

        hit(owned, 1).findViewById(R.id.search_card).performClick();
        // The second owned hit opens the HTML reader at position 1 once loading has finished.
        final HtmlContentActivity reader = AppHost.startNext(SearchHtmlContentActivity.class);
        waitFor("the article", () -> !reader.isLoading() && reader.getCurrentPosition() == 1);
    }

    /**
     * Job 15: the PDF reader's search opens on "this issue", asks only for that issue and hands
     * the chosen hit back; the reader then opens the PDF at the hit's page.
     */
    @Test
    public void searchThisIssueFromTheReader() {
        final MainActivity main = AppHost.startMain();
        final PdfContentActivity reader = Robolectric.buildActivity(PdfContentActivity.class,
                PdfContentActivity.createIntent(main, "2024-04", 1)).setup().get();
        final PdfLayoutView pdf = reader.findViewById(R.id.pdf_view);
        waitFor("the PDF", () -> pdf.isPdfOpen() && !reader.isLoading());

        shadowOf(reader).clickMenuItem(R.id.menu_search);
        // The search is started for a result; the test builds it from that intent and later feeds
        // the result back itself.
        final IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        final ViewPager pager = search.findViewById(R.id.search_viewpager);
        // Opened from the reader, the search has a third tab, "this issue", and it is selected.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(search.getString(R.string.search_this), pager.getAdapter().getPageTitle(2));

        search(search, "Programme");
        final RecyclerView hits = results(search, 2);
        assertEquals(List.of("Daten sicher sichern", "Backup-Software im Test"), titles(hits));
        // The query for this issue carries heft_id=2024-04, offset 0 and 15 hits per page.
        assertTrue(Backend.getRequests().stream().anyMatch(r -> r.startsWith("GET /zsdb/4/search?heft_id=2024-04&suchbegriff=Programme&offset=0&anzahl=15&")));

        hit(hits, 1).findViewById(R.id.search_card).performClick();
        assertTrue(search.isFinishing());
        // receiveResult gives the reader the search's result as the system would; the reader then
        // starts a new PdfContentActivity, which opens on page index 1.
        shadowOf(reader).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        final PdfContentActivity opened = AppHost.startNext(PdfContentActivity.class);
        final PdfLayoutView openedPdf = opened.findViewById(R.id.pdf_view);
        waitFor("the PDF", () -> openedPdf.isPdfOpen() && !opened.isLoading());
        assertEquals(1, openedPdf.getCurrentPage());
    }

    /**
     * Job 15: a blank query sends nothing, a word without hits says so, the answer to a query
     * replaced before it came is dropped, and a failed search says that it failed.
     */
    @Test
    public void emptyReplacedAndFailedSearches() {
        final MainActivity main = AppHost.startMain();
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.createIntent(main, null)).setup().get();
        final int before = Backend.getRequests().size();
        search(search, "   ");
        final TextView empty = tab(search, 0).getView().findViewById(R.id.search_empty);
        assertEquals(search.getString(R.string.search_empty_init), empty.getText().toString());
        // A blank query shows the initial hint and adds no request.
        assertEquals(before, Backend.getRequests().size());

        search(search, "Zeppelin");
        // results only waits for the search to end; without hits the empty text turns to
        // search_empty.
        results(search, 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(search.getString(R.string.search_empty), empty.getText().toString());

        search(search, "Linux");
        search(search, "Router");
        // Router is sent right after Linux, so only Router's single hit is listed.
        assertEquals(List.of("Heimnetz absichern"), titles(results(search, 0)));
        // With Zeppelin, Linux and Router there are three requests in all; Linux's late answer
        // changes nothing.
        waitFor("both answers", () -> Backend.getRequests().stream().filter(r -> r.contains("suchbegriff=")).count() == 3);
        assertEquals(List.of("Heimnetz absichern"), titles(results(search, 0)));

        shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // a word not searched before: a search still running under the same tag would be joined
        search(search, "Speicher");
        // Without a network the search ends, and the error text then appears in the empty view.
        results(search, 0);
        waitFor("the error text", () -> empty.getVisibility() == View.VISIBLE
                && search.getString(R.string.search_error).equals(empty.getText().toString()));
    }

    /** Types the query into the toolbar's field and sends it with the keyboard's search key. */
    private static void search(SearchActivity search, String query) {
        final EditText field = search.findViewById(R.id.search_field);
        // The search key sends what the field holds, so the text is set before the action.
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The tab's result list once its search has finished. */
    private static RecyclerView results(SearchActivity search, int tab) {
        final View view = tab(search, tab).getView();
        final View progress = view.findViewById(R.id.search_progress);
        // The progress view is GONE once the tab's search has ended, with or without hits.
        waitFor("the search", () -> progress.getVisibility() == View.GONE);
        return view.findViewById(R.id.search_list);
    }

    private static Fragment tab(SearchActivity search, int tab) {
        // Idling first lets the pager attach its fragments; the tab is matched by its "tab"
        // argument, not by pager position.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchTabFragment && fragment.requireArguments().getInt("tab") == tab) {
                return fragment;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static List<String> titles(RecyclerView list) {
        final int count = list.getAdapter().getItemCount();
        // Each title comes from hit, which scrolls to its row so that the row is bound even if it
        // was off screen.
        return IntStream.range(0, count)
                .mapToObj(i -> text(hit(list, i), R.id.search_title)).collect(Collectors.toList());
    }

    private static View hit(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A holder exists only for a row that is laid out; a null holder fails with the position.
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("no hit " + position, holder != null);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
