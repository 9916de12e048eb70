/*
 * Finds IssuesFragment's toolbar, tab layout and view pager in the inflated root on construction,
 * and clears them in unbind. findRequiredViewAsType fails if an id is missing or a view has
 * another type.
 */
package heise.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import de.heise.ct.magazin.R;

public class IssuesFragment_ViewBinding implements Unbinder {
  private IssuesFragment target;

  public IssuesFragment_ViewBinding(IssuesFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.issues_toolbar, "field 'toolbar'", Toolbar.class);
    target.tabs = Utils.findRequiredViewAsType(source, R.id.issues_tabs, "field 'tabs'", TabLayout.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.issues_viewpager, "field 'pager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    IssuesFragment target = this.target;
    // unbind may run only once; a second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tabs = null;
    target.pager = null;
  }
}
