/*
 * Builds launch intents for the search pane view and sends its HTML and PDF navigation to the
 * Search content activities. A plain intent holds the issue id and the reading position the
 * application stores for that issue. Each proxy variant adds either a container id or a page, plus
 * an isProxy flag. The Search content readers request these proxy intents when returning to the
 * pane view.
 */
package heise.activity.derived;

import android.content.Context;
import android.content.Intent;

import heise.HeiseApplication;
import heise.activity.PaneViewActivity;

public class SearchPaneViewActivity extends PaneViewActivity {

    public static Intent createIntent(Context context, String issueId) {
        HeiseApplication application = (HeiseApplication) context.getApplicationContext();
        Intent intent = new Intent(context, SearchPaneViewActivity.class);
        intent.putExtra("issueId", issueId);
        // The reading position is read when the intent is built, so the activity receives the
        // value stored at that moment, not a later one.
        intent.putExtra("readingPosition", application.getReadingPosition(issueId));
        return intent;
    }

    public static Intent createProxyIntent(Context context, String issueId, String containerId) {
        Intent intent = createIntent(context, issueId);
        intent.putExtra("containerId", containerId);
        intent.putExtra("isProxy", true);
        return intent;
    }

    /**
     * Page-based counterpart of the container proxy. Callers pick the overload by argument type: a
     * String container or an int page.
     */
    public static Intent createProxyIntent(Context context, String issueId, int page) {
        Intent intent = createIntent(context, issueId);
        intent.putExtra("page", page);
        intent.putExtra("isProxy", true);
        return intent;
    }

    @Override
    public Intent createHtmlContentActivityIntent(String issueId, String containerId) {
        return SearchHtmlContentActivity.createIntent(this, issueId, containerId);
    }

    @Override
    public Intent createPdfContentActivityIntent(String issueId, int page) {
        return SearchPdfContentActivity.createIntent(this, issueId, page);
    }

}
