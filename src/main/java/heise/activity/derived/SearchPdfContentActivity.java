/*
 * Keeps navigation from this PDF reader inside the search flow. Each intent it builds targets a
 * Search activity: the pane view, an HTML container or another page.
 */
package heise.activity.derived;

import android.content.Context;
import android.content.Intent;

import heise.activity.PdfContentActivity;

public class SearchPdfContentActivity extends PdfContentActivity {

    public static Intent createIntent(Context context, String issueId, int page) {
        Intent intent = new Intent(context, SearchPdfContentActivity.class);
        intent.putExtra("issueId", issueId);
        intent.putExtra("page", page);
        return intent;
    }

    @Override
    protected Intent createPaneViewProxyIntent(String issueId, int page) {
        // Passes the current page, so the proxy pane-view intent carries "page" rather than
        // "containerId".
        return SearchPaneViewActivity.createProxyIntent(this, issueId, page);
    }

    @Override
    public Intent createHtmlContentActivityIntent(String issueId, String containerId) {
        return SearchHtmlContentActivity.createIntent(this, issueId, containerId);
    }

    @Override
    public Intent createPdfContentActivityIntent(String issueId, int page) {
        // Staying in the PDF reader reuses this class, so page changes remain in the search flow.
        return createIntent(this, issueId, page);
    }

}
