/*
 * Looks up each view of a bookmark list row by its resource id and assigns it to the matching
 * ItemViewHolder field. Unbinding clears those fields again. The constructor does every lookup at
 * once, when the holder binds itself. Unbind can succeed only once: it nulls its target reference
 * first, so a second call throws.
 */
package heise.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class BookmarkAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private BookmarkAdapter.ItemViewHolder target;

  public BookmarkAdapter$ItemViewHolder_ViewBinding(BookmarkAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the row layout lacks the id or the view has another type.
    // The quoted field name identifies the culprit in that error.
    target.icon = Utils.findRequiredViewAsType(source, R.id.bookmark_icon, "field 'icon'", ImageView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.bookmark_type, "field 'type'", TextView.class);
    target.issueTitle = Utils.findRequiredViewAsType(source, R.id.bookmark_issue_title, "field 'issueTitle'", TextView.class);
    target.category = Utils.findRequiredViewAsType(source, R.id.bookmark_category, "field 'category'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.bookmark_title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.bookmark_subtitle, "field 'subtitle'", TextView.class);
    target.comment = Utils.findRequiredViewAsType(source, R.id.bookmark_comment, "field 'comment'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.bookmark_status, "field 'status'", ImageView.class);
  }

  @Override
  public void unbind() {
    BookmarkAdapter.ItemViewHolder target = this.target;
    // The target reference is cleared before the fields, which is what makes a repeated unbind
    // detectable.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.type = null;
    target.issueTitle = null;
    target.category = null;
    target.title = null;
    target.subtitle = null;
    target.comment = null;
    target.status = null;
  }
}
