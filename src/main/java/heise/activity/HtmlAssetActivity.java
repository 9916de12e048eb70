/*
 * Shows one HTML file bundled with the app in a WebView, with a toolbar title. The file name and
 * title come from the extras set by createIntent or, when the intent carries a data Uri, from that
 * Uri's "file" and "title" query parameters. A file name with a ".." segment finishes the activity
 * before anything loads. Link taps inside the page come back through the WebViewCallback methods.
 * External, mailto and tel links go to other apps, asset links open a new instance of this
 * activity, and the other link kinds are ignored.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.utils.HeiseWebViewClient;
import heise.utils.Utils;

import java.util.List;

import timber.log.Timber;

public class HtmlAssetActivity extends BasicActivity implements HeiseWebViewClient.WebViewCallback {

  private static final String EXTRA_ASSET = "asset";
  private static final String EXTRA_TITLE = "title";

  @BindView(R.id.toolbar)
  Toolbar toolbar;

  @BindView(R.id.asset_webview)
  WebView webview;

  /**
   * The asset path is relative to the app's asset root. onCreate reads these two extras only when
   * the intent has no data Uri.
   */
  public static Intent createIntent(Context context, String asset, String title) {

    Intent intent = new Intent(context, HtmlAssetActivity.class);
    intent.putExtra(EXTRA_ASSET, asset);
    intent.putExtra(EXTRA_TITLE, title);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_html_asset);
    ButterKnife.bind(this);

    String fileName;
    String enteredTitle;

    // intent can come from external app
    Intent i = getIntent();
    // A data Uri takes precedence over extras for both values. An intent with a Uri but no "file"
    // or "title" parameter fails the null checks below, even if extras are set.
    Uri data = getIntent().getData();

    if (data == null) {
      fileName = i.getStringExtra(EXTRA_ASSET);
    } else {
      fileName = data.getQueryParameter("file");
    }

    if (data == null) {
      enteredTitle = i.getStringExtra(EXTRA_TITLE);
    } else {
      enteredTitle = data.getQueryParameter("title");
    }

    // A missing file name or title throws NullPointerException, which aborts the launch.
    Preconditions.checkNotNull(fileName);
    Preconditions.checkNotNull(enteredTitle);

    // The check runs before the toolbar and web view are set up, so a rejected path finishes the
    // activity with nothing shown.
    if (!isAssetPath(fileName)) {
      finish();
      return;
    }

    initActionBar(toolbar);

    setActionBarTitle(enteredTitle);

    // setup web view client
    HeiseWebViewClient client = new HeiseWebViewClient(this, null, null);
    client.setWebViewCallback(this);

    WebSettings settings = webview.getSettings();
    // The page is loaded from a file: URL under android_asset, which needs file access enabled in
    // the settings.
    settings.setAllowFileAccess(true);

    webview.setWebViewClient(client);
    webview.loadUrl("file:///android_asset/" + fileName);
  }

  /**
   * Builds the same URL that onCreate loads and walks its path segments, splitting each one on
   * backslashes too. For example, "help/../x.html" or "help\..\x.html" yields a ".." part and
   * returns false, while "help/index.html" returns true.
   */
  private static boolean isAssetPath(String fileName) {
    for (String segment : Uri.parse("file:///android_asset/" + fileName).getPathSegments()) {
      for (String part : segment.split("\\\\")) {
        if (part.equals("..")) {
          return false;
        }
      }
    }
    return true;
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

  public void onExternalLinkClick(String url) {
    Utils.openExternalLink(this, url);
  }

  public void onInternalLinkClick(String path) {
  }

  public void onExternalClientLinkClick(String descr) {
  }

  /**
   * Uses ACTION_SENDTO with a bare "mailto:" Uri and passes the address and subject as extras. If
   * no app can take the intent, the failure is only logged.
   */
  public void onMailToLinkClick(String mailTo, String subject) {
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
    emailIntent.setData(Uri.parse("mailto:"));

    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

    try {
      startActivity(emailIntent);
    } catch (Exception e) {
      Timber.w("Failed to start email app");
    }
  }

  @Override
  public void onGalleryLinkClick(List<String> images, List<String> teaserImages, int startGallery,
      String title) {
  }

  /**
   * Opens the dialer prefilled with the number rather than placing a call. A failure to start an
   * app is logged and otherwise ignored.
   */
  @Override
  public void onDialLinkClick(String number) {
    Intent intent = new Intent(Intent.ACTION_DIAL);
    intent.setData(Uri.parse("tel:" + number));
    try {
      startActivity(intent);
    } catch (Exception e) {
      Timber.w("Failed to start dial app");
    }
  }

  public void onAudioLinkClick(String title) {
  }

  public void onPageLinkClick(String url, int article) {
  }

  public void onPopupHtmlLinkClick(String content, String template, String title,
      String copy, String url) {
  }

  public void onVideoLinkClick(String id, String container, String title) {
  }

  public void onContainerLinkClick(String containerId, String openPage) {
  }

  /**
   * Opens the linked asset through createIntent, so the new instance reads extras and applies the
   * same ".." check.
   */
  @Override
  public void onAssetLinkClick(String assetUrl, String pageTitle) {
    // handle own asset click event
    Intent intent = createIntent(this, assetUrl, pageTitle);
    startActivity(intent);
  }
}
