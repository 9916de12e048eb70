/*
 * Fills BookmarkActivity's annotated fields. The one-argument constructor searches the window's
 * decor view and the other one a given root view, and each view lookup fails if the id is missing
 * or the view has another type. The two dimension fields are read from resources as pixel sizes.
 * unbind clears the view fields and the stored target.
 */
package heise.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.heise.ct.magazin.R;

import heise.view.EmptyRecyclerView;

public class BookmarkActivity_ViewBinding implements Unbinder {
  private BookmarkActivity target;

  public BookmarkActivity_ViewBinding(BookmarkActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BookmarkActivity_ViewBinding(BookmarkActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", CoordinatorLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.bookmark_content, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.bookmark_list, "field 'list'", EmptyRecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.bookmark_empty, "field 'emptyView'", TextView.class);
    target.editModeFab = Utils.findRequiredViewAsType(source, R.id.bookmark_mode_fab, "field 'editModeFab'", FloatingActionButton.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    // getDimensionPixelSize rounds to whole pixels, and any non-zero size gives at least 1.
    target.bookmarkSpacing = res.getDimensionPixelSize(R.dimen.bookmark_spacing);
    target.bookmarkContentPadding = res.getDimensionPixelSize(R.dimen.bookmark_content_padding);
  }

  @Override
  public void unbind() {
    BookmarkActivity target = this.target;
    // Because target is set to null below, a second unbind call throws. The dimension fields are
    // not reset.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.content = null;
    target.refreshLayout = null;
    target.list = null;
    target.emptyView = null;
    target.editModeFab = null;
  }
}
