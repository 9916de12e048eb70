/*
 * Drives the issue overview of MainActivity under Robolectric. One test walks the three tabs,
 * checks each grid's titles, then pulls to refresh with valid and then refused credentials. The
 * other test opens the owned tab's issue menu, downloads the issue, deletes it and finally opens
 * it for reading. Helpers find the tab fragments by the tag the pager gives them and read titles
 * from the grids' attached children. They also count issue requests in Backend's request log.
 * Every click and navigation is followed by idling the main looper so posted work runs before the
 * asserts; background work is awaited with waitFor.
 */
package heise.fragment;

import static heise.AppHost.app;
import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import backend.Backend;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.MainActivity;
import heise.activity.PaneViewActivity;
import heise.content.DownloadManager;
import heise.dialog.IssueInfoDialog;
import heise.model.json.Issue;
import heise.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 3: the issue overview's tabs, pull to refresh, and the issue menu with delete.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuesFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void tabsShowTheirIssuesAndPullToRefreshReloads() throws ReflectiveOperationException {
        final MainActivity main = startIssues();
        final TabLayout tabs = main.findViewById(R.id.issues_tabs);
        // Periodicals, specials and owned, in that order; the loop below uses these positions as
        // tab indices.
        assertEquals(3, tabs.getTabCount());

        final String[][] expected = {
                {"Hefte", "Magazin 5/2024: Mehr Tempo für alte PCs", "Magazin 4/2024: Daten sicher sichern"},
                {"Sonderhefte", "Sonderheft 1/2024: Linux für Einsteiger"},
                {"Gekauft", "Magazin 4/2024: Daten sicher sichern"},
        };
        // Each row holds the tab's label first and then its titles in grid order. subList(1,
        // length) drops the label, so an equal list means the grid shows exactly these issues; tab
        // 2, for example, shows only 4/2024.
        for (int i = 0; i < expected.length; i++) {
            tabs.getTabAt(i).view.performClick();
            // The tab switch is posted, so idling lets the pager show that page before its grid is
            // read.
            idle();
            assertEquals(expected[i][0], tabs.getTabAt(i).getText().toString());
            assertEquals(List.of(expected[i]).subList(1, expected[i].length), titles(grid(main, i)));
        }

        // a pull reloads the issues
        final long issueRequests = count();
        // The pull goes to the owned tab and must send exactly one more issues request than the
        // baseline counted just before.
        final SwipeRefreshLayout refresh = tab(main, 2).refreshLayout;
        KioskFragmentTest.pull(refresh);
        // The spinner goes off only once the answer has been handled, so polling it is how the
        // test knows the reload is done.
        waitFor("the reloaded issues", () -> !refresh.isRefreshing());
        assertEquals(issueRequests + 1, count());

        // a refused account: the spinner ends, the list stays and the server's message shows
        Preferences.getInstance(app()).setCredentials("leser", "falsch");
        // With unknown credentials the backend answers 401 with this message. The spinner must
        // still stop, and the count must rise by one again.
        KioskFragmentTest.pull(refresh);
        waitFor("the refused reload", () -> !refresh.isRefreshing());
        assertEquals(issueRequests + 2, count());
        assertEquals("Benutzername oder Passwort ist falsch.", ShadowToast.getTextOfLatestToast());
        // The grid keeps what the last successful load returned.
        assertEquals(List.of("Magazin 4/2024: Daten sicher sichern"), titles(grid(main, 2)));
    }

    @Test
    public void issueMenuLoadsAndDeletesTheIssue() {
        final MainActivity main = startIssues();
        final TabLayout tabs = main.findViewById(R.id.issues_tabs);
        // Tab 2 is the owned tab, whose first grid child is the 4/2024 issue that openMenu taps.
        tabs.getTabAt(2).view.performClick();
        idle();
        // Kept so the download can be checked for completion on the model object itself.
        final Issue issue = app().getIssue("2024-04");

        // the free issue's menu: not loaded yet; load it
        AlertDialog menu = openMenu(main);
        assertEquals("Magazin 4/2024: Daten sicher sichern", title(menu));
        // The state text is filled in after the dialog shows, so it is polled rather than asserted
        // at once.
        waitFor("the state", () -> "Nicht geladen".contentEquals(text(menu, R.id.issue_info_state)));
        click(menu.findViewById(R.id.issue_info_download));
        assertFalse(menu.isShowing());
        final DownloadManager downloads = DownloadManager.getInstance(app());
        // Done only when the manager has no active download for the issue and the issue reports
        // itself complete.
        waitFor("the download", () -> !downloads.isIssueDownloadActive(issue) && issue.isIssueDownloadComplete());
        // Captured now so the deletion can be detected later by this directory vanishing.
        final File directory = issueDirectory();
        assertTrue(directory.isDirectory());

        // now complete: no download button; delete after the confirmation
        final AlertDialog complete = openMenu(main);
        waitFor("the state", () -> "Vollständig geladen".contentEquals(text(complete, R.id.issue_info_state)));
        assertEquals(View.GONE, complete.findViewById(R.id.issue_info_download).getVisibility());
        click(complete.findViewById(R.id.issue_info_delete));
        // Delete asks first; the confirmation is the newest dialog, not the menu.
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // Deletion finishes in the background, so the test waits for the directory to disappear.
        waitFor("the deleted issue", () -> !directory.exists());

        final AlertDialog deleted = openMenu(main);
        waitFor("the state", () -> "Nicht geladen".contentEquals(text(deleted, R.id.issue_info_state)));
        assertEquals(View.GONE, deleted.findViewById(R.id.issue_info_dvd).getVisibility());
        // Read still works with nothing on disk: it starts PaneViewActivity with the issue id and
        // closes the menu.
        click(deleted.findViewById(R.id.issue_info_read));
        final Intent read = shadowOf(app()).getNextStartedActivity();
        assertEquals(PaneViewActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("2024-04", read.getStringExtra("issueId"));
        assertFalse(deleted.isShowing());
    }

    /**
     * Starts on the kiosk and switches to the issue overview through the drawer item. The tabs are
     * added only after the issues load, hence the wait for a non-zero tab count.
     */
    private static MainActivity startIssues() {
        final MainActivity main = AppHost.startMain();
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(R.id.drawer_issues, 0);
        idle();
        waitFor("the tabs", () -> ((TabLayout) main.findViewById(R.id.issues_tabs)).getTabCount() > 0);
        return main;
    }

    /**
     * The issue menu of the owned tab's only issue, through its title.
     */
    private static AlertDialog openMenu(MainActivity main) {
        // The title, not the cover, opens the menu as an IssueInfoDialog fragment.
        click(grid(main, 2).getChildAt(0).findViewById(R.id.issue_title));
        // The last added IssueInfoDialog wins, because reduce keeps b, so an earlier menu still
        // listed does not hide the new one; none at all fails the test.
        final IssueInfoDialog dialog = (IssueInfoDialog) tab(main, 2).getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof IssueInfoDialog && f.isAdded()).reduce((a, b) -> b).orElseThrow(AssertionError::new);
        return (AlertDialog) dialog.getDialog();
    }

    private static File issueDirectory() {
        // Takes the first entry whose name contains the issue id in any external files dir.
        // listFiles gives null for a missing dir, and that dir is skipped.
        for (File dir : app().getExternalFilesDirs(null)) {
            final File[] found = dir.listFiles((d, name) -> name.contains("2024-04"));
            if (found != null && found.length > 0) {
                return found[0];
            }
        }
        throw new AssertionError("no directory for the issue");
    }

    private static IssuesTabFragment tab(MainActivity main, int position) {
        // Page fragments are found by the tag built from pager id and position. They live in the
        // child manager of the fragment shown in main_content.
        final ViewPager pager = main.findViewById(R.id.issues_viewpager);
        return (IssuesTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private static RecyclerView grid(MainActivity main, int position) {
        return tab(main, position).grid;
    }

    /**
     * Reads only the laid-out children, in layout order, not the adapter's data.
     */
    private static List<String> titles(RecyclerView grid) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.issue_title)).getText().toString());
        }
        return titles;
    }

    private static long count() {
        // startsWith also matches when a query string follows the path, since the log keeps
        // "METHOD path?query".
        return Backend.getRequests().stream().filter(r -> r.startsWith("POST /zsdb/4/issues")).count();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    private static void click(View view) {
        // performClick returns false for a view without a click listener, so an unwired view fails
        // here.
        assertTrue(view.performClick());
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so posted UI work is done before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
