/*
 * Keeps navigation from this HTML reader inside the search flow. Each intent it builds targets a
 * Search activity: the pane view, another HTML container or a PDF page. A reader opened from
 * search therefore never hands over to another family of screens.
 */
package heise.activity.derived;

import android.content.Context;
import android.content.Intent;

import heise.activity.HtmlContentActivity;

public class SearchHtmlContentActivity extends HtmlContentActivity {

    /**
     * Stores the issue and container as string extras under keys "issueId" and "containerId". The
     * Bookmark variant uses the same keys.
     */
    public static Intent createIntent(Context context, String issueId, String containerId) {
        Intent intent = new Intent(context, SearchHtmlContentActivity.class);
        intent.putExtra("issueId", issueId);
        intent.putExtra("containerId", containerId);
        return intent;
    }

    @Override
    protected Intent createPaneViewProxyIntent(String issueId, String containerId) {
        // The proxy intent carries the container being shown, plus the reading position looked up
        // by SearchPaneViewActivity.createIntent.
        return SearchPaneViewActivity.createProxyIntent(this, issueId, containerId);
    }

    @Override
    public Intent createHtmlContentActivityIntent(String issueId, String containerId) {
        return createIntent(this, issueId, containerId);
    }

    @Override
    public Intent createPdfContentActivityIntent(String issueId, int page) {
        return SearchPdfContentActivity.createIntent(this, issueId, page);
    }

}
