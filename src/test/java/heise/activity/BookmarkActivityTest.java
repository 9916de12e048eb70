package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.derived.BookmarkPdfContentActivity;
import heise.utils.BookmarkManager;
import heise.view.PdfLayoutView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        final MainActivity main = startMain();
        final PdfContentActivity reader = openPdf(main, "2024-04", 2);
        addBookmark(reader, "Später lesen");

        final BookmarkActivity bookmarks = fromDrawer(main, R.id.drawer_bookmarks, BookmarkActivity.class);
        final RecyclerView list = bookmarks.findViewById(R.id.bookmark_list);
        assertEquals(bookmarks.getString(R.string.bookmark_info_no_account), header(list));
        final View row = row(list, 1);
        assertEquals("PDF", text(row, R.id.bookmark_type));
        assertEquals("Magazin 4/2024: Daten sicher sichern", text(row, R.id.bookmark_issue_title));
        assertEquals("Backup-Software im Test", text(row, R.id.bookmark_title));
        assertEquals("Später lesen", text(row, R.id.bookmark_comment));

        row.performClick();
        final PdfContentActivity opened = AppHost.startNext(BookmarkPdfContentActivity.class);
        final PdfLayoutView pdf = opened.findViewById(R.id.pdf_view);
        waitFor("the PDF", () -> pdf.isPdfOpen() && !opened.isLoading());
        assertEquals(1, pdf.getCurrentPage());
    }

    private static MainActivity startMain() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor("the app's initialization", () -> AppHost.app().isInitialized());
        return AppHost.startNext(MainActivity.class);
    }

    private static PdfContentActivity openPdf(Activity from, String issueId, int page) {
        final PdfContentActivity reader = Robolectric.buildActivity(PdfContentActivity.class,
                PdfContentActivity.createIntent(from, issueId, page)).setup().get();
        final PdfLayoutView pdf = reader.findViewById(R.id.pdf_view);
        waitFor("the PDF", () -> pdf.isPdfOpen() && !reader.isLoading());
        return reader;
    }

    /** The reader's "set bookmark" menu entry, a comment, save; waits for the sync that follows. */
    private static void addBookmark(FragmentActivity reader, String comment) {
        shadowOf(reader).clickMenuItem(R.id.menu_bookmark_add);
        final AlertDialog dialog = dialog(reader);
        ((EditText) dialog.findViewById(R.id.bookmark_dialog_comment)).setText(comment);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the sync", () -> !BookmarkManager.getInstance(reader).isSyncRunning());
    }

    private static <T extends Activity> T fromDrawer(MainActivity main, int item, Class<T> type) {
        final NavigationView navigation = main.findViewById(R.id.main_navigation);
        navigation.getMenu().performIdentifierAction(item, 0);
        return AppHost.startNext(type);
    }

    private static AlertDialog dialog(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bookmark_dialog");
        return (AlertDialog) fragment.getDialog();
    }

    private static String header(RecyclerView list) {
        waitFor("the sync", () -> !BookmarkManager.getInstance(list.getContext()).isSyncRunning());
        return ((TextView) row(list, 0)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("no row " + position, holder != null);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
