/*
 * Connects a TocActivity to its views by looking up the toolbar, table-of-contents layout and
 * scroll view in the given view, or in the activity's decor view, and storing them in the
 * activity's fields; unbind clears those fields again. findRequiredViewAsType fails when a view is
 * missing or has the wrong type.
 */
package heise.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.TocLayout;

public class TocActivity_ViewBinding implements Unbinder {
  private TocActivity target;

  public TocActivity_ViewBinding(TocActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TocActivity_ViewBinding(TocActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toc_toolbar, "field 'toolbar'", Toolbar.class);
    target.tocLayout = Utils.findRequiredViewAsType(source, R.id.toc_layout, "field 'tocLayout'", TocLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.toc_scroll_view, "field 'scrollView'", NestedScrollView.class);
  }

  @Override
  public void unbind() {
    TocActivity target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tocLayout = null;
    target.scrollView = null;
  }
}
