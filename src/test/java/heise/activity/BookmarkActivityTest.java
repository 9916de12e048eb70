/*
 * Tests bookmarks end to end: setting them in the PDF and HTML readers, listing them in
 * BookmarkActivity, editing, deleting, undoing and reordering them, and syncing them with the
 * accounts kept by the Backend. Each test drives activities built with Robolectric, and the
 * helpers below wait for the main looper and for BookmarkManager's sync before anything is read.
 * Row 0 of the list is always a header TextView reporting the sync state, so bookmarks start at
 * adapter position 1. What the sync sent is checked through Backend.getBookmarks.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.derived.BookmarkPdfContentActivity;
import heise.content.DatabaseManager;
import heise.dao.DbBookmark;
import heise.utils.BookmarkManager;
import heise.view.PdfLayoutView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Job 14: a bookmark set on a PDF page shows in the drawer's bookmark list and opens the PDF
     * reader at that page; without an account the header says so.
     */
    @Test
    public void addInPdfReaderListAndOpen() {
        // startMain() with no arguments means no account, which is why the header reports the
        // missing account.
        final MainActivity main = AppHost.startMain();
        final PdfContentActivity reader = openPdf(main, "2024-04", 2);
        addBookmark(reader, "Später lesen");

        final BookmarkActivity bookmarks = fromDrawer(main, R.id.drawer_bookmarks, BookmarkActivity.class).get();
        final RecyclerView list = bookmarks.findViewById(R.id.bookmark_list);
        assertEquals(bookmarks.getString(R.string.bookmark_info_no_account), header(list));
        // Position 1 is the first bookmark, since position 0 holds the header.
        final View row = row(list, 1);
        assertEquals("PDF", text(row, R.id.bookmark_type));
        assertEquals("Magazin 4/2024: Daten sicher sichern", text(row, R.id.bookmark_issue_title));
        assertEquals("Backup-Software im Test", text(row, R.id.bookmark_title));
        assertEquals("Später lesen", text(row, R.id.bookmark_comment));

        row.performClick();
        // The row starts BookmarkPdfContentActivity, which can be assigned to PdfContentActivity,
        // so it is a subclass of the reader.
        final PdfContentActivity opened = AppHost.startNext(BookmarkPdfContentActivity.class);
        final PdfLayoutView pdf = opened.findViewById(R.id.pdf_view);
        waitFor("the PDF", () -> pdf.isPdfOpen() && !opened.isLoading());
        // openPdf asked for page 2 and the reopened reader reports page 1, so the number in the
        // intent is one higher than PdfLayoutView's page index.
        assertEquals(1, pdf.getCurrentPage());
    }

    /**
     * Job 14: the HTML reader sets a bookmark on its container; its bookmark list (an overlay)
     * hands the choice back and the reader opens that container.
     */
    @Test
    public void addInHtmlReaderAndOpenFromItsList() {
        final MainActivity main = AppHost.startMain();
        final HtmlContentActivity reader = Robolectric.buildActivity(HtmlContentActivity.class,
                HtmlContentActivity.createIntent(main, "2024-04", "2001")).setup().get();
        waitFor("the article", () -> reader.getCurrentPosition() == 1 && !reader.isLoading());
        // An empty comment makes the row hide its comment view, as checked below.
        addBookmark(reader, "");

        // The reader starts the bookmark list for a result, so the list hands the chosen bookmark
        // back instead of opening a reader itself.
        shadowOf(reader).clickMenuItem(R.id.menu_bookmarks);
        final IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        // Robolectric does not launch the requested activity; the test builds it from the recorded
        // intent.
        final BookmarkActivity overlay = Robolectric.buildActivity(BookmarkActivity.class, request.intent).setup().get();
        final View row = row(overlay.findViewById(R.id.bookmark_list), 1);
        assertEquals("HTML", text(row, R.id.bookmark_type));
        assertEquals("Backup-Software im Test", text(row, R.id.bookmark_title));
        assertEquals(View.GONE, row.findViewById(R.id.bookmark_comment).getVisibility());

        row.performClick();
        // A row click in this mode finishes the list; the result is handed to the reader with
        // receiveResult, because Robolectric does not pass results between activities built
        // separately.
        assertTrue(overlay.isFinishing());
        shadowOf(reader).receiveResult(request.intent, shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
        // The reader answers the result by starting a new HtmlContentActivity for the chosen
        // container.
        final HtmlContentActivity opened = AppHost.startNext(HtmlContentActivity.class);
        waitFor("the article", () -> !opened.isLoading() && opened.getCurrentPosition() == 1);
        assertEquals("2001", opened.getIntent().getStringExtra("containerId"));
    }

    /**
     * Job 14: in edit mode a bookmark's comment changes, a deleted one comes back with the
     * snackbar's undo, and a drag reorders them; leaving the list stores it all.
     */
    @Test
    public void editDeleteUndoAndReorder() {
        final MainActivity main = AppHost.startMain();
        addBookmark(openPdf(main, "2024-04", 1), "Eins");
        addBookmark(openPdf(main, "2024-04", 3), "Drei");
        final ActivityController<BookmarkActivity> controller = Robolectric.buildActivity(BookmarkActivity.class,
                BookmarkActivity.createIntent(main, false)).setup();
        final BookmarkActivity bookmarks = controller.get();
        final RecyclerView list = bookmarks.findViewById(R.id.bookmark_list);
        // Called only to wait for the sync before rows are read.
        header(list);
        // The bookmark added last, Drei, is listed first.
        assertEquals("Drei", text(row(list, 1), R.id.bookmark_comment));

        // The mode button switches to edit mode, in which a row click opens the edit dialog.
        bookmarks.findViewById(R.id.bookmark_mode_fab).performClick();
        row(list, 1).performClick();
        AlertDialog dialog = dialog(bookmarks);
        ((EditText) dialog.findViewById(R.id.bookmark_dialog_comment)).setText("Drei, gelesen");
        // The positive button saves the changed comment.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Drei, gelesen", text(row(list, 1), R.id.bookmark_comment));

        row(list, 2).performClick();
        // The neutral button deletes: two items remain, the header and one bookmark.
        click(dialog(bookmarks).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(2, list.getAdapter().getItemCount());
        final View snackbar = bookmarks.findViewById(R.id.snackbar_text);
        assertEquals(bookmarks.getString(R.string.bookmark_text_deleted), ((TextView) snackbar).getText().toString());
        // Undo puts the deleted bookmark back at its old place, row 2.
        click(bookmarks.findViewById(R.id.snackbar_action));
        assertEquals("Eins", text(row(list, 2), R.id.bookmark_comment));

        // Dragging row 2 onto row 1 swaps the two bookmarks.
        drag(list, 2, 1);
        assertEquals("Eins", text(row(list, 1), R.id.bookmark_comment));
        assertEquals("Drei, gelesen", text(row(list, 2), R.id.bookmark_comment));

        // Pausing the activity stores the list; the database is read only after the sync this
        // starts has ended.
        controller.pause();
        waitFor("the sync", () -> !BookmarkManager.getInstance(bookmarks).isSyncRunning());
        final List<DbBookmark> stored = DatabaseManager.getInstance(bookmarks).getBookmarks();
        assertEquals(2, stored.size());
        assertEquals("Eins", stored.get(0).getComment());
        assertEquals("Drei, gelesen", stored.get(1).getComment());
    }

    /**
     * Job 14: with an account a new bookmark goes to the server; the list shows the last sync, and
     * leaving it sends a changed comment and then a deletion.
     */
    @Test
    public void syncWithAccount() {
        Backend.addAccount("leser", "geheim", false);
        // Started without credentials on a first start, so the login is offered and login() fills
        // in its dialog.
        final MainActivity main = AppHost.startMain(null, null);
        login(main, "leser", "geheim");
        addBookmark(openPdf(main, "2024-04", 2), "Für später");
        // addBookmark already waited for the sync, so the server holds the bookmark; heft_id,
        // seite and kommentar are the server's field names.
        List<JsonNode> server = Backend.getBookmarks("leser");
        assertEquals(1, server.size());
        assertEquals("2024-04", server.get(0).path("heft_id").asText());
        assertEquals("2", server.get(0).path("seite").asText());
        assertEquals("Für später", server.get(0).path("kommentar").asText());

        final ActivityController<BookmarkActivity> controller = fromDrawer(main, R.id.drawer_bookmarks, BookmarkActivity.class);
        final BookmarkActivity bookmarks = controller.get();
        final RecyclerView list = bookmarks.findViewById(R.id.bookmark_list);
        // The header gives the last sync as day.month.year (hour:minute); the regex checks only
        // the format, not the time itself.
        assertTrue(header(list), header(list).matches("Zuletzt synchronisiert: \\d\\d\\.\\d\\d\\.\\d{4} \\(\\d\\d:\\d\\d\\)"));
        // The status mark stays invisible while the row matches the server; after a local edit it
        // shows until the next sync.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.bookmark_status).getVisibility());

        bookmarks.findViewById(R.id.bookmark_mode_fab).performClick();
        row(list, 1).performClick();
        final AlertDialog dialog = dialog(bookmarks);
        ((EditText) dialog.findViewById(R.id.bookmark_dialog_comment)).setText("Gelesen");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.bookmark_status).getVisibility());
        // Pausing starts the sync; header() waits for it to end before the server is checked.
        controller.pause();
        header(list);
        server = Backend.getBookmarks("leser");
        assertEquals(1, server.size());
        assertEquals("Gelesen", server.get(0).path("kommentar").asText());

        // Resumed before the next change, because only another pause sends it.
        controller.resume();
        row(list, 1).performClick();
        click(dialog(bookmarks).getButton(AlertDialog.BUTTON_NEUTRAL));
        controller.pause();
        header(list);
        // The deletion reached the server with the second pause.
        assertEquals(0, Backend.getBookmarks("leser").size());
    }

    /**
     * Job 14: the header names why a sync failed: the account gets no bookmark token, no
     * connection, a token the server no longer takes; a working sync shows its time.
     */
    @Test
    public void headerNamesWhySyncFailed() {
        Backend.addAccount("leser", "geheim", false);
        final MainActivity main = AppHost.startMain(null, null);
        login(main, "leser", "geheim");
        // The user's password is changed on the Backend after the login, so the app cannot get a
        // bookmark token with the password it has stored.
        Backend.addAccount("leser", "neu", false);
        final BookmarkActivity bookmarks = fromDrawer(main, R.id.drawer_bookmarks, BookmarkActivity.class).get();
        final RecyclerView list = bookmarks.findViewById(R.id.bookmark_list);
        assertEquals(bookmarks.getString(R.string.bookmark_info_no_token), header(list));

        // The original password makes onRefresh sync again.
        Backend.addAccount("leser", "geheim", false);
        bookmarks.onRefresh();
        assertTrue(header(list).startsWith("Zuletzt synchronisiert: "));

        final ConnectivityManager cm = (ConnectivityManager) bookmarks.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        bookmarks.onRefresh();
        assertEquals(bookmarks.getString(R.string.bookmark_info_no_internet), header(list));

        // The connection comes back, but the password changes again, so the sync now fails with
        // the token the app already holds.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Backend.addAccount("leser", "neu", false);
        bookmarks.onRefresh();
        assertEquals(bookmarks.getString(R.string.bookmark_info_failed), header(list));
    }

    /**
     * Job 14: bookmarks set without an account belong to the device's token; after logging in the
     * list asks whether to merge them, and merging sends them to the account.
     */
    @Test
    public void deviceBookmarksMergeIntoTheAccount() {
        Backend.addAccount("leser", "geheim", false);
        final MainActivity main = AppHost.startMain();
        // Set while nobody is logged in, so the bookmark belongs to the device.
        addBookmark(openPdf(main, "2024-04", 1), "Ohne Konto");
        final NavigationView navigation = main.findViewById(R.id.main_navigation);
        // startMain() marked the first start as done, so no login was offered; the drawer's login
        // entry opens the dialog.
        navigation.getMenu().performIdentifierAction(R.id.drawer_login, 0);
        login(main, "leser", "geheim");

        final BookmarkActivity bookmarks = fromDrawer(main, R.id.drawer_bookmarks, BookmarkActivity.class).get();
        header(bookmarks.findViewById(R.id.bookmark_list));
        // Nothing is sent before the user answers the merge question.
        assertEquals(0, Backend.getBookmarks("leser").size());
        final AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(conflict.isShowing());
        // Agreeing sends the device bookmark to the account in the following sync, which header()
        // waits for.
        click(conflict.getButton(AlertDialog.BUTTON_POSITIVE));
        header(bookmarks.findViewById(R.id.bookmark_list));
        final List<JsonNode> server = Backend.getBookmarks("leser");
        assertEquals(1, server.size());
        assertEquals("Ohne Konto", server.get(0).path("kommentar").asText());
    }

    /**
     * Fills in the login dialog and waits for the success toast, whose text is the login_success
     * string formatted with the user name.
     */
    private static void login(MainActivity main, String user, String password) {
        final AlertDialog dialog = loginDialog(main);
        ((TextInputLayout) dialog.findViewById(R.id.login_username_container)).getEditText().setText(user);
        ((TextInputLayout) dialog.findViewById(R.id.login_password_container)).getEditText().setText(password);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        final String success = main.getString(R.string.login_success, user);
        waitFor("the login", () -> success.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog loginDialog(MainActivity main) {
        // Idling first lets a pending fragment transaction add the dialog fragment before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login_dialog")).getDialog();
    }

    private static PdfContentActivity openPdf(Activity from, String issueId, int page) {
        final PdfContentActivity reader = Robolectric.buildActivity(PdfContentActivity.class,
                PdfContentActivity.createIntent(from, issueId, page)).setup().get();
        final PdfLayoutView pdf = reader.findViewById(R.id.pdf_view);
        // Waits until the PDF is open and the reader no longer reports loading, so its menu acts
        // on a shown page.
        waitFor("the PDF", () -> pdf.isPdfOpen() && !reader.isLoading());
        return reader;
    }

    /** The reader's "set bookmark" menu entry, a comment, save; waits for the sync that follows. */
    private static void addBookmark(FragmentActivity reader, String comment) {
        shadowOf(reader).clickMenuItem(R.id.menu_bookmark_add);
        final AlertDialog dialog = dialog(reader);
        ((EditText) dialog.findViewById(R.id.bookmark_dialog_comment)).setText(comment);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Waiting for the sync here lets callers read the server or the list right after the call.
        waitFor("the sync", () -> !BookmarkManager.getInstance(reader).isSyncRunning());
    }

    /**
     * Opens a drawer entry and builds the activity it started; unlike AppHost.startNext it returns
     * the controller, so tests can pause and resume the activity.
     */
    private static <T extends Activity> ActivityController<T> fromDrawer(MainActivity main, int item, Class<T> type) {
        final NavigationView navigation = main.findViewById(R.id.main_navigation);
        navigation.getMenu().performIdentifierAction(item, 0);
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Finds the dialog fragment by its bookmark_dialog tag after idling; if no such fragment was
     * shown, the cast succeeds on null and getDialog throws NullPointerException.
     */
    private static AlertDialog dialog(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bookmark_dialog");
        return (AlertDialog) fragment.getDialog();
    }

    private static String header(RecyclerView list) {
        // Waits for any running sync first, so the header text is the final state; several tests
        // call it only for this wait.
        waitFor("the sync", () -> !BookmarkManager.getInstance(list.getContext()).isSyncRunning());
        return ((TextView) row(list, 0)).getText().toString();
    }

    /** Holds the row's type label (edit mode starts a drag there) and moves it to the other row. */
    private static void drag(RecyclerView list, int from, int to) {
        final View label = row(list, from).findViewById(R.id.bookmark_type);
        final int[] at = new int[2];
        final int[] origin = new int[2];
        label.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Touches go to the RecyclerView, so the label's centre is taken relative to it: a label
        // at window x 40 and 80 pixels wide, in a list at window x 0, gives x = 40 - 0 + 40 = 80.
        final float x = at[0] - origin[0] + label.getWidth() / 2f;
        final float y = at[1] - origin[1] + label.getHeight() / 2f;
        // One pixel below the top of the target row, so the dragged row crosses into that row.
        final float target = row(list, to).getTop() + 1;
        final long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth of the distance each, 10 ms apart, with the looper idled after
        // each: from y 300 to a target of 101 the moves land at 280.1, 260.2 and so on down to
        // 101.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x,
                    y + (target - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, target, 0));
        // A second of looper time lets the drop animation and the reorder settle before rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View row(RecyclerView list, int position) {
        // Idling first lets the list bind pending changes; only a position laid out on screen has
        // a holder, and any other fails the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("no row " + position, holder != null);
        return holder.itemView;
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click runs what the click posts, such as closing the dialog or updating
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
