/*
 * Sets the app bar, toolbar and pager that HtmlContentActivity declares with BindView, looking
 * each up by id under the given view. The one-argument constructor uses the window's decor view
 * instead. unbind drops its own target reference and then nulls the three fields. Calling it again
 * throws IllegalStateException because the target is already null.
 */
package heise.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import de.heise.ct.magazin.R;

public class HtmlContentActivity_ViewBinding implements Unbinder {

  private HtmlContentActivity target;

  public HtmlContentActivity_ViewBinding(HtmlContentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HtmlContentActivity_ViewBinding(HtmlContentActivity target, View source) {
    this.target = target;

    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.html_content_pager, "field 'pager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    HtmlContentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appBarLayout = null;
    target.toolbar = null;
    target.pager = null;
  }
}
