/*
 * Sets IssuesTabFragment's three views and two pixel dimensions from the inflated root and its
 * resources, and clears the views again in unbind. findRequiredViewAsType fails when an id is
 * missing or a view has another type.
 */
package heise.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class IssuesTabFragment_ViewBinding implements Unbinder {
  private IssuesTabFragment target;

  public IssuesTabFragment_ViewBinding(IssuesTabFragment target, View source) {
    this.target = target;

    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", FrameLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.issues_content, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.grid = Utils.findRequiredViewAsType(source, R.id.issues_grid, "field 'grid'", RecyclerView.class);
    Context context = source.getContext();
    Resources res = context.getResources();
    // getDimensionPixelSize converts the dimension resources to whole pixels for the int fields.
    target.issuesSpacing = res.getDimensionPixelSize(R.dimen.issues_spacing);
    target.minColumnWidth = res.getDimensionPixelSize(R.dimen.issues_min_column_width);
  }

  @Override
  public void unbind() {
    IssuesTabFragment target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the view fields are cleared; the int dimensions keep their values.
    target.layout = null;
    target.refreshLayout = null;
    target.grid = null;
  }
}
