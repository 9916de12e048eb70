/*
 * Sets the toolbar, web view, title text and loading view declared with BindView in
 * HtmlTemplateActivity, looking each up by id under the given view or the window's decor view.
 * unbind clears the target first and then the four fields, so a second call throws
 * IllegalStateException.
 */
package heise.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.HeiseLoadingView;

public class HtmlTemplateActivity_ViewBinding implements Unbinder {

  private HtmlTemplateActivity target;

  public HtmlTemplateActivity_ViewBinding(HtmlTemplateActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HtmlTemplateActivity_ViewBinding(HtmlTemplateActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.webview = Utils.findRequiredViewAsType(source, R.id.template_webview, "field 'webview'", WebView.class);
    target.pageTitle = Utils.findRequiredViewAsType(source, R.id.page_title, "field 'pageTitle'", TextView.class);
    // The view with this id is looked up as the HeiseLoadingView type the activity field expects.
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.template_loading_view, "field 'loadingView'", HeiseLoadingView.class);
  }

  @Override
  public void unbind() {
    HtmlTemplateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.webview = null;
    target.pageTitle = null;
    target.loadingView = null;
  }
}
