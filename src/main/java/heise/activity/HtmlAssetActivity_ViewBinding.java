/*
 * Sets and clears the two views that HtmlAssetActivity declares with BindView, looking each up by
 * id. The one-argument constructor looks them up under the activity window's decor view. unbind
 * nulls both fields and can run once; a second call throws IllegalStateException.
 */
package heise.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class HtmlAssetActivity_ViewBinding implements Unbinder {

  private HtmlAssetActivity target;

  public HtmlAssetActivity_ViewBinding(HtmlAssetActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HtmlAssetActivity_ViewBinding(HtmlAssetActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.webview = Utils.findRequiredViewAsType(source, R.id.asset_webview, "field 'webview'", WebView.class);
  }

  @Override
  public void unbind() {
    HtmlAssetActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.webview = null;
  }
}
