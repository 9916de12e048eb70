/*
 * Shows a content page fetched by URL inside an HTML template read from the app's assets. Once the
 * application is initialized, onAppInitialized asks ContentManager for the page. The result
 * returns as an OnContentPageLoaded event, and its HTML fills the template's empty article element
 * before the WebView loads it. Links followed inside the page open in an external app instead of
 * the view.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.model.json.Content;
import heise.utils.Event;
import heise.utils.Utils;
import heise.view.HeiseLoadingView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class HtmlTemplateActivity extends BasicActivity {

  private static final String EXTRA_TITLE = "title";
  private static final String EXTRA_URL = "url";

  private String title;
  private String url;

  @BindView(R.id.toolbar)
  Toolbar toolbar;

  @BindView(R.id.template_webview)
  WebView webview;

  @BindView(R.id.page_title)
  TextView pageTitle;

  @BindView(R.id.template_loading_view)
  HeiseLoadingView loadingView;

  public static Intent createIntent(Context context, String title, String url) {

    Intent intent = new Intent(context, HtmlTemplateActivity.class);
    intent.putExtra(EXTRA_TITLE, title);
    intent.putExtra(EXTRA_URL, url);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_html_template);
    ButterKnife.bind(this);

    Intent i = getIntent();
    // Both extras are required; a missing one throws NullPointerException during launch.
    title = Preconditions.checkNotNull(i.getStringExtra(EXTRA_TITLE));
    url = Preconditions.checkNotNull(i.getStringExtra(EXTRA_URL));

    initActionBar(toolbar);
    setActionBarTitle(title);

    webview.setWebViewClient(new CustomWebViewClient());

    // Loading starts at once when the application is initialized, or otherwise when
    // OnAppInitialized reports success.
    if (application.isInitialized()) {
      onAppInitialized();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    webview.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    webview.onResume();
  }

  @SuppressWarnings("unused") // receiver method
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(Event.OnAppInitialized event) {
    if (event.isSuccess()) {
      onAppInitialized();
    }
  }

  private void onAppInitialized() {
    loadingView.setLoading(true);

    ContentManager manager = ContentManager.getInstance(this);
    // Nothing is returned here. The page arrives later as an OnContentPageLoaded event, and the
    // loading view stays on until then.
    manager.getContentPage(url);
  }

  @SuppressWarnings("unused") // receiver method
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(Event.OnContentPageLoaded event) {
    // Events for other URLs are ignored, so only the page requested by this activity is shown.
    if (!event.getUrl().equals(url)) {
      return;
    }

    if (!event.isSuccess()) {
      loadingView.setLoadingError(getString(R.string.loading_error), null);
      return;
    }

    // we have content -> get template
    Content content = event.getValue().getContent();
    // The template is read from assets for each loaded event, and a read failure shows the same
    // error as a failed download.
    String template = loadTemplate();

    if (template == null) {
      loadingView.setLoadingError(getString(R.string.loading_error), null);
      return;
    }

    // set title
    pageTitle.setText(content.getTitle());

    // insert article into template
    String articlePlace = "<article></article>";
    String articleContent = "<article>" + content.getHtml() + "</article>";

    // String.replace swaps every empty "<article></article>" placeholder. For example, HTML
    // "<p>Hi</p>" turns it into "<article><p>Hi</p></article>". A template without the placeholder
    // is shown without the content.
    template = template.replace(articlePlace, articleContent);
    // Relative references in the inserted HTML resolve against the fixed base URL given here.
    webview.loadDataWithBaseURL("https://www.publisher.example", template, "text/html", "UTF-8", null);

    loadingView.setLoading(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        onBackPressed();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Joins lines with '\n', so line endings become '\n' and a trailing newline is dropped. Returns
   * null if the asset cannot be opened or read, and the reader is closed in every case.
   */
  private String loadTemplate() {
    String filename = "template/template.html";
    BufferedReader reader = null;
    StringBuilder builder;

    try {
      InputStream is = getAssets().open(filename);
      reader = new BufferedReader(new InputStreamReader(is));
      String line;
      builder = new StringBuilder();
      boolean firstLine = true;

      while ((line = reader.readLine()) != null) {
        if (firstLine) {
          firstLine = false;
        } else {
          builder.append('\n');
        }

        builder.append(line);
      }

      return builder.toString();
    } catch (IOException e) {
      Timber.e("error opening asset %s", filename);
    } finally {
      Closeables.closeQuietly(reader);
    }

    return null;
  }

  private class CustomWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Utils.openExternalLink(HtmlTemplateActivity.this, url);
      return true;
    }
  }
}
