/*
 * Builds an alert dialog with one comment field for a bookmark: either a new bookmark assembled
 * from an issue and its articles, or an existing one loaded by id through BookmarkManager. The
 * factory methods put everything into the fragment's argument bundle, which Android keeps when the
 * fragment is recreated; onCreateDialog then picks the mode by whether a bookmark id is present.
 * Saving copies the typed comment onto the bookmark and hands it to the host activity, and delete
 * is offered only in edit mode. Nothing in this class writes to the database itself.
 */
package heise.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.heise.ct.magazin.R;

import heise.dao.DbBookmark;
import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.Page;
import heise.utils.BookmarkManager;

import java.util.List;

/**
 * Adds a bookmark for a PDF page or an HTML container with a comment, or edits the comment of an
 * existing one, or deletes it. The hosting activity must implement OnBookmarkDialogListener.
 */
public class BookmarkDialog extends DialogFragment {

    // bundle field names
    private static final String BUNDLE_BOOKMARK_ID = "bookmarkId";
    private static final String BUNDLE_ISSUE_ID    = "issueId";
    private static final String BUNDLE_CONTAINER_ID = "containerId";
    private static final String BUNDLE_PDF_PAGE    = "pdfPage";
    private static final String BUNDLE_TITLE       = "title";
    private static final String BUNDLE_SUBTITLE    = "subTitle";
    private static final String BUNDLE_CATEGORY    = "category";
    private static final String BUNDLE_KEYWORD     = "keyword";

    /**
     * Receives a new bookmark (add mode), or an existing one with its changed comment or to delete
     * (edit mode).
     */
    public interface OnBookmarkDialogListener {
        void onBookmarkChange(DbBookmark bookmark);

        void onBookmarkDelete(DbBookmark bookmark);
    }

    /**
     * Adds a PDF bookmark for the page, described by the articles on it.
     */
    public static BookmarkDialog newInstance(Issue issue, Page page, List<Article> articles) {
        // The page number becomes the string pdfPage and the container id stays null, so the
        // bookmark's type is PDF.
        return newInstance(issue.getId(), null, String.valueOf(page.getPageNumber()), articles);
    }

    /**
     * Adds an HTML bookmark for the container, described by its articles.
     */
    public static BookmarkDialog newInstance(Issue issue, Container container, List<Article> articles) {
        // Here the container id is set and pdfPage stays null, which gives an HTML bookmark.
        return newInstance(issue.getId(), container.getId(), null, articles);
    }

    /**
     * Edits or deletes the active bookmark with this id.
     */
    public static BookmarkDialog newInstance(long bookmarkId) {
        // Only the id is stored; the bookmark itself is fetched when the dialog is built, not when
        // this factory runs.
        Bundle data = new Bundle();
        data.putLong(BUNDLE_BOOKMARK_ID, bookmarkId);

        BookmarkDialog dialog = new BookmarkDialog();
        dialog.setArguments(data);
        return dialog;
    }

    private static BookmarkDialog newInstance(String issueId, String containerId, String pdfPage, List<Article> articles) {
        Bundle data = new Bundle();
        data.putString(BUNDLE_ISSUE_ID, issueId);
        data.putString(BUNDLE_CONTAINER_ID, containerId);
        data.putString(BUNDLE_PDF_PAGE, pdfPage);
        data.putString(BUNDLE_TITLE, Article.getCombinedArticleTitles(articles));
        // A subtitle is kept only when exactly one article is given; zero or several articles
        // leave it null.
        data.putString(BUNDLE_SUBTITLE, articles.size() == 1 ? articles.get(0).getSubTitle() : null);
        // The category comes from the first article; an empty list gives null instead of failing
        // on get(0).
        data.putString(BUNDLE_CATEGORY, articles.isEmpty() ? null : articles.get(0).getCategory());
        data.putString(BUNDLE_KEYWORD, Article.getCombinedKeywords(articles));

        BookmarkDialog dialog = new BookmarkDialog();
        dialog.setArguments(data);
        return dialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments();
        // The presence of the key decides the mode, not its value, so a bookmark id of 0 still
        // means edit mode.
        boolean isEditMode = data.containsKey(BUNDLE_BOOKMARK_ID);

        // In edit mode the bookmark must still be active, otherwise getBookmark throws.
        DbBookmark bookmark = isEditMode
                ? BookmarkManager.getInstance(getContext()).getBookmark(data.getLong(BUNDLE_BOOKMARK_ID))
                : createBookmark(data);

        // A null root is passed because the AlertDialog attaches the view itself.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bookmark, null);
        EditText comment = content.findViewById(R.id.bookmark_dialog_comment);
        // In add mode the comment is null and the field starts empty; in edit mode it shows the
        // saved comment.
        comment.setText(bookmark.getComment());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.app_Dialog)
                .setTitle(bookmark.getTitle())
                .setView(content)
                .setPositiveButton(R.string.bookmark_dialog_save, (dialog, which) -> {
                    // The comment is written onto the same bookmark object that was loaded or
                    // created above, so the listener receives all its other fields unchanged.
                    bookmark.setComment(comment.getText().toString());
                    getListener().onBookmarkChange(bookmark);
                })
                .setNegativeButton(R.string.cancel, null);

        if (isEditMode) {
            // Delete is offered only for an existing bookmark; a new one was never stored, so
            // there is nothing to remove.
            builder.setNeutralButton(R.string.bookmark_dialog_delete, (dialog, which) -> getListener().onBookmarkDelete(bookmark));
        }

        return builder.create();
    }

    /**
     * A new bookmark has no server id or status. Its creation time is its id until a sync replaces
     * it, so the bookmark list can find it before then. Only one of container id and PDF page is
     * set, which decides DbBookmark.getType().
     */
    private DbBookmark createBookmark(Bundle data) {
        // The same instant serves as both the temporary id and the timestamp.
        long now = System.currentTimeMillis();
        String title = data.getString(BUNDLE_TITLE);

        return new DbBookmark(now,
                0L,
                null,
                null,
                data.getString(BUNDLE_ISSUE_ID),
                null,
                data.getString(BUNDLE_CATEGORY),
                data.getString(BUNDLE_KEYWORD),
                TextUtils.isEmpty(title) ? getString(R.string.bookmark_fallback_title) : title,
                data.getString(BUNDLE_SUBTITLE),
                now,
                data.getString(BUNDLE_CONTAINER_ID),
                data.getString(BUNDLE_PDF_PAGE));
    }

    private OnBookmarkDialogListener getListener() {
        // Casts the host activity, so a host that does not implement OnBookmarkDialogListener
        // makes the button handlers throw ClassCastException.
        return (OnBookmarkDialogListener) getActivity();
    }
}
