/*
 * Shows one issue as a PDF: it reads the issue id from a deep link query or an intent extra, waits
 * for app initialization, loads the issue metadata, then downloads the PDF and opens it with a
 * password derived from the issue. Base class callbacks drive the chain onAppInitialized,
 * onIssueMetaLoaded, onPdfLoaded and OpenTask, which hands the document to the layout view and
 * jumps to the start page. currentPage (view index) and currentPageNumber (printed number from the
 * page model) are kept in step on each page change and feed tracking, menus, bookmarks, the stored
 * reading position and the results given back to callers. Issues without a PDF token go to the
 * pane view instead.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import de.heise.ct.magazin.R;

import heise.content.URIUtils;
import heise.dao.DbBookmark;
import heise.dialog.BookmarkDialog;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Page;
import heise.tracking.TrackingController;
import heise.utils.BookmarkManager;
import heise.utils.Event;
import heise.utils.Lock;
import heise.utils.ShareUtils;
import heise.utils.TrackingInfo;
import heise.view.PdfLayoutView;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PdfContentActivity extends BasicContentActivity implements BasicContentActivity.OnIssueMetaCallback, BasicContentActivity.OnPdfCallback, PdfLayoutView.OnPdfLayoutListener, BookmarkDialog.OnBookmarkDialogListener, Lock.OnLockChangedListener {

    private static final String QUERY_ISSUEID = "issueid";
    private static final String QUERY_PAGEID = "pageid";

    /**
     * Delay in milliseconds (4000) before the app bar hides itself once the PDF has opened.
     */
    private static final int APP_BAR_AUTOHIDE_DELAY = 4 * 1000;

    @BindView(R.id.appbar)
    AppBarLayout appBarLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.pdf_view)
    PdfLayoutView pdfView;

    private MenuItem menuToc;
    private MenuItem menuBookmarkAdd;
    private MenuItem menuViewingMode;
    private MenuItem menuShare;

    /**
     * Set only after a successful Open in onPdfLoaded and nulled in onDestroy; OpenTask checks it
     * for null before use.
     */
    private Document document;
    private String issueId;
    private Issue issue;
    private IssueMeta issueMeta;

    /**
     * The currently viewed page in the PdfView 
     */
    int currentPage = UNDEFINED;
    /**
     * The page number of the currently viewed page, as given by the page model.
     */
    int currentPageNumber = -1;
    /**
     * Tracked here because toggleActionBar flips it without asking the layout; false means
     * expanded, which is the starting state.
     */
    private boolean isAppBarCollapsed;
    private Handler appBarHandler = new Handler();
    /**
     * Posted once after the PDF opens to hide the app bar; onPdfBlankClick removes any pending
     * post so a tap and the timer don't both toggle.
     */
    private Runnable appBarRunnable = this::toggleActionBar;

    /**
     * page is a printed page number; onIssueMetaLoaded reads it back with a default of 1.
     */
    public static Intent createIntent(Context context, String issueId, int page) {
        Intent intent = new Intent(context, PdfContentActivity.class);
        intent.putExtra("issueId", issueId);
        intent.putExtra("page", page);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_content);
        addLoadingView();

        loadingView.setIndeterminate(false);
        loadingView.setOnLoadingLockChangedListener(this);
        ButterKnife.bind(this);
        initActionBar(toolbar);

        Intent intent = getIntent();
        String action = intent.getAction();

        // Deep links carry the issue id as a query parameter, all other launches as an extra; a
        // VIEW intent without data leaves issueId null and ends in finish below.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if (uri != null) {
                issueId = uri.getQueryParameter(QUERY_ISSUEID);
            }
        } else {
            issueId = intent.getStringExtra("issueId");
        }
        // Without an issue id nothing can be loaded, so the activity closes before any application
        // lookup.
        if (TextUtils.isEmpty(issueId)) {
            finish();
            return;
        }

        // If initialization is still running, onEvent calls onAppInitialized later instead.
        if (application.isInitialized()) {
            onAppInitialized();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the page view again on return to the foreground; currentPageNumber stays -1
        // until a page is chosen, so nothing is tracked before that, and the post runs it after
        // onStart returns.
        if (issue != null && currentPageNumber > -1) {
            new Handler().post(() -> TrackingController.track(TrackingInfo.createPdfTrackingInfo(issue, currentPageNumber)));
        }
    }

    @Override
    public void onDestroy()
    {
        // The view releases the document before the document itself is closed; nulling it makes a
        // still pending OpenTask stop.
        if (document != null) {
            pdfView.closePdf();
            document.Close();
            document = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the loading view registered in onCreate; the PDF view is hidden while locked and
     * shown again in onUnlock.
     */
    @Override
    public void onLock() {
        pdfView.setVisibility(View.GONE);
    }

    @Override
    public void onUnlock() {
        pdfView.setVisibility(View.VISIBLE);
    }

    @Override
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        super.onEvent(event);
        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    /**
     * An unknown issue id shows a toast and closes; otherwise the title is set and metadata
     * loading starts with this activity as callback.
     */
    private void onAppInitialized() {
        setLoadingMessage(getString(R.string.content_loading_progress));
        setLoading(true);
        Issue issue = application.tryGetIssue(issueId);
        if (issue == null) {
            Toast.makeText(this, R.string.content_unknown_issue_error, Toast.LENGTH_LONG).show();
            finish();
        } else {
            this.issue = issue;
            setActionBarTitle(issue.getFailsafeLongTitle());
            loadIssueMeta(issue, this);
        }
    }

    @Override
    public void onIssueMetaLoaded(Issue issue, IssueMeta issueMeta)
    {
        this.issue = issue;
        this.issueMeta = issueMeta;

        // Only the first metadata load picks the start page; a currentPage that is no longer
        // UNDEFINED, for example one restored from saved state, is kept.
        if (currentPage == UNDEFINED && getIntent() != null) {
            String action = getIntent().getAction();

            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                Uri uri = getIntent().getData();
                String pageQuery = null;
                if (uri != null) {
                    pageQuery = Strings.emptyToNull(uri.getQueryParameter(QUERY_PAGEID));
                }
                // A missing or empty pageid gives page 1; a non-numeric value makes parseInt
                // throw.
                currentPageNumber = pageQuery != null ? Integer.parseInt(pageQuery) : 1;

            } else {
                currentPageNumber = getIntent().getIntExtra("page", 1);
            }
            // Maps the printed page number to a view index through the metadata, e.g. pageid 5
            // opens getPageIndex(5); a number of 0 or less opens index 0.
            currentPage = currentPageNumber > 0 ? issueMeta.getPageIndex(currentPageNumber) : 0;
        }

        if (!issue.hasToken()) {
            // Without valid PDF token there is no way to view PDF.
            startActivity(createPaneViewProxyIntent(issueId, currentPageNumber));
            finish();
            return;
        }

        issue.setViewMode(1);

        // Initialize PDF renderer.
        Global.Init(this, 0, "Example Publisher", "pdf-admin@publisher.example",
                "YOUR-PDF-LICENSE-KEY");

        // Registered before the document reaches the view, so page changes and blank taps from the
        // first opened page arrive here.
        pdfView.setOnPdfLayoutListener(this);
        loadPdf(issue, this);
        // The menu may already exist, so entries are enabled here as well as in
        // onCreateOptionsMenu; whichever comes last shows them.
        enableMenuEntries();
    }

    @Override
    public void onIssueMetaError(Issue currentIssue)
    {
        // Retry handler: switching loading off and on resets the loading view before metadata is
        // requested again.
        setLoadingError(getString(R.string.content_loading_error), v -> {
            setLoading(false);
            setLoading(true);
            loadIssueMeta(currentIssue, PdfContentActivity.this);
        });
    }

    @Override
    public void onPdfLoaded(Issue issue)
    {
        // A missing downloaded file or a null password closes the activity without a message.
        File pdf = contentManager.tryFindFile(URIUtils.getPdfFilename(issue));
        String password = generatePassword(issue);

        if (pdf == null || password == null) {
            finish();
            return;
        }

        document = new Document();
        // Any non-zero result from Open counts as failure: the document is closed, the code is
        // shown in the toast and the activity ends.
        int result = document.Open(pdf.getPath(), password);

        if (result != 0) {
            document.Close();
            document = null;
            Toast.makeText(this, getString(R.string.pdfcontent_open_error, result), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Page sizing runs off the main thread in OpenTask before the view gets the document.
        new OpenTask().execute();
    }

    @Override
    public void onPdfError(Issue currentIssue)
    {
        setLoadingError(getString(R.string.pdfcontent_loading_error), v -> {
            setLoading(false);
            setLoading(true);
            loadPdf(currentIssue, PdfContentActivity.this);
        });
    }

    @Override
    public void onDownloadProgress(int progress)
    {
        // Shown as a determinate value because onCreate turned off indeterminate mode on the
        // loading view.
        loadingView.setProgress(progress);
    }

    @Override
    public void onPdfPageChanged(int page)
    {
        // Must be set before getPageModel, which checks currentPage rather than its argument; the
        // printed number falls back to 1 when no page model exists.
        currentPage = page;
        Page pageModel = getPageModel(page);
        currentPageNumber = pageModel != null ? pageModel.getPageNumber() : 1;
        TrackingController.track(TrackingInfo.createPdfTrackingInfo(issue, currentPageNumber));
    }

    @Override
    public void onPdfBlankClick()
    {
        // Cancels the pending auto-hide so this tap alone decides the app bar state.
        appBarHandler.removeCallbacks(appBarRunnable);
        toggleActionBar();
    }

    /**
     * Expands or collapses the app bar with animation and flips isAppBarCollapsed to match.
     */
    protected void toggleActionBar() {
        if (isAppBarCollapsed) {
            appBarLayout.setExpanded(true, true);
            isAppBarCollapsed = false;
        } else {
            appBarLayout.setExpanded(false, true);
            isAppBarCollapsed = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The reading position is saved every time the activity leaves the foreground.
        storeReadingPosition();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pdf_content_activity, menu);

        menuToc = menu.findItem(R.id.menu_toc);
        menuBookmarkAdd = menu.findItem(R.id.menu_bookmark_add);
        menuViewingMode = menu.findItem(R.id.menu_view_mode);
        menuShare = menu.findItem(R.id.menu_share);

        // Metadata may have arrived before the menu was built, so entries are enabled here too.
        enableMenuEntries();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_bookmark_add:
                showAddBookmarkDialog();
                return true;

            case R.id.menu_share:
                launchShareIntent();
                return true;

            case R.id.menu_search:
                startActivityForResult(SearchActivity.createIntent(this, issueId), SEARCH_REQUEST);
                return true;

            case R.id.menu_view_mode:
                // Opens the HTML view at the container that matches the current printed page.
                startActivityForResult(createHtmlContentActivityIntent(issue.getId(), issueMeta.getCorrespondingContainerId(currentPageNumber)), ISSUE_CONTENT_REQUEST);
                return true;

            case R.id.menu_toc:
                startActivityForResult(TocActivity.createIntent(this, issue.getId(), currentPageNumber), TOC_REQUEST);
                return true;

            case R.id.menu_bookmarks:
                startActivityForResult(BookmarkActivity.createIntent(this, true), BOOKMARK_REQUEST);
                return true;

            case android.R.id.home:
                // Up is ignored until the app has initialized.
                if (!application.isInitialized()) {
                    return true;
                }

                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    upIntent.putExtra("issueId", issueId);
                    // The parent gets the printed page, or 1 while it is still -1 or 0.
                    upIntent.putExtra("page", currentPageNumber > 0 ? currentPageNumber : 1);
                    navigateUp(upIntent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAddBookmarkDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Looks up by view index; nothing happens while metadata is missing.
        Page page = getPageModel(currentPage);
        if(page == null) {
            return;
        }
        // Articles are looked up by printed page number, not by view index.
        BookmarkDialog.newInstance(issue, page, issueMeta.getArticles(page.getPageNumber())).show(fm, "bookmark_dialog");
    }

    private void launchShareIntent() {
        Page page = getPageModel(currentPage);
        if(page == null) {
            return;
        }
        // Opens a chooser with no title for the articles on the current printed page.
        startActivity(Intent.createChooser(ShareUtils.getShareIntent(this, issue, issueMeta.getArticles(page.getPageNumber())), null));
    }

    @Override
    public void onBookmarkChange(DbBookmark bookmark) {
        // The bookmark is stored and synced at once, then confirmed with a snackbar anchored to
        // the PDF view.
        BookmarkManager manager = BookmarkManager.getInstance(this);
        manager.addBookmark(bookmark);
        manager.sync();
        Snackbar.make(pdfView, R.string.bookmark_dialog_success, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onBookmarkDelete(DbBookmark bookmark) {
        // Not used.
    }

    /**
     * Does the document's page size work in the background, then on the main thread gives the
     * document to the view and goes to currentPage.
     */
    class OpenTask extends AsyncTask<Void, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            document.GetPagesMaxSize();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // onDestroy has closed the document meanwhile
            if (document == null) {
                return;
            }
            pdfView.openPdf(document);

            // gotoPage needs a laid-out view; otherwise the jump waits for the first global layout
            // that reports the view laid out, and the listener removes itself so it runs once.
            if (ViewCompat.isLaidOut(pdfView)) {
                pdfView.gotoPage(currentPage);
            } else {
                pdfView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (ViewCompat.isLaidOut(pdfView)) {
                            pdfView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            pdfView.gotoPage(currentPage);
                        }
                    }
                });
            }
            // Loading ends here whether the page jump happened now or waits for layout.
            setLoading(false);
            // Starts the auto-hide timer; appBarRunnable toggles the bar, which collapses it from
            // its expanded start.
            appBarHandler.postDelayed(appBarRunnable, APP_BAR_AUTOHIDE_DELAY);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed until the app has initialized.
        if (!application.isInitialized()) {
            return;
        }

        // With the bar collapsed, back only shows it again; with it visible, back leaves and
        // returns the printed page, at least 1, as result.
        if (isAppBarCollapsed) {
            toggleActionBar();
        } else {
            Intent intent = new Intent();
            intent.putExtra("page", currentPageNumber > 0 ? currentPageNumber : 1);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    private void enableMenuEntries() {
        // Called from both onCreateOptionsMenu and onIssueMetaLoaded and acts only once both menu
        // and metadata exist.
        if (issueMeta == null || menuToc == null) {
            return;
        }
        menuToc.setVisible(true).setEnabled(true);
        menuBookmarkAdd.setVisible(true).setEnabled(true);
        // The view mode entry shows only for issues whose isHtml5() is true.
        menuViewingMode.setVisible(issue.isHtml5()).setEnabled(true);
        menuShare.setVisible(true).setEnabled(true);
    }

    /**
     * Returns the lowercase hex MD5 of the issue id, the mapped product id and a fixed suffix;
     * null only if MD5 is unavailable, which onPdfLoaded treats as fatal.
     */
    private String generatePassword (Issue currentIssue)  {
        // Generate password for PDF.
        // The password is used to open the PDF document.

        // Map the product ID to the one the password is derived from.
        try {
            String sProdID = currentIssue.getProductId();
            // Only the first matching prefix rule applies; the third rule replaces a longer
            // substring, so ids under that prefix that lack it pass unchanged.
            if (sProdID.startsWith("de.heise.mc_")) {
                sProdID = sProdID.replace("de.heise.mc_", "de.heise.cc_");
            } else if (sProdID.startsWith("de.heise.cm_")) {
                sProdID = sProdID.replace("de.heise.cm_", "de.heise.mi_");
            } else if (sProdID.startsWith("de.heise.cc_")) {
                sProdID = sProdID.replace("de.heise.cc_2011_20", "de.heise.ch_2011_20");
            }

            // The two ids are joined by single spaces, and the trailing newline is part of the
            // hashed input.
            String key = currentIssue.getId() + " " + sProdID + " shared_secret\n";
            MessageDigest m = MessageDigest.getInstance("MD5");

            // getBytes uses the default charset, which is UTF-8 on Android.
            m.update(key.getBytes());
            byte[] md5 = m.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                // Masking maps each byte to 0..255, e.g. -1 becomes 255 giving "ff" and 10 gives
                // "a", padded to "0a", so the result is always 32 characters.
                int val = b & 0xff;
                String hexString = Integer.toHexString(val);
                if (hexString.length() == 1) {
                    sb.append('0');
                }
                sb.append(hexString);
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            // Should never happen.
            return null;
        }
    }

    private void storeReadingPosition() {
        // Only positive page numbers are stored.
        if (currentPageNumber <= 0) {
            return;
        }
        application.setReadingPosition(issueId, currentPageNumber);
    }

    /**
     * The pageModel as in the json data
     *
     * @param page the view page
     */
    private Page getPageModel(int page) {
        // Returns null before metadata has loaded.
        if(issueMeta == null) {
            return null;
        }
        // Tests currentPage, not page; callers pass currentPage or set it first, as
        // onPdfPageChanged does.
        if (currentPage < 0) {
            return null;
        }
        // page is an index into the metadata page list; an index past its end makes get throw.
        return issueMeta.getPages().get(page);
    }
}
